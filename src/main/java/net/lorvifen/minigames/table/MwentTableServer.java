/*
 * Runs shared duel rooms for placed MWENT tables, one room per dimension and block position, each
 * with two seats, up to sixteen spectators, a lobby, an optional running MobDuelRules match and,
 * in ai_ai mode, a betting round. Clients reach it through receive, which checks the member's
 * rotating session token and then dispatches on the packet's op, while tick advances a shared
 * clock, runs queued AI moves within a per-tick budget, drops members who leave range, ticks
 * matches, settles finished ones and removes idle empty rooms. All state is static and
 * server-wide: ROOMS_BY_TABLE maps tables to rooms, MEMBERS lets a player belong to at most one
 * room, and the AI queue is shared by every room. The table mode read from the profile (pvp,
 * player_ai or ai_ai) decides which lobby ops are accepted and who sits in the seats.
 */
package net.lorvifen.minigames.table;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import net.lorvifen.minigames.Minigames;
import net.lorvifen.minigames.cards.CardCounts;
import net.lorvifen.minigames.engine.GameEngine;
import net.lorvifen.minigames.engine.GameView;
import net.lorvifen.minigames.engine.MobBattleView;
import net.lorvifen.minigames.engine.MobDuelRules;
import net.lorvifen.minigames.model.GameDocument;
import net.lorvifen.minigames.model.GameLayout;
import net.lorvifen.minigames.model.MobAiProfiles;
import net.lorvifen.minigames.model.MobBattleConfig;
import net.lorvifen.minigames.model.MobBattleEmotes;
import net.lorvifen.minigames.network.GamePacket;
import net.lorvifen.minigames.runtime.CardVault;
import net.lorvifen.minigames.runtime.DrmBattleHooks;
import net.lorvifen.minigames.runtime.GameServer;
import net.lorvifen.minigames.runtime.MinigamesPayment;
import net.lorvifen.minigames.runtime.MobAiEntityTypes;
import net.lorvifen.minigames.runtime.MobDeckSupport;
import net.lorvifen.minigames.runtime.MwentBets;
import net.lorvifen.minigames.runtime.MwentPlayerDecks;
import net.lorvifen.minigames.runtime.RewardQueue;
import net.lorvifen.minigames.runtime.RewardService;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.Permissions;

/** Up to eighteen players share each placed MWENT table: two seats, spectators and betting. */
public final class MwentTableServer {
    /**
     * Record equality makes two keys match whenever the dimension id string and the block position
     * are equal, so lookups can rebuild a key from a level and position.
     */
    private record Key(String dimension, BlockPos pos) {}

    /**
     * Also sizes every per-side array; sides are 0 and 1, so 1 - own always names the other side.
     */
    private static final int BATTLE_MEMBERS = 2;
    /**
     * Together with the seats this caps a room at 2 + 16 = 18 members.
     */
    private static final int SPECTATORS = 16;
    /**
     * Limits distinct rooms; a table that already has a room stays reachable when the limit is
     * hit.
     */
    private static final int ROOMS = 128;
    /**
     * Compared against squared distance, so a member stays while within 64 * 64 = 4096 squared
     * blocks of the table's centre.
     */
    private static final double RANGE = 64;
    /**
     * Measured in clock ticks: 120 * 50 = 6000 ticks of idleness before an empty room without a
     * running duel is dropped.
     */
    private static final long TIMEOUT = 120 * 50L;
    /**
     * At most two AI moves run per tick across all rooms together.
     */
    private static final int AI_BUDGET = 2;
    /**
     * Two milliseconds in nanoseconds; only moves after the first in a tick are held to this
     * slice.
     */
    private static final long AI_SLICE = 2_000_000L;
    /**
     * Must stay a power of two, because Room masks snapshotPhase with SNAPSHOT_PHASES - 1 to pick
     * its starting phase.
     */
    private static final int SNAPSHOT_PHASES = 2;
    private static final Map<Key, Room> ROOMS_BY_TABLE = new HashMap<>();
    /**
     * One entry per player, so a player can hold a membership in only one room at a time.
     */
    private static final Map<UUID, Member> MEMBERS = new HashMap<>();
    /**
     * Counts tick calls; kick expiry, idle timeout, AI scheduling and the interaction and emote
     * rate limits are all measured against it.
     */
    private static long clock;
    /**
     * Bumped on each room creation so consecutive rooms start on alternating snapshot phases.
     */
    private static int snapshotPhase;
    /**
     * FIFO of rooms whose AI move is due; AI_QUEUED holds their keys so a room is queued at most
     * once.
     */
    private static final ArrayDeque<Room> AI_QUEUE = new ArrayDeque<>();
    private static final Set<Key> AI_QUEUED = new HashSet<>();

    /**
     * One player's membership in a room, covering lobby state, seat, deck preparation and the
     * session used to match incoming packets.
     */
    private static final class Member {
        final UUID id;
        final Room room;
        /**
         * -1 for a spectator, otherwise the seat index 0 or 1.
         */
        int side;
        /**
         * Clients echo this as "session"; packets carrying any other value are dropped by receive.
         */
        String token = UUID.randomUUID().toString();
        /**
         * Highest input sequence accepted under the current token; -1 means none yet.
         */
        int sequence = -1;
        boolean ready;
        /**
         * True while the client shows a battle or preparation screen; broadcastLobby skips such
         * members and broadcastBattle's state updates reach only them.
         */
        boolean battleUi;
        boolean inMatch;
        /**
         * Deck-building engine, created only for seated members and set to null when a member
         * becomes a spectator.
         */
        GameEngine preparation;
        /**
         * Item counts held back by readiness; reserved(UUID, String) reads them and every unready
         * or leave path resets this to an empty map.
         */
        Map<String, Integer> reserved = Map.of();
        /**
         * Card ids whose animated item variants were reserved; sent as animated_cards when the
         * battle opens.
         */
        Set<Integer> animated = Set.of();
        /**
         * Starting at -100 lets the first interaction and first emote pass their tick-based rate
         * limits.
         */
        long lastInteract = -100;
        long lastEmote = -100;

        Member(UUID id, Room room, int side) {
            this.id = id;
            this.room = room;
            this.side = side;
            // Spectators (side -1) get no preparation engine.
            if (side >= 0) {
                // lobbyProfile falls back to the room's startup document if the profile can no
                // longer be loaded.
                preparation = new GameEngine(lobbyProfile(room), new Random().nextLong(), MobDeckSupport.environment());
            }
        }

        /**
         * Rotating the token invalidates packets from any screen opened earlier; the sequence
         * restarts so the new screen's inputs are accepted from the beginning.
         */
        void token() {
            token = UUID.randomUUID().toString();
            sequence = -1;
        }
    }

