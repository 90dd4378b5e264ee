/*
 * Runs every minigame session on the server and keys all state by player UUID. A game normally
 * goes open, then an entry offer with a token, then a client "start" carrying that token, then
 * begin, which creates the Session after every check and payment has passed. Free practice,
 * previews, tutorials and world-table slots or block roulette skip the offer. tick advances
 * engines, spends a small per-tick budget on queued NPC AI decisions, settles finished games once
 * and streams snapshots. receive rate-limits and routes client JSON packets, and reset and forget
 * clear the shared maps.
 */
package net.lorvifen.minigames.runtime;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import net.lorvifen.minigames.Minigames;
import net.lorvifen.minigames.engine.GameEngine;
import net.lorvifen.minigames.engine.GameView;
import net.lorvifen.minigames.engine.MobBattleView;
import net.lorvifen.minigames.model.GameDocument;
import net.lorvifen.minigames.model.GameLayout;
import net.lorvifen.minigames.model.MobAiProfiles;
import net.lorvifen.minigames.model.MobOptionalDecks;
import net.lorvifen.minigames.model.MobPlayerDeck;
import net.lorvifen.minigames.model.SlotsControls;
import net.lorvifen.minigames.network.GamePacket;
import net.lorvifen.minigames.table.MinigameTableServer;
import net.lorvifen.minigames.table.MwentTableServer;
import net.lorvifen.minigames.table.RussianRouletteTableServer;
import net.lorvifen.minigames.table.TablePlayback;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.Permissions;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

public final class GameServer {
    /**
     * At most one session per player. A running roulette may stay here after its player
     * disconnects, because forget only marks it detached and tick keeps advancing it.
     */
    private static final Map<UUID, Session> SESSIONS=new HashMap<>();
    /**
     * Entry offers waiting for the client to confirm with their token, expired by tick once clock
     * reaches the entry's expiry.
     */
    private static final Map<UUID, Entry> ENTRIES=new HashMap<>();
    /**
     * Token handed out with the tutorial menu; "tutorial_start" must echo it, and the entry is
     * dropped on start, leave or forget.
     */
    private static final Map<UUID, UUID> TUTORIAL_MENUS=new HashMap<>();
    /**
     * Per-player packet counter holding the clock tick it belongs to and the count within that
     * tick; receive drops packets past 12 per tick, and tick prunes rows idle for more than 200
     * ticks.
     */
    private static final Map<UUID, long[]> BUDGET=new HashMap<>();
    /**
     * FIFO of players whose engine reported an NPC decision ready; AI_QUEUED mirrors it so a
     * player is queued at most once until popped.
     */
    private static final ArrayDeque<UUID> AI_QUEUE=new ArrayDeque<>();
    private static final Set<UUID> AI_QUEUED=new HashSet<>();
    // Bound every server tick to a small number of NPC AI decisions and a
    // short time slice so concurrent games cannot compound lag.
    private static final int AI_MAX_PER_TICK=2;
    /**
     * 2 ms per tick, but the first attempt in a tick always runs regardless of elapsed time.
     */
    private static final long AI_NANOS_PER_TICK=2_000_000L;
    // Alternates the snapshot phase of new sessions so they do not all send
    // their periodic state in the same tick.
    private static int snapshotPhase;
    /**
     * Counts calls to tick since the last reset; every expiry and display window in this class is
     * measured against it, not world time.
     */
    private static long clock;

    /**
     * One player's game: the engine plus display and bookkeeping flags read by tick, settle and
     * snapshot.
     */
    private static final class Session {
        /**
         * Session token the client must echo on input, close and replay, so packets aimed at a
         * replaced session are ignored.
         */
        final UUID id=UUID.randomUUID();
        final GameEngine engine;
        final boolean preview;
        final JsonObject layout;
        final LivingEntity opponent;
        /**
         * World table the game is shown on, or null. tableRemoved nulls it for roulette so the
         * draw continues without a block.
         */
        TablePlayback.Anchor table;
        /**
         * Last action that changed engine state and the game time it happened, handed to table
         * updates; world slots also use it to ignore a second stop in the same game tick.
         */
        String action="";
        long actionStamp;
        /**
         * Seed sent to the client only in the "open" snapshot of battle games.
         */
        final long fieldSeed=new Random().nextLong();
        /**
         * Card prints read from the player when the game begins, sent once with the "open"
         * snapshot.
         */
        Set<Integer> animatedCards=Set.of();
        /**
         * Token of the entry that started this session; a repeated "start" with it re-sends the
         * opening snapshot. Null for previews and tutorials.
         */
        UUID entryToken;
        /**
         * Marks games started through the NPC deck path so replay goes back through openNpcMwent.
         */
        boolean npcMwent;
        /**
         * True when no screen is open: world-only games start detached, and closing or forgetting
         * a running roulette sets it.
         */
        boolean detached;
        boolean worldOnly;
        final long expires;
        // Tick at which the game finished; a finished world table keeps its
        // session for a short window so the final state reaches the player.
        long finishedAt=-1;
        /**
         * Highest accepted input sequence, -1 until the first input, which the repeated-start
         * check relies on; snakeStepSent is the snake step count at the last snapshot.
         */
        int sequence=-1, snakeStepSent=-1;
        /**
         * settled guards the one-time effects in settle; finalSent marks that a snapshot of the
         * finished state went out.
         */
        boolean settled, finalSent;
        /**
         * Starts at 0 or 1 for alternate new sessions; since a tick sends when the incremented
         * value is even, the first session sends on odd ticks and the second on even ones.
         */
        int updates=snapshotPhase++ & 1;

        Session(GameDocument d, boolean preview, JsonObject layout, LivingEntity opponent) {
            // Each session gets its own random engine seed.
            engine=new GameEngine(d, new Random().nextLong(), MobDeckSupport.environment());
            this.preview=preview;
            this.layout=layout;
            this.opponent=opponent;
            // Hard timeout in clock ticks: the document's seconds at 20 ticks each plus 200 ticks
            // of grace, so a 60-second game expires 1400 ticks after creation.
            expires=clock + d.seconds * 20L + 200L;
        }

        /**
         * Tutorial lesson session: no opponent, default battle layout, and marked as a preview.
         */
        Session(int lesson) {
            engine=GameEngine.tutorial(lesson);
            preview=true;
            layout=GameLayout.battleDefaults();
            opponent=null;
            expires=Long.MAX_VALUE; // tutorials never time out.
        }
    }

    /**
     * Everything begin needs, held between the entry offer and the client's "start"; it stores a
     * copy of the document.
     */
    private record Entry(
        UUID token,
        GameDocument document,
        JsonObject layout,
        long expires,
        LivingEntity opponent,
        TablePlayback.Anchor table,
        boolean npcMwent
    ) {}

    private GameServer() {}

