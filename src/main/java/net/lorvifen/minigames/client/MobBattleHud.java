/*
 * Lays out and draws the two participant panels and the two deck piles of the mob battle board,
 * and registers matching hover regions. Layout derives each box from the renderer's row grid, so
 * side, piles and hover all ask it for the same rectangles instead of keeping coordinates of their
 * own. Per-side resource stats come from one helper that side and hover both walk in the same
 * order with the same width rule, which keeps each tooltip region under the icon and number it
 * describes.
 */
package net.lorvifen.minigames.client;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.lorvifen.minigames.engine.GameView;
import net.lorvifen.minigames.engine.MobBattleRemains;
import net.lorvifen.minigames.engine.MobBattleSynergies;
import net.lorvifen.minigames.engine.MobBattleView;
import net.lorvifen.minigames.engine.MobSpellSynergies;
import net.lorvifen.minigames.model.GameDocument;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

final class MobBattleHud {
    /**
     * Boxes are computed on demand from the field grid; the opponent uses rows 0 and 1, the player
     * rows 2 and 3, and the pile columns leave a 96-pixel gap around the board middle for the pass
     * button.
     */
    record Layout(MobBattleRenderer.Layout field) {
        int top() { return field.rowY(0); }
        int bottom() { return field.rowY(3) + field.rowHeight(); }
        int middle() { return (top() + bottom()) / 2; }

        /**
         * Two rows tall minus 2 pixels of spacing, anchored at row 0 for the opponent and row 2
         * for the player; portrait, score, wins, resources, ability and mute are all offsets from
         * this box.
         */
        MobBattleControls.Box participant(boolean opponent) {
            return new MobBattleControls.Box(field.x() + 4, field.rowY(opponent ? 0 : 2), 104, field.rowHeight() * 2 - 2);
        }

        /**
         * Piles take an 84-wide column 4 pixels inside the right edge; the opponent's runs from
         * the top to 48 above the middle, the player's from 48 below the middle to the bottom.
         */
        MobBattleControls.Box piles(boolean opponent) {
            int x = field.x() + field.w() - 88;
            return opponent
                ? new MobBattleControls.Box(x, top(), 84, middle() - 48 - top())
                : new MobBattleControls.Box(x, middle() + 48, 84, bottom() - middle() - 48);
        }

        /**
         * Height is capped at 68 and otherwise shrinks with the panel: with a 100-pixel row the
         * panel is 198 tall, 198 - 94 = 104, so the cap of 68 wins.
         */
        MobBattleControls.Box portrait(boolean opponent) {
            MobBattleControls.Box side = participant(opponent);
            return new MobBattleControls.Box(side.x() + 8, side.y() + 25, 38, Math.min(68, side.h() - 94));
        }

        /**
         * Same height as the portrait, in the 42 pixels to its right, where side draws the scaled
         * total.
         */
        MobBattleControls.Box score(boolean opponent) {
            MobBattleControls.Box portrait = portrait(opponent);
            return new MobBattleControls.Box(portrait.x() + 42, portrait.y(), 42, portrait.h());
        }

        MobBattleControls.Box wins(boolean opponent) {
            MobBattleControls.Box portrait = portrait(opponent);
            return new MobBattleControls.Box(participant(opponent).x() + 8, portrait.y() + portrait.h() + 5, 84, 16);
        }

        /**
         * Placed 19 below the top of the 16-pixel wins strip so it clears the divider that side
         * draws at 17 to 18.
         */
        MobBattleControls.Box resources(boolean opponent) {
            MobBattleControls.Box wins = wins(opponent);
            return new MobBattleControls.Box(wins.x(), wins.y() + 19, wins.w(), 14);
        }

        /**
         * Each slot starts 26 pixels after the one before, so slot 0 is at x + 8 and slot 2 at x +
         * 60, all 4 pixels above the panel bottom.
         */
        MobBattleControls.Box ability(boolean opponent, int slot) {
            MobBattleControls.Box side = participant(opponent);
            return new MobBattleControls.Box(side.x() + 8 + slot * 26, side.y() + side.h() - 24, 20, 20);
        }

        MobBattleControls.Box mute() {
            MobBattleControls.Box side = participant(true);
            return new MobBattleControls.Box(side.x() + side.w() - 26, side.y() + side.h() - 24, 20, 20);
        }

