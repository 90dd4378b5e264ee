/*
 * Runs multiplayer Russian Roulette lobbies and matches tied to table blocks, keyed by dimension
 * id and block position. Clicking a table creates or reuses a room, and serverbound packets
 * carrying the member's session token then toggle ready, start the match, send moves, replay or
 * leave, while tick advances each running match. Two static maps hold the shared state: rooms by
 * table, and members by player id, where each member points back to its single room, so a player
 * can sit at no more than one table. A logical clock counted by tick stamps room use, and rooms
 * left idle too long are destroyed. Each finished match is settled once into rewards and scores.
 */
package net.lorvifen.minigames.table;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import net.lorvifen.minigames.Minigames;
import net.lorvifen.minigames.engine.GameView;
import net.lorvifen.minigames.engine.RussianRouletteRules;
import net.lorvifen.minigames.model.GameDocument;
import net.lorvifen.minigames.model.GameLayout;
import net.lorvifen.minigames.network.GamePacket;
import net.lorvifen.minigames.runtime.DrmBattleHooks;
import net.lorvifen.minigames.runtime.GameServer;
import net.lorvifen.minigames.runtime.RewardService;
import net.lorvifen.minigames.runtime.ScoreStore;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

public final class RussianRouletteTableServer {
  /**
   * Record equality on the dimension string and position lets this serve as the room map key.
   */
  private record Key(String dimension, BlockPos pos) {}

  private static final Map<Key, Room> ROOMS = new HashMap<>();
  /**
   * Must stay in step with each room's members map; join, leave and destroy update both together.
   */
  private static final Map<UUID, Member> MEMBERS = new HashMap<>();
  /**
   * Counts tick calls rather than game time, and reset sets it back to zero.
   */
  private static long clock;

  private static final class Member {
    final UUID id;
    final Room room;
    /**
     * Session id sent in every outgoing packet; receive drops packets whose session differs, so
     * packets carrying a token replaced by fresh() are ignored.
     */
    String token = UUID.randomUUID().toString();
    /**
     * Highest accepted input sequence. Starting at -1 lets a first input numbered 0 through, while
     * an unreadable sequence, parsed as -1, is never accepted.
     */
    int sequence = -1;
    /**
     * Index into room.seats during a match, and -1 in the lobby.
     */
    int seat = -1;
    boolean ready;

    Member(UUID id, Room room) {
      this.id = id;
      this.room = room;
    }

    /**
     * Called at match start and on replay, so each round gets a new token and input numbering
     * restarts.
     */
    void fresh() {
      token = UUID.randomUUID().toString();
      sequence = -1;
    }
  }

  private static final class Room {
    final Key key;
    final TablePlayback.Anchor anchor;
    final MinecraftServer server;
    final GameDocument document;
    /**
     * Join order is kept: it fixes seat order at start and decides who becomes host when the host
     * leaves.
     */
    final LinkedHashMap<UUID, Member> members = new LinkedHashMap<>();
    /**
     * Only this member's rr_start is acted on.
     */
    UUID host;
    RussianRouletteRules match;
    /**
     * Member ids by seat index, captured at start and left unchanged when members leave, so seat
     * indexes in the match stay stable.
     */
    UUID[] seats;
    /**
     * Guards settle so rewards and scores are recorded only once per match.
     */
    boolean settled;
    long lastUse;

    Room(Key key, TablePlayback.Anchor anchor, MinecraftServer server, GameDocument document) {
      this.key = key;
      this.anchor = anchor;
      this.server = server;
      // Taken once when the room is created; later joiners reuse the existing room and its
      // document.
      this.document = document.copy();
      this.lastUse = clock;
    }
  }

  /** Clears all in-memory tables. */
  public static void reset() {
    ROOMS.clear();
    MEMBERS.clear();
    clock = 0L;
  }

  /** Returns whether the player is seated at any Russian Roulette table. */
  public static boolean busy(UUID player) {
    return MEMBERS.containsKey(player);
  }

  /** Checks whether a table has at least one member. */
  public static boolean occupied(ServerLevel level, BlockPos pos) {
    // Uses the same dimension id string as join, so the lookup matches the stored key.
    var room = ROOMS.get(new Key(level.dimension().identifier().toString(), pos));
    return room != null && !room.members.isEmpty();
  }