    /**
     * Refuses while the player is at a roulette or Mwent table or has a running non-tutorial game;
     * a running tutorial is discarded. Any previous session is settled, its table cleared and
     * removed, and any entry offer dropped, before a fresh token and the stored completion
     * progress are sent.
     */
    public static boolean openTutorialMenu(ServerPlayer player) {
        if (RussianRouletteTableServer.busy(player.getUUID())) { message(player, "busy"); return false; }
        Session current=SESSIONS.get(player.getUUID());
        if(MwentTableServer.busy(player.getUUID()) || current!=null && !current.engine.tutorial() && !current.engine.done()) {
            message(player, "busy");
            return false;
        }
        if(current!=null) { settle(player, current); if(current.table!=null) current.table.clear(); SESSIONS.remove(player.getUUID()); }
        ENTRIES.remove(player.getUUID());
        UUID token=UUID.randomUUID();
        TUTORIAL_MENUS.put(player.getUUID(), token);
        JsonObject menu=new JsonObject(); menu.addProperty("op","tutorial_menu"); menu.addProperty("token", token.toString());
        menu.addProperty("completed", MwentTutorialProgress.read(player)); send(player, menu); return true;
    }

    /**
     * Clears this class's maps and the collaborating stores and restarts the clock at 0, so no
     * stored expiry from before survives against the new clock.
     */
    public static void reset() {
        RussianRouletteTableServer.reset();
        MwentCardLibrary.reset();
        CardAcquisition.reset();
        AcquisitionConfigServer.reset();
        MinigameTableServer.reset();
        MwentTableServer.reset();
        SESSIONS.clear();
        ENTRIES.clear();
        TUTORIAL_MENUS.clear();
        BUDGET.clear();
        AI_QUEUE.clear();
        AI_QUEUED.clear();
        snapshotPhase=0;
        CardVaultServer.reset();
        MwentPlayerDecks.reset();
        CardPackStore.reset();
        clock=0;
    }

    private static boolean worldSlots(Session s) {
        return s.worldOnly && s.engine.document.type.equals("slots");
    }

    /**
     * Example: a world slots machine finishing at clock 100 still holds its table at 111 and
     * releases it at 112; a finishedAt of -1 means the finish has not been stamped yet, which also
     * holds.
     */
    private static boolean holdsTable(Session s) {
        // A finished world slots machine keeps its table for a short display
        // window so another player cannot overwrite it.
        return !s.engine.done()
            || (worldSlots(s) && (s.finishedAt < 0 || clock - s.finishedAt < 12));
    }

    /**
     * True when the player has a roulette table seat, a pending entry offer or a session that
     * still holds its table; a finished session with no display window does not count.
     */
    public static boolean active(UUID id) {
        return RussianRouletteTableServer.busy(id) || ENTRIES.containsKey(id)
            || SESSIONS.containsKey(id) && holdsTable(SESSIONS.get(id));
    }

    /**
     * Removes a player from every service. A running roulette is only marked detached so the draw
     * keeps advancing and settling; every other session has its table cleared and is removed.
     */
    public static void forget(UUID id) {
        RussianRouletteTableServer.leave(id);
        MwentCardLibrary.forget(id);
        AcquisitionConfigServer.forget(id);
        Session previousSession = SESSIONS.get(id);
        boolean draw = previousSession != null && previousSession.engine.roulette()
            && !previousSession.engine.done();
        if(draw) {
            previousSession.detached = true;
        } else {
            if(previousSession != null && previousSession.table != null) {
                previousSession.table.clear();
            }
            SESSIONS.remove(id);
        }
        MinigameTableServer.forget(id);
        MwentTableServer.leave(id);
        AI_QUEUED.remove(id);
        AI_QUEUE.remove(id);
        ENTRIES.remove(id);
        TUTORIAL_MENUS.remove(id);
        BUDGET.remove(id); MwentPlayerDecks.forget(id);
    }

    /**
     * Order matters: table services tick first, expired offers are dropped, then lifecycle work,
     * then the AI budget, then settlement and snapshots, which therefore see the AI's move from
     * this same tick.
     */
    public static void tick(MinecraftServer server) {
        clock++;
        MinigameTableServer.tick();
        RussianRouletteTableServer.tick(server);
        MwentTableServer.tick(server);
        ENTRIES.entrySet().removeIf(e -> clock>=e.getValue().expires);
        // Works on a copy because forget and removals below change SESSIONS while it is iterated.
        List<Map.Entry<UUID, Session>> sessions=new ArrayList<>(SESSIONS.entrySet());

        // Short lifecycle work runs inline; NPC AI decisions are queued behind
        // a server-wide count and time budget.
        for(Map.Entry<UUID, Session> entry : sessions) {
            ServerPlayer player=server.getPlayerList().getPlayer(entry.getKey());
            Session s=entry.getValue();
            if(s.engine.roulette()) {
                // Roulette advances on the server tick whether or not the
                // player is still online.
                s.engine.tick(false);
                if(s.engine.done() && s.finishedAt<0) s.finishedAt=clock;
                // The block display of a roulette is refreshed every second tick.
                if(s.table != null && clock % 2 == 0) {
                    s.table.update(s.engine.document, s.engine.view(), "", 0L);
                }
                boolean offline=player == null;
                // Reads as (offline, finished and 60 ticks past the finish) or expired; an online
                // finished roulette is not removed here.
                if(offline && s.engine.done() && clock-s.finishedAt>=60
                    || clock>=s.expires) {
                    // The table is cleared only when tableBusy no longer reports the position as
                    // held by any offer or session.
                    if(s.table != null
                        && !tableBusy(s.table.level(), s.table.pos())) s.table.clear();
                    SESSIONS.remove(entry.getKey());
                }
                continue;
            }
            // Any other game ends as soon as its player is offline, dead or past the timeout.
            if(player == null || clock>=s.expires || player.isDeadOrDying()) {
                forget(entry.getKey());
                continue;
            }
            // Leaving or losing the table abandons the game; the abandoned state is sent before
            // the session is forgotten.
            if(s.table!=null && !s.table.valid(player)) {
                s.engine.abandon();
                snapshot(player, s, "state"); forget(entry.getKey()); continue;
            }
            s.engine.tick(false);
            // AI_QUEUED.add returns false for an already-queued player, so each player appears in
            // the queue once.
            if(s.engine.npcAiReady() && AI_QUEUED.add(entry.getKey())) AI_QUEUE.addLast(entry.getKey());
        }

        // Budget example: with A, B and C queued, if A's decision takes 3 ms then done is 1 and
        // time is exceeded, so B and C wait for the next tick. A call returning false does not
        // count, so while done is 0 the loop keeps popping regardless of time.
        long start=System.nanoTime();
        int done=0;
        while(!AI_QUEUE.isEmpty() && done<AI_MAX_PER_TICK
            && (done==0 || System.nanoTime()-start<AI_NANOS_PER_TICK)) {
            UUID id=AI_QUEUE.removeFirst();
            AI_QUEUED.remove(id);
            Session s=SESSIONS.get(id);
            // Ids whose session disappeared since being queued are simply dropped.
            if(s!=null && s.engine.runNpcAi()) done++;
        }

        for(Map.Entry<UUID, Session> entry : sessions) {
            Session s=entry.getValue();
            // Skips sessions that were removed or replaced during the lifecycle loop or the AI
            // pass.
            if(SESSIONS.get(entry.getKey())!=s) continue;
            ServerPlayer player=server.getPlayerList().getPlayer(entry.getKey());
            // Settlement grants to a ServerPlayer, so an offline player's session waits here.
            if(player==null) continue;
            // Settling before sending means the snapshot that reports the finish is sent after
            // rewards and scores have been applied.
            settle(player, s);
            if(worldSlots(s)) {
                // World slots keep their finished state for a few ticks so the
                // final frame reaches the table before the session is dropped.
                if(s.engine.done()) {
                    if(s.finishedAt<0) s.finishedAt=clock;
                    if(!s.finalSent) snapshot(player, s, "state");
                    // The finished machine stays 12 ticks, matching holdsTable's window, then the
                    // session is dropped.
                    if(clock-s.finishedAt>=12) SESSIONS.remove(entry.getKey());
                } else if(++s.updates%2==0) {
                    snapshot(player, s, "state");
                }
                continue;
            }
            // A detached roulette gets no snapshots because no screen is open; its removal waits
            // 60 ticks after finishedAt, stamped in the roulette branch above.
            if(s.engine.roulette() && s.detached) {
                // A closed draw stays for a while after finishing, then its
                // session is removed.
                if(s.engine.done() && clock-s.finishedAt>=60) {
                    if(s.table != null
                        && !tableBusy(s.table.level(), s.table.pos())) s.table.clear();
                    SESSIONS.remove(entry.getKey());
                }
                continue;
            }
            // A finished game only needs its final state sent once.
            if(s.engine.done()) {
                if(!s.finalSent) snapshot(player, s, "state");
                continue;
            }
            // Send every other tick, and also whenever the snake has moved
            // since the last snapshot.
            boolean scheduled=++s.updates % 2 == 0;
            // Snake movement triggers an extra snapshot so a step is never skipped between
            // scheduled ones.
            if(scheduled || s.engine.snakeSteps() != s.snakeStepSent) snapshot(player, s, "state");
        }
        RouletteRounds.tick(server);
        RewardQueue.tick(server);
        // Every 200 ticks, budget rows whose last packet tick is more than 200 ticks old are
        // removed.
        if(clock % 200L == 0)
            BUDGET.entrySet().removeIf(e -> clock-e.getValue()[0]>200);
    }

