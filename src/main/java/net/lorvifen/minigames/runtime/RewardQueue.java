/*
 * Keeps each player's pending reward payloads as a JSON array string in the player's data and
 * delivers them in order. `enqueue` appends a batch, saves it through `RouletteRounds.persist`,
 * and tries delivery at once. `drain` grants payloads from the front until one fails, saving after
 * each success. The `SAVING` set marks players with changes not yet saved, and these count as
 * pending. `tick` retries delivery for pending players once per second, and `escrowItem` queues a
 * payload only after taking payment.
 */
package net.lorvifen.minigames.runtime;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.lorvifen.minigames.Minigames;
import net.lorvifen.minigames.model.GameDocument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/** Stores queued reward payloads per player and delivers them. */
public final class RewardQueue {
  /** Players whose reward data has changed but not yet been saved. */
  private static final Set<UUID> SAVING = new HashSet<>();
  private static RewardPlayerData data(ServerPlayer player) { return (RewardPlayerData) player; }

  /**
   * An empty string means an empty queue. Text longer than 2 MiB in characters, or holding more
   * than 128 entries, throws instead of being parsed or used.
   */
  private static JsonArray read(ServerPlayer player) {
    var text = data(player).minigames$rewards();
    if (text.isEmpty()) return new JsonArray();
    if (text.length() > 2 * 1024 * 1024) {
      throw new IllegalStateException("reward_queue_size");
    }
    var queue = JsonParser.parseString(text).getAsJsonArray();
    if (queue.size() > 128) throw new IllegalStateException("reward_queue_count");
    return queue;
  }

  public static boolean saving(ServerPlayer player) { return SAVING.contains(player.getUUID()); }
  public static void dirty(ServerPlayer player) { SAVING.add(player.getUUID()); }
  public static void saved(ServerPlayer player) { SAVING.remove(player.getUUID()); }

  public static boolean pending(ServerPlayer player) {
    try {
      // Unsaved changes or an unreadable queue also count as pending.
      return saving(player) || !read(player).isEmpty();
    } catch (RuntimeException ex) {
      // A failed read leaves the rewards in storage, so the player is treated as pending and
      // blocked from starting new rewards.
      return true;
    }
  }

  /** Delivers what it can and returns whether nothing is left pending. */
  public static boolean claim(ServerPlayer player) {
    drain(player);
    return !pending(player);
  }

  public static boolean enqueue(ServerPlayer player, JsonArray payloads) {
    if (payloads.isEmpty()) return true;
    try {
      var queue = read(player);
      // The 128-entry cap covers the whole batch together with what is already queued: with 120
      // queued, a batch of 10 is refused and nothing is added.
      if (queue.size() + payloads.size() > 128) return false;
      for (var payload : payloads) queue.add(payload.deepCopy());
      var text = GameDocument.JSON.toJson(queue);
      if (text.length() > 2 * 1024 * 1024) return false;
      // The result is not used; the call only makes the queue text pass the storage size limits
      // and throws before the player's data is changed.
      RewardStorage.encode(text);
      data(player).minigames$rewards(text);
      try {
        RouletteRounds.persist(player);
      } catch (IOException | RuntimeException ex) {
        // The batch is already queued; the unsaved change is saved again before delivery.
        Minigames.LOG.warn("Minigame rewards not yet saved for {}", player.getUUID(), ex);
      }
      drain(player);
      if (pending(player)) {
        player.sendSystemMessage(Component.translatable("message.lorvifen_minigames.reward_pending"));
      }
      // True means the batch was queued, whether or not it could be delivered yet.
      return true;
    } catch (RuntimeException ex) {
      Minigames.LOG.warn("Minigame rewards retained for {}", player.getUUID(), ex);
      return false;
    }
  }

  /**
   * Refuses while any reward or roulette round is pending. The new queue text is built and
   * size-checked before payment is taken, so a rejected payload costs the player nothing. A failed
   * save after payment throws `IOException` to the caller.
   */
  public static boolean escrowItem(ServerPlayer player, JsonObject payload, String item, int amount)
      throws IOException {
    if (pending(player) || RouletteRounds.pending(player)) return false;
    var queue = read(player);
    queue.add(payload.deepCopy());
    var text = GameDocument.JSON.toJson(queue);
    RewardStorage.encode(text);
    if (!MinigamesPayment.take(player, "item", item, amount)) return false;
    data(player).minigames$rewards(text);
    RouletteRounds.persist(player);
    return true;
  }

  private static void drain(ServerPlayer player) {
    // Dead or spectating players get nothing; their payloads stay queued for a later tick or
    // claim.
    if (!player.isAlive() || player.isSpectator()) return;
    try {
      // Save earlier unsaved changes before delivering anything.
      if (saving(player)) RouletteRounds.persist(player);
      var queue = read(player);
      while (!queue.isEmpty()) {
        var payload = queue.get(0).getAsJsonObject();
        // Delivery stops at the first payload that cannot be granted, so later payloads never
        // overtake it.
        if (!RewardDelivery.grant(player, payload)) return;
        queue.remove(0);
        // Each delivered payload is removed, and the shorter queue is stored and saved before the
        // next grant, so a saved queue never still holds a reward that was already given.
        data(player).minigames$rewards(queue.isEmpty() ? "" : GameDocument.JSON.toJson(queue));
        dirty(player);
        RouletteRounds.persist(player);
        // Payloads of type "mwent_bet" are delivered without the reward-received chat message.
        if (!payload.get("type").getAsString().equals("mwent_bet")) {
          player.sendSystemMessage(Component.translatable(
              "message.lorvifen_minigames.reward_received",
              RewardDelivery.name(player, payload), payload.get("count").getAsInt()));
        }
      }
    } catch (IOException | RuntimeException | LinkageError ex) {
      // Any failure, including a linkage error, is logged and leaves the remaining queue in place
      // for retry.
      Minigames.LOG.warn("Minigame reward delivery retained for {}", player.getUUID(), ex);
    }
  }

  /** Retries pending deliveries for online players once per second. */
  public static void tick(MinecraftServer server) {
    // Runs only when the overworld game time is a multiple of 20, which is once per second at the
    // normal 20 ticks per second.
    if (server.overworld().getGameTime() % 20 != 0) return;
    for (var player : server.getPlayerList().getPlayers()) if (pending(player)) drain(player);
  }

  private RewardQueue() {}
}