  /** Joins or rejoins the room associated with a clicked table. */
  public static void join(ServerPlayer player, BlockPos pos) {
    TablePlayback.Anchor anchor;
    GameDocument document;
    try {
      // anchor throws when the block is not a table or the player fails its checks; the catch
      // turns that, or any document lookup failure, into a single notice.
      anchor = TablePlayback.anchor(player, pos);
      document = MinigameTableServer.document(anchor.table());
      // Other game types and disabled profiles return silently, with no notice.
      if (!document.type.equals("russian_roulette") || !document.enabled) return;
    } catch (Exception ex) {
      notice(player, "table_profile_invalid");
      return;
    }
    // immutable keeps a mutable position from changing a stored key afterwards.
    var key = new Key(player.level().dimension().identifier().toString(), pos.immutable());
    var current = MEMBERS.get(player.getUUID());
    // A player already seated gets "busy" at another table, or has their lobby or match screen
    // reopened at the same one.
    if (current != null) {
      if (!current.room.key.equals(key)) notice(player, "busy");
      else if (current.room.match == null) lobby(current, true);
      else state(current, true);
      return;
    }
    // Players in a single-player game or at a Mwent table cannot join.
    if (GameServer.active(player.getUUID()) || MwentTableServer.busy(player.getUUID())) {
      notice(player, "busy");
      return;
    }
    // Caps the server at 128 rooms but still lets players join rooms that already exist.
    if (ROOMS.size() >= 128 && !ROOMS.containsKey(key)) {
      notice(player, "table_room_limit");
      return;
    }
    var room = ROOMS.computeIfAbsent(key, k -> new Room(k, anchor, player.level().getServer(), document));
    // Joining is only possible in the lobby, and only up to 6 members.
    if (room.match != null || room.members.size() >= 6) {
      notice(player, "table_full");
      return;
    }
    var member = new Member(player.getUUID(), room);
    room.members.put(member.id, member);
    MEMBERS.put(member.id, member);
    // The first member to join becomes host.
    if (room.host == null) room.host = member.id;
    room.lastUse = clock;
    // The newcomer gets an opening lobby packet, and the broadcast then refreshes every member,
    // the newcomer included.
    lobby(member, true);
    broadcastLobby(room);
  }

  /** Applies a serverbound packet from a member after anchor and token validation. */
  public static boolean receive(ServerPlayer player, JsonObject packet) {
    var op = GameServer.text(packet, "op");
    var member = MEMBERS.get(player.getUUID());
    // Returns false only for ops this class does not own: anything without the rr_ prefix, except
    // generic input, close and replay from a seated player. Returning true marks the packet
    // handled even when it is ignored below.
    if (!op.startsWith("rr_") && !(member != null && Set.of("input", "close", "replay").contains(op)))
      return false;
    // A missing or stale session is swallowed (true) so no other handler acts on it.
    if (member == null || !member.token.equals(GameServer.text(packet, "session"))) return true;
    var room = member.room;
    // A player who moved away or no longer passes the anchor checks is removed, and during a match
    // that forfeits their seat.
    if (!near(player, room)) {
      leave(member.id);
      return true;
    }
    room.lastUse = clock;
    if (op.equals("close") || op.equals("rr_leave")) {
      leave(member.id);
      return true;
    }
    if (op.equals("rr_solo")) {
      // Solo is allowed only from a lobby with this player alone; leave then empties and removes
      // the room before the single-player game opens at the same table.
      if (room.match != null || room.members.size() != 1) {
        notice(player, "rr_solo_alone");
        return true;
      }
      var pos = room.key.pos;
      leave(member.id);
      GameServer.openAtTable(player, room.document.id, pos);
      return true;
    }
    if (op.equals("rr_ready") && room.match == null) {
      // Toggles, so a second rr_ready sets the member back to not ready.
      member.ready = !member.ready;
      broadcastLobby(room);
      return true;
    }
    // start may still return silently when its conditions fail, leaving the room in the lobby.
    if (op.equals("rr_start") && room.match == null && member.id.equals(room.host)) {
      start(room);
      return true;
    }
    // Once the match is done, any member can send the whole room back to the lobby, with ready
    // flags cleared and new tokens, so everyone must ready up again.
    if (op.equals("replay") && room.match != null && room.match.done()) {
      room.match = null;
      room.seats = null;
      room.settled = false;
      for (var other : room.members.values()) {
        other.ready = false;
        other.seat = -1;
        other.fresh();
        lobby(other, true);
      }
      return true;
    }
    if (op.equals("input") && room.match != null && !room.match.done()) {
      // The sequence must strictly increase; duplicate or older resends are dropped.
      var sequence = integer(packet, "sequence");
      if (sequence <= member.sequence) return true;
      member.sequence = sequence;
      // The action is applied at the sender's seat, state is broadcast, then settle checks whether
      // that move ended the match.
      room.match.input(member.seat, GameServer.text(packet, "action"));
      broadcastState(room, false);
      settle(room);
    }
    return true;
  }