    /**
     * Applies a finished game's effects once per session. An incomplete tutorial and any
     * unfinished game return without setting settled, so later calls retry. The flag is set before
     * the reward call, so the repeated calls from tick, input and open cannot grant twice.
     */
    private static void settle(ServerPlayer player, Session s) {
        if(s.settled) return;
        if(s.engine.tutorial()) {
            if(s.engine.tutorialComplete()) {
                // Completion is taken from the server engine state and recorded
                // once per session.
                MwentTutorialProgress.complete(player, s.engine.tutorialLesson());
                s.settled=true;
            }
            return;
        }
        if(!s.engine.done()) return;
        if(s.engine.roulette()) {
            // Preview roulettes have no stored round to settle.
            if(!s.preview) RouletteRounds.settle(player, s.id);
            s.settled=true;
            // Detached draws have no open screen; show the result on the
            // block instead.
            if(!s.preview && s.detached && s.table != null) {
                RouletteBlockPresentation.play(s.table, s.engine.document,
                    s.engine.rouletteIndex());
            }
            return;
        }
        GameView result=s.engine.view();
        s.settled=true;
        // Previews and abandoned games are marked settled without reward or score.
        if(s.preview || result.phase.equals("abandoned")) return;
        boolean rewarded=RewardService.grant(player, s.opponent, s.engine.document, result, new Random());
        if(!rewarded) message(player, "reward_failed");
        // The score is recorded even when the reward grant failed.
        ScoreStore.record(player.level().getServer(), player, s.engine.document.id, result.score);
        // Any positive score counts as a win for the chat message.
        if(worldSlots(s)) player.sendSystemMessage(Component.translatable(
            "message.lorvifen_minigames." + (result.score > 0 ? "slots_won" : "slots_lost")));
    }

    public static boolean open(ServerPlayer player, String id) {
        return open(player, id, null);
    }

    public static boolean prepareTableAi(ServerPlayer player, String id) {
        if(!MobAiProfiles.contains(id)) return false;
        return prepareTableAi(player, MobAiProfiles.load(id), id);
    }

    /**
     * A document marked fixedAiOnly always uses its builtin profile, whatever id was asked for.
     * The game opens as a practice opponent without a table, so a free one starts directly.
     */
    public static boolean prepareTableAi(ServerPlayer player, GameDocument authored, String id) {
        if(authored.mobBattle.fixedAiOnly)
            id=authored.mobBattle.builtinAiProfile;
        if(!MobAiProfiles.contains(id)) return false;
        return open(player, MobAiProfiles.practice(authored, id), false, null, null, true);
    }

    /**
     * A mob battle against a live opponent is redirected to the NPC deck path; any failure to load
     * or open shows "unavailable".
     */
    public static boolean open(ServerPlayer player, String id, LivingEntity opponent) {
        try {
            GameDocument d=GameStore.load(id);
            if(opponent != null && d.type.equals("mob_battle"))
                return openNpcMwent(player, opponent, id, true);
            return open(player, d, false, opponent);
        } catch(Exception ex) { message(player,"unavailable"); return false; }
    }


    /**
     * Opens a mob battle against a world NPC, requiring the player's own deck; the NPC must pass
     * npcAccessible and the document must be a mob_battle.
     */
    public static boolean openNpcMwent(ServerPlayer player, LivingEntity npc, String id, boolean preparationOnly) {
        try {
            if(!npcAccessible(player, npc)) { message(player, "unavailable"); return false; }
            GameDocument game=GameStore.load(id);
            if(!game.type.equals("mob_battle")) { message(player, "unavailable"); return false; }
            return open(player, game, false, npc, null, false, true, false);
        } catch(Exception invalid) { message(player, "unavailable"); return false; }
    }

