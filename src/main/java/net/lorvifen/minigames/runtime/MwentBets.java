/*
 * Keeps a ledger of betting rounds in a JSON file in the world folder and settles player wagers
 * against it. A round moves from open to running to finished, and a finished round has a winner
 * from -2 to 1. Stakes are held in escrow as "mwent_bet" receipts in each player's reward data.
 * grant() pays a receipt once its round has finished or the bet was cancelled. The ledger is
 * static state tied to one server: it is reloaded when the server changes, and every change is
 * written back immediately.
 */
package net.lorvifen.minigames.runtime;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.lorvifen.minigames.Minigames;
import net.lorvifen.minigames.model.GameDocument;
import net.lorvifen.minigames.model.MobBattleConfig;
import net.lorvifen.minigames.model.MwentBetRules;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.storage.LevelResource;

public final class MwentBets {
    private static final class Round {
        String state = "open";
        /**
         * -2 is the void outcome, used for cancelled rounds and for rounds interrupted by a
         * reload.
         */
        int winner = -2;
    }

    private static MinecraftServer loadedServer;
    private static Map<String, Round> rounds;
    private static boolean dirty;

    private static Path file(MinecraftServer s) {
        return s.getWorldPath(LevelResource.ROOT).resolve("data/lorvifen_minigames/mwent_bets.json");
    }

    private static void load(MinecraftServer s) throws IOException {
        // When this server's ledger is already in memory, a pending write left by an earlier
        // failed save is retried here.
        if (loadedServer == s && rounds != null) {
            if (dirty) save(s);
            return;
        }
        Path path = file(s);
        Map<String, Round> read = new LinkedHashMap<>();
        if (Files.exists(path)) {
            JsonObject json = JsonParser.parseString(Files.readString(path)).getAsJsonObject();
            // Ledgers with more than 100,000 rounds are refused, matching the cap in open().
            if (json.size() > 100_000) throw new IOException("mwent bet ledger limit");
            for (Map.Entry<String, JsonElement> entry : json.entrySet()) {
                // Each key must parse as a UUID, otherwise an IllegalArgumentException aborts the
                // load.
                UUID.fromString(entry.getKey());
                Round r = GameDocument.JSON.fromJson(entry.getValue(), Round.class);
                // Any entry with an unknown state or a winner outside -2 to 1 rejects the whole
                // file.
                if (r == null || !Set.of("open", "running", "finished").contains(r.state)
                        || r.winner < -2 || r.winner > 1) {
                    throw new IOException("mwent bet ledger");
                }
                // Rounds still open or running in the stored ledger are settled as void.
                if (!r.state.equals("finished")) { r.state = "finished"; r.winner = -2; }
                read.put(entry.getKey(), r);
            }
        }
        // The new state is installed and then saved at once, so rounds voided during loading are
        // stored as finished.
        loadedServer = s;
        rounds = read;
        save(s);
    }

