/*
 * Draws the card-battle screen from a GameView and turns cursor coordinates back into hand
 * indices, board sockets and inspected units using the same geometry. Layout holds every
 * measurement, so drawing and hit-testing stay aligned as long as both go through it. The public
 * entry point either draws at native size or scales a fixed 928×438 design into the available
 * area, then hands off to the full overload. That overload delegates the deck-building and
 * deck-selection phases, otherwise draws the board (or a world scene), both hands, HUD sides and
 * piles. Card drawing picks one art source per card and then overlays power, effect icon, seal and
 * rarity badges.
 */
package net.lorvifen.minigames.client;

import java.util.List;

import net.lorvifen.minigames.engine.GameView;
import net.lorvifen.minigames.engine.MobBattleEffects;
import net.lorvifen.minigames.engine.MobBattlePlacement;
import net.lorvifen.minigames.engine.MobBattleRemains;
import net.lorvifen.minigames.engine.MobBattleView;
import net.lorvifen.minigames.item.MobCardText;
import net.lorvifen.minigames.model.GameDocument;
import net.lorvifen.minigames.model.MobCards;
import net.lorvifen.minigames.model.MobMachineAppearance;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

final class MobBattleRenderer {
    /**
     * Screen geometry derived from one rectangle; the render code and all hit tests read positions
     * from here, so a change to one formula moves drawing and clicking together.
     */
    record Layout(int x, int y, int w, int h) {
        int fieldX() { return x + 112; }
        int fieldW() { return w - 208; }
        /**
         * Four board rows share the height left after 112 px of margins and hand; for the 928×438
         * design this is (438 - 112) / 4 = 81.
         */
        int rowHeight() { return (h - 112) / 4; }
        /**
         * Rows 0-1 are the enemy half and rows 2-3 the player half; the extra 8 px for rows 2 and
         * 3 opens the gap where the centre divider is drawn.
         */
        int rowY(int row) { return y + 18 + row * rowHeight() + (row >= 2 ? 8 : 0); }
        int handY() { return y + h - 76; }
        int cardHeight() { return rowHeight() - 5; }
        /**
         * Cards keep a 7:10 aspect, so an 81 px row gives cardHeight 76 and cardWidth 53.
         */
        int cardWidth() { return cardHeight() * 7 / 10; }
        int handWidth() { return 48; }
        int commandX() { return fieldX() + fieldW() - 104; }
        int handAreaWidth() { return fieldW() - 120; }
        /**
         * Hand cards are 54 px apart until they no longer fit, then they overlap; with
         * handAreaWidth 600, thirteen cards give (600 - 48) / 12 = 46.
         */
        int handStep(int count) { return count <= 1 ? 54 : Math.min(54, (handAreaWidth() - handWidth()) / (count - 1)); }
        /**
         * Centres the whole fanned hand inside the hand area; one card in the 928-wide design
         * lands at 112 + (600 - 48) / 2 = 388.
         */
        int handX(int count) { return fieldX() + (handAreaWidth() - (handWidth() + Math.max(0, count - 1) * handStep(count))) / 2; }
        int handCardX(int count, int index) { return handX(count) + index * handStep(count); }
        /**
         * Returns the hand index under the cursor, or -1. Division picks the card whose left edge
         * is nearest at or before the cursor, which is the later-drawn card when cards overlap.
         * The offset check rejects the gaps that open when the step exceeds the 48 px card
         * width.
         */
        int handHit(double mx, double my, int count) {
            // The 70 px band matches the 70 px height the hand cards are drawn with.
            if (count == 0 || my < handY() || my >= handY() + 70 || mx < handX(count)) return -1;
            int step = handStep(count);
            // The clamp keeps a cursor past the last card's step on the last index; the edge check
            // below still rejects it if it is beyond that card.
            int index = Math.min(count - 1, (int) (mx - handX(count)) / step);
            return mx - handCardX(count, index) < handWidth() ? index : -1;
        }
        /**
         * Enemy hand cards are 40 px wide with at most 48 px between them, centred in the same
         * hand area as the player's hand.
         */
        int enemyHandX(int count, int index) {
            int step = count <= 1 ? 48 : Math.min(48, (handAreaWidth() - 40) / (count - 1));
            return fieldX() + (handAreaWidth() - (40 + Math.max(0, count - 1) * step)) / 2 + index * step;
        }
        /**
         * The enemy hand sits 64 px above the layout's top edge, outside the layout rectangle.
         */
        int enemyHandY() { return y - 64; }
        int enemyHandHit(double mx, double my, int count) {
            // Scans from the last index down so that where cards overlap the one drawn on top is
            // hit first.
            for (int index = count - 1; index >= 0; index--)
                if (hit(mx, my, enemyHandX(count, index), enemyHandY(), 40, 58))
                    return index;
            return -1;
        }
        /**
         * Only the player's rows are targets: returns 0 for the row drawn at rowY(2) and 1 for
         * rowY(3), matching the row numbering used when units are drawn.
         */
        int rowHit(double mx, double my) {
            if (mx < fieldX() || mx >= fieldX() + fieldW()) return -1;
            for (int row = 0; row < 2; row++)
                if (my >= rowY(row + 2) && my < rowY(row + 2) + rowHeight()) return row;
            return -1;
        }
        /**
         * Centres count cards with 7 px gaps in the field; with nine 53 px cards the block is 533
         * px wide and starts at fieldX + (720 - 533) / 2 = fieldX + 93.
         */
        int unitX(int count, int index) { return fieldX() + (fieldW() - count * (cardWidth() + 7) + 7) / 2 + index * (cardWidth() + 7); }
        int socketAt(double mx, double my) { return socketAt(mx, my, false); }
        /**
         * Returns a socket as row * 9 + slot (0-17), or -1; enemy rows are mirrored, so the row
         * drawn at rowY(1) is row 0 and rowY(0) is row 1.
         */
        int socketAt(double mx, double my, boolean enemy) {
            int row = enemy ? -1 : rowHit(mx, my);
            if (enemy && mx >= fieldX() && mx < fieldX() + fieldW())
                for (int candidate = 0; candidate < 2; candidate++)
                    if (my >= rowY(1 - candidate) && my < rowY(1 - candidate) + rowHeight()) row = candidate;
            if (row < 0) return -1;
            // Floor division gives the candidate slot, and the bounds check that follows rejects
            // the 7 px gaps between sockets and anything outside the nine.
            int slot = (int) Math.floor((mx - unitX(9, 0)) / (cardWidth() + 7));
            return slot >= 0 && slot < 9 && mx >= unitX(9, slot) && mx < unitX(9, slot) + cardWidth() ? row * 9 + slot : -1;
        }
    }