    /**
     * 64.0 is a squared distance, so the NPC must be within 8 blocks in the same level, and the
     * rpg maker integration must be loaded and permit this pairing.
     */
    private static boolean npcAccessible(ServerPlayer player, LivingEntity npc) {
        return player.isAlive() && !player.isSpectator() && npc != null && npc.isAlive()
            && npc.level() == player.level() && player.distanceToSqr(npc) <= 64.0
            && Minigames.loaded.test("lorvifen_rpg_maker") && NpcGameBindings.supports(npc)
            && NpcGameBindings.runtimePermitted(player, npc);
    }

    /**
     * Client identification of a live opponent: network entity id, UUID and display name.
     */
    private static JsonObject opponent(LivingEntity npc) {
        JsonObject data=new JsonObject();
        data.addProperty("id", npc.getId());
        data.addProperty("uuid", npc.getUUID().toString());
        data.addProperty("name", npc.getName().getString());
        return data;
    }

    /**
     * Without a live NPC, the client gets the entity type configured in the document.
     */
    private static JsonObject opponent(LivingEntity npc, GameDocument document) {
        if(npc != null) return opponent(npc);
        JsonObject data=new JsonObject();
        data.addProperty("entity", document.mobBattle.opponentEntity);
        return data;
    }

    /**
     * Non-battle documents always pass; a failure sends a notice naming the unsupported entity.
     */
    public static boolean checkAiEntity(ServerPlayer player, GameDocument document) {
        // The first AI entity is only checked in ai_ai table mode; the
        // opponent entity is always checked for mob battles.
        if(!document.type.equals("mob_battle")) return true;
        if(document.mobBattle.tableMode().equals("ai_ai")
            && !MobAiEntityTypes.supported(player.level(), document.mobBattle.aiFirstEntity)) {
            notice(player, "ai_entity_invalid", document.mobBattle.aiFirstEntity);
            return false;
        }
        if(MobAiEntityTypes.supported(player.level(), document.mobBattle.opponentEntity))
            return true;
        notice(player, "ai_entity_invalid", document.mobBattle.opponentEntity);
        return false;
    }

    /**
     * Another player's pending offer or table-holding session at the same position makes the table
     * busy. The player's own are excluded here and handled later by open; any exception, including
     * from the anchor, reports "unavailable".
     */
    public static boolean openAtTable(ServerPlayer player, String id, BlockPos pos) {
        try {
            TablePlayback.Anchor anchor=TablePlayback.anchor(player, pos);
            if(ENTRIES.entrySet().stream().anyMatch(e -> !e.getKey().equals(player.getUUID())
                && e.getValue().table != null && e.getValue().table.at(anchor.level(), pos))
                || SESSIONS.entrySet().stream().anyMatch(e -> !e.getKey().equals(player.getUUID())
                && e.getValue().table != null && e.getValue().table.at(anchor.level(), pos)
                && holdsTable(e.getValue()))) {
                message(player, "busy"); return false;
            }
            return open(player, GameStore.load(id), false, null, anchor);
        } catch(Exception ex) { message(player,"unavailable"); return false; }
    }

    /**
     * Used before clearing a table and by replay. It includes the caller's own offer or session,
     * unlike the check in openAtTable.
     */
    public static boolean tableBusy(ServerLevel level, BlockPos pos) {
        return RussianRouletteTableServer.occupied(level, pos)
            || ENTRIES.values().stream().anyMatch(e -> e.table != null
                && clock < e.expires && e.table.at(level, pos))
            || SESSIONS.values().stream().anyMatch(s -> s.table != null
                && holdsTable(s) && s.table.at(level, pos));
    }

    /**
     * Returns false only when the player has no world slots session at this position, so the
     * caller can treat the click otherwise; every other case returns true, even when the click is
     * ignored.
     */
    public static boolean controlSlotsAtTable(ServerPlayer player, BlockPos pos, int reel) {
        Session s=SESSIONS.get(player.getUUID());
        if(s==null || !worldSlots(s) || s.table==null || !s.table.at(player.level(), pos)) return false;
        if(!player.isAlive() || player.isSpectator() || !s.table.valid(player)) return true;
        if(s.engine.done() || s.engine.document.automatic) return true;
        if(!s.engine.phase().equals("spin")) return true;
        long now=player.level().getGameTime();
        // Ignore a second stop within the same game tick so one click cannot
        // stop two reels.
        if(s.action.equals("stop") && s.actionStamp==now) return true;
        GameView view=s.engine.view();
        // Reels 0 to 2 are taken as given; any other value defers to SlotsControls.next, where a
        // negative result means no reel is left.
        int selected=reel>=0 && reel<3 ? reel : SlotsControls.next(view.stopped);
        if(selected<0 || view.stopped[selected]) return true;
        s.engine.input("stop", selected);
        s.action="stop"; s.actionStamp=now;
        // Stamping the finish here starts the 12-tick display window from the moment of the last
        // stop.
        if(s.engine.done() && s.finishedAt<0) s.finishedAt=clock;
        settle(player, s);
        snapshot(player, s, "state");
        return true;
    }

    /**
     * Roulette draws keep running without their block; other games are abandoned, their final
     * state is sent to an online player and they are forgotten. Offers tied to the position are
     * discarded.
     */
    public static void tableRemoved(ServerLevel level, BlockPos pos) {
        RussianRouletteTableServer.destroy(level, pos);
        for(Map.Entry<UUID, Session> e : new ArrayList<>(SESSIONS.entrySet()))
            if(e.getValue().table!=null && e.getValue().table.at(level,pos)) {
                if(e.getValue().engine.roulette()) {
                    e.getValue().table=null;
                } else {
                    e.getValue().engine.abandon();
                    ServerPlayer player=level.getServer().getPlayerList().getPlayer(e.getKey());
                    if(player!=null) snapshot(player, e.getValue(), "state");
                    forget(e.getKey());
                }
            }
        ENTRIES.entrySet().removeIf(e -> e.getValue().table!=null
            && e.getValue().table.at(level,pos));
    }

    private static boolean open(ServerPlayer player, GameDocument d, boolean preview, LivingEntity opponent) {
        return open(player, d, preview, opponent, null);
    }

    private static boolean open(ServerPlayer player, GameDocument d, boolean preview, LivingEntity opponent, TablePlayback.Anchor table) {
        return open(player, d, preview, opponent, table, false);
    }