    /**
     * Per-table room state shared by all members, including the running match, the betting round
     * and the data needed to rebuild views.
     */
    private static final class Room {
        final Key key;
        final UUID owner;
        final MinecraftServer server;
        final GameDocument document;
        final Map<UUID, Member> members = new LinkedHashMap<>();
        /**
         * Player to clock tick until which rejoining is refused; tick removes expired entries.
         */
        final Map<UUID, Long> kicked = new HashMap<>();
        final Member[] seats = new Member[BATTLE_MEMBERS];
        /**
         * Null before the first duel or after a cancel/reset; a finished match stays here so
         * result screens can still be shown.
         */
        MobDuelRules match;
        /**
         * Sent to clients as field_seed; separate from the seed given to the match itself.
         */
        long seed;
        long lastUse;
        /**
         * With SNAPSHOT_PHASES = 2 this starts at 0 or 1, so rooms created back to back mark
         * periodic snapshots on alternating ticks.
         */
        int updates = (snapshotPhase++) & (SNAPSHOT_PHASES - 1);
        /**
         * Set once a finished match has been settled so bets and rewards are handled only once per
         * match.
         */
        boolean finished;
        /**
         * Set when the match changed; tick broadcasts and broadcastBattle clears it.
         */
        boolean dirty;
        final boolean[] goodGame = new boolean[BATTLE_MEMBERS];
        /**
         * Round id returned by MwentBets.open; null when no round has been opened or after a
         * successful cancel.
         */
        String betRound;
        /**
         * Profile captured at duel start; views, rewards and AI timing use it even if the stored
         * profile changes mid-duel.
         */
        GameDocument battleDocument;
        long nextAi;
        /**
         * Non-null only for an automatic AI-versus-AI duel, holding the difficulty for each side;
         * this is how code tells such duels apart.
         */
        String[] aiDifficulties;
        /**
         * JSON descriptions of both sides, sent as self and opponent when a battle view opens.
         */
        final JsonObject[] actors = new JsonObject[BATTLE_MEMBERS];

        Room(Key key, UUID owner, MinecraftServer server) {
            this.key = key;
            this.owner = owner;
            this.server = server;
            // profile(this) may throw; join and startAutomatic create rooms through
            // computeIfAbsent, which stores nothing when the mapping function throws.
            document = profile(this);
            lastUse = clock;
        }
    }

    /**
     * A running duel counts as occupancy even with no members, as with an unwatched AI duel.
     */
    public static boolean occupied(ServerLevel level, BlockPos pos) {
        Room room = ROOMS_BY_TABLE.get(new Key(level.dimension().identifier().toString(), pos));
        return room != null && (!room.members.isEmpty() || playing(room));
    }

    /** Resolves this table's own authored machine, without allowing a mislabelled anchor to change games. */
    private static GameDocument profile(Room room) {
        try {
            var table = table(room);
            // With no table entity found (dimension absent or block not a table) the default
            // MwentTableProfile is loaded instead of the table's own profile.
            var profile = table == null ? MwentTableProfile.load() : MinigameTableServer.document(table);
            // Only mob battle profiles may run on this table.
            if (!profile.type.equals("mob_battle")) {
                throw new IllegalArgumentException("type");
            }
            return profile;
        } catch (IOException unreadable) {
            throw new IllegalArgumentException("table_profile", unreadable);
        }
    }

    /**
     * True for any member, seated or spectating, in any room.
     */
    public static boolean busy(UUID player) {
        return MEMBERS.containsKey(player);
    }

    /** Counts how many of an item this player's table readiness currently reserves. */
    public static int reserved(UUID player, String item) {
        var member = MEMBERS.get(player);
        // Yields 0 for players without a membership and for items with no reservation.
        return member == null ? 0 : member.reserved.getOrDefault(item, 0);
    }

    /**
     * Bets are cancelled before the rooms holding their round ids are discarded; snapshotPhase
     * restarts so new rooms begin again at phase 0.
     */
    public static void reset() {
        MwentBets.cancelAll();
        ROOMS_BY_TABLE.clear();
        MEMBERS.clear();
        clock = 0;
        snapshotPhase = 0;
        AI_QUEUE.clear();
        AI_QUEUED.clear();
    }

    /**
     * Entry point for a player using a table block: reopens the current view for an existing
     * member, otherwise creates or finds the room and adds the player as a seated player or
     * spectator.
     */
    public static void join(ServerPlayer player, BlockPos pos) {
        // Joining needs a living, non-spectator player within 8 blocks (64 squared) of the block's
        // centre, tighter than the 64-block RANGE used to stay.
        if (!player.isAlive() || player.isSpectator() || player.distanceToSqr(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5) > 64.0
                || !(player.level().getBlockEntity(pos) instanceof MwentTableEntity table)) return;
        // claim runs for every qualifying interaction, before the busy, room-limit, kick and
        // capacity checks below.
        table.claim(player.getUUID());
        var key = new Key(player.level().dimension().identifier().toString(), pos.immutable());
        var current = MEMBERS.get(player.getUUID());
        if (current != null) {
            // Two uses within 4 ticks of each other are ignored.
            if (clock - current.lastInteract < 4) return; // prevents rapid open/close packet churn
            current.lastInteract = clock;
            if (!current.room.key.equals(key)) { notice(player, "busy"); return; }
            // An existing member at this table simply reopens the screen they belong on, with a
            // fresh token.
            if (current.inMatch) openBattle(current, true);
            else lobby(current, true);
            return;
        }
        // Players in another game session cannot join, except that existing members were handled
        // above.
        if (GameServer.active(player.getUUID())) { notice(player, "busy"); return; }
        // The room limit only blocks creating a room for a new table.
        if (ROOMS_BY_TABLE.size() >= ROOMS && !ROOMS_BY_TABLE.containsKey(key)) {
            notice(player, "table_room_limit"); return;
        }
        Room room;
        // If the profile is unreadable or not a mob battle, the Room constructor throws and no
        // room is stored.
        try { room = ROOMS_BY_TABLE.computeIfAbsent(key, ignored -> new Room(key, table.owner(), player.level().getServer())); }
        catch (RuntimeException ignored) { notice(player, "table_profile_invalid"); return; }
        // A kick entry still in the future blocks rejoining; an absent entry reads as 0 and never
        // blocks.
        if (room.kicked.getOrDefault(player.getUUID(), 0L) > clock) { notice(player, "table_kicked"); return; }
        if (room.members.size() >= BATTLE_MEMBERS + SPECTATORS) { notice(player, "table_full"); return; }
        // A free seat is only handed out while no duel is in progress; otherwise the player watches.
        int side = -1;
        if (mode(room).equals("pvp") && (room.match == null || room.match.done())) {
            // The lowest free seat is taken; with both seats filled the player stays a spectator.
            for (int i = 0; i < room.seats.length; i++) if (room.seats[i] == null) { side = i; break; }
        }
        var member = new Member(player.getUUID(), room, side);
        room.members.put(member.id, member);
        MEMBERS.put(member.id, member);
        if (side >= 0) room.seats[side] = member;
        room.lastUse = clock;
        // Joining mid-duel goes straight to the battle; such joiners are always spectators because
        // seats are only given when no duel runs.
        if (room.match != null && !room.match.done()) { member.inMatch = true; openBattle(member, true); }
        else lobby(member, true);
        // Other lobby viewers see the new member in the seat or spectator list.
        broadcastLobby(room);
    }

