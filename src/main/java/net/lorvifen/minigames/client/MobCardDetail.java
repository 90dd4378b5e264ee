/*
 * Builds and draws a modal panel describing one inspected card: a left column with the card
 * picture and faction/kind text, and a scrollable right column with power, provision cost,
 * abilities laid out two per row and current statuses, ending in a centered back button. panel()
 * measures every text block with the client font to size and center the panel, and both draw() and
 * closeHit() recompute that same Panel on each call, so the button's hit area matches where it is
 * drawn. abilities() and statuses() derive their entries from the card definition and, when the
 * inspection carries one, the live unit. The drawing loops must follow the same height formulas as
 * abilityHeight and statusRow, or the scroll range will not match the drawn content.
 */
package net.lorvifen.minigames.client;

import java.util.ArrayList;
import java.util.List;

import net.lorvifen.minigames.engine.MobBattleView;
import net.lorvifen.minigames.item.MinigameItems;
import net.lorvifen.minigames.model.GameDocument;
import net.lorvifen.minigames.model.MobCardCatalog;
import net.lorvifen.minigames.model.MobCardMechanics;
import net.lorvifen.minigames.model.MobCardRarity;
import net.lorvifen.minigames.model.MobCards;
import net.lorvifen.minigames.model.MobIronSpells;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;

/** Information modal shown for an inspected card. */
final class MobCardDetail {
    /**
     * One ability block: title is a text key for its heading, icon an item id without namespace,
     * body the main text, and timing extra dimmer lines drawn under the body, each after an 8px
     * gap.
     */
    private record Ability(String title, String icon, Component body, List<Component> timing) {
    }

    /**
     * One cell of the two-column status grid: an item icon beside a wrapped label.
     */
    private record Status(String icon, Component label) {
    }

    /**
     * Panel geometry in screen pixels. header is the title area's height, contentHeight the full
     * height of the scrollable right column and viewport its visible height. compact is set when
     * there are neither abilities nor statuses, which moves the faction/kind text from the left
     * column into the right one.
     */
    private record Panel(int x, int y, int w, int h, int header, int rightWidth, int contentHeight, int viewport,
            boolean compact) {
        int bodyY() {
            // The body starts 14px below the divider drawn at the bottom of the header.
            return y + header + 14;
        }

        int rightX() {
            // The right column begins 160px in, past the 20px margin, the 100px card picture and
            // the divider drawn at 144.
            return x + 160;
        }

        int footer() {
            // Top edge of the 20px back button, leaving 12px below it to the panel's bottom edge.
            return y + h - 32;
        }

        int closeWidth() {
            // The button is at least 72px wide, otherwise the label width plus 12px padding on
            // each side.
            return Math.max(72, Minecraft.getInstance().font.width(MobBattleRenderer.text("back")) + 24);
        }

        int closeX() {
            return x + (w - closeWidth()) / 2;
        }
    }

    /**
     * Entries come in a fixed order: the spell profile when the card's spell resolves, then either
     * a single token entry or the effect and order entries, then one entry per mechanics keyword.
     * Tokens skip effect and order but still list their keywords.
     */
    private static List<Ability> abilities(
            GameDocument d,
            MobCards.Card c,
            MobBattleRenderer.Inspection detail) {
        ArrayList<Ability> list = new ArrayList<>();
        MobIronSpells.Spell nativeSpell = MobIronSpells.find(c.spell());
        if (nativeSpell != null) {
            // The body shows the tier number and tier name, and the spell's shape goes into the
            // timing line.
            list.add(new Ability("battle_spell_profile", "enchanted_book",
                    MobBattleRenderer.text(
                            "battle_spell_tier",
                            nativeSpell.tierNumber(),
                            MobBattleRenderer.text("spell_tier_" + nativeSpell.tier())),
                    List.of(MobBattleRenderer.text("spell_shape_" + nativeSpell.shape()))));
        }
        if (detail.token()) {
            list.add(new Ability("battle_token", "wheat_seeds", MobBattleRenderer.text("battle_token_detail"), List.of()));
        } else {
            // "none" means the card has no effect. The heading is "passive" for effects listed in
            // PASSIVES, otherwise "deploy" for units and "effect" for specials.
            if (!c.effect().equals("none")) {
                list.add(new Ability(
                        MobCardCatalog.PASSIVES.contains(c.effect())
                                ? "battle_detail_passive"
                                : c.unit() ? "battle_detail_deploy" : "battle_detail_effect",
                        effectIcon(c.effect()),
                        MobBattleRenderer.text("battle_action_" + c.effect(), c.amount()),
                        List.of()));
            }
            if (!c.order().equals("none")) {
                ArrayList<Component> timing = new ArrayList<>();
                // The first timing line says whether the order is zeal or must wait; remaining
                // charges are added only when a live unit is being inspected.
                timing.add(MobBattleRenderer.text(c.zeal() ? "battle_detail_zeal" : "battle_detail_wait"));
                if (detail.unit() != null) {
                    timing.add(MobBattleRenderer.text("battle_order_charges", detail.unit().orders));
                }
                list.add(new Ability(
                        "battle_detail_order",
                        "lever",
                        MobBattleRenderer.text("battle_action_" + c.order(), c.orderAmount()),
                        timing));
            }
        }
        // The companion name is computed and passed as an argument to every keyword's help text.
        for (MobCardMechanics.Keyword keyword : c.mechanics().keywords()) {
            list.add(new Ability(
                    "mechanic_" + keyword.id(),
                    keywordIcon(keyword.id()),
                    MobBattleRenderer.text("mechanic_" + keyword.id() + "_help", keyword.amount(),
                            companionName(d, c)),
                    List.of()));
        }
        return list;
    }

