/*
 * Turns reward definitions into self-contained JSON payloads, checks whether they can be
 * delivered, and later grants them to a player. `freeze` copies a definition, checks it with
 * `available`, and records what delivery needs: Cobblemon data for Pokémon rewards, the action and
 * an optional context entity for "drm" rewards, or an encoded item stack otherwise. `grant` reads
 * the "type" field to pick the delivery route, and item payloads go through `grantItem`. `name`
 * builds the chat label for a payload that `freeze` produced.
 */
package net.lorvifen.minigames.runtime;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.UUID;

import net.lorvifen.minigames.model.GameDocument;
import net.lorvifen.minigames.model.PokemonReward;
import net.lorvifen.minigames.model.RewardDefinition;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

/** Prepares, delivers, and summarizes frozen reward payloads. */
public final class RewardDelivery {
  public static boolean available(RewardDefinition reward, ServerPlayer player) {
    // Pokémon rewards need both the reward and the player's durable storage to be available; "drm"
    // rewards depend only on their action; every other type counts as available when it resolves
    // to a non-empty item stack.
    return switch (reward.type) {
      case "pokemon" ->
          CobblemonRewards.available(reward) && CobblemonRewards.durableAvailable(player);
      case "drm" -> DrmBattleHooks.available(reward.action);
      default -> !RouletteItems.stack(reward, player.level().registryAccess()).isEmpty();
    };
  }

  public static JsonObject freeze(
      ServerPlayer player, LivingEntity context, RewardDefinition reward, String symbol) {
    // A JSON round trip gives a deep copy, so setting the symbol id below never changes the shared
    // document's definition.
    var frozen = GameDocument.JSON.fromJson(GameDocument.JSON.toJson(reward), RewardDefinition.class);
    // For "symbol" rewards, the symbol chosen in play replaces the configured id before
    // validation.
    if (frozen.type.equals("symbol") && symbol != null) frozen.id = symbol;
    frozen.validate();
    // The reward is checked again at freeze time, so an unavailable reward throws and is never
    // queued.
    if (!available(frozen, player)) throw new IllegalArgumentException("reward_unavailable");
    var data = new JsonObject();
    data.addProperty("type", frozen.type);
    data.addProperty("count", frozen.count);
    if (frozen.type.equals("pokemon")) {
      try {
        data.add("pokemon", CobblemonRewards.freeze(player, frozen));
      } catch (ReflectiveOperationException ex) {
        throw new IllegalStateException("pokemon_reward", ex);
      }
      // The display name comes from the structured Pokémon definition when there is one, and
      // otherwise from the species parsed out of the id's property string.
      data.addProperty("name",
          frozen.pokemon == null
              ? PokemonReward.fromProperties(frozen.id).species
              : frozen.pokemon.species);
    } else if (frozen.type.equals("drm")) {
      data.add("action", frozen.action.deepCopy());
      // The context entity is stored as its UUID plus its dimension id, so `grant` can find it
      // again in the right level.
      if (context != null) {
        data.addProperty("context", context.getUUID().toString());
        data.addProperty("dimension", context.level().dimension().identifier().toString());
      }
    } else {
      data.add("stack", RouletteItems.encode(
          RouletteItems.stack(frozen, player.level().registryAccess()),
          player.level().registryAccess()));
    }
    return data;
  }

  public static boolean grant(ServerPlayer player, JsonObject frozen) {
    var type = frozen.get("type").getAsString();
    if (type.equals("mwent_bet")) return MwentBets.grant(player, frozen);
    if (type.equals("pokemon")) {
      return CobblemonRewards.deliver(player, frozen.getAsJsonArray("pokemon"));
    }
    if (type.equals("drm")) {
      LivingEntity context = null;
      if (frozen.has("context")) {
        var uuid = UUID.fromString(frozen.get("context").getAsString());
        // Every server level is scanned, but only an entity found in the level whose dimension
        // matches the stored one is accepted.
        for (var level : player.level().getServer().getAllLevels()) {
          if (level.dimension().identifier().toString().equals(frozen.get("dimension").getAsString())
              && level.getEntity(uuid) instanceof LivingEntity found) context = found;
        }
        // A payload that recorded a context whose entity can no longer be found is not delivered
        // and stays queued.
        if (context == null) return false;
      }
      var action = frozen.getAsJsonObject("action");
      if (!DrmBattleHooks.available(action)) return false;
      DrmBattleHooks.execute(player, context, action);
      return true;
    }
    return grantItem(player, RouletteItems.decode(
        frozen.getAsJsonObject("stack"), player.level().registryAccess()));
  }

  /**
   * Checks that the whole stack fits before anything is added, and restores the previous inventory
   * if any of it is left over.
   */
  public static boolean grantItem(ServerPlayer player, ItemStack award) {
    if (award.isEmpty()) return false;
    var inventory = player.getInventory();
    var room = 0;
    // Only the 36 main slots count toward free room. An empty slot adds the award's full stack
    // size, and a matching stack adds its free space; for example, 20 diamonds fit if one slot
    // holds 60 of 64 (4 room) and one slot is empty (64 room).
    for (var i = 0; i < 36; i++) {
      var stack = inventory.getItem(i);
      if (stack.isEmpty()) room += award.getMaxStackSize();
      else if (ItemStack.isSameItemSameComponents(stack, award)) {
        room += Math.max(0, stack.getMaxStackSize() - stack.getCount());
      }
    }
    if (room < award.getCount()) return false;
    // The snapshot covers every container slot, so a partial `add` can be fully undone.
    var before = new ArrayList<ItemStack>();
    for (var i = 0; i < inventory.getContainerSize(); i++) {
      before.add(inventory.getItem(i).copy());
    }
    var give = award.copy();
    inventory.add(give);
    // Anything left in `give` means `add` could not place it all, so the snapshot is written back
    // and the call fails without a partial grant.
    if (!give.isEmpty()) {
      for (var i = 0; i < before.size(); i++) inventory.setItem(i, before.get(i));
      return false;
    }
    inventory.setChanged();
    player.containerMenu.broadcastChanges();
    return true;
  }

  /**
   * Item payloads use the decoded stack's hover name, Pokémon payloads use their stored name, and
   * anything else, such as "drm", uses a fixed translatable label.
   */
  public static Component name(ServerPlayer player, JsonObject data) {
    return data.has("stack")
        ? RouletteItems.decode(data.getAsJsonObject("stack"),
            player.level().registryAccess()).getHoverName()
        : data.has("name") ? Component.literal(data.get("name").getAsString())
            : Component.translatable("ui.lorvifen_minigames.reward_drm");
  }

  private RewardDelivery() {}
}
