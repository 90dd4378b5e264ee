/*
 * Keeps one roulette prize receipt per player as a JSON string stored on the player, from a paid
 * spin until the prize is delivered. begin checks eligibility, freezes the single chosen prize
 * into a payload, takes payment and stores the receipt. persist forces a player save and reads the
 * saved file back to confirm that both the roulette and reward strings were written. grant
 * delivers the payload, marks the receipt claimed and persists again. tick retries unclaimed
 * receipts once a second for players not in a game, waiting until the spin's ready time.
 */
package net.lorvifen.minigames.runtime;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.Random;
import java.util.UUID;

import net.lorvifen.minigames.Minigames;
import net.lorvifen.minigames.engine.GameView;
import net.lorvifen.minigames.mixin.RoulettePlayerSaveInvoker;
import net.lorvifen.minigames.model.GameDocument;
import net.lorvifen.minigames.model.RewardDefinition;
import net.lorvifen.minigames.model.RewardPolicy;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.storage.LevelResource;

public final class RouletteRounds {
  /**
   * NBT key under which persist reads the encoded receipt string back from the player's saved .dat
   * file.
   */
  private static final String KEY = "LorvifenMinigamesRoulette";

  /**
   * Claimed receipts stay stored, so a repeated round id is still recognised. Either stack or
   * payload must be present; a receipt with only a stack is turned into an item payload by grant.
   */
  private static final class Receipt {
    String round;
    long readyAt;
    boolean claimed;
    JsonObject stack;
    JsonObject payload;
  }

  private static RoulettePlayerData data(ServerPlayer player) {
    return (RoulettePlayerData) player;
  }

  /**
   * Returns null for an empty string. Throws on anything over 2,097,152 characters (2 × 1024 ×
   * 1024), on unparsable JSON, a missing round, neither stack nor payload, a negative ready time,
   * or a round that UUID.fromString rejects.
   */
  private static Receipt receipt(ServerPlayer player) {
    String encoded = data(player).minigames$roulette();
    if (encoded.isEmpty()) return null;
    if (encoded.length() > 2097152) {
      throw new IllegalStateException("roulette receipt size");
    }
    Receipt receipt = GameDocument.JSON.fromJson(encoded, Receipt.class);
    if (receipt == null
        || receipt.round == null
        || (receipt.stack == null && receipt.payload == null)
        || receipt.readyAt < 0) {
      throw new IllegalStateException("roulette receipt");
    }
    UUID.fromString(receipt.round);
    return receipt;
  }

  public static boolean pending(ServerPlayer player) {
    try {
      Receipt receipt = receipt(player);
      return RewardQueue.saving(player) || (receipt != null && !receipt.claimed);
    } catch (RuntimeException exception) {
      return true;
    }
  }

  public static boolean pending(ServerPlayer player, UUID round) {
    try {
      Receipt receipt = receipt(player);
      return receipt != null && !receipt.claimed && receipt.round.equals(round.toString());
    } catch (RuntimeException exception) {
      return true;
    }
  }

  public static boolean available(GameDocument document, ServerPlayer owner) {
    return document.roulette.prizes.stream()
        .allMatch(prize -> RewardDelivery.available(prize, owner));
  }

  public static boolean begin(
      ServerPlayer player, GameDocument document, UUID round, int prize) throws IOException {
    Receipt current = receipt(player);
    // The same round is already recorded, so this counts as success and a repeated begin neither
    // charges nor rolls again.
    if (current != null && current.round.equals(round.toString())) return true;
    if (pending(player)
        || RewardQueue.pending(player)
        || !available(document, player)
        || !RewardService.rouletteReady(document, player, null)) return false;

    List<RewardDefinition> chosen;
    JsonObject payload;
    try {
      // A synthetic finished view carrying the prize index lets the ordinary reward policy pick
      // the prize; anything other than exactly one reward aborts before payment.
      GameView view = new GameView();
      view.done = true;
      view.phase = "finished";
      view.message = "roulette_won";
      view.roulettePrize = prize;
      chosen = RewardPolicy.select(document, view, new Random(), ignored -> true);
      if (chosen.size() != 1) return false;
      payload = RewardDelivery.freeze(player, null, chosen.get(0), null);
    } catch (RuntimeException exception) {
      return false;
    }

    Receipt fresh = new Receipt();
    fresh.round = round.toString();
    fresh.payload = payload;
    if (payload.has("stack")) fresh.stack = payload.getAsJsonObject("stack");
    // Ticks convert at 50 ms each, so a 100-tick spin becomes ready 5,000 ms after now.
    fresh.readyAt = System.currentTimeMillis() + document.roulette.durationTicks * 50L;
    String encoded = GameDocument.JSON.toJson(fresh);
    RewardStorage.encode(encoded);
    // Payment is taken only after the receipt has been built and encoded, so a failure there never
    // charges; the receipt is stored only once payment succeeds.
    if (document.payment.amount > 0
        && !MinigamesPayment.take(
            player, document.payment.provider, document.payment.id, document.payment.amount))
      return false;
    data(player).minigames$roulette(encoded);
    persist(player);
    return true;
  }

