/*
 * Handles clicks on minigame tables and the gamemaster dialogue that assigns a game profile to a
 * table. A playing click resolves the table's profile and routes it to slots reel control, the
 * Russian roulette or mob battle join, or the generic game opener. Configuring creates a
 * per-player offer with a random token and an expiry counted in calls to tick, then streams the
 * eligible profiles to the client in size-bounded batches. receive accepts only minitable_ packets
 * that carry the current token, and it checks permission, dimension, distance and the exact table
 * entity again before it cancels, refreshes, previews or applies a profile.
 */
package net.lorvifen.minigames.table;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.lorvifen.minigames.Minigames;
import net.lorvifen.minigames.model.GameDocument;
import net.lorvifen.minigames.model.MinigameStoragePaths;
import net.lorvifen.minigames.model.MobAiProfiles;
import net.lorvifen.minigames.model.SlotsControls;
import net.lorvifen.minigames.network.GamePacket;
import net.lorvifen.minigames.runtime.GameServer;
import net.lorvifen.minigames.runtime.GameStore;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.Permissions;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

public final class MinigameTableServer {
  /**
   * One pending configuration dialogue. The token ties client replies to this offer, and the
   * stored entity instance lets receive reject a table that has been replaced at the same
   * position.
   */
  private record Offer(
      String token,
      String dimension,
      BlockPos pos,
      MwentTableEntity table,
      long expires) {}

  /**
   * Holds at most one offer per player, keyed by player UUID; a new edit replaces the earlier
   * offer and its token.
   */
  private static final Map<UUID, Offer> OFFERS = new HashMap<>();
  /**
   * Counts calls to tick; offer expiry is measured against it, not against world time.
   */
  private static long clock;

  public static void reset() {
    OFFERS.clear();
    clock = 0;
  }

  public static void forget(UUID player) {
    OFFERS.remove(player);
  }

  public static void tick() {
    clock++;
    // An offer made at clock 100 expires at 12100. The tick that brings clock to 12100 removes it,
    // and receive rejects it from that value on.
    OFFERS.values().removeIf(offer -> clock >= offer.expires);
  }

  /**
   * An assigned profile is used only if the table accepts its type; otherwise the block's GAME
   * property picks the fallback. Creative tables read that property from their current state,
   * other tables from their block's default state. MWENT loads its own profile, EMPTY falls back
   * to monty, and other games load by serialized name; an IOException from loading reaches the
   * caller.
   */
  public static GameDocument document(MwentTableEntity entity) throws IOException {
    if (!entity.gameProfile().isBlank()) {
      GameDocument assigned = GameStore.load(entity.gameProfile());
      if (entity.acceptsGame(assigned.type)) return assigned;
    }
    BlockState state =
        entity.creativeTable() ? entity.getBlockState() : entity.getBlockState().getBlock().defaultBlockState();
    TableGame game = state.getValue(MwentTableBlock.GAME);
    return game == TableGame.MWENT
        ? MwentTableProfile.load()
        : GameStore.load(game == TableGame.EMPTY ? "monty" : game.getSerializedName());
  }

  public static void interact(
      ServerPlayer player, BlockPos pos, boolean configure) {
    interact(player, pos, configure, null);
  }

  public static void interact(
      ServerPlayer player, BlockPos pos, boolean configure, BlockHitResult hit) {
    // Out of reach or not a table: the click is ignored without a notice.
    if (!near(player, pos)
        || !(player.level().getBlockEntity(pos) instanceof MwentTableEntity entity)) return;
    entity = normalizeLegacyVisualCopy(player, pos, entity);
    // An unassigned table takes the editor path just like an explicit configure, and only
    // gamemasters get through; everyone else sees a permission notice.
    if (configure || entity.unassigned()) {
      if (!player.permissions().hasPermission(Permissions.COMMANDS_GAMEMASTER))
        notice(player, "table_config_permission");
      else edit(player, pos);
      return;
    }
    try {
      GameDocument assigned = document(entity);
      if (assigned.type.equals("slots")) {
        // reel stays -1 without a hit. Otherwise the hit point is made relative to the block
        // corner and read through the table's facing, so a hit at x 10.3 on a block at x 10 passes
        // 0.3.
        int reel = -1;
        if (hit != null) {
          Vec3 local = hit.getLocation();
          reel =
              SlotsControls.reel(
                  entity.getBlockState().getValue(MwentTableBlock.FACING).getSerializedName(),
                  local.x - pos.getX(),
                  local.y - pos.getY(),
                  local.z - pos.getZ());
        }
        // If the slots game took the click, no game is opened.
        if (GameServer.controlSlotsAtTable(player, pos, reel)) return;
      }
      if (assigned.type.equals("russian_roulette")) RussianRouletteTableServer.join(player, pos);
      else if (assigned.type.equals("mob_battle")) MwentTableServer.join(player, pos);
      else GameServer.openAtTable(player, assigned.id, pos);
    } catch (Exception exception) {
      notice(player, "table_profile_invalid");
    }
  }

