/*
 * Shows the rules text and card art for one selected collection card, with the text part
 * scrollable. select() caches the card and its definition and points the private "mob_battle"
 * document at that card's optional-deck group, so the renderer can resolve the card and related
 * ids. Each draw() call re-runs select(), lays out the title, the art and a divider, then builds
 * the description lines and hands their total height to the scroll area before painting them
 * clipped. The input methods pass straight through to the same scroll area, so draw() must have
 * run first for layout to be current.
 */
package net.lorvifen.minigames.client;

import java.util.ArrayList;
import java.util.List;

import net.lorvifen.minigames.item.AuthoredCardText;
import net.lorvifen.minigames.item.MinigameItems;
import net.lorvifen.minigames.item.MobCardItem;
import net.lorvifen.minigames.item.MobCardText;
import net.lorvifen.minigames.model.GameDocument;
import net.lorvifen.minigames.model.MobCardCatalog;
import net.lorvifen.minigames.model.MobCardMechanics;
import net.lorvifen.minigames.model.MobCardRarity;
import net.lorvifen.minigames.model.MobCards;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;

/** Scrollable full rules and preview for the focused collection card. */
final class MobCardPreviewPanel {
    /**
     * Holds the scroll offset and scrollbar state for the description only; layout() is fed fresh
     * bounds and content height on every draw.
     */
    private final MobScrollArea scroll = new MobScrollArea();
    private MobCardItem item;
    private MobCards.Card definition;
    /**
     * Private render document whose card list is replaced on selection, so rendering never touches
     * a shared preset.
     */
    private final GameDocument art = GameDocument.preset("mob_battle");

    /**
     * Treats a change of either the item or the object its definition() returns as a new
     * selection, so a redefined card also resets scrolling and reloads the card list.
     */
    void select(MobCardItem value) {
        MobCards.Card current = value == null ? null : value.definition();
        if (this.item == value && this.definition == current) return;
        this.item = value;
        this.definition = current;
        scroll.reset();
        // Loads the whole optional deck holding the card (or just the card), so ids the card
        // refers to, such as a companion, resolve in the same document.
        art.mobBattle.cards = current == null ? List.of() : MobCollectionArt.definitions(current);
    }

    /**
     * Requires a non-null item; only draw() calls this, after its null check.
     */
    private List<Component> description() {
        MobCards.Card c = item.definition();
        List<Component> lines = new ArrayList<>();
        lines.add(MobBattleRenderer.text("rarity_" + c.rarity()).copy()
            .withStyle(Style.EMPTY.withColor(MobCardRarity.of(c.rarity()).color()))
            .append(" · ").append(MobBattleRenderer.faction(c.faction())));
        // Units show power and cost on one line; other cards show cost alone.
        if (c.unit()) lines.add(MobBattleRenderer.text("battle_detail_power").copy()
            .append(": " + c.power()).append(" · ")
            .append(MobBattleRenderer.text("battle_detail_cost")).append(": " + c.provision()));
        else lines.add(MobBattleRenderer.text("battle_detail_cost").copy()
            .append(": " + c.provision()));
        // The label is "passive" when the effect is listed in PASSIVES, otherwise "deploy" for
        // units and "effect" for the rest.
        if (!c.effect().equals("none"))
            lines.add(MobBattleRenderer.text("battle_detail_"
                + (MobCardCatalog.PASSIVES.contains(c.effect()) ? "passive" : c.unit() ? "deploy" : "effect"))
                .copy().append(": ")
                .append(MobBattleRenderer.text("battle_action_" + c.effect(), c.amount())));
        if (!c.order().equals("none")) {
            lines.add(MobBattleRenderer.text("battle_detail_order").copy()
                .append(": ")
                .append(MobBattleRenderer.text("battle_action_" + c.order(), c.orderAmount())));
            // Any card with an order also gets a line saying whether it acts at once (zeal) or
            // must wait.
            lines.add(MobBattleRenderer.text(c.zeal()
                ? "battle_detail_zeal" : "battle_detail_wait"));
        }
        lines.addAll(AuthoredCardText.lines(c));
        // The fallback appears only when the card has no effect, no order, no keywords and no
        // authored rules.
        if (c.effect().equals("none") && c.order().equals("none")
            && c.mechanics().keywords().isEmpty() && c.authored().rules.isEmpty())
            lines.add(MobBattleRenderer.text("battle_detail_no_ability"));
        lines.add(MobBattleRenderer.text("deck_copy_limit", c.maxCopies()));
        if (c.armor() > 0) lines.add(MobBattleRenderer.text("battle_detail_armor", c.armor()));
        if (c.shield()) lines.add(MobBattleRenderer.text("battle_detail_shield"));
        for (MobCardMechanics.Keyword keyword : c.mechanics().keywords()) {
            // A missing companion id falls back to generic companion wording rather than a card
            // name.
            Integer companion = c.mechanics().companion();
            Component name = companion == null
                ? MobBattleRenderer.text("card_companion")
                : MobBattleRenderer.name(art, companion);
            lines.add(MobBattleRenderer.text("mechanic_" + keyword.id()).copy()
                .append(": ")
                .append(MobBattleRenderer.text("mechanic_" + keyword.id() + "_help",
                    keyword.amount(), name)));
        }
        return lines;
    }