    /**
     * What the cursor points at: a card id with its current power, whether it is a token, and the
     * board unit when one was hit.
     */
    record Inspection(int id, int power, boolean token, MobBattleView.Unit unit, boolean animated) {
        /**
         * Hand cards use this form, leaving unit null and animated false.
         */
        Inspection(int id, int power, boolean token) { this(id, power, token, null, false); }
        Inspection(int id, int power, boolean token, MobBattleView.Unit unit) { this(id, power, token, unit, false); }
    }

    static net.minecraft.network.chat.Component text(String key, Object... args) {
        // All UI strings share the ui.lorvifen_minigames. key prefix.
        return net.minecraft.network.chat.Component.translatable("ui.lorvifen_minigames." + key, args); }

    static MobCards.Card definition(GameDocument d, int id) {
        // Prefers the first card with this id in the document's battle card list and only falls
        // back to MobCards.card when none matches.
        return d.mobBattle.cards.stream().filter(card -> card.id() == id).findFirst().orElseGet(() -> MobCards.card(id));
    }

    static net.minecraft.network.chat.Component name(int id) { return name(MobCards.card(id)); }
    static net.minecraft.network.chat.Component name(GameDocument d,int id) { return name(definition(d,id)); }
    static net.minecraft.network.chat.Component name(MobCards.Card c){ return MobCardText.name(c);} 
    static net.minecraft.network.chat.Component faction(int f){ return text("faction_" + MobCards.factionKey(f)); }