  public static void edit(ServerPlayer player, BlockPos pos) {
    if (!player.permissions().hasPermission(Permissions.COMMANDS_GAMEMASTER)
        || !near(player, pos)
        || !(player.level().getBlockEntity(pos) instanceof MwentTableEntity entity)) return;
    entity = normalizeLegacyVisualCopy(player, pos, entity);
    // Editing is refused while the player is in a game or the table is in use, so a profile is not
    // swapped under a running game.
    if (GameServer.active(player.getUUID())
        || GameServer.tableBusy(player.level(), pos)
        || MwentTableServer.occupied(player.level(), pos)) {
      notice(player, "busy");
      return;
    }
    Offer offer =
        new Offer(
            UUID.randomUUID().toString(),
            player.level().dimension().identifier().toString(),
            pos.immutable(),
            entity,
            clock + 12000L);
    OFFERS.put(player.getUUID(), offer);
    profiles(player, offer);
  }

  private static MwentTableEntity normalizeLegacyVisualCopy(
      ServerPlayer player, BlockPos pos, MwentTableEntity entity) {
    BlockState state = entity.getBlockState();
    TableGame game = state.getValue(MwentTableBlock.GAME);
    if (!entity.creativeTable()
        || !entity.unassigned()
        || game == TableGame.EMPTY
        || !entity.aiProfile().isBlank()
        || GameServer.tableBusy(player.level(), pos)
        || MwentTableServer.occupied(player.level(), pos)) return entity;

    // Swap an unassigned creative table showing a game for that game's dedicated block,
    // keeping its facing and owner.
    Direction facing = state.getValue(MwentTableBlock.FACING);
    UUID owner = entity.owner();
    player.level().setBlock(pos, MwentTables.block(game).get()
        .defaultBlockState().setValue(MwentTableBlock.FACING, facing), Block.UPDATE_ALL);
    // setBlock replaces the block entity, so the new one is fetched and the owner is copied onto
    // it.
    MwentTableEntity updated = (MwentTableEntity) player.level().getBlockEntity(pos);
    if (owner != null) updated.installedBy(owner);
    return updated;
  }

  private static void profiles(ServerPlayer player, Offer offer) {
    try {
      JsonArray profiles = new JsonArray();
      // size starts at 512 to allow for the packet fields outside the array. A batch is flushed
      // before a row would push it past 63488 characters, so with 200-character rows a batch holds
      // 314 rows and the 315th starts the next one.
      int size = 512;
      boolean append = false;
      // Creative tables list profiles with an empty type; fixed tables use their block's default
      // game name.
      String type = offer.table.creativeTable()
          ? ""
          : offer.table
              .getBlockState()
              .getBlock()
              .defaultBlockState()
              .getValue(MwentTableBlock.GAME)
              .getSerializedName();
      for (String id : GameStore.list(type)) {
        if (!tableProfile(id)) continue;
        GameDocument profile;
        try {
          profile = GameStore.load(id);
        } catch (IOException | IllegalArgumentException ignored) {
          continue;
        }
        if (!offer.table.acceptsGame(profile.type)) continue;
        JsonObject row = new JsonObject();
        row.addProperty("id", id);
        row.addProperty("title", profile.title);
        row.addProperty("type", profile.type);
        int rowSize = row.toString().length();
        // A batch is flushed only when it already holds rows, so a single row over the limit is
        // still sent on its own.
        if (size + rowSize > 63488 && !profiles.isEmpty()) {
          profileBatch(player, offer, profiles, append);
          profiles = new JsonArray();
          size = 512;
          append = true;
        }
        profiles.add(row);
        size += rowSize;
      }
      // The last batch is sent even when empty, so the client still gets a first, non-append batch
      // when no profile qualifies.
      profileBatch(player, offer, profiles, append);
    } catch (Exception exception) {
      notice(player, "table_profile_invalid");
    }
  }

  /** AI opponent profiles and internal table profiles are never offered to or taken by tables. */
  private static boolean tableProfile(String id) {
    return !MobAiProfiles.contains(id) && !MinigameStoragePaths.internalTable(id);
  }

  private static void profileBatch(ServerPlayer player, Offer offer, JsonArray profiles, boolean append) {
    JsonObject packet = new JsonObject();
    packet.addProperty("op", "minitable_profiles");
    packet.addProperty("token", offer.token);
    // append false tells the client to start a new list; later batches add to it.
    packet.addProperty("append", append);
    BlockState state = offer.table.creativeTable()
        ? offer.table.getBlockState()
        : offer.table.getBlockState().getBlock().defaultBlockState();
    packet.addProperty("selected", offer.table.gameProfile());
    packet.addProperty("type", state.getValue(MwentTableBlock.GAME).getSerializedName());
    packet.addProperty("creative", offer.table.creativeTable());
    packet.add("profiles", profiles);
    send(player, packet);
  }