    private static void save(MinecraftServer s) throws IOException {
        // The dirty flag is set before writing, so a write that throws leaves it true and the next
        // load() tries again.
        dirty = true;
        Path path = file(s);
        Files.createDirectories(path.getParent());
        // Writes to a temporary sibling file and moves it over the ledger. If the filesystem
        // cannot move atomically, it falls back to a plain replace.
        Path temp = path.resolveSibling("mwent_bets.json.tmp");
        Files.writeString(temp, GameDocument.JSON.toJson(rounds));
        try {
            Files.move(temp, path, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException ex) {
            Files.move(temp, path, StandardCopyOption.REPLACE_EXISTING);
        }
        dirty = false;
    }

    public static String open(MinecraftServer s) throws IOException {
        load(s);
        if (rounds.size() >= 100_000) throw new IOException("mwent bet ledger full");
        String id = UUID.randomUUID().toString();
        rounds.put(id, new Round());
        save(s);
        return id;
    }

    /**
     * Any load or lookup failure counts as not accepting bets.
     */
    public static boolean accepting(MinecraftServer s, String id) {
        try {
            load(s);
            Round r = rounds.get(id);
            return r != null && r.state.equals("open");
        } catch (IOException | RuntimeException ex) {
            return false;
        }
    }

    /**
     * A null id is ignored. Only an open round can be locked to running, and any other state
     * throws.
     */
    public static void lock(MinecraftServer s, String id) throws IOException {
        if (id == null) return;
        load(s);
        Round r = rounds.get(id);
        if (r == null || !r.state.equals("open")) throw new IOException("mwent bet round closed");
        r.state = "running";
        save(s);
    }

    public static void finish(MinecraftServer s, String id, int winner) throws IOException {
        if (id == null) return;
        load(s);
        Round r = rounds.get(id);
        if (r == null) throw new IOException("mwent bet round missing");
        // Finishing an already finished round is a silent no-op, and this check runs before the
        // winner is validated.
        if (r.state.equals("finished")) return;
        if (winner < -2 || winner > 1) throw new IllegalArgumentException("winner");
        r.state = "finished";
        r.winner = winner;
        save(s);
    }

    /**
     * Voids every unfinished round and saves the ledger. The in-memory state is always dropped
     * afterwards, so the next load() reads from disk.
     */
    public static void cancelAll() {
        if (loadedServer == null || rounds == null) return;
        try {
            for (Round r : rounds.values()) {
                if (!r.state.equals("finished")) {
                    r.state = "finished";
                    r.winner = -2;
                }
            }
            save(loadedServer);
        } catch (IOException ex) {
            Minigames.LOG.error("Could not commit MWENT wager cancellation", ex);
        } finally {
            loadedServer = null;
            rounds = null;
        }
    }

    /**
     * Parses the player's reward data as a JSON array and returns the first bet receipt, matching
     * the round only when one is given. Parse errors return null.
     */
    public static JsonObject receipt(ServerPlayer p, String round) {
        try {
            String text = ((RewardPlayerData) p).minigames$rewards();
            if (text.isEmpty()) return null;
            for (JsonElement value : JsonParser.parseString(text).getAsJsonArray()) {
                JsonObject j = value.getAsJsonObject();
                if (j.has("type") && j.get("type").getAsString().equals("mwent_bet")
                        && (round == null || j.get("round").getAsString().equals(round))) return j;
            }
        } catch (RuntimeException ex) {
            return null;
        }
        return null;
    }

    public static boolean place(ServerPlayer p, String round, MobBattleConfig c, int side, int stake)
            throws IOException {
        // Rejects dead or spectating players, a side other than 0 or 1, a stake outside the
        // configured range, disabled betting, and rounds that are not open.
        if (!p.isAlive() || p.isSpectator() || side < 0 || side > 1
                || stake < c.bettingMin || stake > c.bettingMax || !c.bettingEnabled
                || !accepting(p.level().getServer(), round)) return false;
        JsonObject j = new JsonObject();
        j.addProperty("type", "mwent_bet");
        j.addProperty("round", round);
        j.addProperty("player", p.getUUID().toString());
        j.addProperty("side", side);
        j.addProperty("stake", stake);
        j.addProperty("count", stake);
        j.addProperty("item", c.bettingItem);
        // The bet is recorded only if RewardQueue manages to escrow that many items together with
        // the receipt.
        return RewardQueue.escrowItem(p, j, c.bettingItem, stake);
    }

    public static boolean cancel(ServerPlayer p, String round) throws IOException {
        // Cancelling is allowed only while the round is still open and the player's rewards are
        // not currently being saved.
        if (!accepting(p.level().getServer(), round) || RewardQueue.saving(p)) return false;
        String text = ((RewardPlayerData) p).minigames$rewards();
        if (text.isEmpty()) return false;
        JsonArray entries = JsonParser.parseString(text).getAsJsonArray();
        boolean changed = false;
        for (JsonElement entry : entries) {
            JsonObject j = entry.getAsJsonObject();
            // Marks every receipt for this round as cancelled, rather than removing it, so it is
            // later settled as void.
            if (j.get("type").getAsString().equals("mwent_bet") && j.get("round").getAsString().equals(round)) {
                j.addProperty("cancelled", true);
                changed = true;
            }
        }
        if (changed) {
            ((RewardPlayerData) p).minigames$rewards(GameDocument.JSON.toJson(entries));
            // The modified reward data is persisted before RewardQueue.claim runs.
            RouletteRounds.persist(p);
            RewardQueue.claim(p);
        }
        return changed;
    }

    public static boolean grant(ServerPlayer p, JsonObject receipt) {
        try {
            load(p.level().getServer());
            // A receipt is honoured only for the player it names.
            if (!p.getUUID().toString().equals(receipt.get("player").getAsString())) return false;
            Round round = rounds.get(receipt.get("round").getAsString());
            boolean cancelled = receipt.has("cancelled") && receipt.get("cancelled").getAsBoolean();
            // An uncancelled bet on a round that is still open or running stays pending, and
            // returns false.
            if (!cancelled && round != null && !round.state.equals("finished")) return false;
            // A cancelled bet, or a bet whose round is no longer in the ledger, is settled with
            // winner -2.
            int winner = cancelled || round == null ? -2 : round.winner;
            int amount = MwentBetRules.payout(
                    receipt.get("stake").getAsInt(), receipt.get("side").getAsInt(), winner);
            // A zero payout skips the item grant but still sends the settlement message and
            // returns true. A failed grant returns false.
            if (amount > 0 && !RewardDelivery.grantItem(p,
                    RewardService.stack(receipt.get("item").getAsString(), amount))) return false;
            p.sendSystemMessage(Component.translatable("message.lorvifen_minigames.table_bet_settled", amount,
                    RewardService.stack(receipt.get("item").getAsString(), 1).getHoverName()));
            return true;
        } catch (IOException | RuntimeException ex) {
            // Any error is logged and false is returned, so the receipt is left for a later
            // attempt.
            Minigames.LOG.warn("MWENT wager retained for {}", p.getUUID(), ex);
            return false;
        }
    }

    private MwentBets() {
    }
}