  private static void start(Room room) {
    // Needs at least two members, all ready.
    if (room.members.size() < 2 || room.members.values().stream().anyMatch(m -> !m.ready)) return;
    // Multiplayer runs only for free documents; a paid one gets the rr_multi_free notice to every
    // member.
    if (room.document.payment.amount != 0L) {
      for (var member : room.members.values()) {
        notice(player(member), "rr_multi_free");
      }
      return;
    }
    // The first member who is offline, out of range, blocked by the battle hooks or missing reward
    // integration aborts the start, and only that member gets a notice.
    for (var member : room.members.values()) {
      var p = player(member);
      if (p == null || !near(p, room) || !room.document.enabled || !DrmBattleHooks.canStart(p, null, room.document)) {
        if (p != null) {
          notice(p, "start_conditions_failed");
        }
        return;
      }
      if (!RewardService.available(room.document, p)) {
        notice(p, "integration_missing");
        return;
      }
    }
    // Seat indexes follow join order, and names[i] lines up with seats[i].
    room.seats = room.members.keySet().toArray(UUID[]::new);
    var names = new String[room.seats.length];
    for (var i = 0; i < names.length; i++) {
      var member = room.members.get(room.seats[i]);
      member.seat = i;
      member.fresh();
      // player(member) is non-null here because the loop above already checked every member.
      names[i] = player(member).getName().getString();
    }
    room.match = new RussianRouletteRules(room.document, new GameView(), new Random(), names);
    room.settled = false;
    // open=true sends the document and layout along with the first view.
    broadcastState(room, true);
  }

  /** Advances all tables and pushes match state to members. */
  public static void tick(MinecraftServer server) {
    // The clock advances before rooms are checked, so idle time counts this tick.
    clock++;
    for (var room : new ArrayList<>(ROOMS.values())) {
      // Copies are iterated because leave can remove members and even the room itself.
      for (var member : new ArrayList<>(room.members.values())) {
        var p = player(member);
        if (p == null || !near(p, room)) leave(member.id);
      }
      // Skips rooms that were removed when their last member left.
      if (!ROOMS.containsKey(room.key)) continue;
      if (room.match != null && !room.match.done()) {
        room.match.tick();
        settle(room);
        // State goes out every second tick, and also on the tick the match ends, so the final view
        // is never skipped.
        if (clock % 2L == 0L || room.match.done()) broadcastState(room, false);
      }
      // lastUse changes only on join and received packets; with lastUse 100, the room is destroyed
      // at clock 12101, since 12101 - 100 = 12001 > 12000.
      if (clock - room.lastUse > 12_000L) destroy(room.anchor.level(), room.key.pos);
    }
  }

  /** Removes a member and forfeits their seat during an active match. */
  public static void leave(UUID id) {
    // Unknown ids are a no-op.
    var member = MEMBERS.remove(id);
    if (member == null) return;
    var room = member.room;
    room.members.remove(id);
    if (room.match != null) {
      // Forfeit and settle run before the empty check, so a match still gets settled when its last
      // member leaves.
      room.match.forfeit(member.seat);
      settle(room);
    }
    if (room.members.isEmpty()) {
      ROOMS.remove(room.key);
      return;
    }
    // Host passes to the earliest remaining joiner.
    if (id.equals(room.host)) room.host = room.members.keySet().iterator().next();
    if (room.match == null) broadcastLobby(room);
    else broadcastState(room, false);
  }

  /** Closes the table room at the given position and notifies its members. */
  public static void destroy(ServerLevel level, BlockPos pos) {
    // Members get rr_closed with their current token; no forfeit or settle runs here.
    var room = ROOMS.remove(new Key(level.dimension().identifier().toString(), pos));
    if (room == null) return;
    for (var member : room.members.values()) {
      MEMBERS.remove(member.id);
      var p = player(member);
      if (p != null) {
        var j = new JsonObject();
        j.addProperty("op", "rr_closed");
        j.addProperty("session", member.token);
        send(p, j);
      }
    }
    room.members.clear();
  }