    /**
     * The overloads below fill defaults: no table, not a practice opponent, no player deck, no
     * immediate NPC battle.
     */
    private static boolean open(ServerPlayer player, GameDocument d, boolean preview, LivingEntity opponent, TablePlayback.Anchor table, boolean practiceOpponent) {
        return open(player, d, preview, opponent, table, practiceOpponent, false, false);
    }
    private static boolean open(
        ServerPlayer player,
        GameDocument d,
        boolean preview,
        LivingEntity opponent,
        TablePlayback.Anchor table,
        boolean practiceOpponent,
        boolean requiresPlayerDeck,
        boolean immediateNpcMwent
    ) {
        // Re-validate the NPC and the table right before starting.
        if(requiresPlayerDeck && !npcAccessible(player, opponent)) {
            message(player, "unavailable"); return false;
        }
        if(table != null && !table.valid(player)) {
            message(player, "unavailable"); return false;
        }
        // The configured AI entity types are checked only when no live opponent is supplied.
        if(opponent == null && !checkAiEntity(player, d)) return false;
        if(MwentTableServer.busy(player.getUUID())
            || RussianRouletteTableServer.busy(player.getUUID())) {
            message(player,"busy"); return false;
        }
        // A previous game still holding its table blocks a new one; a finished one is allowed and
        // settled here before begin replaces it.
        if(SESSIONS.containsKey(player.getUUID())
            && holdsTable(SESSIONS.get(player.getUUID()))) {
            message(player,"busy"); return false;
        }
        // Settle a finished previous session before a new one replaces it.
        Session previous=SESSIONS.get(player.getUUID());
        if(previous != null) settle(player, previous);
        if(d.type.equals("mob_battle"))
            d=MobAiProfiles.practice(d, d.mobBattle.builtinAiProfile);
        d.validate();
        // Disabled documents can still be previewed by authors.
        if(!d.enabled && !preview) { message(player,"unavailable"); return false; }
        if(!preview && !DrmBattleHooks.canStart(player, opponent, d)) {
            message(player,"start_conditions_failed"); return false;
        }
        // A roulette start gets the specific "roulette_pending" message; other types reach the
        // general check below.
        if(!preview && d.type.equals("roulette") && RouletteRounds.pending(player)) {
            message(player,"roulette_pending"); return false;
        }
        // A pending reward or roulette receipt must be resolved before a new
        // game starts.
        if(!preview && (RewardQueue.pending(player) || RouletteRounds.pending(player))) {
            message(player,"reward_pending"); return false;
        }
        if(!preview && d.type.equals("roulette")) {
            // Roulette preparation failures thrown as runtime exceptions become a start-conditions
            // failure.
            try { d=RewardService.prepareRoulette(d, player, opponent); }
            catch(RuntimeException hostile) {
                message(player, "start_conditions_failed");
                return false;
            }
        }
        if(!preview && !RewardService.available(d, player)) {
            message(player,"integration_missing"); return false;
        }
        // Slots and block roulette at a table run in the world without an
        // entry screen.
        if(!preview && table != null
            && (d.type.equals("slots")
                || d.type.equals("roulette") && d.roulette.presentation.equals("block"))) {
            ENTRIES.remove(player.getUUID());
            return begin(player, d, false, new JsonObject(), opponent, UUID.randomUUID(), table);
        }
        JsonObject layout;
        try { layout = MinigameGui.load(d); }
        catch(Exception ex) { message(player,"layout_invalid"); return false; }
        // Free quick practice starts directly without an entry confirmation.
        if(!preview && practiceOpponent && d.payment.amount <= 0L) {
            return begin(player, d, false, layout, opponent, UUID.randomUUID(), table, true);
        }
        if(!preview) {
            // Non-preview entry is confirmed by the client with an expiring
            // token before the game begins.
            Entry entry=new Entry(UUID.randomUUID(), d.copy(), layout,
                clock+1200L, opponent, table, requiresPlayerDeck);
            ENTRIES.put(player.getUUID(), entry);
            JsonObject response=new JsonObject();
            response.addProperty("op","entry"); response.addProperty("token", entry.token.toString());
            response.add("document", GameDocument.JSON.toJsonTree(d));
            response.add("layout", layout);
            response.addProperty("npcMwent", requiresPlayerDeck);
            if(opponent != null || d.type.equals("mob_battle"))
                response.add("opponent", opponent(opponent, d));
            if(requiresPlayerDeck) {
                List<NpcMwentDecks.Choice> choices=NpcMwentDecks.choices(player, d);
                response.add("playerDecks", NpcMwentDecks.publicChoices(choices));
                // Preselects the first available deck key, or an empty string when none is
                // available.
                response.addProperty("selectedDeck", choices.stream()
                    .filter(NpcMwentDecks.Choice::available).map(NpcMwentDecks.Choice::key)
                    .findFirst().orElse(""));
            }
            String paymentName=d.payment.id;
            // The provider is asked for a display name only for paid entries.
            if(d.payment.amount>0L) try {
                paymentName=MinigamesPayment.displayName(d.payment.provider,
                    d.payment.id);
            } catch(RuntimeException | LinkageError unavailable) {
                // The display name is optional; fall back to the payment id.
            }
            response.addProperty("paymentName", paymentName);
            send(player, response); return true;
        }
        // Previews begin at once with no entry token.
        return begin(player, d, true, layout, opponent, null, table);
    }

