// Stand-in for lorvifen_rpg_maker (net.lorvifen.gameeditor), not served: the dialogue action kinds and their executors.
package net.lorvifen.gameeditor.api;

import com.google.gson.JsonObject;

import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import net.lorvifen.gameeditor.runtime.DialogueRuleRuntime;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

public final class DialogueActionRegistry {
    @FunctionalInterface
    public interface FlowExecutor { DialogueActionOutcome execute(ServerPlayer player, LivingEntity npc, JsonObject action); }

    private static final Map<String, DialogueActionType> TYPES = new ConcurrentHashMap<>();
    private static final Map<String, FlowExecutor> FLOW = new ConcurrentHashMap<>();

    public static void register(DialogueActionType type) { TYPES.put(type.id(), type); }
    public static void registerFlowExecutor(String type, FlowExecutor executor) { FLOW.put(type, executor); }
    public static Optional<DialogueActionType> find(String type) { return Optional.ofNullable(TYPES.get(type)); }
    public static List<DialogueActionType> all() { return TYPES.values().stream().sorted(Comparator.comparingInt(DialogueActionType::sortOrder)).toList(); }

    /**
     * Runs a dialogue action as the dialogue does when the player picks it. A flow executor
     * decides the outcome; other known actions run and close the dialogue; unknown ones keep it.
     */
    public static DialogueActionOutcome execute(ServerPlayer player, LivingEntity npc, JsonObject action) {
        LorvifenRpgMakerApi.bootstrap();
        String type = action.has("type") ? action.get("type").getAsString() : "";
        FlowExecutor flow = FLOW.get(type);
        if (flow != null) return flow.execute(player, npc, action);
        if (find(type).isEmpty()) return DialogueActionOutcome.KEEP_DIALOGUE;
        DialogueRuleRuntime.executeAction(player, npc, action);
        return DialogueActionOutcome.CLOSE_DIALOGUE;
    }

    private DialogueActionRegistry() {}
}
