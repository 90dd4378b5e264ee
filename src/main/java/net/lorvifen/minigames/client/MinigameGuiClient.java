/*
 * Registers the board and stats GUI components for both the editor preview and the runtime, with
 * the same renderer method used for each phase. Each render takes the document and view from the
 * open GameRuntimeScreen when there is one. Otherwise it builds a preset document named by the
 * element's previewGame field and a fresh engine with fixed seed 42. The mob battle board instead
 * uses one precomputed battle scene, built once when the class loads.
 */
package net.lorvifen.minigames.client;

import java.util.ArrayList;
import java.util.List;

import net.lorvifen.gameeditor.api.client.GuiComponentClientRegistry;
import net.lorvifen.gameeditor.api.client.GuiComponentRenderContext;
import net.lorvifen.minigames.engine.GameEngine;
import net.lorvifen.minigames.engine.GameView;
import net.lorvifen.minigames.engine.MobBattleView;
import net.lorvifen.minigames.engine.MobStratagems;
import net.lorvifen.minigames.model.GameDocument;
import net.lorvifen.minigames.model.GameLayout;
import net.minecraft.client.Minecraft;

/** 미니게임 GUI 컴포넌트의 preview/runtime 렌더러를 등록한다. 실행 화면이 없으면 고정 시드의 미리보기 상태를 쓴다. */
final class MinigameGuiClient {
    /**
     * Built once at class initialization and returned for every mob_battle board preview; it is
     * the same object each time.
     */
    private static final GameView BATTLE_PREVIEW = battlePreview();

    static void register() {
        GuiComponentClientRegistry.registerPreview("lorvifen_minigames:board", "lorvifen_minigames:game", MinigameGuiClient::board);
        GuiComponentClientRegistry.registerRuntime("lorvifen_minigames:board", "lorvifen_minigames:game", MinigameGuiClient::board);
        GuiComponentClientRegistry.registerPreview("lorvifen_minigames:stats", "lorvifen_minigames:game", MinigameGuiClient::stats);
        GuiComponentClientRegistry.registerRuntime("lorvifen_minigames:stats", "lorvifen_minigames:game", MinigameGuiClient::stats);
    }

    private static void board(GuiComponentRenderContext c) {
        final GameDocument doc;
        GameView view;
        if (Minecraft.getInstance().gui.screen() instanceof GameRuntimeScreen runtime) {
            doc = runtime.document();
            view = runtime.view();
        } else {
            // A missing previewGame, or a name not in GameDocument.TYPES, falls back to the monty
            // preset.
            String kind = c.element().has("previewGame")
                    ? c.element().get("previewGame").getAsString() : "monty";
            doc = GameDocument.preset(GameDocument.TYPES.contains(kind) ? kind : "monty");
            view = new GameEngine(doc, 42L).view();
            // Clears the snake countdown so the preview shows the board state with no countdown
            // running.
            if (view.snake != null) view.snake.countdown = 0;
            if (doc.type.equals("mob_battle")) view = BATTLE_PREVIEW;
            // Sets a fixed round tick value so these game types show a stable mid-round frame in
            // the preview.
            if (doc.type.equals("whack") || doc.type.equals("shooting")) view.roundTicks = 8;
        }
        GameRenderer.extractRenderState(c.graphics(), doc, view,
                c.x(), c.y(), c.width(), c.height(), GameLayout.cardSize(c.element()));
    }

    /**
     * Drives a fresh engine through the deck, start_battle and ready inputs, then overwrites the
     * battle state with a fixed scene. The phase is battle, turn is 0, there is no pending action,
     * and all pass and played flags are cleared. Stratagems are installed, and the player holds a
     * fixed ten-card hand while the enemy holds eight.
     */
    private static GameView battlePreview() {
        GameDocument doc = GameDocument.preset("mob_battle");
        GameEngine engine = new GameEngine(doc, 42L);
        engine.input("deck", 0);
        engine.input("start_battle", 0);
        engine.input("ready", 0);
        GameView game = engine.view();
        game.phase = "battle";
        MobBattleView battle = game.battle;
        battle.turn = 0;
        battle.pending = null;
        battle.enemyPassed = battle.passed = battle.actionTaken = battle.cardPlayed = false;
        battle.stratagem = true;
        net.lorvifen.minigames.engine.MobStratagems.install(battle, false);
        battle.hand = new ArrayList<>(List.of(1, 2, 0, 6, 7, 32, 33, 48, 49, 50));
        battle.enemyHand = 8;
        battle.allies.clear();
        battle.enemies.clear();
        int uid = 1;
        // Allies use card ids 1, 2, 0 and enemies use 8, 13, 14, all with power taken from the
        // card. Uids run 1 to 6 across both sides, and only cards 0 and 13 get 1 as the third
        // constructor argument.
        for (int id : new int[]{1, 2, 0}) {
            MobBattleView.Unit unit = new MobBattleView.Unit(id, battle.card(id).power(), id == 0 ? 1 : 0, false);
            unit.uid = uid++;
            battle.allies.add(unit);
        }
        for (int id : new int[]{8, 13, 14}) {
            MobBattleView.Unit unit = new MobBattleView.Unit(id, battle.card(id).power(), id == 13 ? 1 : 0, false);
            unit.uid = uid++;
            battle.enemies.add(unit);
        }
        return game;
    }

    /**
     * Picks the document and view the same way as board, but without any preview adjustments,
     * before drawing the arcade stats HUD.
     */
    private static void stats(GuiComponentRenderContext c) {
        Minecraft mc = Minecraft.getInstance();
        final GameDocument doc;
        final GameView view;
        if (mc.gui.screen() instanceof GameRuntimeScreen runtime) {
            doc = runtime.document();
            view = runtime.view();
        } else {
            String kind = c.element().has("previewGame")
                    ? c.element().get("previewGame").getAsString() : "monty";
            doc = GameDocument.preset(GameDocument.TYPES.contains(kind) ? kind : "monty");
            view = new GameEngine(doc, 42L).view();
        }
        ArcadeHud.stats(c.graphics(), doc, view, c.x(), c.y(), c.width(), c.height());
    }
}