  private static void settle(Room room) {
    // Runs only once per finished match, because settled is set before any grant.
    if (room.match == null || !room.match.done() || room.settled) return;
    room.settled = true;
    // Loops over seats, not current members, so players who already left but are still online are
    // scored too; offline players are skipped and never retried.
    for (var seat = 0; seat < room.seats.length; seat++) {
      var result = room.match.view(seat);
      var player = room.server.getPlayerList().getPlayer(room.seats[seat]);
      if (player == null) continue;
      // Only the winning seat with a positive score is rewarded, but a score is recorded for every
      // online seated player.
      if (result.russianRoulette.winner == seat
          && result.score > 0
          && !RewardService.grant(player, room.document, result, new Random())) {
        notice(player, "reward_failed");
      }
      ScoreStore.record(player.level().getServer(), player, room.document.id, result.score);
    }
  }

  private static void broadcastLobby(Room room) {
    for (var member : room.members.values()) lobby(member, false);
  }

  private static void lobby(Member member, boolean open) {
    var player = player(member);
    if (player == null) return;
    var room = member.room;
    var j = base(member, "rr_lobby");
    j.addProperty("open", open);
    j.addProperty("host", member.id.equals(room.host));
    j.addProperty("ready", member.ready);
    j.add("document", GameDocument.JSON.toJsonTree(room.document));
    var members = new JsonArray();
    // localSeat counts only online members in join order, so it can differ from member.seat; with
    // A offline, then B and C, C gets 1.
    var seat = 0;
    for (var other : room.members.values()) {
      var otherPlayer = player(other);
      if (otherPlayer == null) continue;
      var row = new JsonObject();
      row.addProperty("name", otherPlayer.getName().getString());
      row.addProperty("id", other.id.toString());
      row.addProperty("ready", other.ready);
      row.addProperty("host", other.id.equals(room.host));
      if (other.id.equals(member.id)) j.addProperty("localSeat", seat);
      members.add(row);
      seat++;
    }
    j.add("members", members);
    send(player, j);
  }

  private static void broadcastState(Room room, boolean open) {
    for (var member : room.members.values()) state(member, open);
  }

  private static void state(Member member, boolean open) {
    var player = player(member);
    if (player == null || member.room.match == null) return;
    // An open request sends op "open" with the document and layout; otherwise it sends a lighter
    // "state".
    var j = base(member, open ? "open" : "state");
    var view = member.room.match.view(member.seat);
    // Seat-ordered player ids are attached so the client can map seats to players.
    view.russianRoulette.playerIds =
        Arrays.stream(member.room.seats).map(UUID::toString).toArray(String[]::new);
    j.add("view", GameDocument.JSON.toJsonTree(view));
    if (open) {
      j.addProperty("preview", false);
      j.add("document", GameDocument.JSON.toJsonTree(member.room.document));
      j.add("layout", GameLayout.defaults());
    }
    send(player, j);
  }

  private static JsonObject base(Member member, String op) {
    var j = new JsonObject();
    j.addProperty("op", op);
    j.addProperty("session", member.token);
    return j;
  }

  private static boolean near(ServerPlayer p, Room room) {
    // Combines being alive and not a spectator with the anchor's level, distance, block and
    // profile checks.
    return p.isAlive() && !p.isSpectator() && room.anchor.valid(p);
  }

  private static ServerPlayer player(Member m) {
    return m.room.server.getPlayerList().getPlayer(m.id);
  }

  private static int integer(JsonObject packet, String key) {
    try {
      return packet.get(key).getAsInt();
    } catch (RuntimeException ex) {
      return -1;
    }
  }

  private static void notice(ServerPlayer player, String key) {
    // Sends both a chat message and a notice packet; a null player is ignored.
    if (player == null) return;
    player.sendSystemMessage(Component.translatable("message.lorvifen_minigames." + key));
    var j = new JsonObject();
    j.addProperty("op", "notice");
    j.addProperty("key", key);
    j.addProperty("detail", "");
    send(player, j);
  }

  private static void send(ServerPlayer player, JsonObject j) {
    Minigames.sendPacket(player, new GamePacket(j.toString()));
  }

  private RussianRouletteTableServer() {}
}