    private static boolean begin(ServerPlayer player, GameDocument d, boolean preview, JsonObject layout, LivingEntity opponent, UUID entryToken, TablePlayback.Anchor table) {
        return begin(player, d, preview, layout, opponent, entryToken, table, false);
    }
    private static boolean begin(ServerPlayer player, GameDocument d, boolean preview, JsonObject layout, LivingEntity opponent, UUID entryToken, TablePlayback.Anchor table, boolean quickPractice) {
        return begin(player, d, preview, layout, opponent, entryToken, table, quickPractice, false);
    }
    private static boolean begin(ServerPlayer player, GameDocument d, boolean preview, JsonObject layout, LivingEntity opponent, UUID entryToken, TablePlayback.Anchor table, boolean quickPractice, boolean autoNpcBattle) {
        return begin(player, d, preview, layout, opponent, entryToken, table, quickPractice, autoNpcBattle, "");
    }
    /**
     * Final start path, re-checking conditions that may have changed since the offer. Every
     * failure returns before SESSIONS.put, so a failed start leaves any previous session in place
     * and registers nothing; payment is the last check.
     */
    private static boolean begin(
        ServerPlayer player,
        GameDocument d,
        boolean preview,
        JsonObject layout,
        LivingEntity opponent,
        UUID entryToken,
        TablePlayback.Anchor table,
        boolean quickPractice,
        boolean autoNpcBattle,
        String npcDeckKey
    ) {
        if(autoNpcBattle && !npcAccessible(player, opponent)) {
            message(player, "entry_expired"); return false;
        }
        if(table != null && !table.valid(player)) {
            message(player, "entry_expired"); return false;
        }
        if(MwentTableServer.busy(player.getUUID()) || RussianRouletteTableServer.busy(player.getUUID())) {
            message(player,"busy"); return false;
        }
        if(!preview && !DrmBattleHooks.canStart(player, opponent, d)) {
            message(player,"start_conditions_failed"); return false;
        }
        // Re-check pending rewards and draws, since they may have appeared
        // after the entry was offered.
        if(!preview && (RewardQueue.pending(player) || RouletteRounds.pending(player))) {
            message(player,"reward_pending"); return false;
        }
        if(!preview && d.type.equals("roulette")) {
            // The player's inventory may have changed since the draw was
            // prepared.
            if(!RewardService.rouletteReady(d, player, opponent)) {
                message(player,"start_conditions_failed"); return false;
            }
        }
        Session session=new Session(d, preview, layout, opponent);
        // Same rule as open's no-confirmation path: world slots and block roulette at a table run
        // without a screen and start detached.
        session.worldOnly=!preview && table!=null
            && (d.type.equals("slots")
                || d.type.equals("roulette")
                    && d.roulette.presentation.equals("block"));
        session.detached=session.worldOnly;
        session.entryToken=entryToken;
        session.table=table;
        session.npcMwent=autoNpcBattle;
        // A blank key picks the first available NPC deck, otherwise the key must match exactly;
        // the deck must also be available and accepted by the engine.
        if(autoNpcBattle) {
            MwentPlayerDecks.attach(player, session.engine, false);
            List<NpcMwentDecks.Choice> choices=NpcMwentDecks.choices(d, session.engine);
            NpcMwentDecks.Choice selected=npcDeckKey.isBlank()
                ? choices.stream().filter(NpcMwentDecks.Choice::available).findFirst().orElse(null)
                : choices.stream().filter(choice -> choice.key().equals(npcDeckKey)).findFirst().orElse(null);
            if(selected==null || !selected.available()
                || !session.engine.preparePlayerDeck(selected.faction(), selected.leader(),
                    selected.cards(), selected.owned())) {
                message(player, "npc_deck_unavailable"); return false;
            }
        } else if(quickPractice && session.engine.battle()) {
            // Quick practice picks the first available saved deck, or the
            // first deck otherwise.
            MwentPlayerDecks.attach(player, session.engine, false);
            // Example: with decks [unavailable, available], index 1 is sent as "deck_saved"; with
            // none available, "deck_select" 0 is sent.
            List<MobPlayerDeck.Resolved> choices=session.engine.view().battle.playerDecks;
            int usable=-1;
            for(int i=0;i<choices.size();i++) if(choices.get(i).available()) {
                usable=i; break;
            }
            session.engine.input(usable>=0 ? "deck_saved" : "deck_select", usable>=0 ? usable : 0);
        }
        // preludeBattle is null for non-battle games; a battle whose opponent decks need missing
        // mods is refused with their mod names.
        MobBattleView preludeBattle=session.engine.view().battle;
        session.animatedCards=MwentOwnedPrints.read(player, preludeBattle);
        if(preludeBattle!=null && !preludeBattle.opponentMissing.isEmpty()) {
            notice(player,"deck_mods_missing",String.join(", ",preludeBattle.opponentMissing.stream()
                .map(MobOptionalDecks::modName).toList()));
            return false;
        }
        // NPC battles go straight to the mulligan with the chosen deck.
        if(autoNpcBattle) {
            session.engine.input("start_battle",0);
            // The NPC path is expected to land in the mulligan; any other phase means the deck was
            // not accepted.
            if(!session.engine.view().phase.equals("mulligan")) {
                message(player,"unavailable"); return false;
            }
        }
        // Payment is taken only after every start check has passed.
        if(!preview && session.engine.roulette()) {
            try {
                if(!RouletteRounds.begin(player, d, session.id,
                    session.engine.rouletteIndex())) {
                    // A false result reports "roulette_pending" when a round now exists for the
                    // player, otherwise a payment failure.
                    message(player, RouletteRounds.pending(player)
                        ? "roulette_pending" : "payment_failed");
                    return false;
                }
            } catch(IOException ex) {
                // The pending draw is kept so the player can retry once the
                // save succeeds.
                Minigames.LOG.warn("Roulette draw retained after save failure", ex);
                message(player, "roulette_save_retry"); return false;
            }
        } else if(!preview && d.payment.amount > 0L) {
            try {
                if(!MinigamesPayment.take(player, d.payment.provider, d.payment.id, d.payment.amount)) {
                    message(player,"payment_failed"); return false;
                }
            } catch(RuntimeException | LinkageError paymentFailure) {
                // Any failure of the optional payment provider cancels the
                // start.
                message(player,"payment_failed"); return false;
            }
        }
        // Slots are pulled on start so the reels are already spinning in the first snapshot.
        if(d.type.equals("slots")) session.engine.input("pull",0);
        if(session.engine.roulette() && table != null) {
            table.table().visuals(d);
        }
        // Replaces any previous session for the player.
        SESSIONS.put(player.getUUID(), session);
        if(session.worldOnly) {
            // For world slots, "open" only updates the table; block roulette sends nothing and is
            // shown by tick's table updates.
            if(worldSlots(session))
                snapshot(player, session, "open");
            player.sendSystemMessage(Component.translatable(
                "message.lorvifen_minigames." + (worldSlots(session)
                    ? "slots_started" : "roulette_started")));
        } else {
            snapshot(player, session, "open");
        }
        return true;
    }

