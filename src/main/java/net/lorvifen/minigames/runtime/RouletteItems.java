/*
 * Converts roulette prize definitions to item stacks through the item stack codec with the level's
 * registries, and converts stacks to JSON and back for stored payloads. `select` does the reverse,
 * rewriting a prize from an item the player picked.
 */
package net.lorvifen.minigames.runtime;

import com.google.gson.JsonObject;
import com.mojang.serialization.JsonOps;

import net.lorvifen.minigames.model.RewardDefinition;
import net.minecraft.core.HolderLookup;
import net.minecraft.world.item.ItemStack;

/** Converts roulette prizes to and from item stacks. */
public final class RouletteItems {
  /**
   * Builds codec JSON from the prize's id, count and components. Any parse error or exception
   * returns `ItemStack.EMPTY`, so callers test `isEmpty()` instead of catching.
   */
  public static ItemStack stack(RewardDefinition prize, HolderLookup.Provider registries) {
    try {
      var json = new JsonObject();
      json.addProperty("id", prize.id);
      json.addProperty("count", prize.count);
      json.add("components", prize.components.deepCopy());
      var stack = ItemStack.CODEC.parse(registries.createSerializationContext(
          JsonOps.INSTANCE), json).result().orElse(ItemStack.EMPTY);
      return stack.isEmpty() ? ItemStack.EMPTY : stack;
    } catch (RuntimeException ex) { return ItemStack.EMPTY; }
  }

  public static JsonObject encode(ItemStack stack, HolderLookup.Provider registries) {
    // Unlike `stack`, encoding and decoding throw when the codec fails.
    return ItemStack.CODEC.encodeStart(registries.createSerializationContext(
        JsonOps.INSTANCE), stack).getOrThrow().getAsJsonObject();
  }

  public static ItemStack decode(JsonObject json, HolderLookup.Provider registries) {
    return ItemStack.CODEC.parse(registries.createSerializationContext(
        JsonOps.INSTANCE), json).getOrThrow();
  }

  /** Makes the prize the given item, capping its count at the item's stack size. */
  public static void select(RewardDefinition prize, ItemStack stack, HolderLookup.Provider registries) {
    // Encoding a single-item copy gives the id and components without the picked stack's count.
    var json = encode(stack.copyWithCount(1), registries);
    prize.id = json.get("id").getAsString();
    prize.components = json.has("components")
        ? json.getAsJsonObject("components").deepCopy() : new JsonObject();
    // The prize keeps its own count, capped at the item's stack size; for example, a count of 100
    // with ender pearls (stack size 16) becomes 16.
    prize.count = Math.min(prize.count, stack.getMaxStackSize());
  }

  private RouletteItems() {}
}