    static int color(int f) {
        // Clamps the faction index into 0-6 so out-of-range values reuse the first or last colour
        // instead of throwing.
        return new int[]{0xFFBAC6D3, 0xFFF0BFD9, 0xFFF0CF84, 0xFFB9B2C8, 0xFFCBD1D7, 0xFF77C6D0, 0xFFE18B8E}[Math.max(0, Math.min(6, f))];
    }

    /**
     * Entry point taking a raw rectangle; -1 as the selected index means no hand card is selected.
     */
    static void extractRenderState(GuiGraphicsExtractor g, GameDocument d, GameView game, int x, int y, int w, int h, int mx, int my) {
        // Large enough areas get a Layout of their real size; smaller ones get the fixed 928×438
        // design scaled down uniformly.
        if (w >= 820 && h >= 400) {
            extractRenderState(g, d, game, new Layout(x, y, w, h), mx, my, -1);
        } else {
            // Uniform scale with centring; for a 464×438 area the scale is min(0.5, 1) = 0.5, the
            // design becomes 464×219 and is offset 109 px down.
            float scale = Math.min(w / 928.0F, h / 438.0F);
            int left = x + (int) ((w - 928.0F * scale) / 2.0F);
            int top = y + (int) ((h - 438.0F * scale) / 2.0F);
            g.pose().pushMatrix();
            PortGui.translate(g, left, top);
            PortGui.scale(g, scale, scale);
            // The mouse is mapped back into design coordinates so hover tests inside the scaled
            // layout match what is on screen.
            extractRenderState(g, d, game, new Layout(0, 0, 928, 438), (int) ((mx - left) / scale), (int) ((my - top) / scale), -1);
            g.pose().popMatrix();
        }
    }