    /**
     * Returns false only for packets not meant for this handler: non-table ops from non-members,
     * or ops other than input, close and replay; everything else is consumed, including stale
     * sessions.
     */
    public static boolean receive(ServerPlayer player, JsonObject packet) {
        var op = GameServer.text(packet, "op");
        var member = MEMBERS.get(player.getUUID());
        boolean tableOp = op.startsWith("table_");
        if (!tableOp && (member == null || !Set.of("input", "close", "replay").contains(op))) return false;
        // A missing membership or mismatched session quietly consumes the packet.
        if (member == null || !member.token.equals(GameServer.text(packet, "session"))) return true;
        var room = member.room;
        room.lastUse = clock;
        // Any packet from a member who has moved out of range removes them.
        if (!near(player, room)) { leave(member.id); return true; }
        if (op.equals("close")) {
            // Closing a battle screen leaves the table entirely, while closing the lobby reopens
            // it with a new token.
            if (member.inMatch) leave(member.id); else lobby(member, true);
            return true;
        }
        if (op.equals("table_leave")) { leave(member.id); return true; }
        if (op.equals("table_manage")) {
            // Preserve an unfinished duel and return to the lobby.
            if (room.match != null && room.match.done()) member.inMatch = false;
            lobby(member, true);
            return true;
        }
        // Claims are always allowed; placing or cancelling needs an ai_ai table with no duel
        // running.
        if (op.equals("table_bet") || op.equals("table_bet_cancel") || op.equals("table_bet_claim")) {
            try {
                if (op.equals("table_bet_claim")) RewardQueue.claim(player);
                else if (playing(room) || !mode(room).equals("ai_ai")) notice(player, "table_bet_closed");
                else {
                    ensureMarket(room);
                    if (op.equals("table_bet_cancel")) MwentBets.cancel(player, room.betRound);
                    else if (room.betRound == null || !MwentBets.place(player, room.betRound, lobbyProfile(room).mobBattle,
                            integer(packet, "side"), integer(packet, "amount")))
                        notice(player, "table_bet_failed");
                }
            } catch (IOException | RuntimeException unavailable) { notice(player, "table_bet_pending"); }
            // Do not interrupt other spectators or renderer animations for this player-scoped change.
            lobby(member, false);
            return true;
        }
        if (op.equals("table_auto_cancel")) {
            // Only game masters and the table owner may cancel; others get no reply.
            if (player.permissions().hasPermission(Permissions.COMMANDS_GAMEMASTER) || member.id.equals(room.owner))
                try { if (!cancelAutomatic(room)) notice(player, "table_mode_required"); }
                catch (RuntimeException unavailable) { notice(player, "table_bet_pending"); }
            return true;
        }
        if (op.equals("table_auto_start")) {
            // Starting also needs no running duel and the requester not in a match; otherwise
            // nothing is sent.
            if (!member.inMatch && !playing(room) && (player.permissions().hasPermission(Permissions.COMMANDS_GAMEMASTER) || member.id.equals(room.owner))) {
                try { if (!startAutomatic(room)) notice(player, "table_mode_required"); }
                catch (RuntimeException unavailable) { notice(player, "table_profile_invalid"); }
            }
            return true;
        }
        // These ops are refused on every table mode.
        if (Set.of("table_ai_profiles", "table_ai_bind").contains(op)) { notice(player, "table_mode_required"); return true; }
        // && binds tighter than ||, so this refuses pvp-only ops outside pvp mode or player_ai ops
        // outside player_ai mode.
        if (Set.of("table_seat", "table_edit", "table_ready").contains(op) && !mode(room).equals("pvp")
                || Set.of("table_ai_start", "table_ai_edit").contains(op) && !mode(room).equals("player_ai")) {
            notice(player, "table_mode_required");
            return true;
        }
        if (op.equals("table_ai_start") || op.equals("table_ai_edit")) {
            if (member.inMatch || playing(room)) { notice(player, "busy"); return true; }
            var table = table(room);
            if (table == null) return true;
            var document = profile(room);
            // The opponent is fixed by the table's profile, not chosen by the client.
            var id = document.mobBattle.builtinAiProfile;
            if (!MobAiProfiles.contains(id)) { notice(player, "table_ai_invalid"); return true; }
            // If the entity check fails the player simply remains a member of the table.
            if (!GameServer.checkAiEntity(player, document)) return true;
            // The position is captured so the player can be sent back through join if the hand-off
            // fails.
            var pos = room.key.pos;
            leave(member.id);
            // Rejoin the table if the AI duel could not be prepared.
            if (!GameServer.prepareTableAi(player, document, id)) join(player, pos);
            return true;
        }
        if (op.equals("table_tutorial")) {
            if (member.inMatch || playing(room)) { notice(player, "busy"); return true; }
            var pos = room.key.pos;
            leave(member.id);
            if (!GameServer.openTutorialMenu(player)) join(player, pos);
            return true;
        }
        if (op.equals("table_settings")) {
            // Only game masters outside a running duel may open the editor; the player leaves the
            // table first.
            if (player.permissions().hasPermission(Permissions.COMMANDS_GAMEMASTER) && !member.inMatch && !playing(room)) {
                var pos = room.key.pos;
                leave(member.id);
                MinigameTableServer.edit(player, pos);
            }
            return true;
        }
        if (op.equals("table_watch")) {
            // Also works for a finished match, which shows its result screen.
            if (room.match != null) { member.inMatch = true; openBattle(member, true); }
            return true;
        }
        // Returning only applies once the duel has ended; the reservation is released with it.
        if (op.equals("table_return") || op.equals("replay")) {
            if (room.match != null && room.match.done()) {
                // Back to the table lobby once the duel has ended.
                member.inMatch = false;
                member.reserved = Map.of();
                lobby(member, true);
            }
            return true;
        }
        if (op.equals("table_kick")) {
            // Only the owner may kick, and only another current member.
            if (!member.id.equals(room.owner)) return true;
            UUID target;
            try {
                // A missing or malformed target fails UUID parsing and the packet is dropped.
                target = UUID.fromString(GameServer.text(packet, "target"));
            } catch (IllegalArgumentException ignored) {
                return true;
            }
            if (target.equals(member.id) || !room.members.containsKey(target)) return true;
            // Temporary so the same player cannot immediately rejoin uninvited.
            room.kicked.put(target, clock + 1_200);
            // The player is looked up before leave so they can still be told why the table closed.
            var victim = room.server.getPlayerList().getPlayer(target);
            leave(target);
            if (victim != null) {
                send(victim, json("table_closed", "reason", "table_kicked"));
                notice(victim, "table_kicked");
            }
            return true;
        }
        // Only a spectator may take a seat, and only while no duel runs; if both seats are full
        // the lobby is still rebroadcast unchanged.
        if (op.equals("table_seat") && member.side < 0 && (room.match == null || room.match.done())) {
            for (int i = 0; i < room.seats.length; i++) if (room.seats[i] == null) {
                member.side = i;
                room.seats[i] = member;
                // A newly seated member always starts deck preparation from a fresh engine.
                member.preparation = new GameEngine(lobbyProfile(room), new Random().nextLong(), MobDeckSupport.environment());
                break;
            }
            broadcastLobby(room);
            return true;
        }
        if (op.equals("table_edit") && member.side >= 0 && (room.match == null || room.match.done())) {
            // Editing a completed duel is allowed, but it deliberately drops any old reservation/readiness.
            member.ready = false;
            member.reserved = Map.of();
            member.inMatch = false;
            openPreparation(member);
            broadcastLobby(room);
            return true;
        }
        // Toggling off releases the reservation; tryStart runs either way but starts only when
        // both seats are ready.
        if (op.equals("table_ready") && member.side >= 0 && (room.match == null || room.match.done())) {
            if (member.ready) {
                member.ready = false;
                member.reserved = Map.of();
            } else markReady(player, member);
            broadcastLobby(room);
            tryStart(room);
            return true;
        }
        // Any op not handled above is consumed without effect.
        if (!op.equals("input")) return true;
        int sequence = integer(packet, "sequence");
        // Sequences must strictly increase under one token; a missing sequence reads as -1, which
        // never exceeds the initial -1, so it is dropped.
        if (sequence <= member.sequence) return true;
        member.sequence = sequence;
        String action = GameServer.text(packet, "action");
        int index = integer(packet, "index");
        if (member.inMatch) {
            // Only seated players act in a running duel; spectators are ignored.
            if (member.side < 0 || room.match == null) return true;
            if (action.equals("emote")) {
                if (!room.match.done() && MobBattleEmotes.valid(index)
                        && clock - member.lastEmote >= 2 * 20L) {
                    member.lastEmote = clock;
                    if (room.match.emote(member.side, index)) room.dirty = true;
                }
                return true;
            }
            if (action.equals("good_game")) {
                // Each side can send good game once, and only after the duel has ended.
                if (room.match.done() && !room.goodGame[member.side]) {
                    room.goodGame[member.side] = true;
                    room.dirty = true;
                }
                return true;
            }
            if (room.match.input(member.side, action, index)) {
                room.dirty = true;
                // The final state goes out at once rather than waiting for the next tick, and
                // settled then handles bets and rewards.
                if (room.match.done()) broadcastBattle(room);
                settled(room);
            }
            return true;
        }
        // Preparation input is only for seated pvp members who are not yet ready.
        if (!mode(room).equals("pvp") || member.side < 0 || member.ready || member.preparation == null) return true;
        if (action.equals("start_battle")) {
            if (markReady(player, member)) {
                lobby(member, true);
                broadcastLobby(room);
                tryStart(room);
            }
            return true;
        }
        if (Set.of("deck", "deck_select", "deck_optional", "deck_saved", "deck_refresh", "leader_select",
                "army_back", "deck_reset", "deck_recipe", "deck_add", "deck_remove").contains(action)) {
            // The player's saved decks are attached to the engine before each deck action.
            MwentPlayerDecks.attach(player, member.preparation, true);
            member.preparation.input(action, index);
            preparation(member, false);
        }
        return true;
    }