  public static void persist(ServerPlayer player) throws IOException {
    RewardQueue.dirty(player);
    ((RoulettePlayerSaveInvoker) player.level().getServer().getPlayerList())
        .minigames$saveRoulettePlayer(player);
    Path file =
        player
            .level()
            .getServer()
            .getWorldPath(LevelResource.PLAYER_DATA_DIR)
            .resolve(player.getUUID() + ".dat");
    // Reading the file back checks that the save really landed; a mismatch throws before
    // RewardQueue.saved, so the queue stays marked as saving.
    CompoundTag nbt = NbtIo.readCompressed(file, NbtAccounter.unlimitedHeap());
    if (!RewardStorage.decode(nbt.getStringOr(KEY, ""))
        .equals(data(player).minigames$roulette()))
      throw new IOException("Roulette player save was not committed");
    if (!RewardStorage.decode(nbt.getStringOr("LorvifenMinigamesRewards", ""))
        .equals(((RewardPlayerData) player).minigames$rewards()))
      throw new IOException("Reward player save was not committed");
    RewardQueue.saved(player);
  }

  public static boolean settle(ServerPlayer player, UUID round) {
    return grant(player, round, true);
  }

  private static boolean grant(ServerPlayer player, UUID round, boolean immediate) {
    try {
      // An interrupted save is finished first, so delivery never runs on top of an unconfirmed
      // state.
      if (RewardQueue.saving(player)) persist(player);
      Receipt receipt = receipt(player);
      // No receipt, or one already claimed, means nothing is owed, which counts as success.
      if (receipt == null || receipt.claimed) return true;
      if (round != null && !receipt.round.equals(round.toString())) return false;
      if (!player.isAlive()
          || player.isSpectator()
          || (!immediate && System.currentTimeMillis() < receipt.readyAt)) return false;

      JsonObject payload = receipt.payload;
      // Receipts holding only a stack get an item payload built from it, with count 1 when the
      // stack has no count.
      if (payload == null) {
        payload = new JsonObject();
        payload.addProperty("type", "item");
        payload.addProperty(
            "count", receipt.stack.has("count") ? receipt.stack.get("count").getAsInt() : 1);
        payload.add("stack", receipt.stack);
      }
      if (!RewardDelivery.grant(player, payload)) return false;

      // The claim is recorded and persisted only after delivery succeeds; if persist throws here,
      // the catch logs it and returns false.
      receipt.claimed = true;
      data(player).minigames$roulette(GameDocument.JSON.toJson(receipt));
      persist(player);
      player.sendSystemMessage(Component.translatable(
          "message.lorvifen_minigames.roulette_received",
          RewardDelivery.name(player, payload),
          payload.get("count").getAsInt()));
      return true;
    } catch (IOException | RuntimeException exception) {
      Minigames.LOG.warn("Roulette receipt retained for {}", player.getUUID(), exception);
      return false;
    }
  }

  public static void tick(MinecraftServer server) {
    // Runs once every 20 overworld game ticks.
    if (server.overworld().getGameTime() % 20 != 0) return;
    for (ServerPlayer player : server.getPlayerList().getPlayers())
      if (!GameServer.active(player.getUUID())
          && pending(player)
          && grant(player, null, false)) GameServer.rouletteReceiptChanged(player);
  }

  private RouletteRounds() {}
}