    /**
     * Each shorter overload fills defaults for the next: page 0, dragging -1, no effects, fresh
     * participants, no scene.
     */
    static void extractRenderState(GuiGraphicsExtractor g, GameDocument d, GameView game, Layout l, int mx, int my, int selected) {
        extractRenderState(g, d, game, l, mx, my, selected, 0, -1);
    }
    static void extractRenderState(GuiGraphicsExtractor g, GameDocument d, GameView game, Layout l, int mx, int my, int selected, int page, int dragging) {
        extractRenderState(g, d, game, l, mx, my, selected, page, dragging, null);
    }
    static void extractRenderState(GuiGraphicsExtractor g, GameDocument d, GameView game, Layout l, int mx, int my, int selected, int page, int dragging, MobBattlePresentation effects) {
        extractRenderState(g, d, game, l, mx, my, selected, page, dragging, effects, new MobBattleParticipants());
    }
    static void extractRenderState(GuiGraphicsExtractor g, GameDocument d, GameView game, Layout l, int mx, int my, int selected, int page, int dragging, MobBattlePresentation effects, MobBattleParticipants participants) {
        extractRenderState(g, d, game, l, mx, my, selected, page, dragging, effects, participants, null);
    }
    static void extractRenderState(GuiGraphicsExtractor g, GameDocument d, GameView game, Layout l, int mx, int my, int selected, int page, int dragging, MobBattlePresentation effects, MobBattleParticipants participants, MobBattleScene scene) {
        Font font = Minecraft.getInstance().font;
        MobBattleView v = game.battle;
        // Nothing is drawn until a battle view exists.
        if (v == null) return;
        // Deck building draws its own full screen before any board background is laid down.
        if (game.phase.equals("deck_build")) {
            MobDeckBuilder.extractRenderState(g, d, v, l, page);
            return;
        }
        GameAssetArt.tile(g, d, "front_row", l.x(), l.y(), l.w(), l.h(), 64);
        g.fill(l.x(), l.y(), l.x() + l.w(), l.y() + l.h(), 0xED111820);
        if (game.phase.equals("deck_select")) {
            MobDeckSelection.draw(g, d, v, l, mx, my);
            return;
        }
        // An active world scene replaces the flat board rows, remains, units, divider and flat
        // stratagem display below.
        boolean world = scene != null && scene.active();
        if (world) {
            scene.extractRenderState(g, d, game, l, mx, my, selected);
            MobStratagemDisplay.labels(g, game, scene, l);
        }
        if (!world) { for (int r = 0; r < 4; r++) {
            int top = l.rowY(r);
            // Maps screen row r to the game's row index: r 1 and r 2 (next to the divider) are row
            // 0, r 0 and r 3 (outer edges) are row 1.
            int row = r < 2 ? 1 - r : r - 2;
            boolean enemy = r < 2;
            GameAssetArt.tile(g, d, r == 0 || r == 3 ? "back_row" : "front_row", l.fieldX(), top, l.fieldW(), l.rowHeight() - 2, 0x30);
            g.fill(l.fieldX(), top, l.fieldX() + l.fieldW(), top + l.rowHeight() - 2, enemy ? 0xDC20232C : 0xDD172A2B);
            // Socket outlines appear only while the selected hand card may be played into this row
            // on this side, no action is pending, no card was played yet, the phase is battle, the
            // turn is 0 and the player has not passed.
            if (selected >= 0 && selected < v.hand.size() && MobBattleEffects.canPlay(v,v.hand.get(selected),row,false) && v.pending == null && !v.cardPlayed && enemy == MobBattlePlacement.side(v,v.hand.get(selected),false) && game.phase.equals("battle") && v.turn == 0 && !v.passed)
                for (int slot = 0; slot < 9; slot++) if (MobBattlePlacement.canPlace(v,v.hand.get(selected),row,slot,false))
                    g.outline(l.unitX(9, slot), top + 1, l.cardWidth(), l.cardHeight(), l.socketAt(mx, my, enemy) == row * 9 + slot ? 0xFF9DCAC3 : 0xFF445D62);
            // Remains are stored as row * 9 + slot, the same encoding socketAt returns.
            for (int husk : MobBattleRemains.slots(v, enemy)) if (husk / 9 == row) {
                int hx = l.unitX(9, husk % 9);
                GameRenderer.item(g, "minecraft:brown_mushroom", hx + l.cardWidth() / 2 - 8, top + l.cardHeight() - 18, 16);
            }
            List<MobBattleView.Unit> units = (enemy ? v.enemies : v.allies).stream().filter(unit -> unit.row == row).toList();
            // Only cards whose definition is a unit count toward the row total shown at the
            // field's left edge.
            int sum = units.stream().filter(unit -> v.card(unit).unit()).mapToInt(unit -> unit.power).sum();
            GameText.centered(g, font, Component.literal("" + sum), l.fieldX() + 13, top + l.rowHeight() / 2 - 4, 0xFF81939F);
            for (int i = 0; i < units.size(); i++) {
                MobBattleView.Unit u = units.get(i);
                // These skips come before pushMatrix, so each push below is matched by the
                // popMatrix at the end of the iteration.
                if (u.openingTactic) continue;
                // Position comes from the unit's placement slot, not its index in the filtered
                // list, so gaps between units are kept.
                int cx = l.unitX(9, MobBattlePlacement.slot(enemy ? v.enemies : v.allies, u));
                if (effects != null && effects.hidden(u.uid)) continue;
                g.pose().pushMatrix();
                if (effects != null) PortGui.translate(g, effects.shake(u.uid), 0.0);
                // Face-down enemy units draw a generic trap card instead of their card.
                if (enemy && u.hidden) {
                    g.fill(cx, top + 1, cx + l.cardWidth(), top + 1 + l.cardHeight(), 0xFF18232D);
                    g.outline(cx, top + 1, l.cardWidth(), l.cardHeight(), 0xFF6A788A);
                    GameRenderer.item(g, "minecraft:tripwire_hook", cx + l.cardWidth() / 2 - 10, top + l.cardHeight() / 2 - 18, 20);
                    FullLabelRows.text(g, font, text("battle_hidden_trap"), cx + 4, top + l.cardHeight() / 2 + 8,
                            l.cardWidth() - 8, 0xFFE4EAF4, false);
                }
                else boardUnit(g, d, u.card, u.power, u.token, cx, top + 1, l.cardWidth(), l.cardHeight(), enemy, u.uid);
                // Status markers are drawn only when at least one of these counters or flags is
                // set.
                if (u.veil || u.immunity || u.resilience || u.rupture>0 || u.chapter>0 || u.counter>0 || u.timer>0)
                    MobUnitStatuses.draw(g,u,cx+l.cardWidth()/2,top+5);
                // Only one highlight is drawn per unit, in this priority: a target of the player's
                // pending action, its source, a unit ready for an order, then plain hover.
                if (game.phase.equals("battle") && v.turn == 0 && !v.passed && v.pending != null
                        && !v.pending.enemy && MobBattleEffects.targets(v, v.pending).stream()
                        .anyMatch(t -> t.uid == u.uid))
                    MobBattleGuidance.ring(g, cx, top + 1, l.cardWidth(), l.cardHeight(), MobBattleGuidance.targetColor(v));
                else if (game.phase.equals("battle") && v.turn == 0 && v.pending != null
                        && !v.pending.enemy && v.pending.source == u.uid)
                    MobBattleGuidance.ring(g, cx, top + 1, l.cardWidth(), l.cardHeight(), 0xFFF0D49A);
                else if (!enemy && game.phase.equals("battle") && v.turn == 0 && !v.passed
                        && v.pending == null && MobBattleGuidance.ready(v, u))
                    MobBattleGuidance.order(g, cx, top + 1, l.cardWidth(), l.cardHeight());
                else if (hit(mx, my, cx, top + 1, l.cardWidth(), l.cardHeight()))
                    g.outline(cx, top + 1, l.cardWidth(), l.cardHeight(), 0xFFE1D2A5);
                // Small status icons pack left to right from the card's bottom-left corner, each
                // advancing 10 px; the shield uses the bottom-right corner instead.
                int sx = cx + 3, sy = top + l.cardHeight() - 10;
                if (u.locked) { GameRenderer.item(g, "minecraft:iron_bars", sx, sy, 9); sx += 10; }
                if (u.poison > 0) { GameRenderer.item(g, "minecraft:spider_eye", sx, sy, 9); sx += 10; }
                if (u.bleeding > 0) { GameRenderer.item(g, "minecraft:redstone", sx, sy, 9); sx += 10; }
                if (u.vitality > 0) { GameRenderer.item(g, "minecraft:honey_bottle", sx, sy, 9); }
                if (u.shield) GameRenderer.item(g, "minecraft:shield", cx + l.cardWidth() - 11, top + l.cardHeight() - 10, 9);
                if (effects != null) effects.unitOverlay(g, u.uid, cx, top + 1, l.cardWidth(), l.cardHeight());
                g.pose().popMatrix();
            }
        }
        // The divider sits in the 8 px gap above the player's first row.
        int divider = l.rowY(2) - 7;
        g.fill(l.fieldX(), divider, l.fieldX() + l.fieldW(), divider + 1, 0xFF445264);
        }
        if (!world) MobStratagemDisplay.flat(g, d, game, l, mx, my);
        MobBattleHud.side(g, game, l, true, participants);
        MobBattleHud.side(g, game, l, false, participants);
        int top = l.y() + 3;
        // Without visible hands, the enemy hand is a row of 13 px backs 18 px apart centred on the
        // field; three cards start 27 px left of centre.
        for (int i = 0; !v.spectatorHandsVisible && i < v.enemyHand; i++) {
            if (effects != null && effects.hiddenEnemyHand(i)) continue;
            int cx = l.fieldX() + l.fieldW() / 2 - v.enemyHand * 9 + i * 18;
            GameAssetArt.surface(g, d, "card_back", cx, top, 13, 16);
            g.outline(cx, top, 13, 16, 0xFF59616D);
        }
        // Face-up spectator view uses per-card state power when a state exists for that index,
        // else the card's base power.
        if (v.spectatorHandsVisible) for (int i = 0; i < v.spectatorEnemyHand.size(); i++)
            card(g, d, v.spectatorEnemyHand.get(i),
                    i < v.spectatorEnemyHandStates.size() ? v.spectatorEnemyHandStates.get(i).power
                            : v.card(v.spectatorEnemyHand.get(i)).power(),
                    false, l.enemyHandX(v.spectatorEnemyHand.size(), i), l.enemyHandY(), 40, 58);
        // Spectators who cannot see hands get card backs at the same positions the player's own
        // hand would use.
        if (game.spectator && !v.spectatorHandsVisible) for (int i = 0; i < v.spectatorHandCount; i++) {
            int cx = l.handCardX(v.spectatorHandCount, i);
            GameAssetArt.surface(g,d,"card_back",cx,l.handY(),l.handWidth(),70);
            g.outline(cx, l.handY(), l.handWidth(), 70, 0xFF59616D);
        }
        g.fill(l.fieldX(), l.handY() - 7, l.fieldX() + l.fieldW(), l.handY() - 6, 0xFF445264);
        for (int i = 0; i < v.hand.size(); i++) {
            int cx = l.handCardX(v.hand.size(), i);
            boolean active = i == selected;
            if (effects != null && effects.hiddenHand(i)) continue;
            // The card being dragged leaves only an outline in its hand position.
            if (i == dragging) g.outline(cx, l.handY(), l.handWidth(), 70, 0xFF445264);
            else {
                card(g,d,v.hand.get(i),i<v.handStates.size()?v.handStates.get(i).power:v.card(v.hand.get(i)).power(),false,cx,l.handY(),l.handWidth(),70);
                // Cards that could be played into either row get an outline when it is the
                // player's turn and no action blocks playing.
                if (!game.spectator && game.phase.equals("battle") && v.turn == 0 && !v.passed
                        && !v.cardPlayed && v.pending == null
                        && (MobBattleEffects.canPlay(v, v.hand.get(i), 0, false)
                        || MobBattleEffects.canPlay(v, v.hand.get(i), 1, false)))
                    g.outline(cx, l.handY(), l.handWidth(), 70, 0xFF648B77);
                // Selection or hover draws a second outline 1 px outside the card, selection
                // taking the brighter colour.
                if (active || l.handHit(mx, my, v.hand.size()) == i)
                    g.outline(cx - 1, l.handY() - 1, l.handWidth() + 2, 72,
                            active ? 0xFF9DCAC3 : 0xFFE1D2A5);
            }
        }
        if (!world) MobBattleGuidance.aim(g, game, l, mx, my);
        MobBattleHud.piles(g, d, game, l, true);
        MobBattleHud.piles(g, d, game, l, false);
        // When no presentation object is supplied, graveyard piles and the controls preview are
        // drawn here directly.
        if (effects == null) {
            MobGraveyard.drawPile(g, l, true, v.enemyGraveyard.size(), false);
            MobGraveyard.drawPile(g, l, false, v.graveyard.size(), false);
        }
        if (effects == null) MobBattleControls.preview(g, l, game);
    }