    /**
     * Returns the generic companion text when the mechanics name no companion. Otherwise it looks
     * up the id among the document's battle cards first, then falls back to the built-in card
     * name, then to the generic text.
     */
    private static Component companionName(GameDocument d, MobCards.Card c) {
        Integer id = c.mechanics().companion();
        if (id == null) {
            return MobBattleRenderer.text("card_companion");
        }
        return d.mobBattle.cards.stream()
                .filter(a -> a.id() == id)
                .findFirst()
                .map(MobBattleRenderer::name)
                .orElseGet(() -> MobCards.isBuiltin(id)
                        ? MobBattleRenderer.name(id)
                        : MobBattleRenderer.text("card_companion"));
    }

    /**
     * Any keyword not listed falls back to the compass icon.
     */
    private static String keywordIcon(String id) {
        return switch (id) {
            case "nurture" -> "honey_bottle";
            case "symbiosis", "grace" -> "flowering_azalea";
            case "weatherwise", "rime" -> "snowball";
            case "bloodcraft" -> "redstone";
            case "spellcraft", "attunement", "confluence" -> "enchanted_book";
            case "defender" -> "shield";
            case "formation", "resupply" -> "crossbow";
            case "crew", "salvage" -> "anvil";
            case "remnant", "echo", "riftwatch" -> "echo_shard";
            case "profit", "hoard", "fee" -> "emerald";
            case "cooldown", "patience" -> "clock";
            default -> "compass";
        };
    }

    /**
     * Any effect not listed falls back to the iron sword icon.
     */
    private static String effectIcon(String effect) {
        return switch (effect) {
            case "heal" -> "bread";
            case "reset" -> "amethyst_shard";
            case "consume" -> "rotten_flesh";
            case "drain" -> "ghast_tear";
            case "banish" -> "ender_eye";
            case "thrive" -> "oak_sapling";
            case "harmony" -> "flowering_azalea";
            case "deathwish" -> "bone";
            case "barricade", "row_armor" -> "iron_ingot";
            case "pierce", "column_damage" -> "arrow";
            case "veteran" -> "golden_sword";
            case "muster" -> "bell";
            case "engine" -> "redstone";
            case "boost", "row_boost" -> "golden_apple";
            case "damage", "splash", "chain", "row_damage" -> "arrow";
            case "rain_field" -> "prismarine_shard";
            case "miasma_field" -> "slime_ball";
            case "clear_field" -> "feather";
            case "blast" -> "fire_charge";
            case "weather_payoff" -> "heart_of_the_sea";
            case "frost_field" -> "snowball";
            case "ember_field" -> "blaze_powder";
            case "storm_field" -> "amethyst_shard";
            case "gravity_field" -> "crying_obsidian";
            case "seek_unit" -> "compass";
            case "seek_special" -> "enchanted_book";
            case "poison" -> "spider_eye";
            case "bleeding" -> "redstone";
            case "vitality" -> "honey_bottle";
            case "renewal_field" -> "wheat_seeds";
            case "lock" -> "iron_bars";
            case "purify" -> "milk_bucket";
            case "armor" -> "iron_ingot";
            case "shield" -> "shield";
            case "resurrect" -> "totem_of_undying";
            case "bounty", "bounty_strike" -> "emerald";
            case "redeploy" -> "compass";
            case "mobilize" -> "bell";
            case "bulwark" -> "shield";
            case "rearm" -> "redstone_torch";
            case "swarm" -> "slime_ball";
            case "seal" -> "iron_bars";
            case "blood_rite" -> "redstone";
            case "rally" -> "ender_pearl";
            case "provision" -> "emerald";
            case "supply_blast" -> "arrow";
            case "bond" -> "chain";
            case "move" -> "ender_pearl";
            case "mark" -> "echo_shard";
            case "armor_burst" -> "anvil";
            case "dispel" -> "milk_bucket";
            default -> "iron_sword";
        };
    }