    /**
     * Validates the member's profile, deck and card ownership and, on success, reserves the deck's
     * items and marks the member ready; returns whether that succeeded.
     */
    private static boolean markReady(ServerPlayer player, Member m) {
        // Readiness is cleared first, so every failure below leaves the member unready with
        // nothing reserved.
        m.ready = false;
        m.reserved = Map.of();
        try {
            // Reload immediately so an edited full rule set cannot be bypassed from the lobby.
            var profile = profile(m.room);
            // PvP tables must be free to play; any non-zero payment refuses readiness.
            if (profile.payment.amount != 0L) {
                notice(player, "table_pvp_free");
                return false;
            }
            if (!profile.enabled || !DrmBattleHooks.canStart(player, null, profile)) {
                notice(player, "start_conditions_failed");
                return false;
            }
            if (!RewardService.available(profile, player)) {
                notice(player, "integration_missing");
                return false;
            }
        } catch (RuntimeException invalid) { notice(player, "table_profile_invalid"); return false; }
        var v = m.preparation.view().battle;
        // The engine must be in its deck_build phase with a valid deck and no cards missing from
        // the environment.
        if (!m.preparation.phase().equals("deck_build")
                || !v.catalog().validDeck(v.faction, v.leaderChoice, v.deckList)
                || !MobDeckSupport.environment().missing(v.catalog(), v.deckList).isEmpty()) {
            notice(player, "table_deck_required");
            return false;
        }
        try {
            CardCounts vault = CardVault.get(player.level().getServer(), player.getUUID());
            var owned = MwentDeckOwnership.read(vault, v);
            MwentPlayerDecks.attach(player, v);
            // Every copy in the deck must be owned by the player.
            if (v.deckList.stream().anyMatch(id -> Collections.frequency(v.deckList, id) > v.ownedCopies.getOrDefault(id, 0)))
                throw new IllegalArgumentException("table_owned_required");
            m.reserved = MwentDeckOwnership.reserveAvailable(vault, owned, v.deckList);
            var animated = new HashSet<Integer>();
            // A card counts as animated when any of its items ending in _animated has a positive
            // reservation.
            owned.items().forEach((id, items) -> {
                if (items.stream().anyMatch(item -> item.endsWith("_animated")
                        && m.reserved.getOrDefault(item, 0) > 0)) animated.add(id);
            });
            m.animated = Set.copyOf(animated);
            m.ready = true;
            return true;
        } catch (IOException failure) {
            notice(player, "table_owned_required");
            return false;
        } catch (IllegalArgumentException invalid) {
            notice(player, "table_owned_required");
            return false;
        }
    }

    /**
     * Starts a pvp duel once both seats are filled and ready, replacing any finished match.
     */
    private static void tryStart(Room room) {
        if (!mode(room).equals("pvp") || room.match != null && !room.match.done()
                || room.seats[0] == null || room.seats[1] == null
                || !room.seats[0].ready || !room.seats[1].ready) return;
        // Revalidate all fallible inputs before the in-memory match can replace the previous duel.
        for (var m : room.seats) {
            var p = room.server.getPlayerList().getPlayer(m.id);
            if (p == null || !markReady(p, m)) { broadcastLobby(room); return; }
        }
        var a = room.seats[0].preparation.view().battle;
        var b = room.seats[1].preparation.view().battle;
        // The profile is reloaded so the duel runs with the current rules, fixed for its whole
        // length.
        room.battleDocument = profile(room);
        var definition = room.battleDocument.copy().mobBattle;
        // The card definitions come from the first seat's preparation.
        definition.cards = new ArrayList<>(a.cards);
        room.aiDifficulties = null;
        // The field seed for clients and the match seed passed to MobDuelRules are drawn
        // separately.
        room.seed = new Random().nextLong();
        room.match = new MobDuelRules(definition, a.deckList, b.deckList, a.faction, b.faction,
                a.leaderChoice, b.leaderChoice, new Random().nextLong());
        // Stratagem choices are applied right after construction and before any view is sent.
        room.match.stratagemChoices(a.stratagemChoice, b.stratagemChoice);
        room.finished = false;
        Arrays.fill(room.goodGame, false);
        room.actors[0] = participant(room, room.seats[0]);
        room.actors[1] = participant(room, room.seats[1]);
        // Every member, spectators and lobby viewers included, is moved into the match view.
        for (var m : room.members.values()) m.inMatch = true;
        broadcastBattle(room, true);
    }