    void draw(GuiGraphicsExtractor g, int x, int y, int w, int h) {
        draw(g, x, y, w, h, null, true);
    }

    void draw(GuiGraphicsExtractor g, int x, int y, int w, int h,
        MinigameItems.Entry entry, boolean owned) {
        // Re-selecting the same item each frame picks up a changed definition without the caller
        // having to notice.
        select(item);
        Font font = Minecraft.getInstance().font;
        if (item == null) {
            FullLabelRows.text(g, font, MobBattleRenderer.text("pack_card_preview"),
                x, y, w - 32, 0xFF9EAEBB, false);
            return;
        }
        Component title = MobCardText.printName(item.definition(), item.animated);
        // Wrapped title height at 11 pixels per line, so the art starts below a title of any
        // length.
        int nameH = font.split(title, w - 32).size() * 11;
        FullLabelRows.text(g, font, title, x, y, w - 32, 0xFFE5EAF1, false);
        // Art takes half the height left after title and 52 pixels of spacing, clamped to
        // 120..198, at a 2:3 ratio; for h=400 and a one-line title, (400-11-52)/2=168, giving
        // 112x168.
        int artH = Math.max(120, Math.min(198, (h - nameH - 52) / 2)), artW = artH * 2 / 3;
        int artY = y + nameH + 12;
        // Collection print art is used when an entry is given and the card is not owned or its art
        // is unavailable; otherwise the live card renderer draws it.
        if (entry != null && (!owned || !MobCollectionArt.available(entry)))
            MobCollectionArt.draw(g, entry, x + (w - 32 - artW) / 2, artY, artW, artH, owned);
        else MobBattleRenderer.card(g, art, item.definition().id(), item.definition().power(), false,
            x + (w - 32 - artW) / 2, artY, artW, artH, item.animated);
        int top = artY + artH + 16;
        g.fill(x, top - 7, x + w - 32, top - 6, 0xff4c5964);
        List<Component> lines = description();
        // Each line costs its wrapped row count times 11 plus a 9 pixel gap, matching the advance
        // used in the paint loop below, so scroll range and painting agree.
        int content = lines.stream().mapToInt(t -> font.split(t, w - 32).size() * 11 + 9).sum();
        // The viewport keeps at least 32 pixels of height even when the art leaves little room
        // below.
        scroll.layout(new MobBattleControls.Box(x, top, w, Math.max(32, y + h - top)), content);
        GameRenderer.scissor(g, x, top, x + w - 32, y + h);
        // Lines start above the viewport by the scroll offset; the scissor hides whatever falls
        // outside.
        int ty = top - scroll.offset();
        for (Component line : lines) {
            FullLabelRows.text(g, font, line, x, ty, w - 32, 0xffced8df, false);
            ty += font.split(line, w - 32).size() * 11 + 9;
        }
        GameRenderer.endScissor(g);
        scroll.draw(g);
    }

    /**
     * Input handlers report whether the scroll area consumed the event.
     */
    boolean wheel(double x, double y, double amount) { return scroll.wheel(x, y, amount); }
    boolean click(double x, double y) { return scroll.click(x, y); }
    boolean drag(double y) { return scroll.drag(y); }
    boolean release() { return scroll.release(); }
}