    /**
     * Armor and shield come from the live unit when there is one, otherwise from the card
     * definition, and a token without a unit shows neither. For example, with no unit, a non-token
     * card with armor 3 lists "armor 3". All other statuses appear only for a live unit.
     */
    private static List<Status> statuses(MobCards.Card c, MobBattleRenderer.Inspection detail) {
        ArrayList<Status> list = new ArrayList<>();
        MobBattleView.Unit u = detail.unit();
        int armor = u == null ? detail.token() ? 0 : c.armor() : u.armor;
        if (armor > 0) {
            list.add(new Status("iron_ingot", MobBattleRenderer.text("battle_detail_armor", armor)));
        }
        if (u == null ? c.shield() && !detail.token() : u.shield) {
            list.add(new Status("shield", MobBattleRenderer.text("battle_detail_shield")));
        }
        if (u != null) {
            if (u.spying) {
                list.add(new Status("ender_eye", MobBattleRenderer.text("status_spying")));
            }
            if (u.poison > 0) {
                list.add(new Status("spider_eye", MobBattleRenderer.text("battle_detail_poison", u.poison)));
            }
            if (u.bleeding > 0) {
                list.add(new Status("redstone", MobBattleRenderer.text("battle_detail_bleeding", u.bleeding)));
            }
            if (u.vitality > 0) {
                list.add(new Status("honey_bottle", MobBattleRenderer.text("battle_detail_vitality", u.vitality)));
            }
            if (u.locked) {
                list.add(new Status("iron_bars", MobBattleRenderer.text("battle_detail_locked")));
            }
            if (u.doomed) {
                list.add(new Status("ender_eye", MobBattleRenderer.text("battle_detail_doomed")));
            }
            if (u.defender) {
                list.add(new Status("shield", MobBattleRenderer.text("battle_detail_defender")));
            }
            if (u.marked) {
                list.add(new Status("echo_shard", MobBattleRenderer.text("battle_detail_marked")));
            }
            if (u.bounty) {
                list.add(new Status("emerald", MobBattleRenderer.text("battle_detail_bounty")));
            }
            if (u.cooldown > 0) {
                list.add(new Status("clock", MobBattleRenderer.text("battle_detail_cooldown", u.cooldown)));
            }
            if (u.patience > 0) {
                list.add(new Status("redstone_torch", MobBattleRenderer.text("battle_detail_patience", u.patience)));
            }
        }
        return list;
    }

    /**
     * Each wrapped line counts 11px, the same step paragraph() advances per line, so measured and
     * drawn heights agree.
     */
    private static int lines(Font font, Component text, int width) {
        return font.split(text, width).size() * 11;
    }

    /**
     * A 24px heading, then the body lines, then for each timing entry an 8px gap plus its lines,
     * exactly as the draw loop lays them out.
     */
    private static int abilityHeight(Font font, Ability a, int width) {
        int h = 24 + lines(font, a.body, width);
        for (Component text : a.timing) {
            h += 8 + lines(font, text, width);
        }
        return h;
    }

    /**
     * Abilities are paired into rows. Both entries of a pair get (width - 20) / 2, and a lone last
     * entry gets the full width. Each row adds the taller of the pair plus 16px spacing. With
     * width 420 and three abilities, row one measures both at 200px and row two measures the third
     * at 420px. An empty list measures the heading plus the "no ability" text.
     */
    private static int abilityHeight(Font font, List<Ability> abilities, int width) {
        if (abilities.isEmpty()) {
            return 24 + lines(font, MobBattleRenderer.text("battle_detail_no_ability"), width);
        }
        int total = 0;
        for (int i = 0; i < abilities.size(); i += 2) {
            int column = i + 1 < abilities.size() ? ((width - 20) / 2) : width;
            int row = abilityHeight(font, abilities.get(i), column);
            if (i + 1 < abilities.size()) {
                row = Math.max(row, abilityHeight(font, abilities.get(i + 1), column));
            }
            total += row + 16;
        }
        return total;
    }