    /**
     * A new token ensures packets from the previous screen are dropped once preparation opens.
     */
    private static void openPreparation(Member m) { m.battleUi = true; m.token(); preparation(m, true); }

    /**
     * Sends the preparation engine's snapshot, with document and layout only on open; the snapshot
     * is acknowledged after sending so the next state can be built against it.
     */
    private static void preparation(Member m, boolean open) {
        var p = player(m);
        if (p == null) return;
        MwentPlayerDecks.attach(p, m.preparation, true);
        var data = m.preparation.snapshot(open);
        var j = base(m, open ? "open" : "state");
        j.add("view", data);
        if (open) {
            j.addProperty("preview", false);
            j.add("document", GameDocument.JSON.toJsonTree(m.preparation.document));
            j.add("layout", GameLayout.battleDefaults());
            j.add("animated_cards", new JsonArray());
        }
        send(p, j);
        m.preparation.acknowledgeSnapshot();
    }

    /**
     * Builds the serialized battle view for a side; spectators (side -1) use side 0's perspective
     * with the spectator flag, which hides hands unless the profile shows them.
     */
    private static JsonObject battleData(Room room, int side, boolean open) {
        int own = Math.max(0, side);
        GameView view = room.match.view(own, side < 0, open,
                room.battleDocument.mobBattle.spectatorHandsVisible);
        view.battle.goodGame = room.goodGame[own];
        view.battle.enemyGoodGame = room.goodGame[1 - own];
        var data = GameDocument.JSON.toJsonTree(view).getAsJsonObject();
        // State updates drop the definition fields, which only the open packet carries.
        if (!open) MobBattleView.DEFINITION_FIELDS.forEach(data.getAsJsonObject("battle")::remove);
        return data;
    }

    private static void openBattle(Member m, boolean open) {
        if (m.room.match == null) return;
        sendBattle(m, open, battleData(m.room, m.side, open), null);
    }

    /**
     * Wraps a battle view in this member's envelope; when shared is given, that pre-serialized
     * string is used instead of data.
     */
    private static void sendBattle(Member m, boolean open, JsonObject data, String shared) {
        m.battleUi = true;
        // Opening rotates the token, so inputs from before the screen opened are rejected.
        if (open) m.token();
        var p = player(m);
        if (p == null) return;
        var room = m.room;
        int own = Math.max(0, m.side);
        int other = 1 - own;
        JsonObject j = base(m, open ? "open" : "state");
        if (open) {
            j.addProperty("preview", false);
            j.addProperty("field_seed", room.seed);
            j.add("document", GameDocument.JSON.toJsonTree(room.battleDocument));
            j.add("layout", GameLayout.battleDefaults());
            j.add("animated_cards", GameDocument.JSON.toJsonTree(m.animated));
            j.add("opponent", room.actors[other].deepCopy());
            j.add("self", room.actors[own].deepCopy());
        }
        if (shared == null) {
            j.add("view", data);
            send(p, j);
        } else {
            // Splice the already serialized shared view into this member's envelope.
            String packetJson = j.toString();
            Minigames.sendPacket(p, new GamePacket(packetJson.substring(0, packetJson.length() - 1)
                    + ",\"view\":" + shared + "}"));
        }
    }

    /** Starts an automatic AI-versus-AI duel at a placed table. */
    public static boolean startAutomatic(ServerLevel level, BlockPos pos) {
        if (!(level.getBlockEntity(pos) instanceof MwentTableEntity table)) return false;
        var key = new Key(level.dimension().identifier().toString(), pos.immutable());
        // The same room limit as join: new tables are refused once ROOMS rooms exist.
        if (!ROOMS_BY_TABLE.containsKey(key) && ROOMS_BY_TABLE.size() >= ROOMS) return false;
        var room = ROOMS_BY_TABLE.computeIfAbsent(key, ignored -> new Room(key, table.owner(), level.getServer()));
        return startAutomatic(room);
    }

    /** Lets a player watch a running automatic duel; this only opens its view. */
    public static boolean watchAutomatic(ServerPlayer player, ServerLevel level, BlockPos pos) {
        var room = ROOMS_BY_TABLE.get(new Key(level.dimension().identifier().toString(), pos));
        // Only running automatic duels can be watched this way, and only by nearby players not in
        // another game session.
        if (room == null || !playing(room) || room.aiDifficulties == null || !player.isAlive()
                || !near(player, room) || GameServer.active(player.getUUID())) return false;
        var existing = MEMBERS.get(player.getUUID());
        if (existing != null) {
            // A member of another room or a seated member is refused; a spectator of this room
            // just reopens the battle.
            if (existing.room != room || existing.side >= 0) return false;
            existing.inMatch = true;
            openBattle(existing, true);
            return true;
        }
        if (room.members.size() >= BATTLE_MEMBERS + SPECTATORS
                || room.kicked.getOrDefault(player.getUUID(), 0L) > clock) return false;
        var member = new Member(player.getUUID(), room, -1);
        member.inMatch = true;
        room.members.put(member.id, member);
        MEMBERS.put(member.id, member);
        room.lastUse = clock;
        openBattle(member, true);
        return true;
    }

    /**
     * Returns false when the table has no room or no running automatic duel.
     */
    public static boolean cancelAutomatic(ServerLevel level, BlockPos pos) {
        var room = ROOMS_BY_TABLE.get(new Key(level.dimension().identifier().toString(), pos));
        return room != null && cancelAutomatic(room);
    }

    /**
     * Ends a running AI-versus-AI duel and returns everyone to the lobby; returns false for any
     * other state.
     */
    private static boolean cancelAutomatic(Room room) {
        if (!playing(room) || room.aiDifficulties == null) return false;
        // Bets are refunded first; if that throws, the match is left running untouched.
        cancelMarket(room);
        room.match = null;
        room.aiDifficulties = null;
        room.finished = false;
        for (var member : room.members.values()) {
            // Every watcher is sent back to the lobby.
            member.inMatch = false;
            lobby(member, true);
        }
        return true;
    }

