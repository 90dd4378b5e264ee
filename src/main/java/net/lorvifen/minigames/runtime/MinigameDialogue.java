/*
 * Registers two dialogue actions, each with a type entry, a JSON picker for its id field and a
 * flow executor that runs when the action fires. Both executors read the id, turn a picked .json
 * path back into an id, and try to open a screen for the player. Success closes the dialogue. Any
 * failure, including a path that cannot be mapped, leaves the dialogue open.
 */
package net.lorvifen.minigames.runtime;

import java.io.IOException;

import net.lorvifen.gameeditor.api.DialogueActionJsonPicker;
import net.lorvifen.gameeditor.api.DialogueActionJsonPickerRegistry;
import net.lorvifen.gameeditor.api.DialogueActionOutcome;
import net.lorvifen.gameeditor.api.DialogueActionRegistry;
import net.lorvifen.gameeditor.api.DialogueActionType;

public final class MinigameDialogue {
    public static final String ACTION = "lorvifen_minigames:play";
    public static final String MWENT_ACTION = "lorvifen_minigames:go_mwent";

    public static void register() {
        DialogueActionRegistry.register(new DialogueActionType(ACTION,
                "action.lorvifen_minigames.play", "action.lorvifen_minigames.description", 560, true));
        DialogueActionJsonPickerRegistry.register(new DialogueActionJsonPicker(ACTION, "id",
                "action.lorvifen_minigames.game_json", "lorvifen_minigames", "monty/monty.json"));
        DialogueActionRegistry.registerFlowExecutor(ACTION, (player, npc, action) -> {
            String id = GameServer.text(action, "id").trim();
            // The picker may store a game json path; map it back to the game id.
            try {
                // A picked path such as monty/monty.json is mapped through GameStore.idFromPath,
                // while a plain id is passed on unchanged.
                if (id.endsWith(".json")) id = GameStore.idFromPath(id);
            } catch (IOException | RuntimeException invalidPath) {
                return DialogueActionOutcome.KEEP_DIALOGUE;
            }
            return GameServer.open(player, id, npc)
                    ? DialogueActionOutcome.CLOSE_DIALOGUE
                    : DialogueActionOutcome.KEEP_DIALOGUE;
        });

        DialogueActionRegistry.register(new DialogueActionType(MWENT_ACTION,
                "action.lorvifen_minigames.go_mwent", "action.lorvifen_minigames.go_mwent_description",
                561, true));
        DialogueActionJsonPickerRegistry.register(new DialogueActionJsonPicker(MWENT_ACTION, "id",
                "action.lorvifen_minigames.mwent_json", GameStore.MWENT_DOMAIN, "bound"));
        DialogueActionRegistry.registerFlowExecutor(MWENT_ACTION, (player, npc, action) -> {
            String id = GameServer.text(action, "id").trim();
            // A blank id or the picker's default "bound" means the profile bound to this NPC is
            // used; with no NPC the id stays as read.
            boolean bound = id.isBlank() || id.equals("bound");
            if (bound && npc != null) id = NpcGameBindings.profile(npc);
            try {
                // Only explicit ids are mapped from a path, so a bound profile reaches
                // openNpcMwent exactly as NpcGameBindings returned it.
                if (!bound && id.endsWith(".json")) id = GameStore.idFromPath(id);
            } catch (IOException | RuntimeException invalidPath) {
                return DialogueActionOutcome.KEEP_DIALOGUE;
            }
            return GameServer.openNpcMwent(player, npc, id, true)
                    ? DialogueActionOutcome.CLOSE_DIALOGUE
                    : DialogueActionOutcome.KEEP_DIALOGUE;
        });
    }
}