        /**
         * The graveyard strip sits at the end of each column nearest the board middle: the bottom
         * of the opponent's column and the top of the player's.
         */
        MobBattleControls.Box grave(boolean opponent) {
            MobBattleControls.Box piles = piles(opponent);
            return new MobBattleControls.Box(
                piles.x() + 6, opponent ? piles.y() + piles.h() - 32 : piles.y() + 4,
                piles.w() - 12, 28);
        }

        /**
         * The deck sits toward the outer end of each column, 22 below the opponent's top and 54
         * above the player's bottom, leaving room for the pile label drawn by piles.
         */
        MobBattleControls.Box deck(boolean opponent) {
            MobBattleControls.Box piles = piles(opponent);
            return new MobBattleControls.Box(piles.cx() - 14, opponent ? piles.y() + 22 : piles.y() + piles.h() - 54, 28, 39);
        }

        /**
         * Centred on the opponent pile column and on the board middle, so its 64-pixel height fits
         * inside the 96-pixel gap between the columns.
         */
        MobBattleControls.Box pass() {
            MobBattleControls.Box opponentPiles = piles(true);
            return new MobBattleControls.Box(opponentPiles.cx() - 32, middle() - 32, 64, 64);
        }
    }

    static Layout layout(MobBattleRenderer.Layout field) { return new Layout(field); }

    /**
     * Builds one side's resource stats in display order; side and hover both iterate this list, so
     * adding or reordering entries moves icons and tooltips together.
     */
    private static List<Stat> stats(MobBattleView battle, boolean opponent) {
        List<Stat> stats = new ArrayList<>();
        int faction = opponent ? battle.opponentFaction : battle.faction;
        // Faction 6 shows a remains count with no help text instead of supplies; other factions
        // show supplies when they hold any, and faction 2 shows them even at zero.
        if (faction == 6) {
            stats.add(new Stat(
                "minecraft:brown_mushroom", MobBattleRemains.slots(battle, opponent).size(),
                "battle_remains", ""));
        } else if (faction == 2 || MobBattleSynergies.supplies(battle, opponent) > 0) {
            stats.add(new Stat("minecraft:emerald", MobBattleSynergies.supplies(battle, opponent),
                "battle_supply", MobBattleRenderer.text("battle_supply_help").getString()));
        }
        // Weather and schools appear only when nonzero or non-empty; the schools help lists each
        // school's localized category name, joined by commas.
        int weather = MobSpellSynergies.weatherDamage(battle, opponent);
        if (weather > 0) stats.add(new Stat("minecraft:snowball", weather, "battle_weather_damage",
            MobBattleRenderer.text("battle_weather_damage_help", weather).getString()));
        Set<String> schools = opponent ? battle.enemySchools : battle.schools;
        if (!schools.isEmpty()) stats.add(new Stat("minecraft:enchanted_book", schools.size(),
            "battle_schools", MobBattleRenderer.text("battle_schools_help",
                String.join(", ", schools.stream().map(school ->
                    MobBattleRenderer.text("category_" + school).getString()).toList())).getString()));
        return stats;
    }

