package net.lorvifen.minigames.client;

import com.google.gson.JsonObject;

import java.util.List;

import net.minecraft.network.chat.Component;

/** The lorvifen_rpg_maker dialogue actions a "drm" reward can run, as the reward editor offers them. */
final class DrmRewardActions {
    private static final List<String> TYPES = List.of("item", "command", "advancement", "tag", "faction_score",
            "ftb_complete", "ftb_task");

    static List<String> types() { return TYPES; }

    static Component label(String type) { return Component.translatable("ui.lorvifen_minigames.drm_action_" + type); }

    /** A fresh action of the type with the values its editor fields start from. */
    static JsonObject defaults(String type) {
        JsonObject action = new JsonObject();
        action.addProperty("type", type);
        switch (type) {
            case "item" -> { action.addProperty("itemId", "minecraft:diamond"); action.addProperty("count", 1); }
            case "command" -> action.addProperty("command", "");
            case "advancement" -> action.addProperty("advancement", "");
            case "tag" -> { action.addProperty("key", ""); action.addProperty("op", "add"); }
            case "faction_score" -> { action.addProperty("faction", ""); action.addProperty("amount", 1); }
            case "ftb_complete" -> action.addProperty("quest", "");
            case "ftb_task" -> { action.addProperty("quest", ""); action.addProperty("task", 0); }
            default -> { }
        }
        return action;
    }

    /** The value when the key holds a JSON primitive, otherwise the fallback. */
    static String string(JsonObject action, String key, String fallback) {
        return action != null && action.has(key) && action.get(key).isJsonPrimitive() ? action.get(key).getAsString() : fallback;
    }

    /** The value when the key holds an integer, otherwise the fallback. */
    static int number(JsonObject action, String key, int fallback) {
        try {
            return action != null && action.has(key) && action.get(key).isJsonPrimitive()
                    ? action.get(key).getAsBigDecimal().intValueExact() : fallback;
        } catch (NumberFormatException | ArithmeticException ex) {
            return fallback;
        }
    }

    private DrmRewardActions() {}
}