  public static boolean receive(ServerPlayer player, JsonObject packet) {
    String op = GameServer.text(packet, "op");
    // Other ops return false so other handlers can take them; every minitable_ op is consumed
    // here, whether valid or not.
    if (!op.startsWith("minitable_")) return false;
    Offer offer = OFFERS.get(player.getUUID());
    // A missing, mismatched or expired token is dropped without a reply.
    if (offer == null
        || !offer.token.equals(GameServer.text(packet, "token"))
        || clock >= offer.expires) return true;
    // Cancel needs only a valid token, not permission or presence at the table.
    if (op.equals("minitable_cancel")) {
      OFFERS.remove(player.getUUID());
      return true;
    }
    if (!player.permissions().hasPermission(Permissions.COMMANDS_GAMEMASTER)
        || !player.level().dimension().identifier().toString().equals(offer.dimension)
        || !near(player, offer.pos)
        || !(player.level().getBlockEntity(offer.pos) instanceof MwentTableEntity table)
        || table != offer.table) return true;
    if (op.equals("minitable_refresh")) {
      profiles(player, offer);
      return true;
    }
    if (!op.equals("minitable_apply") && !op.equals("minitable_open")) return true;
    if (GameServer.active(player.getUUID())
        || GameServer.tableBusy(player.level(), offer.pos)
        || MwentTableServer.occupied(player.level(), offer.pos)) {
      notice(player, "busy");
      return true;
    }
    try {
      String id = GameServer.text(packet, "id");
      String type = table.creativeTable()
          ? ""
          : table.getBlockState().getBlock().defaultBlockState().getValue(
              MwentTableBlock.GAME).getSerializedName();
      // Hidden profiles are rejected before loading. A type the table does not accept gets the
      // locked notice, and a profile missing from this table's list is treated as invalid.
      if (!tableProfile(id))
        throw new IllegalArgumentException("profile");
      GameDocument selected = GameStore.load(id);
      if (!table.acceptsGame(selected.type)) {
        notice(player, "table_game_locked");
        return true;
      }
      if (!GameStore.list(type).contains(id))
        throw new IllegalArgumentException("profile");
      // open only shows the full document to the client; the offer stays open and the table is
      // unchanged.
      if (op.equals("minitable_open")) {
        JsonObject packetOut = new JsonObject();
        packetOut.addProperty("op", "minitable_document");
        packetOut.addProperty("token", offer.token);
        packetOut.addProperty("type", selected.type);
        packetOut.addProperty("creative", table.creativeTable());
        packetOut.add("document", GameDocument.JSON.toJsonTree(selected));
        send(player, packetOut);
        return true;
      }
      // These checks run before the table's current game is removed, so a failing check returns
      // with the old game still installed.
      RoulettePlacement.check(player.level(), offer.pos, selected.type);
      if (!GameServer.checkAiEntity(player, selected)) return true;
      // Clear whatever the table was running before installing the new profile.
      MwentTableServer.destroy(player.level(), offer.pos);
      GameServer.tableRemoved(player.level(), offer.pos);
      table.visuals(selected);
      table.gameProfile(id, selected.type);
      // A successful apply ends the offer, so its token cannot be used again.
      OFFERS.remove(player.getUUID());
      JsonObject applied = new JsonObject();
      applied.addProperty("op", "minitable_applied");
      applied.addProperty("token", offer.token);
      send(player, applied);
      notice(player, "table_game_applied");
    } catch (Exception exception) {
      notice(player, "table_profile_invalid");
    }
    return true;
  }

  private static boolean near(ServerPlayer player, BlockPos pos) {
    // Squared distance to the block centre must be at most 64, which means within 8 blocks; dead
    // or spectating players never count as near.
    return player.isAlive()
        && !player.isSpectator()
        && player.distanceToSqr(
                pos.getX() + 0.5,
                pos.getY() + 0.5,
                pos.getZ() + 0.5)
            <= 64.0;
  }

  private static void notice(ServerPlayer player, String key) {
    // Each notice goes both to chat and to the client screen, as a notice packet with an empty
    // detail.
    player.sendSystemMessage(Component.translatable("message.lorvifen_minigames." + key));
    JsonObject packet = new JsonObject();
    packet.addProperty("op", "notice");
    packet.addProperty("key", key);
    packet.addProperty("detail", "");
    send(player, packet);
  }

  private static void send(ServerPlayer player, JsonObject packet) {
    Minigames.sendPacket(
        player, new GamePacket(packet.toString()));
  }

  private MinigameTableServer() {}
}