    /**
     * Builds and installs an AI-versus-AI duel from the table's profile, returning false when any
     * requirement fails.
     */
    private static boolean startAutomatic(Room room) {
        if (playing(room)) return false;
        var document = profile(room);
        var rules = document.mobBattle;
        // Automatic duels need ai_ai mode, an enabled profile, no payment and no entry conditions.
        if (!rules.tableMode().equals("ai_ai") || !document.enabled
                || document.payment.amount != 0 || !document.entryConditions.isEmpty()) return false;
        var block = table(room);
        // Both configured entity types must be supported in the table's level.
        if (block == null || !(block.getLevel() instanceof ServerLevel level)
                || !MobAiEntityTypes.supported(level, rules.aiFirstEntity)
                || !MobAiEntityTypes.supported(level, rules.opponentEntity)) return false;
        var first = MobAiProfiles.load(rules.aiFirstProfile);
        var second = MobAiProfiles.load(rules.builtinAiProfile);
        // Each AI plays the faction stored as its profile's opponentFaction, with that profile's
        // deck for it.
        int a = first.mobBattle.opponentFaction;
        int b = second.mobBattle.opponentFaction;
        // The copied definition starts with no cards and no decks, so the duel relies only on the
        // decks passed in.
        var definition = document.copy().mobBattle;
        definition.cards = new ArrayList<>();
        definition.decks.clear();
        definition.npcDecks.clear();
        // Both leader choices are 0.
        var match = new MobDuelRules(definition, first.mobBattle.deck(a), second.mobBattle.deck(b),
                a, b, 0, 0, new Random().nextLong());
        // Open and lock the betting round before the duel is installed.
        try { ensureMarket(room); MwentBets.lock(room.server, room.betRound); }
        catch (IOException refused) { return false; }
        room.match = match;
        room.battleDocument = document;
        room.seed = new Random().nextLong();
        room.lastUse = clock;
        // The first AI move is due aiActionTicks after the start.
        room.nextAi = clock + rules.aiActionTicks;
        room.finished = false;
        Arrays.fill(room.goodGame, false);
        // Index 0 is the first profile's difficulty and index 1 the second's, matching the sides
        // tick passes to aiStep.
        room.aiDifficulties = new String[]{first.mobBattle.difficulty, second.mobBattle.difficulty};
        room.actors[0] = aiActor(first, rules.aiFirstEntity);
        room.actors[1] = aiActor(second, rules.opponentEntity);
        // Existing viewers become spectators; then every capable client receives the authoritative duel.
        Arrays.fill(room.seats, null);
        for (var member : room.members.values()) {
            member.side = -1;
            member.ready = false;
            member.reserved = Map.of();
            member.preparation = null;
            member.inMatch = true;
        }
        broadcastBattle(room, true);
        return true;
    }

    /**
     * Builds an AI side description; an id of -1 and the ai flag mark that no player entity stands
     * behind it.
     */
    private static JsonObject aiActor(GameDocument document, String entity) {
        var actor = new JsonObject();
        actor.addProperty("id", -1);
        actor.addProperty("name", MobAiProfiles.entry(document.id).character());
        actor.addProperty("entity", entity);
        actor.addProperty("ai", true);
        return actor;
    }

    /**
     * Opens a betting round when none is accepting, but only for ai_ai tables with betting enabled
     * and no running duel; otherwise it keeps the current round.
     */
    private static void ensureMarket(Room room) throws IOException {
        var rules = lobbyProfile(room).mobBattle;
        if (!rules.tableMode().equals("ai_ai") || !rules.bettingEnabled || playing(room)
                || room.betRound != null && MwentBets.accepting(room.server, room.betRound)) return;
        // Validate the betting item before a new round is opened.
        if (!MinigamesPayment.available("item", rules.bettingItem)) throw new IllegalArgumentException("betting_item");
        room.betRound = MwentBets.open(room.server);
    }

    /**
     * Cancels the current round with outcome -2 and clears betRound only after that succeeds.
     */
    private static void cancelMarket(Room room) {
        if (room.betRound == null) return;
        try { MwentBets.finish(room.server, room.betRound, -2); room.betRound = null; }
        catch (IOException unavailable) { throw new IllegalStateException("betting_refund", unavailable); }
    }

    /**
     * Mode comes from the current profile, or from the startup document if loading fails.
     */
    private static String mode(Room room) {
        return lobbyProfile(room).mobBattle.tableMode();
    }

    private static boolean playing(Room room) {
        return room.match != null && !room.match.done();
    }

    /**
     * Finds the table's block entity in the level whose dimension id matches the key; null if no
     * such level exists or the block is no longer a table.
     */
    private static MwentTableEntity table(Room room) {
        for (var level : room.server.getAllLevels()) {
            if (level.dimension().identifier().toString().equals(room.key.dimension))
                return level.getBlockEntity(room.key.pos) instanceof MwentTableEntity table ? table : null;
        }
        return null;
    }

    private static GameDocument lobbyProfile(Room room) {
        try { return profile(room); }
        // A corrupt or deleted profile must not poison every table browser/join request.
        catch (RuntimeException unavailable) { return room.document; }
    }

    /**
     * Describes the fixed AI opponent shown in the lobby; available is false when the table is
     * missing or its level does not support the entity.
     */
    private static JsonObject ai(Room room) {
        var document = lobbyProfile(room);
        var rules = document.mobBattle;
        var j = aiActor(MobAiProfiles.load(rules.builtinAiProfile), rules.opponentEntity);
        var table = table(room);
        j.addProperty("fixed", true);
        j.addProperty("id", rules.builtinAiProfile);
        j.addProperty("title", MobAiProfiles.load(rules.builtinAiProfile).title);
        j.addProperty("difficulty", MobAiProfiles.load(rules.builtinAiProfile).mobBattle.difficulty);
        j.addProperty("available", table != null && table.getLevel() instanceof ServerLevel level
                && MobAiEntityTypes.supported(level, rules.opponentEntity));
        return j;
    }

    /** Reflects an authored rule change immediately instead of waiting for table leave/rebuild. */
    public static void profileSaved(String id) {
        for (var room : ROOMS_BY_TABLE.values()) {
            var table = table(room);
            // For an unloaded table the startup document's id is used; a blank binding stands for
            // the default mwent_table profile.
            var bound = table == null ? room.document.id : table.gameProfile();
            if (bound.isBlank()) bound = "mwent_table";
            if (!bound.equals(id)) continue;
            try {
                // Existing combat retains its startup rules. Lobby choices are rebuilt.
                if (!playing(room)) resetSeats(room);
                broadcastLobby(room);
            } catch (RuntimeException lobbyFailure) {
                // The save has already happened; only the lobby refresh failed.
                Minigames.LOG.warn("Could not refresh MWENT lobby for {}", id, lobbyFailure);
            }
        }
    }

    /**
     * Cancels betting, drops any match and reseats members from the current profile in membership
     * order; if cancelling throws, nothing else changes.
     */
    private static void resetSeats(Room room) {
        cancelMarket(room);
        room.match = null;
        room.battleDocument = null;
        room.aiDifficulties = null;
        Arrays.fill(room.seats, null);
        int side = 0;
        var document = lobbyProfile(room);
        for (var member : room.members.values()) {
            member.ready = false;
            member.reserved = Map.of();
            member.inMatch = false;
            // In pvp mode the first two members in insertion order get sides 0 and 1: with members
            // A, B and C, A sits at 0, B at 1 and C spectates.
            member.side = document.mobBattle.tableMode().equals("pvp")
                    && side < BATTLE_MEMBERS ? side++ : -1;
            member.preparation = member.side < 0 ? null
                    : new GameEngine(document, new Random().nextLong(), MobDeckSupport.environment());
            if (member.side >= 0) room.seats[member.side] = member;
        }
    }

    /**
     * Describes a player side; an offline player has id -1 and an empty name, and a null member
     * gets placeholder id and uuid fields.
     */
    private static JsonObject participant(Room room, Member m) {
        var j = new JsonObject();
        var p = m == null ? null : room.server.getPlayerList().getPlayer(m.id);
        j.addProperty("id", p == null ? -1 : p.getId());
        j.addProperty("uuid", m == null ? new UUID(0, 0).toString() : m.id.toString());
        j.addProperty("name", p == null ? "" : p.getName().getString());
        return j;
    }

