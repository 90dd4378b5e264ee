// Stand-in for lorvifen_rpg_maker (net.lorvifen.gameeditor), not served: dialogue conditions and actions at run time.
package net.lorvifen.gameeditor.runtime;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import net.lorvifen.gameeditor.currency.CurrencyBalanceStorage;
import net.lorvifen.gameeditor.currency.CurrencySyncService;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * Conditions: {"enabled":bool, "mode":"all"|"any", "conditions":[...]} where each entry is
 * {"type":"tag","key":K} (player has tag), {"type":"level","amount":N} (experience level),
 * {"type":"item","itemId":ID,"count":N}, {"type":"currency","currency":ID,"amount":N}, each
 * with an optional "negate". An unknown entry fails.
 */
public final class DialogueRuleRuntime {
    public static boolean conditionsPass(ServerPlayer player, LivingEntity context, JsonObject conditions) {
        if (conditions == null || conditions.has("enabled") && !conditions.get("enabled").getAsBoolean()) return true;
        if (!conditions.has("conditions")) return true;
        boolean any = conditions.has("mode") && conditions.get("mode").getAsString().equals("any");
        boolean none = true;
        for (JsonElement element : conditions.getAsJsonArray("conditions")) {
            none = false;
            JsonObject c = element.getAsJsonObject();
            boolean pass = test(player, c) != (c.has("negate") && c.get("negate").getAsBoolean());
            if (any && pass) return true;
            if (!any && !pass) return false;
        }
        return !any || none;
    }

    private static boolean test(ServerPlayer player, JsonObject c) {
        return switch (text(c, "type")) {
            case "tag" -> player.entityTags().contains(text(c, "key"));
            case "level" -> player.experienceLevel >= number(c, "amount", 0);
            case "item" -> { ItemStack stack = stack(text(c, "itemId")); yield !stack.isEmpty() && player.getInventory().countItem(stack.getItem()) >= number(c, "count", 1); }
            case "currency" -> CurrencyBalanceStorage.get(player, text(c, "currency")) >= number(c, "amount", 0);
            default -> throw new IllegalArgumentException("condition type " + text(c, "type"));
        };
    }

    /** Runs one built-in dialogue action for the player; an unknown or malformed action throws. */
    public static void executeAction(ServerPlayer player, LivingEntity context, JsonObject action) {
        switch (text(action, "type")) {
            case "close", "goto" -> {}
            case "command" -> player.level().getServer().getCommands().performPrefixedCommand(player.createCommandSourceStack(), text(action, "command"));
            case "item" -> {
                ItemStack stack = stack(text(action, "itemId"));
                if (stack.isEmpty()) throw new IllegalArgumentException("itemId");
                stack.setCount((int) number(action, "count", 1));
                // What does not fit into the inventory is lost.
                player.getInventory().add(stack);
            }
            case "tag" -> {
                String key = text(action, "key");
                switch (action.has("op") ? text(action, "op") : "add") {
                    case "add" -> player.addTag(key);
                    case "remove" -> player.removeTag(key);
                    default -> { if (!player.removeTag(key)) player.addTag(key); }
                }
            }
            case "currency" -> {
                CurrencyBalanceStorage.add(player, text(action, "currency"), number(action, "amount", 0));
                CurrencySyncService.sendBalanceSync(player);
            }
            default -> throw new IllegalArgumentException("action type " + text(action, "type"));
        }
    }

    private static ItemStack stack(String id) {
        Identifier key = Identifier.tryParse(id);
        if (key == null || BuiltInRegistries.ITEM.getValue(key) == Items.AIR) return ItemStack.EMPTY;
        return new ItemStack(BuiltInRegistries.ITEM.getValue(key));
    }
    private static String text(JsonObject j, String key) { return j.has(key) ? j.get(key).getAsString() : ""; }
    private static long number(JsonObject j, String key, long fallback) { return j.has(key) ? j.get(key).getAsLong() : fallback; }

    private DialogueRuleRuntime() {}
}
