/*
 * Decides whether a minigame can start for a player and turns a finished game's result into queued
 * reward payloads. `available` checks the payment provider, pending queues, configured asset ids
 * and every reward the player currently qualifies for. `grant` selects rewards through
 * `RewardPolicy`, freezes each one through `RewardDelivery`, and hands the batch to
 * `RewardQueue.enqueue`. Roulette games take a separate path: `prepareRoulette` and
 * `rouletteReady` check prize conditions against a synthetic finished view.
 */
package net.lorvifen.minigames.runtime;

import com.google.gson.JsonArray;

import java.util.List;
import java.util.Random;

import net.lorvifen.minigames.Minigames;
import net.lorvifen.minigames.engine.GameView;
import net.lorvifen.minigames.model.GameAssets;
import net.lorvifen.minigames.model.GameDocument;
import net.lorvifen.minigames.model.RewardPolicy;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;

/** Checks, prepares and grants minigame rewards. */
public final class RewardService {
  /** Returns whether the game's payment, assets and rewards are all currently usable. */
  public static boolean available(GameDocument document, ServerPlayer player) {
    // The payment provider is checked only when the game charges something.
    if (document.payment.amount > 0
        && !MinigamesPayment.available(document.payment.provider, document.payment.id)) return false;
    if (RewardQueue.pending(player) || RouletteRounds.pending(player)) return false;
    if (document.type.equals("roulette"))
      return RouletteRounds.available(document, player);
    for (var role : GameAssets.roles(document.type)) {
      var asset = document.assets.get(document.type, role.key());
      var id = Identifier.tryParse(asset.id);
      // A block asset must resolve to a registered block other than air. An item asset may be
      // exactly "minecraft:air", but any other id must resolve to a non-air item.
      if (asset.kind.equals("block")
          && (id == null || BuiltInRegistries.BLOCK.getValue(id) == Blocks.AIR)) return false;
      if (asset.kind.equals("item") && !asset.id.equals("minecraft:air")
          && (id == null || BuiltInRegistries.ITEM.getValue(id) == Items.AIR)) return false;
    }
    if (document.type.equals("shooting"))
      for (var id : List.of(
          document.arcade.targetItem, document.arcade.trapItem, document.arcade.weaponItem)) {
        var key = Identifier.tryParse(id);
        if (key == null || BuiltInRegistries.ITEM.getValue(key) == Items.AIR) return false;
      }
    if (document.type.equals("whack"))
      for (var id : List.of(document.arcade.targetEntity, document.arcade.trapEntity)) {
        var key = Identifier.tryParse(id);
        if (key == null || !BuiltInRegistries.ENTITY_TYPE.containsKey(key)) return false;
      }
    // Only rewards whose player conditions pass (checked with no context entity) must be
    // deliverable; rewards the player cannot win are ignored.
    for (var reward : document.rewards) if (GameConditions.playerPass(player, null, reward.conditions)
        && !RewardDelivery.available(reward, player)) return false;
    // Each symbol id has to name a real item, because symbol rewards take their id from it.
    for (var symbol : document.symbols) if (stack(symbol, 1).isEmpty()) return false;
    return true;
  }

  public static boolean grant(ServerPlayer player, GameDocument document, GameView view, Random random) {
    // Same as the full overload, with no context entity.
    return grant(player, null, document, view, random);
  }

  /** Returns false when the selected rewards could not be prepared or queued. */
  public static boolean grant(
      ServerPlayer player, LivingEntity context, GameDocument document, GameView view,
      Random random) {
    // Roulette prizes are never granted here and always report failure on this path.
    if (document.type.equals("roulette")) return false;
    // Failing the game-level reward conditions means there is nothing to give, which counts as
    // success.
    if (!GameConditions.pass(player, context, document.rewardConditions, view)) return true;
    var selected = RewardPolicy.select(document, view, random,
        reward -> GameConditions.playerPass(player, context, reward.conditions));
    var payloads = new JsonArray();
    try {
      // The symbol is used only when the view's index lies within the symbol list; for example, an
      // index of -1 gives null, and symbol rewards keep their configured id.
      var symbol =
          view.symbol >= 0 && view.symbol < document.symbols.size()
          ? document.symbols.get(view.symbol) : null;
      // Every payload is frozen before anything is queued, so one failure queues none of the
      // batch.
      for (var reward : selected) payloads.add(RewardDelivery.freeze(player, context, reward, symbol));
      return RewardQueue.enqueue(player, payloads);
    } catch (RuntimeException | LinkageError ex) {
      Minigames.LOG.warn("Minigame reward preparation failed for {}", player.getUUID(), ex);
      return false;
    }
  }

  /**
   * A finished, won view that roulette condition checks run against, since no real game view
   * exists for them.
   */
  private static GameView rouletteResult() {
    var view = new GameView();
    view.done = true;
    view.phase = "finished";
    view.message = "roulette_won";
    return view;
  }

  /** Copies the document without the prizes whose conditions the player does not pass. */
  public static GameDocument prepareRoulette(GameDocument document, ServerPlayer player, LivingEntity context) {
    var view = rouletteResult();
    if (!GameConditions.pass(player, context, document.rewardConditions, view)) {
      throw new IllegalArgumentException("reward_conditions");
    }
    var prepared = document.copy();
    // Prizes are filtered on the copy only, so the shared document keeps its full prize list.
    prepared.roulette.prizes.removeIf(reward
        -> !GameConditions.pass(player, context, reward.conditions, view));
    // Validation runs on the filtered copy, so a prize list that becomes invalid after filtering
    // throws here.
    prepared.validate();
    return prepared;
  }

  /** Returns whether the player passes the reward conditions and those of every prize. */
  public static boolean rouletteReady(GameDocument document, ServerPlayer player, LivingEntity context) {
    var view = rouletteResult();
    // Unlike `prepareRoulette`, this requires every prize to pass instead of dropping the ones
    // that fail.
    return GameConditions.pass(player, context, document.rewardConditions, view)
        && document.roulette.prizes.stream()
            .allMatch(reward -> GameConditions.pass(player, context, reward.conditions, view));
  }

  /**
   * An unparsable id or one that resolves to air gives `ItemStack.EMPTY` instead of a stack.
   */
  public static ItemStack stack(String name, int amount) {
    var id = Identifier.tryParse(name);
    if (id == null) return ItemStack.EMPTY;
    var item = BuiltInRegistries.ITEM.getValue(id);
    return item == Items.AIR ? ItemStack.EMPTY : new ItemStack(item, amount);
  }
}