    static void boardUnit(GuiGraphicsExtractor g,GameDocument d,int id,int power,boolean token,int x,int y,int w,int h) {
        boardUnit(g,d,id,power,token,x,y,w,h,false,id);
    }
    /**
     * Only the player's own non-token units are animated, and only when animated art exists for
     * the card.
     */
    static void boardUnit(GuiGraphicsExtractor g,GameDocument d,int id,int power,boolean token,int x,int y,int w,int h,boolean enemy,int uid) {
        card(g,d,id,power,token,x,y,w,h,!enemy&&!token&&MobAnimatedArt.animated(d,id));
    }

    static void card(GuiGraphicsExtractor g, GameDocument d, int id, int power, boolean token, int x, int y, int w, int h) {
        // Outside the board, any non-token card with animated art is animated regardless of side.
        card(g,d,id,power,token,x,y,w,h,!token&&MobAnimatedArt.animated(d,id));
    }
    static void card(GuiGraphicsExtractor g, GameDocument d, int id, int power, boolean token, int x, int y, int w, int h, boolean animated) {
        MobCards.Card c = definition(d, id);
        // Inset and art band scale with the card; a 53×76 board card gets a 2 px inset and art
        // from 14 px below the top to 13 px above the bottom.
        int inset = Math.max(2, w / 25);
        MobFactionStyle.frame(g,d,c.faction(),x,y,w,h);
        int artTop = y + Math.max(14, h / 8);
        int artBottom = y + h - Math.max(13, h / 9);
        // Exactly one art source is used, checked in order: machine appearance, frozen collection
        // art when not animated, a model, authored unit portrait, entity preview for other units,
        // special-card art otherwise.
        if (MobMachineAppearance.has(c)) MobMachinePortrait.draw(g,c,x+inset,artTop,w-inset*2,artBottom-artTop,animated);
        else if (!animated&&MobCollectionArt.frozen(c)) MobCollectionArt.frozen(g,c,x,y,w,h);
        else if (c.model()!=null) DrmGeckoModels.portrait(g,c,x+inset,artTop,w-inset*2,artBottom-artTop,animated);
        else if (c.unit()&&!c.authored().empty()) AuthoredCardPortrait.draw(g,c,x+inset,artTop,w-inset*2,artBottom-artTop,d.arcade,animated);
        else if (c.unit()) EntityModelPreview.drawCard(g,c.entity(),c.properties(),x+inset,artTop,w-inset*2,artBottom-artTop,d.arcade,animated);
        else MobSpecialCardArt.draw(g,c,x,artTop,w,artBottom-artTop,animated);
        // Badges go on after the art so they stay on top, and the shine is drawn last over
        // everything.
        cardBadges(g,c,power,token,x,y,w,h);
        if(animated)MobAnimatedArt.shine(g,x,y,w,h);
    }
    /**
     * Frame and badges with no art, for callers that draw their own picture.
     */
    static void cardBackground(GuiGraphicsExtractor g,GameDocument d,MobCards.Card c,int power,int x,int y,int w,int h) {
        MobFactionStyle.frame(g,d,c.faction(),x,y,w,h);
        cardBadges(g,c,power,false,x,y,w,h);
    }
    private static void cardBadges(GuiGraphicsExtractor g,MobCards.Card c,int power,boolean token,int x,int y,int w,int h) {
        int inset = Math.max(2, w / 25); int badge=Math.max(13,w/5);
        g.fill(x+inset,y+inset,x+inset+badge,y+inset+13,0xF0121820);
        // Units show their current power, other cards show an asterisk; the colour changes when
        // power is above, below or equal to the card's base power.
        g.text(Minecraft.getInstance().font,net.minecraft.network.chat.Component.literal(c.unit()?""+power:"*"),x+inset+3,y+inset+2,power>c.power()?0xFF93E3AC:power<c.power()?0xFFFFA08D:0xFFF0D49A,false);
        // Tokens always use wheat seeds; otherwise the effect name picks a vanilla item, with
        // iron_sword for any effect not listed.
        String icon = token?"wheat_seeds":switch(c.effect()){
            case "move"->"ender_pearl"; case "bulwark"->"shield"; case "blast"->"fire_charge";
            case "drain"->"ghast_tear"; case "veteran"->"golden_sword"; case "thrive"->"oak_sapling";
            case "consume"->"rotten_flesh"; case "reset"->"amethyst_shard"; case "purify"->"milk_bucket";
            case "heal" -> "bread"; case "rally" -> "ender_pearl";
            case "banish" -> "ender_eye";
            case "frost_field" -> "snowball"; case "ember_field" -> "blaze_powder";
            case "rain_field" -> "prismarine_shard"; case "gravity_field" -> "crying_obsidian";
            case "storm_field" -> "amethyst_shard"; case "miasma_field" -> "slime_ball";
            case "renewal_field" -> "wheat_seeds"; case "clear_field" -> "feather";
            case "harmony" -> "flowering_azalea"; case "deathwish" -> "bone"; case "muster" -> "bell";
            case "barricade", "row_armor" -> "iron_ingot"; case "provision" -> "emerald";
            case "swarm" -> "slime_ball"; case "engine" -> "redstone";
            case "splash","damage","row_damage","chain","column_damage","pierce","supply_blast" -> "arrow";
            case "bounty_strike" -> "emerald"; case "mobilize" -> "bell"; case "rearm" -> "redstone_torch";
            case "weather_payoff" -> "heart_of_the_sea";
            case "seek_unit" -> "compass";
            case "seek_special" -> "enchanted_book";
            case "mark" -> "echo_shard";
            case "bounty" -> "emerald";
            case "armor_burst" -> "anvil";
            case "resurrect" -> "totem_of_undying";
            case "armor" -> "iron_ingot"; case "shield" -> "shield";
            case "lock" -> "iron_bars"; case "seal" -> "iron_bars";
            case "poison" -> "spider_eye"; case "bond" -> "chain";
            case "bleeding" -> "redstone";
            case "vitality" -> "honey_bottle";
            case "redeploy" -> "compass"; case "dispel" -> "milk_bucket";
            case "boost" -> "golden_apple"; case "row_boost" -> "totem_of_undying";
            case "blood_rite" -> "redstone";
            default -> "iron_sword";};
        // The effect icon is used only for cards whose item is a minecraft: id; other cards show
        // their own item in that corner.
        GameRenderer.item(g, c.item().startsWith("minecraft:") ? "minecraft:"+icon : c.item(), x + w - inset-12, y + inset+1, 11);
        MobFactionStyle.seal(g,c.faction(),x,y,w,h);
        if(c.gold())g.outline(x,y,w,h,0xFFBEA264);
        // Tokens carry no rarity gem, and gold cards get an extra outline.
        if(!token)MobRarityGem.badge(g,c.rarity(),x,y,w,h);
    }