    /**
     * A row holds up to two statuses. Each label wraps to half the width less the 14px gap, minus
     * 22px for the icon: width 420 gives 181px. The row is at least 18px tall plus 10px spacing.
     */
    private static int statusRow(Font font, List<Status> states, int at, int width) {
        int h = 18;
        for (int i = at; i < Math.min(at + 2, states.size()); i++) {
            h = Math.max(h, lines(font, states.get(i).label, ((width - 14) / 2) - 22));
        }
        return h + 10;
    }

    /**
     * The panel is 464px wide without abilities, else 620, and the right column is 200px narrower,
     * e.g. 420. The header grows 11px per extra title line. Content counts 60 for the power/cost
     * block, the ability rows, 48 more when compact, and 48 for the status heading plus each
     * status row. Because the ternary binds looser than +, the left column is 150 when compact,
     * otherwise 162 plus the faction and kind lines plus 8. Height is capped at h - 32. For
     * example, h = 300, header 34 and content 500 give height 268 and viewport 170.
     */
    private static Panel panel(GameDocument d, MobBattleRenderer.Inspection detail, int w, int h) {
        Font font = Minecraft.getInstance().font;
        MobCards.Card c = MobBattleRenderer.definition(d, detail.id());
        List<Ability> abilities = abilities(d, c, detail);
        List<Status> states = statuses(c, detail);
        int width = abilities.isEmpty() ? 464 : 620;
        int rightWidth = width - 200;
        int header = 34 + Math.max(0, font.split(MobBattleRenderer.name(d, c.id()), width - 40).size() - 1) * 11;
        boolean compact = abilities.isEmpty() && states.isEmpty();
        int content = 60 + abilityHeight(font, abilities, rightWidth);
        if (compact) {
            content += 48;
        }
        if (!states.isEmpty()) {
            content += 48;
            for (int i = 0; i < states.size(); i += 2) {
                content += statusRow(font, states, i, rightWidth);
            }
        }
        int left = compact ? 150 : 162
                + lines(font, MobBattleRenderer.faction(c.faction()), 116)
                + 8
                + lines(font, kind(c, detail), 116);
        int height = Math.min(h - 32, header + Math.max(left, content) + 64);
        int viewport = height - header - 64;
        return new Panel((w - width) / 2, (h - height) / 2, width, height, header, rightWidth, content, viewport,
                compact);
    }

    /**
     * Joins the token/unit/special kind and gold/bronze grade, the rarity name colored by its
     * rarity, an optional animated suffix, then each mechanics tag, all separated by middle dots.
     */
    private static Component kind(MobCards.Card c, MobBattleRenderer.Inspection detail) {
        MutableComponent text = MobBattleRenderer.text(
                "battle_detail_kind",
                MobBattleRenderer
                        .text(detail.token() ? "battle_token" : c.unit() ? "battle_unit" : "battle_special"),
                MobBattleRenderer.text(c.gold() ? "battle_gold" : "battle_bronze"))
                .copy()
                .append(" · ")
                .append(MobBattleRenderer.text("rarity_" + c.rarity()).copy()
                        .withStyle(Style.EMPTY.withColor(MobCardRarity.of(c.rarity()).color())))
                .append(detail.animated() ? MobBattleRenderer.text("card_animated_suffix") : Component.empty());
        for (String tag : c.mechanics().tags()) {
            text.append(" · ").append(MobBattleRenderer.text("category_" + tag));
        }
        return text;
    }

    /**
     * Recomputes the panel for the given screen size, so the hit test uses the same button
     * rectangle that draw() renders.
     */
    static boolean closeHit(GameDocument d, MobBattleRenderer.Inspection detail, int w, int h, double mx, double my) {
        Panel p = panel(d, detail, w, h);
        return MobBattleRenderer.hit(mx, my, p.closeX(), p.footer(), p.closeWidth(), 20);
    }

