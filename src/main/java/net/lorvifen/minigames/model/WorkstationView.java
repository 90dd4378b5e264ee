/*
 * Holds what a client needs to draw one workstation: the game type, phase, visible cell values
 * with per-cell change stamps, slot reel timing and roulette sectors. of copies a game document
 * and engine view into a fresh instance and validates it. follow can then carry timing forward
 * from the prior view of the same game, so unchanged cells and running reels keep their earlier
 * stamps. validate bounds sizes and ranges, and value and symbol read cells with fallbacks.
 */
package net.lorvifen.minigames.model;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.IntStream;

import net.lorvifen.minigames.engine.GameView;

/** Timed presentation snapshot for one workstation. */
public final class WorkstationView {
    /**
     * A fresh instance starts as an idle empty game with no cells; of overwrites these from the
     * document and engine view.
     */
    public String game = "empty", phase = "idle", action = ""; public int[] visible = new int[0];
    public long[] changed = new long[0]; public boolean[] stopped = new boolean[0]; public List<String> symbols = List.of();
    public int cursor, shotResult; public long stamp, phaseStart, actionStamp; public boolean done;
    /**
     * A stamp of -1 marks reel timing that has not started or stopped; validate requires exactly
     * three stops and three starting symbols from 0 to 99.
     */
    public long reelStart = -1, reelStops[] = {-1, -1, -1}; public int reelInitial[] = new int[3];
    /**
     * rouletteWinner stays -1 until the game is done, and rouletteWeights holds one weight per
     * sector, matching symbols.
     */
    public double rouletteAngle; public int rouletteWinner = -1, rouletteWeights[] = new int[0];

    /** Builds a client display from the common engine state. */
    public static WorkstationView of(GameDocument d, GameView v, long stamp, String action, long actionStamp) {
        WorkstationView r = new WorkstationView(); r.game = d.type; r.phase = v.phase;
        // Every change stamp is set 20 before the view stamp, so no cell counts as changed at this
        // stamp until follow sees a different value.
        r.visible = v.visible.clone(); r.changed = new long[v.visible.length]; Arrays.fill(r.changed, stamp - 20L); r.stopped = v.stopped.clone(); r.cursor = v.cursor; r.shotResult = v.shotResult;
        // Only the four known action names are kept; any other action becomes the empty string.
        r.done = v.done; r.stamp = stamp; r.phaseStart = stamp; r.symbols = List.copyOf(d.symbols); r.action = Set.of("higher","lower","shoot","stop").contains(action) ? action : ""; r.actionStamp = actionStamp;
        // For roulette the symbols are replaced by one item id per prize: pokemon and drm prizes
        // show fixed item ids, and other prizes show their own id.
        if (d.type.equals("roulette")) { r.symbols = d.roulette.prizes.stream().map(p -> p.type.equals("pokemon") ? "cobblemon:poke_ball" : p.type.equals("drm") ? "minecraft:command_block" : p.id).toList();
            // Weights are read by prize index, so display sector i matches prize i.
            r.rouletteWeights = IntStream.range(0, d.roulette.prizes.size()).map(d.roulette::weight).toArray(); r.rouletteAngle = v.rouletteAngle; r.rouletteWinner = v.done ? v.roulettePrize : -1; }
        r.validate(); return r;
    }

    /** Creates an idle roulette display for the given configuration. */
    public static WorkstationView rouletteIdle(RouletteConfig config) {
        // Runs of on a fresh engine view with stamp 0, then forces the idle phase whatever that
        // view reports.
        GameDocument d = GameDocument.preset("roulette"); d.roulette = config; WorkstationView view = of(d, new GameView(), 0, "", 0); view.phase = "idle"; return view;
    }