    /**
     * Non-animated portrait with a shorter fallback chain than card: machine appearance, then
     * model, otherwise the entity preview.
     */
    private static void model(GuiGraphicsExtractor g, GameDocument d, MobCards.Card c, int x, int y, int w, int h) {
        if(MobMachineAppearance.has(c))MobMachinePortrait.draw(g,c,x,y,w,h,false);
        else if(c.model()!=null)DrmGeckoModels.portrait(g,c,x,y,w,h,false);
        else EntityModelPreview.drawCard(g,c.entity(),c.properties(),x,y,w,h,d.arcade);
    }

    /** Finds the hand card or board unit under the cursor. */
    static Inspection inspect(Layout l, MobBattleView v, double mx, double my) {
        // Hand cards are checked first, so a hand card wins over any board unit at the same point.
        if (v == null) return null;
        int hand = l.handHit(mx, my, v.hand.size()); if (hand >= 0) {
            int id = v.hand.get(hand);
            return new Inspection(id, hand < v.handStates.size() ? v.handStates.get(hand).power : v.card(id).power(), false);
        }
        // Walks rows in the same order and hit boxes as drawing and returns the first unit whose
        // drawn card rectangle contains the cursor.
        for (int r = 0; r < 4; r++) {
            int row = r < 2 ? 1 - r : r - 2;
            List<MobBattleView.Unit> units = (r < 2 ? v.enemies : v.allies).stream().filter(unit -> unit.row == row).toList();
            for (MobBattleView.Unit u : units) {
                if (u.openingTactic) continue;
                if (hit(mx, my, l.unitX(9, MobBattlePlacement.slot(r < 2 ? v.enemies : v.allies, u)),
                        l.rowY(r) + 1, l.cardWidth(), l.cardHeight()))
                    return new Inspection(u.card, u.power, u.token,u);
            }
        }
        return null;
    }
    /**
     * Returns the hovered unit's uid only when it belongs to the requested side; hand cards, empty
     * space and the other side all give -1.
     */
    static int unitHit(Layout l,MobBattleView v,double mx,double my,boolean enemy){
        Inspection selected=inspect(l,v,mx,my);
        if(selected==null||selected.unit()==null)return -1;
        return (enemy?v.enemies:v.allies).stream().anyMatch(unit->unit.uid==selected.unit().uid)?selected.unit().uid:-1;
    }
    static int graveY(Layout l, boolean enemy) {
        // Graveyard positions come from the HUD layout, so hits stay aligned with where
        // MobBattleHud draws the piles.
        return MobBattleHud.layout(l).grave(enemy).y(); }
    static boolean graveHit(Layout l, boolean enemy, double x, double y) {
        var box = MobBattleHud.layout(l).grave(enemy);
        return hit(x, y, box.x(), box.y(), box.w(), box.h());
    }
    /**
     * Half-open rectangle test: the left and top edges are inside, the right and bottom edges are
     * not.
     */
    static boolean hit(double mx,double my,int x,int y,int w,int h){return mx>=x&&mx<x+w&&my>=y&&my<y+h;}
}