    /**
     * The counter increments before parsing, so malformed packets count too; with 12 already this
     * tick, the 13th is dropped silently. Any exception becomes an "invalid" notice, carrying the
     * message only for IllegalArgumentException.
     */
    public static void receive(ServerPlayer player, GamePacket packet) {
        long[] rate=BUDGET.computeIfAbsent(player.getUUID(), k -> new long[]{clock,0});
        if(rate[0]!=clock) { rate[0]=clock; rate[1]=0; }
        if(++rate[1] > 12) return;
        try {
            JsonObject j=JsonParser.parseString(packet.json()).getAsJsonObject();
            String op=text(j,"op");
            // Table services get the packet first and claim it by returning true; then op prefixes
            // route to the deck, card and pack handlers.
            if(RussianRouletteTableServer.receive(player, j)) return;
            if(MinigameTableServer.receive(player, j)) return;
            if(MwentTableServer.receive(player, j)) return;
            if(op.startsWith("decks_")) { MwentPlayerDecks.receive(player, j); return; }
            if(op.startsWith("card_design_")) { MwentCardLibrary.receive(player, j); return; }
            if(op.startsWith("cards_")) { CardVaultServer.receive(player, j); return; }
            if(op.startsWith("acq_")) { AcquisitionConfigServer.receive(player, j); return; }
            if(op.startsWith("packs_")) { CardPackServer.receive(player, j); return; }
            switch(op) {
            case "tutorial_menu" -> openTutorialMenu(player);
            case "tutorial_leave" -> TUTORIAL_MENUS.remove(player.getUUID());
            // Starts only with the menu's token, a lesson unlocked by stored progress, and the
            // player not otherwise engaged; the token is consumed on success.
            case "tutorial_start" -> {
                UUID expected=TUTORIAL_MENUS.get(player.getUUID());
                int lesson=number(j,"lesson");
                // Lesson availability is re-checked against the stored
                // progress rather than trusting the client.
                if(expected==null || !expected.toString().equals(text(j,"token"))
                    || !MwentTutorialProgress.available(MwentTutorialProgress.read(player), lesson)
                    || active(player.getUUID()) || MwentTableServer.busy(player.getUUID())) return;
                TUTORIAL_MENUS.remove(player.getUUID());
                Session session=new Session(lesson);
                SESSIONS.put(player.getUUID(), session);
                snapshot(player, session, "open");
            }
            case "input", "close" -> {
                Session s=SESSIONS.get(player.getUUID());
                if(s==null || !s.id.toString().equals(text(j,"session"))) return;
                // World slots take input only through controlSlotsAtTable.
                if(worldSlots(s)) return;
                if(op.equals("close")) {
                    // Closing a running roulette only detaches the screen; the
                    // draw keeps running on the server tick.
                    if(s.engine.roulette() && !s.engine.done()) {
                        s.detached=true;
                        return;
                    }
                    // Settling before abandoning lets a finished game pay out; a running one is
                    // removed without settlement, since settle does nothing until the game is done
                    // and is not called after abandon.
                    settle(player, s); s.engine.abandon();
                    if(s.table != null
                        && !tableBusy(s.table.level(), s.table.pos())) s.table.clear();
                    SESSIONS.remove(player.getUUID()); return;
                }
                int sequence=number(j,"sequence");
                // Sequences must strictly increase; a missing one reads as 0, which the initial -1
                // accepts once. Example: after 5, packets 4 and 5 are ignored and 6 is applied.
                if(sequence<=s.sequence) return; // stale/duplicated input.
                s.sequence=sequence;
                String action=text(j,"action");
                // Claiming a finished roulette settles its stored round and refreshes the screen.
                if(s.engine.roulette() && action.equals("roulette_claim")
                    && s.engine.done()) {
                    RouletteRounds.settle(player, s.id);
                    snapshot(player, s, "state");
                    return;
                }
                if(action.equals("start_battle") && s.engine.document.type.equals("mob_battle")
                    && !s.preview && !DrmBattleHooks.canStart(player, s.opponent, s.engine.document)) {
                    message(player,"start_conditions_failed"); return;
                }
                // Only table sessions compare states, so the table animates an action only when it
                // actually changed the engine state.
                JsonObject before=s.table==null ? null : s.engine.snapshot(false);
                // Refresh the player's decks before applying non-tutorial input.
                if(!s.engine.tutorial()) MwentPlayerDecks.attach(player, s.engine, false);
                s.engine.input(action,number(j,"index"));
                if(before != null && !before.equals(s.engine.snapshot(false))) {
                    s.action=action;
                    s.actionStamp=player.level().getGameTime();
                }
                settle(player, s);
                snapshot(player, s, "state");
            }
            case "play" -> open(player, text(j,"id"));
            // A tutorial replay reopens the lesson menu. Other replays need the matching session
            // id and a finished game, then restart through the path that originally opened it.
            case "replay" -> {
                Session s=SESSIONS.get(player.getUUID());
                if(s!=null && s.engine.tutorial()) {
                    if(s.id.toString().equals(text(j,"session"))) openTutorialMenu(player);
                    return;
                }
                if(s==null || !s.id.toString().equals(text(j,"session")) || !s.engine.done()) return;
                if(s.engine.roulette()) {
                    if(s.table!=null
                        && tableBusy(s.table.level(), s.table.pos())) {
                        message(player,"busy");
                        return;
                    }
                    // Roulette restarts straight through begin with a copied document, the same
                    // layout and table and a fresh token, skipping a new entry offer.
                    begin(player, s.engine.document.copy(), s.preview, s.layout,
                        s.opponent, UUID.randomUUID(), s.table);
                } else if(s.preview) {
                    open(player, s.engine.document.copy(), true, s.opponent);
                } else if(s.npcMwent) {
                    openNpcMwent(player, s.opponent, s.engine.document.id, false);
                } else if(s.engine.document.type.equals("mob_battle")) {
                    prepareTableAi(player, s.engine.document,
                        s.engine.document.mobBattle.builtinAiProfile);
                } else if(s.table!=null) {
                    openAtTable(player, s.engine.document.id, s.table.pos());
                } else {
                    open(player, s.engine.document.id, s.opponent);
                }
            }
            // Confirms or cancels an entry offer; the token must match and be unexpired.
            case "start", "cancel_entry" -> {
                Entry entry=ENTRIES.get(player.getUUID());
                // A repeated start for a session already begun from this token
                // re-sends its opening snapshot while no input has arrived yet.
                Session replay=SESSIONS.get(player.getUUID());
                // The offer was already consumed, so a duplicate "start" is recognised by the
                // session's entry token while no input has arrived.
                if(entry==null && op.equals("start") && replay!=null
                    && replay.sequence<0 && replay.entryToken!=null
                    && replay.entryToken.toString().equals(text(j,"token"))
                    && !replay.engine.done()) {
                    snapshot(player, replay, "open");
                    return;
                }
                if(entry==null || !entry.token.toString().equals(text(j,"token"))
                    || clock>=entry.expires) {
                    if(op.equals("start")) message(player,"entry_expired");
                    return;
                }
                // The offer is consumed before the remaining checks, so most failures need a new
                // offer.
                ENTRIES.remove(player.getUUID());
                if(op.equals("cancel_entry")) return;
                if(entry.npcMwent && !npcAccessible(player, entry.opponent)) {
                    message(player, "entry_expired"); return;
                }
                Session active=SESSIONS.get(player.getUUID());
                if(active != null && !active.engine.done()) {
                    message(player,"busy"); return;
                }
                if(!RewardService.available(entry.document, player)) {
                    message(player,"integration_missing"); return;
                }
                boolean started=begin(player, entry.document, false, entry.layout,
                    entry.opponent, entry.token, entry.table, entry.npcMwent, entry.npcMwent,
                    text(j,"deck"));
                // A failed NPC battle start restores the offer while it is still valid and the NPC
                // reachable, so another deck can be picked; putIfAbsent keeps any newer offer.
                if(!started && entry.npcMwent && clock < entry.expires
                    && npcAccessible(player, entry.opponent))
                    ENTRIES.putIfAbsent(player.getUUID(), entry);
            }
            case "list" -> {
                String type=text(j,"type");
                // Only a blank type or a known document type is listed.
                if(!type.isBlank() && !GameDocument.TYPES.contains(type)) return;
                List<String> ids=GameStore.list(type);
                sendIds(player,"list",type,ids);
            }
            case "gui_list" -> {
                if(!author(player)) return;
                String type=text(j,"type");
                sendIds(player,"gui_list",type,MinigameGui.list(type));
            }
            case "load" -> {
                if(!author(player)) return;
                JsonObject response=new JsonObject(); response.addProperty("op","document");
                response.add("document", GameDocument.JSON.toJsonTree(GameStore.load(text(j,"id"))));
                send(player,response);
            }
            case "save", "preview" -> {
                // Saving and previewing need gamemaster permission. A preview binds the entity
                // only when lorvifen_rpg_maker is loaded and the entity is supported.
                if(!author(player)) return;
                GameDocument d=GameDocument.read(j.get("document").toString());
                if(!checkAiEntity(player, d)) return;
                if(op.equals("save")) {
                    GameStore.save(d); notice(player,"saved",d.id);
                } else {
                    // The preview binds the entity only if the integration supports it; otherwise
                    // it runs without a live opponent.
                    Entity entity=j.has("entityId") ? player.level().getEntity(number(j,"entityId")) : null;
                    open(player, d, true, Minigames.loaded.test("lorvifen_rpg_maker") && NpcGameBindings.supports(entity) ? (LivingEntity)entity : null);
                }
            }
            default -> {}
            }
        } catch(Exception ex) { notice(player,"invalid",ex instanceof IllegalArgumentException ? ex.getMessage() : "document"); }
    }