    /** Rejects out-of-range display values. */
    public void validate() {
        WorkstationAssets.model(game);
        // This runs for every game, not only slots, so the reel fields must stay in range even
        // when unused.
        if (reelStart < -1 || reelStops == null || reelStops.length != 3 || reelInitial == null || reelInitial.length != 3 || Arrays.stream(reelStops).anyMatch(t -> t < -1) || Arrays.stream(reelInitial).anyMatch(v -> v < 0 || v > 99))
            throw new IllegalArgumentException("slot reel display");
        // Double.isFinite rejects NaN, which would pass the range comparisons; with at most 12
        // sectors, a winner index runs from -1 to 11.
        if (!Double.isFinite(rouletteAngle) || rouletteAngle < 0 || rouletteAngle > 2160 || rouletteWeights == null || rouletteWeights.length > 12 || rouletteWinner < -1 || rouletteWinner >= 12)
            throw new IllegalArgumentException("roulette display");
        // A roulette needs 2 to 12 sectors, one weight per symbol, and each weight from 1 to
        // 10000.
        if (game.equals("roulette") && (rouletteWeights.length < 2 || rouletteWeights.length != symbols.size() || Arrays.stream(rouletteWeights).anyMatch(w -> w < 1 || w > 10_000)))
            throw new IllegalArgumentException("roulette sectors");
        if (visible == null || visible.length > 100 || changed == null || changed.length != visible.length || stopped == null || stopped.length > 3 || symbols == null || symbols.size() > 100 || phase == null || phase.length() > 32 || action == null || action.length() > 16 || cursor < 0 || cursor > 1000)
            throw new IllegalArgumentException("workstation view");
        // Each symbol must be a lowercase namespace:path id of at most 128 characters.
        for (String symbol : symbols) if (symbol == null || symbol.length() > 128 || !symbol.matches("[a-z0-9_.-]+:[a-z0-9_./-]+")) throw new IllegalArgumentException("workstation symbol");
    }

    /** Reads a visible value, or the fallback when the index is out of range. */
    public int value(int i, int fallback) { return i >= 0 && i < visible.length ? visible[i] : fallback; }

    /** Carries timing over from the previous view of the same game. */
    public void follow(WorkstationView previous) {
        // This happens only within the same game: phaseStart is kept while the phase is unchanged,
        // and each cell keeps its old change stamp unless its value differs. For example, previous
        // values [3,5] with stamps [100,100] and new values [3,7] at stamp 250 give [100,250].
        boolean same = game.equals(previous.game); if (same) { if (phase.equals(previous.phase)) phaseStart = previous.phaseStart;
            for (int i = 0; i < visible.length && i < previous.visible.length; i++) changed[i] = visible[i] == previous.visible[i] ? previous.changed[i] : stamp; }
        if (!game.equals("slots")) return;
        // Before a pull the reels are reset to unset, and the current cell values, with negatives
        // raised to 0, become the starting symbols.
        if (phase.equals("ready") || phase.equals("pull")) { reelStart = -1; Arrays.fill(reelStops, -1); for (int i = 0; i < 3; i++) reelInitial[i] = Math.max(0, value(i, 0)); }
        else if (phase.equals("spin") || done || phase.equals("finished") || phase.equals("abandoned")) {
            // A spin already running in the same game keeps its start stamp; otherwise the spin
            // starts at this view's stamp.
            reelStart = same && previous.reelStart >= 0 ? previous.reelStart : stamp;
            // Starting symbols come from the running spin, else from the previous view's cells so
            // the reel starts where the prior frame showed it, else from the current cells.
            for (int i = 0; i < 3; i++) { reelInitial[i] = same && previous.reelStart >= 0 ? previous.reelInitial[i] : Math.max(0, same ? previous.value(i, value(i, 0)) : value(i, 0));
                // A reel stops when its stopped flag is set or the round is over, and later views
                // keep its first stop stamp.
                if (done || phase.equals("finished") || phase.equals("abandoned") || (i < stopped.length && stopped[i])) reelStops[i] = same && previous.reelStops[i] >= 0 ? previous.reelStops[i] : stamp; }
        }
    }

    /**
     * Cell values index into symbols; an absent cell or an index outside symbols draws
     * minecraft:air.
     */
    public String symbol(int i) { int id = value(i, -1); return id >= 0 && id < symbols.size() ? symbols.get(id) : "minecraft:air"; }
}