    /**
     * Returns the y just below the last drawn line, letting callers stack further text beneath it.
     */
    private static int paragraph(GuiGraphicsExtractor g, Font font, Component text, int x, int y, int width, int color) {
        for (FormattedCharSequence line : font.split(text, width)) {
            g.text(font, line, x, y, color, false);
            y += 11;
        }
        return y;
    }

    private static void line(GuiGraphicsExtractor g, int x, int y, int width) {
        g.fill(x, y, x + width, y + 1, 0xFF384551);
    }

    private static void heading(GuiGraphicsExtractor g, Font font, String icon, String key, int x, int y) {
        GameRenderer.item(g, "minecraft:" + icon, x, y - 2, 14);
        g.text(font, MobBattleRenderer.text(key), x + 22, y + 1, 0xFFE1D2A5, false);
    }

    /**
     * Draws without collection artwork, so the live card rendering is always used.
     */
    static void draw(
            GuiGraphicsExtractor g,
            GameDocument d,
            MobBattleRenderer.Inspection detail,
            int w,
            int h,
            int mx,
            int my,
            MobScrollArea scroller) {
        draw(g, d, detail, w, h, mx, my, scroller, null, true);
    }

    static void draw(
            GuiGraphicsExtractor g,
            GameDocument d,
            MobBattleRenderer.Inspection detail,
            int w,
            int h,
            int mx,
            int my,
            MobScrollArea scroller,
            MinigameItems.Entry artwork,
            boolean owned) {
        Font font = Minecraft.getInstance().font;
        Panel p = panel(d, detail, w, h);
        MobCards.Card c = MobBattleRenderer.definition(d, detail.id());
        int x = p.x;
        int y = p.bodyY();
        int right = p.rightX();
        GameFlyoutUi.drawPanel(g, p.x, p.y, p.w, p.h);
        paragraph(g, font, MobBattleRenderer.name(d, c.id()), x + 20, p.y + 15, p.w - 40, 0xFFE5EAF1);
        line(g, x + 20, p.y + p.header, p.w - 40);
        // Collection art is drawn only when artwork is given and it is either not owned or not
        // available; in every other case the battle card itself is rendered.
        if (artwork != null && (!owned || !MobCollectionArt.available(artwork))) {
            MobCollectionArt.draw(g, artwork, x + 20, y, 100, 150, owned);
        } else {
            MobBattleRenderer.card(g, d, c.id(), detail.power(), detail.token(), x + 20, y, 100, 150, detail.animated());
        }
        if (!p.compact) {
            int metadata = paragraph(g, font, MobBattleRenderer.faction(c.faction()), x + 20, y + 162, 116,
                    MobBattleRenderer.color(c.faction()));
            paragraph(g, font, kind(c, detail), x + 20, metadata + 8, 116, 0xFF8796A5);
        }
        // Vertical divider between the columns, ending 46px above the panel's bottom edge.
        g.fill(x + 144, y, x + 145, p.y + p.h - 46, 0xFF384551);
        // The scroll box is 32px wider than the clipped column, and its content height is the one
        // panel() measured.
        scroller.layout(new MobBattleControls.Box(right, y, p.rightWidth + 32, p.viewport), p.contentHeight);
        int scroll = scroller.offset();
        // The new stratum and scissor clip the right column to the viewport; the finally block
        // closes both even if drawing throws.
        g.nextStratum();
        GameRenderer.scissor(g, right, y, right + p.rightWidth, y + p.viewport);
        try {
        int ty = y - scroll;
        int col = p.rightWidth / 2;
        if (c.unit()) {
            heading(g, font, "iron_sword", "battle_detail_power", right, ty);
            // Current power is tinted green above the card's base power, red below it, and neutral
            // when equal.
            g.text(font, Component.literal("" + detail.power()), right + 22, ty + 19,
                    detail.power() > c.power() ? 0xFF93E3AC
                            : detail.power() < c.power() ? 0xFFFFA08D : 0xFFE5EAF1,
                    false);
            g.text(font, MobBattleRenderer.text("battle_detail_base", c.power()), right + 22, ty + 34, 0xFF8796A5,
                    false);
            g.fill(right + col - 10, ty, right + col - 9, ty + 44, 0xFF384551);
        }
        // Cost takes the second half of the row when power is shown, otherwise the left edge.
        int costX = c.unit() ? right + col : right;
        heading(g, font, "paper", "battle_detail_cost", costX, ty);
        g.text(font, Component.literal("" + c.provision()), costX + 22, ty + 19, 0xFFF0D49A, false);
        line(g, right, ty + 49, p.rightWidth);
        // This 60px step is the fixed 60 that panel() adds to content for the power/cost block.
        ty += 60;
        List<Ability> abilities = abilities(d, c, detail);
        int abilityH = abilityHeight(font, abilities, p.rightWidth);
        int column = abilities.size() > 1 ? ((p.rightWidth - 20) / 2) : p.rightWidth;
        if (abilities.isEmpty()) {
            heading(g, font, "iron_sword", "battle_detail_abilities", right, ty);
            paragraph(g, font, MobBattleRenderer.text("battle_detail_no_ability"), right, ty + 24,
                    p.rightWidth, 0xFFBEC9D6);
        } else {
            int rowY = ty;
            // Uses the same pairing, column widths and 16px spacing as abilityHeight, so the drawn
            // rows match the measured total.
            for (int i = 0; i < abilities.size(); i += 2) {
                int columns = i + 1 < abilities.size() ? 2 : 1;
                int cw = columns == 2 ? ((p.rightWidth - 20) / 2) : p.rightWidth;
                int rowH = 0;
                for (int j = 0; j < columns; j++) {
                    Ability a = abilities.get(i + j);
                    int ax = right + j * (cw + 20);
                    heading(g, font, a.icon, a.title, ax, rowY);
                    int ay = paragraph(g, font, a.body, ax, rowY + 24, cw, 0xFFDFE7EE);
                    for (Component timing : a.timing) {
                        ay += 8;
                        ay = paragraph(g, font, timing, ax, ay, cw, 0xFF8796A5);
                    }
                    // Row height comes from the measurement rather than the drawn y, so the
                    // divider and spacing agree with panel().
                    rowH = Math.max(rowH, abilityHeight(font, a, cw));
                }
                if (columns == 2) {
                    g.fill(right + cw + 9, rowY, right + cw + 10, rowY + rowH, 0xFF384551);
                }
                rowY += rowH + 16;
            }
        }
        // The offset advances by the measured total, so the status section starts where panel()
        // expects it.
        ty += abilityH;
        List<Status> states = statuses(c, detail);
        // Compact panels place faction and kind here, which is what the extra 48px in panel()
        // accounts for.
        if (p.compact) {
            line(g, right, ty + 12, p.rightWidth);
            int identity = paragraph(g, font, MobBattleRenderer.faction(c.faction()), right, ty + 23, p.rightWidth,
                    MobBattleRenderer.color(c.faction()));
            paragraph(g, font, kind(c, detail), right, identity + 3, p.rightWidth, 0xFF8796A5);
        }
        // The divider and heading occupy the first 48px, matching panel()'s +48, and rows follow
        // two per line.
        if (!states.isEmpty()) {
            line(g, right, ty + 13, p.rightWidth);
            heading(g, font, "potion", "battle_detail_status", right, ty + 24);
            ty += 48;
            for (int i = 0; i < states.size(); i += 2) {
                for (int j = i; j < Math.min(i + 2, states.size()); j++) {
                    Status status = states.get(j);
                    // The second cell starts at (rightWidth + 14) / 2, half the column plus half
                    // the 14px gap.
                    int sx = right + (j - i) * (p.rightWidth + 14) / 2;
                    GameRenderer.item(g, "minecraft:" + status.icon, sx, ty - 2, 14);
                    paragraph(g, font, status.label, sx + 22, ty + 1, ((p.rightWidth - 14) / 2) - 22,
                            0xFFBEC9D6);
                }
                ty += statusRow(font, states, i, p.rightWidth);
            }
        }
        } finally {
            g.nextStratum();
            GameRenderer.endScissor(g);
        }
        scroller.draw(g);
        // Footer divider 43px above the bottom edge; the button is highlighted when the pointer is
        // inside it.
        line(g, x + 20, p.y + p.h - 43, p.w - 40);
        GameUiSkin.drawClientControl(g, p.closeX(), p.footer(), p.closeWidth(), 20, true,
                closeHit(d, detail, w, h, mx, my));
        // Centers the label horizontally in the panel and vertically within the 20px button.
        g.text(font, MobBattleRenderer.text("back"), x + p.w / 2 - font.width(MobBattleRenderer.text("back")) / 2,
                p.footer() + (20 - font.lineHeight) / 2, 0xFFE5EAF1, false);
    }
}