    /**
     * Authoring operations require gamemaster permission; a refusal also tells the player.
     */
    private static boolean author(ServerPlayer p) {
        if(p.permissions().hasPermission(Permissions.COMMANDS_GAMEMASTER)) return true;
        message(p,"permission"); return false;
    }

    /**
     * Splits a long id list into packets. Each id costs its quoted JSON length plus one separator
     * on top of 256 for the envelope, and a batch is flushed before it would pass 64512. Example:
     * 100-character ids cost 103 each, so 623 fit (64425) and the 624th starts a new batch. Only
     * the first batch has append false.
     */
    private static void sendIds(ServerPlayer p, String op, String type, List<String> ids) {
        JsonArray all=new JsonArray();
        int bytes=256, part=0; boolean sent=false;
        for(String id : ids) {
            int size=new JsonPrimitive(id).toString().length()+1;
            if(bytes+size>64512 && !all.isEmpty()) {
                sendIdsBatch(p,op,type,all,part++>0); all=new JsonArray(); bytes=256; sent=true;
            }
            all.add(id); bytes+=size;
        }
        // An empty list still sends one empty batch so the client always gets a reply.
        if(!sent || !all.isEmpty()) sendIdsBatch(p,op,type,all,part>0);
    }
    private static void sendIdsBatch(ServerPlayer p, String op, String type, JsonArray ids, boolean append) {
        JsonObject response=new JsonObject(); response.addProperty("op",op); response.addProperty("type",type);
        response.addProperty("append",append); response.add("ids",ids); send(p,response);
    }

    /**
     * Sends the player's view and then acknowledges it to the engine; "open" also carries the
     * document, layout, seed, animated cards and opponent, while "state" carries only the view.
     */
    private static void snapshot(ServerPlayer p, Session s, String op) {
        // World slots are shown only by the table; no document, layout or
        // opponent data is sent to the client.
        if(worldSlots(s)) {
            // World slots send nothing to the client and only update the table.
            if(s.table!=null)
                s.table.update(s.engine.document, s.engine.view(), s.action, s.actionStamp);
            s.engine.acknowledgeSnapshot();
            if(s.engine.done()) s.finalSent=true;
            return;
        }
        // While a deck is being prepared, the player's decks are attached again so the view lists
        // current ones.
        if(s.engine.preparingDeck())
            MwentPlayerDecks.attach(p, s.engine, false);
        JsonObject j=new JsonObject(); j.addProperty("op",op); j.addProperty("session",s.id.toString());
        j.addProperty("preview",s.preview); j.add("view",s.engine.snapshot(op.equals("open")));
        // Tells the client whether a stored round is still waiting to be claimed for this session;
        // previews always report false.
        if(s.engine.roulette()) j.getAsJsonObject("view").addProperty(
            "roulettePending", !s.preview && RouletteRounds.pending(p, s.id));
        if(op.equals("open")) {
            if(s.engine.battle()) j.addProperty("field_seed", s.fieldSeed);
            j.add("animated_cards", GameDocument.JSON.toJsonTree(s.animatedCards));
            j.add("document", GameDocument.JSON.toJsonTree(s.engine.document));
            j.add("layout", s.layout);
            if(s.opponent != null || s.engine.battle())
                j.add("opponent",opponent(s.opponent, s.engine.document));
        }
        // Recording the snake step count here is what tick compares against to trigger an extra
        // snapshot.
        send(p,j); s.snakeStepSent=s.engine.snakeSteps();
        // The table is updated on open, every fourth update, and right after
        // an action in this tick.
        if(s.table!=null && (op.equals("open") || s.updates%4==0
            || s.actionStamp == p.level().getGameTime()))
            s.table.update(s.engine.document, s.engine.view(), s.action, s.actionStamp);
        s.engine.acknowledgeSnapshot();
        // Marks the finished state as delivered so tick does not resend it.
        if(s.engine.done()) s.finalSent=true;
    }
    private static void send(ServerPlayer p, JsonObject j) { Minigames.sendPacket(p,new GamePacket(j.toString())); }

    /**
     * Called when a stored roulette round changes; only a finished draw with an open screen is
     * refreshed.
     */
    public static void rouletteReceiptChanged(ServerPlayer player) {
        Session s=SESSIONS.get(player.getUUID());
        // A finished draw with an open screen is refreshed when its receipt
        // changes.
        if(s!=null && s.engine.roulette() && s.engine.done() && !s.detached)
            snapshot(player, s, "state");
    }

    private static void message(ServerPlayer p, String key) { notice(p,key,""); }
    /**
     * Reports in chat and also as a "notice" packet for the open screen; a null detail becomes
     * empty.
     */
    private static void notice(ServerPlayer p, String key, String detail) {
        p.sendSystemMessage(Component.translatable("message.lorvifen_minigames."+key, detail == null ? "" : detail));
        JsonObject j=new JsonObject(); j.addProperty("op","notice"); j.addProperty("key",key); j.addProperty("detail",detail == null ? "" : detail); send(p,j);
    }

    /**
     * Missing or non-primitive values read as an empty string.
     */
    public static String text(JsonObject j, String key) {
        return j.has(key) && j.get(key).isJsonPrimitive() ? j.get(key).getAsString() : "";
    }
    /**
     * A missing key reads as 0; a non-numeric value throws, which receive turns into an "invalid"
     * notice.
     */
    private static int number(JsonObject j, String key) { return j.has(key) ? j.get(key).getAsInt() : 0; }
}