    private static void broadcastBattle(Room room) { broadcastBattle(room, false); }

    /**
     * Sends battle views to members in the match, building at most three views: side 0, side 1 and
     * one shared spectator view at index BATTLE_MEMBERS.
     */
    private static void broadcastBattle(Room room, boolean open) {
        if (room.match == null) return;
        var views = new JsonObject[BATTLE_MEMBERS + 1];
        var encoded = new String[BATTLE_MEMBERS + 1];
        var recipients = new int[BATTLE_MEMBERS + 1];
        for (var m : room.members.values()) {
            // Recipients are counted first so a view is converted to a string only when more than
            // one member receives it.
            if (m.inMatch && (open || m.battleUi)) recipients[m.side < 0 ? BATTLE_MEMBERS : m.side]++;
        }
        for (var m : room.members.values()) {
            // On open every in-match member is sent the view; state updates only reach those
            // already showing a battle screen.
            if (!m.inMatch || !(open || m.battleUi)) continue;
            int role = m.side < 0 ? BATTLE_MEMBERS : m.side;
            if (views[role] == null) {
                views[role] = battleData(room, m.side, open);
                // Spectators share the same hidden-hand perspective; serialize that view once.
                if (recipients[role] > 1) encoded[role] = views[role].toString();
            }
            sendBattle(m, open, views[role], encoded[role]);
        }
        // The snapshot is acknowledged only after every recipient was sent a view built against
        // it.
        room.match.acknowledgeSnapshot();
        room.dirty = false;
    }

    /**
     * Settles a finished match once: bets first, then readiness reset, pvp rewards and a lobby
     * refresh; unfinished or already settled matches are skipped.
     */
    private static void settled(Room room) {
        if (room.match == null || !room.match.done() || room.finished) return;
        // Settle the betting round before the result is presented.
        try {
            var view = room.match.view(0, true, false);
            MwentBets.finish(room.server, room.betRound,
                    view.battle.wins == view.battle.enemyWins ? -1 : view.battle.wins > view.battle.enemyWins ? 0 : 1);
        } catch (IOException unavailable) {
            // Retried on a later call; the warning is rate limited.
            if (clock % 100 == 0) Minigames.LOG.warn("MWENT wager settlement retained", unavailable);
            // finished stays false, so tick calls settled again on later ticks until settlement
            // succeeds.
            return;
        }
        room.finished = true;
        for (var m : room.members.values()) { m.ready = false; m.reserved = Map.of(); }
        for (int side = 0; side < room.actors.length; side++) {
            // Rewards are only granted to online players of a player-versus-player duel.
            if (room.aiDifficulties == null) {
                var view = room.match.view(side, false, false);
                var participant = room.server.getPlayerList().getPlayer(UUID.fromString(room.actors[side].get("uuid").getAsString()));
                // Rewards use the duel's startup document and each side's own view; offline
                // participants are skipped.
                if (participant != null && !RewardService.grant(participant, null, room.battleDocument, view, new Random()))
                    notice(participant, "reward_failed");
            }
        }
        broadcastLobby(room);
    }

    /**
     * Every packet to a member carries its current session token and whether the member owns the
     * table.
     */
    private static JsonObject base(Member m, String op) {
        var j = new JsonObject();
        j.addProperty("op", op);
        j.addProperty("session", m.token);
        j.addProperty("table", true);
        j.addProperty("host", m.id.equals(m.room.owner));
        return j;
    }

    /**
     * Lobby content shared by all members, computed once per broadcast.
     */
    private record LobbyData(JsonObject ai, JsonArray seats, JsonArray spectators) {}

    private static LobbyData lobbyData(Room room) {
        var seats = new JsonArray();
        for (int i = 0; i < room.seats.length; i++) {
            var m = room.seats[i];
            var profile = lobbyProfile(room).mobBattle;
            boolean bot = profile.tableMode().equals("ai_ai");
            // In ai_ai mode both seats always show the configured AI actors and count as occupied,
            // whoever is seated.
            var seat = bot ? aiActor(MobAiProfiles.load(i == 0 ? profile.aiFirstProfile : profile.builtinAiProfile),
                    i == 0 ? profile.aiFirstEntity : profile.opponentEntity) : participant(room, m);
            seat.addProperty("ready", m != null && m.ready);
            seat.addProperty("occupied", bot || m != null);
            seats.add(seat);
        }
        var spectators = new JsonArray();
        for (var member : room.members.values()) if (member.side < 0) spectators.add(participant(room, member));
        return new LobbyData(ai(room), seats, spectators);
    }

    /**
     * Builds the per-player betting section; enabled only for ai_ai tables with betting on.
     */
    private static JsonObject betting(Room room, ServerPlayer player) {
        var result = new JsonObject();
        var rules = lobbyProfile(room).mobBattle;
        boolean enabled = rules.tableMode().equals("ai_ai") && rules.bettingEnabled;
        result.addProperty("enabled", enabled);
        if (!enabled) return result;
        boolean available = MinigamesPayment.available("item", rules.bettingItem);
        // Building the lobby may open a new betting round as a side effect when no duel runs.
        if (available && !playing(room)) try { ensureMarket(room); } catch (IOException unavailable) { available = false; }
        result.addProperty("open", available && !playing(room) && MwentBets.accepting(room.server, room.betRound));
        result.addProperty("minimum", rules.bettingMin);
        result.addProperty("maximum", rules.bettingMax);
        result.addProperty("item", available ? MinigamesPayment.displayName("item", rules.bettingItem) : rules.bettingItem);
        // Payout odds are fixed at 2.
        result.addProperty("odds", 2);
        var ticket = MwentBets.receipt(player, room.betRound);
        result.addProperty("placed", ticket != null);
        if (ticket != null) {
            result.addProperty("side", ticket.get("side").getAsInt());
            result.addProperty("amount", ticket.get("stake").getAsInt());
        }
        result.addProperty("pending", RewardQueue.pending(player));
        return result;
    }

    private static void lobby(Member m, boolean open) {
        // Builds fresh lobby data for a single member.
        lobby(m, open, lobbyData(m.room));
    }

    private static void lobby(Member m, boolean open, LobbyData data) {
        // battleUi is cleared so this member receives later lobby broadcasts instead of battle
        // updates.
        m.battleUi = false;
        if (open) m.token();
        var p = player(m);
        if (p == null) return;
        var room = m.room;
        var j = base(m, "table_lobby");
        j.addProperty("open", open);
        j.addProperty("side", m.side);
        j.addProperty("ready", m.ready);
        j.addProperty("playing", room.match != null && !room.match.done());
        j.addProperty("inMatch", m.inMatch);
        j.addProperty("finished", room.match != null && room.match.done());
        j.add("betting", betting(room, p));
        j.addProperty("mode", mode(room));
        j.addProperty("spectatorHandsVisible", lobbyProfile(room).mobBattle.spectatorHandsVisible);
        // canStart and canConfigure mirror the permission checks receive applies to auto start and
        // settings.
        j.addProperty("canStart", p.permissions().hasPermission(Permissions.COMMANDS_GAMEMASTER) || m.id.equals(room.owner));
        j.addProperty("canConfigure", p.permissions().hasPermission(Permissions.COMMANDS_GAMEMASTER));
        j.add("ai", data.ai);
        j.add("seats", data.seats);
        j.add("spectators", data.spectators);
        send(p, j);
    }