    static void side(GuiGraphicsExtractor graphics, GameView game, MobBattleRenderer.Layout field,
                     boolean opponent, MobBattleParticipants participants) {
        MobBattleView battle = game.battle;
        int faction = opponent ? battle.opponentFaction : battle.faction;
        // A negative faction means that side is not drawn at all.
        if (faction < 0) return;
        Layout layout = layout(field);
        MobBattleControls.Box side = layout.participant(opponent);
        MobBattleControls.Box portrait = layout.portrait(opponent);
        MobBattleControls.Box score = layout.score(opponent);
        MobBattleControls.Box wins = layout.wins(opponent);
        Font font = Minecraft.getInstance().font;
        int accent = opponent ? 0xffb4877f : 0xff8eb4a9;
        // The border takes the accent colour only during the battle phase of an unfinished game,
        // on that side's turn (1 for the opponent, 0 for the player), and while that side has not
        // passed.
        boolean turn = game.phase.equals("battle") && !game.done
            && battle.turn == (opponent ? 1 : 0)
            && (opponent ? !battle.enemyPassed : !battle.passed);
        GameUiSkin.drawClientInnerPanel(graphics, side.x(), side.y(), side.w(), side.h(),
            0xf0162027, turn ? accent : 0xff49545d);
        graphics.fill(
            side.x() + 1, side.y() + 1, side.x() + side.w() - 1, side.y() + 19,
            opponent ? 0xa4412c2c : 0xa4233834);
        graphics.text(font, MobBattleRenderer.text(opponent ? "battle_enemy_section" : "battle_own_section"),
            side.x() + 8, side.y() + 6, accent, false);
        participants.draw(
            graphics, opponent, portrait.x(), portrait.y(), portrait.w(), portrait.h(), true);
        MutableComponent total = Component.literal(battle.total(opponent) + "");
        // The total is scaled by 1.35 about the score box centre; push and pop keep the scale from
        // reaching later drawing.
        graphics.pose().pushMatrix();
        PortGui.translate(graphics, score.cx(), score.cy() - 5);
        PortGui.scale(graphics, 1.35f, 1.35f);
        GameText.centered(graphics, font, total, 0, 0, MobBattleRenderer.color(faction));
        graphics.pose().popMatrix();
        MobMatchIcons.wins(
            graphics, opponent ? battle.enemyWins : battle.wins, wins.x(), wins.y() + 1, 14, 4);
        graphics.fill(
            side.x() + 8, wins.y() + wins.h() + 1, side.x() + side.w() - 8,
            wins.y() + wins.h() + 2, 0xff3d4b52);
        MobBattleControls.Box line = layout.resources(opponent);
        int left = line.x();
        // Each stat advances the cursor by its number's width plus 14 (10 for the icon, 2 before
        // the text, 2 after); hover uses the same rule, so both must change together.
        for (Stat stat : stats(battle, opponent)) {
            GameRenderer.item(graphics, stat.icon, left, line.y(), 10);
            graphics.text(font, stat.value + "", left + 12, line.y() + 1, 0xffcad8d8, false);
            left += font.width(stat.value + "") + 14;
        }
        if (opponent ? battle.enemyPassed : battle.passed) {
            graphics.text(font, MobBattleRenderer.text("battle_passed"),
                side.x() + side.w() - 8 - font.width(MobBattleRenderer.text("battle_passed")),
                side.y() + 7, 0xffe2cf9a, false);
        }
    }

    /**
     * Draws one pile column: a label at its outer end, two card backs offset by 2 pixels so they
     * read as a stack, with the back one drawn first, and that side's remaining deck count.
     */
    static void piles(GuiGraphicsExtractor graphics, GameDocument document, GameView game,
                      MobBattleRenderer.Layout field, boolean opponent) {
        Layout layout = layout(field);
        MobBattleControls.Box piles = layout.piles(opponent);
        MobBattleControls.Box deck = layout.deck(opponent);
        Font font = Minecraft.getInstance().font;
        GameUiSkin.drawClientInnerPanel(
            graphics, piles.x(), piles.y(), piles.w(), piles.h(), 0xf0162027, 0xff49545d);
        Component deckText = MobBattleRenderer.text("battle_deck_pile");
        GameText.centered(graphics, font, deckText, piles.cx(),
            opponent ? piles.y() + 6 : piles.y() + piles.h() - 12, 0xff9eadb7);
        GameAssetArt.surface(graphics, document, "card_back", deck.x() + 2, deck.y() - 2, deck.w(), deck.h());
        GameAssetArt.surface(graphics, document, "card_back", deck.x(), deck.y(), deck.w(), deck.h());
        GameText.centered(
            graphics, font, Component.literal((opponent ? game.battle.enemyDeckLeft : game.battle.deckLeft) + ""),
            deck.cx(), deck.y() + 15, 0xfff0d49a);
    }

    /**
     * Tooltip titles are resolved when shown, while each stat's help is the text already built
     * when stats ran.
     */
    static void hover(GameHoverText hover, GameView game, MobBattleRenderer.Layout field, boolean opponent) {
        Layout layout = layout(field);
        MobBattleControls.Box score = layout.score(opponent);
        hover.addRegion(score.x(), score.y(), score.w(), score.h(),
            () -> MobBattleRenderer.text("battle_score_total").getString(),
            () -> MobBattleRenderer.faction(opponent ? game.battle.opponentFaction : game.battle.faction)
                .getString());
        MobBattleControls.Box line = layout.resources(opponent);
        int left = line.x();
        for (Stat stat : stats(game.battle, opponent)) {
            // Width repeats the advance used in side and height matches the 14-pixel resources
            // row, so each region covers exactly one drawn stat.
            int width = Minecraft.getInstance().font.width(stat.value + "") + 14;
            hover.addRegion(left, line.y(), width, 14,
                () -> MobBattleRenderer.text(stat.title).getString(), () -> stat.help);
            left += width;
        }
    }

    private record Stat(String icon, int value, String title, String help) {}

    private MobBattleHud() {}
}