    /**
     * Refreshes every member showing the lobby, building the shared lobby data lazily and only
     * once.
     */
    private static void broadcastLobby(Room room) {
        LobbyData shared = null;
        for (var member : room.members.values()) if (!member.battleUi) {
            if (shared == null) shared = lobbyData(room);
            lobby(member, false, shared);
        }
    }

    /**
     * Removes a player from their room; a seated player in a running duel forfeits first, which
     * may settle the match.
     */
    public static void leave(UUID id) {
        var m = MEMBERS.remove(id);
        if (m == null) return;
        var room = m.room;
        if (m.side >= 0 && m.inMatch && room.match != null && !room.match.done()) {
            room.match.forfeit(m.side);
            broadcastBattle(room);
            settled(room);
        }
        room.members.remove(id);
        // The seat is freed only if it still points at this member.
        if (m.side >= 0 && room.seats[m.side] == m) room.seats[m.side] = null;
        m.reserved = Map.of();
        broadcastLobby(room);
    }

    /**
     * Advances the clock, runs due AI moves, then for each room removes departed members, expires
     * kicks, ticks and settles matches, broadcasts changes and drops idle rooms.
     */
    public static void tick(MinecraftServer server) {
        clock++;
        // Queue AI rooms whose next move is due; only a few moves run per tick within a small time budget.
        for (var room : ROOMS_BY_TABLE.values()) {
            // AI_QUEUED.add returns false for a room already queued, so each room appears once.
            if (room.aiDifficulties != null && playing(room) && clock >= room.nextAi && AI_QUEUED.add(room.key))
                AI_QUEUE.addLast(room);
        }
        long aiStart = System.nanoTime();
        int actions = 0;
        // The first move per tick always runs; a second runs only within the 2 ms slice, and rooms
        // not reached stay queued for the next tick.
        while (!AI_QUEUE.isEmpty() && actions < AI_BUDGET
                && (actions == 0 || System.nanoTime() - aiStart < AI_SLICE)) {
            var room = AI_QUEUE.removeFirst();
            AI_QUEUED.remove(room.key);
            // Entries for rooms that were replaced, cancelled or finished since queuing are
            // skipped.
            if (ROOMS_BY_TABLE.get(room.key) != room || room.aiDifficulties == null || !playing(room)) continue;
            int side = room.match.aiSide();
            // aiSide returns a negative value when no AI side should move now.
            if (side >= 0 && room.match.aiStep(side, room.aiDifficulties[side])) room.dirty = true;
            // The next move is scheduled from the duel's startup document even when no step was
            // taken.
            room.nextAi = clock + room.battleDocument.mobBattle.aiActionTicks;
            actions++;
        }
        // Copies are iterated because leave and room removal change these maps.
        for (var room : new ArrayList<>(ROOMS_BY_TABLE.values())) {
            for (var member : new ArrayList<>(room.members.values())) {
                var p = player(member);
                if (p == null || !p.isAlive() || !near(p, room)) leave(member.id);
            }
            room.kicked.entrySet().removeIf(entry -> clock >= entry.getValue());
            if (room.match != null && !room.match.done()) {
                room.match.tick();
                room.updates++;
                // With SNAPSHOT_PHASES = 2 a periodic snapshot is marked every other tick, and
                // always when the match ends.
                if (room.match.done() || room.updates % SNAPSHOT_PHASES == 0) room.dirty = true;
                settled(room);
            }
            // A finished match is offered to settled again so a failed bet settlement is retried.
            if (room.match != null && room.match.done()) settled(room);
            if (room.dirty) broadcastBattle(room);
            // Idle, empty rooms without a running duel are dropped.
            if (!playing(room) && room.members.isEmpty() && clock - room.lastUse > TIMEOUT) {
                try {
                    cancelMarket(room);
                    ROOMS_BY_TABLE.remove(room.key);
                } catch (IllegalStateException unavailable) {
                    // The room and its round are kept and retried on a later tick; the warning is rate limited.
                    if (clock % 100 == 0) Minigames.LOG.warn("MWENT bet refund retained", unavailable);
                }
            }
        }
    }

    /**
     * Handles a table's removal: refunds bets, drops the room, makes a seated owner forfeit, and
     * closes every member's screen.
     */
    public static void destroy(ServerLevel level, BlockPos pos) {
        var key = new Key(level.dimension().identifier().toString(), pos);
        var room = ROOMS_BY_TABLE.get(key);
        if (room == null) return;
        // A refund failure is only logged here; the room is removed anyway.
        try { cancelMarket(room); }
        catch (IllegalStateException unavailable) { Minigames.LOG.warn("MWENT bet refund failed for removed table", unavailable); }
        ROOMS_BY_TABLE.remove(key);
        var owner = room.members.get(room.owner);
        if (room.match != null && !room.match.done() && owner != null && owner.side >= 0) {
            // A seated owner forfeits the running duel.
            room.match.forfeit(owner.side);
            broadcastBattle(room);
        }
        // A copy is iterated while memberships are cleared; offline members are removed without a
        // packet.
        for (var member : new ArrayList<>(room.members.values())) {
            var p = player(member);
            MEMBERS.remove(member.id);
            member.reserved = Map.of();
            if (p != null) send(p, json("table_closed", "reason", "table_removed"));
        }
        room.members.clear();
    }

    /**
     * Requires the same dimension and a squared distance to the block's centre of at most RANGE *
     * RANGE = 4096.
     */
    private static boolean near(ServerPlayer p, Room room) {
        return p.level().dimension().identifier().toString().equals(room.key.dimension)
                && p.distanceToSqr(room.key.pos.getX() + 0.5, room.key.pos.getY() + 0.5, room.key.pos.getZ() + 0.5) <= RANGE * RANGE;
    }

    /**
     * Returns null when the member's player is not online.
     */
    private static ServerPlayer player(Member m) {
        return m.room.server.getPlayerList().getPlayer(m.id);
    }

    /**
     * Sends the notice both as a translatable chat message and as a table_notice packet.
     */
    private static void notice(ServerPlayer p, String key) {
        p.sendSystemMessage(Component.translatable("message.lorvifen_minigames." + key));
        send(p, json("table_notice", "key", key));
    }

    private static JsonObject json(String op, String key, String value) {
        var j = new JsonObject();
        j.addProperty("op", op);
        j.addProperty(key, value);
        return j;
    }

    private static void send(ServerPlayer p, JsonObject j) {
        Minigames.sendPacket(p, new GamePacket(j.toString()));
    }

    /**
     * Only exact integers pass; fractional, out-of-range, missing or non-numeric values all yield
     * -1.
     */
    private static int integer(JsonObject j, String key) {
        try { return j.get(key).getAsBigDecimal().intValueExact(); }
        catch (RuntimeException ignored) { return -1; }
    }

    /**
     * All state and behaviour is static, so no instances are created.
     */
    private MwentTableServer() {}
}
