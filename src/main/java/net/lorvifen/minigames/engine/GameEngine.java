/*
 * Runs one minigame from a GameDocument and a seed, so the same seed and inputs replay the same
 * game. The constructor copies the document, draws shared random values and creates at most one
 * rule object for the type. input and tick then forward, in a fixed priority, to the tutorial,
 * that rule object or the built-in monty, slots and memory logic. All state lives in one GameView
 * that the rules mutate; view returns a deep copy and snapshot returns a JSON tree, with card
 * definitions added only on request.
 */
package net.lorvifen.minigames.engine;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Random;

import net.lorvifen.minigames.model.GameDocument;
import net.lorvifen.minigames.model.MobCardCatalog;
import net.lorvifen.minigames.model.MobDeckEnvironment;
import net.lorvifen.minigames.model.MobPlayerDeck;

/** Deterministic engine driving a game from its document and a seed. */
public final class GameEngine {
    /** Card definitions are excluded from regular state serialization. */
    private static final Gson STATE_JSON = GameDocument.JSON.newBuilder()
            .addSerializationExclusionStrategy(new ExclusionStrategy() {
                @Override
                public boolean shouldSkipField(FieldAttributes field) {
                    // Skips only fields declared on MobBattleView whose names are in
                    // DEFINITION_FIELDS; every other field and class is written.
                    return field.getDeclaringClass() == MobBattleView.class
                            && MobBattleView.DEFINITION_FIELDS.contains(field.getName());
                }

                @Override
                public boolean shouldSkipClass(Class<?> type) {
                    return false;
                }
            }).create();

    /**
     * Set only for battles: the definition fields of the initial battle view, captured once and
     * added back into snapshots on request.
     */
    private JsonObject cardDefinitions;

    public final GameDocument document;
    private final Random random;
    private final GameView view = new GameView();
    private final int[] cards;
    private final ArcadeRules arcade;
    private final ShootingRules shooting;
    private final MobBattleRules battle;
    private final RouletteRules roulette;
    private final SnakeRules snake;
    private final RussianRouletteRules russianRoulette;
    private MobBattleTutorial tutorial;
    private final int prize;
    /**
     * first and second hold the flipped memory cards, with -1 meaning none; delay counts down
     * pauses; elapsed counts clock ticks and drives the slots timing.
     */
    private int first = -1, second = -1, delay, elapsed;

    public GameEngine(GameDocument source, long seed) {
        this(source, seed, MobDeckEnvironment.VANILLA);
    }

    public GameEngine(GameDocument source, long seed, MobDeckEnvironment environment) {
        // The rules receive this copy rather than the caller's document.
        document = source.copy();
        random = new Random(seed);
        // Converts seconds to ticks at 20 per second.
        view.ticksLeft = source.seconds * 20;
        // The prize door is drawn for every type, so each game consumes the same first random
        // value before the deck shuffle and the rule setup.
        prize = random.nextInt(source.doors);
        cards = new int[source.rows * source.columns];
        List<Integer> deck = new ArrayList<>();
        // Each index appears twice, which forms the memory pairs; for example, a 4x3 grid holds
        // indices 0..5 twice each.
        for (int i = 0; i < cards.length / 2; i++) { deck.add(i); deck.add(i); }
        Collections.shuffle(deck, random);
        for (int i = 0; i < cards.length; i++) cards[i] = deck.get(i);
        arcade = ArcadeRules.supports(source.type)
                ? new ArcadeRules(document, view, random) : null;
        shooting = source.type.equals("shooting")
                ? new ShootingRules(document, view, random) : null;
        battle = source.type.equals("mob_battle")
                ? new MobBattleRules(view, random, document.mobBattle, environment) : null;
        roulette = source.type.equals("roulette") ? new RouletteRules(document.roulette, view, random) : null;
        snake = source.type.equals("snake") ? new SnakeRules(document, view, random) : null;
        // A solo game seats one nameless player; tables with several seats run the rules directly.
        russianRoulette = source.type.equals("russian_roulette")
                ? new RussianRouletteRules(document, view, random, new String[] { "" }) : null;
        if (battle != null) {
            // Replaces the card list with an unmodifiable copy.
            view.battle.cards = List.copyOf(view.battle.cards);
            // Serialized with the full JSON instead of STATE_JSON, so the definition fields are
            // present to copy into cardDefinitions.
            JsonObject metadata = GameDocument.JSON.toJsonTree(view.battle).getAsJsonObject();
            cardDefinitions = new JsonObject();
            for (String key : MobBattleView.DEFINITION_FIELDS) cardDefinitions.add(key, metadata.get(key));
        }
        switch (source.type) {
            case "monty" -> { view.phase = "choose"; view.message = "choose"; view.visible = new int[source.doors]; }
            case "slots" -> { view.phase = "ready"; view.message = "pull_lever"; view.visible = new int[3]; reroll(); }
            case "memory" -> {
                view.phase = "reveal"; view.message = "remember"; view.visible = cards.clone();
                view.matched = new boolean[cards.length]; delay = source.revealTicks;
                // A revealTicks of 0 hides the cards at once.
                if (delay == 0) hideCards();
            }
            default -> { /* Other types are driven by their rule classes. */ }
        }
    }

    /**
     * The JSON round trip yields a deep copy without the definition fields; retainDefinitions then
     * receives the live battle view to fill them in on the copy.
     */
    public GameView view() { GameView copy = STATE_JSON.fromJson(STATE_JSON.toJson(view), GameView.class); if (copy.battle != null) copy.battle.retainDefinitions(view.battle); return copy; }
    public boolean done() { return view.done; }
    public String phase() { return view.phase; }
    public boolean battle() { return battle != null; }
    public boolean roulette() { return roulette != null; }
    /** The prize drawn at the start of a roulette game, or -1 for other games. */
    public int rouletteIndex() { return roulette == null ? -1 : roulette.selected(); }
    /** Moves made by the snake so far; 0 for other games. */
    public int snakeSteps() { return view.snake == null ? 0 : view.snake.steps; }
    public boolean tutorial() { return tutorial != null; }
    public boolean tutorialComplete() { return view.tutorial != null && view.tutorial.complete; }
    public int tutorialLesson() { return view.tutorial == null ? -1 : view.tutorial.lesson; }
    public boolean preparingDeck() { return battle != null && (view.phase.equals("deck_select") || view.phase.equals("deck_build")); }
    public MobCardCatalog battleCatalog() { return battle == null ? null : view.battle.catalog(); }
    public boolean preparePlayerDeck(int faction, int leader, List<Integer> cards, boolean owned) {
        return battle != null && battle.preparePlayerDeck(faction, leader, cards, owned);
    }
    public boolean npcAiReady() { return tutorial == null && battle != null && battle.aiReady(); }
    /** Runs the opponent AI unless a tutorial is active. */
    public boolean runNpcAi() { return tutorial == null && battle != null && battle.runAi(); }

    /**
     * Uses a fixed preset, easy difficulty, opponent faction 2 and seed 42, so each lesson starts
     * from the same board.
     */
    public static GameEngine tutorial(int lesson) {
        GameDocument document = GameDocument.preset("mob_battle");
        document.mobBattle.difficulty = "easy";
        document.mobBattle.opponentFaction = 2;
        GameEngine engine = new GameEngine(document, 42, MobDeckEnvironment.VANILLA);
        engine.tutorial = new MobBattleTutorial(engine.view, engine.battle, lesson);
        return engine;
    }

    /** Serializes the view, optionally adding the card definitions to the battle state. */
    public JsonObject snapshot(boolean fullDefinitions) {
        JsonObject data = STATE_JSON.toJsonTree(view).getAsJsonObject();
        // Adds deep copies so that callers can't alter the cached definitions.
        if (fullDefinitions && cardDefinitions != null) {
            cardDefinitions.entrySet().forEach(entry -> data.getAsJsonObject("battle").add(
                    entry.getKey(), entry.getValue().deepCopy()));
        }
        return data;
    }

    /** Clears the pending battle cues. */
    public void acknowledgeSnapshot() {
        if (view.battle != null) view.battle.cues.clear();
    }

    /** Passes the deck library to the battle rules. */
    public void deckLibrary(List<MobPlayerDeck.Resolved> decks, Map<Integer, Integer> owned, boolean table) {
        if (battle != null) battle.deckLibrary(decks, owned, table);
    }

    public void input(String action, int choice) {
        // The tutorial and the battle receive input even after the game is done; other types are
        // stopped by the done check.
        if (tutorial != null) { tutorial.input(action, choice); return; }
        if (battle != null) { battle.input(action, choice); return; }
        if (view.done) return;
        if (snake != null) { snake.input(action, choice); return; }
        // A solo table acts as seat 0.
        if (russianRoulette != null) { russianRoulette.input(0, action); return; }
        if (shooting != null) { shooting.input(action, choice); return; }
        if (arcade != null) { arcade.input(action, choice); return; }
        switch (document.type) {
            case "monty" -> {
                if (!action.equals("choose") || choice < 0 || choice >= document.doors) return;
                if (view.phase.equals("choose")) {
                    view.selected = choice;
                    List<Integer> goats = new ArrayList<>();
                    // The candidates to open are every door except the chosen one and the prize.
                    for (int i = 0; i < document.doors; i++) if (i != choice && i != prize) goats.add(i);
                    Collections.shuffle(goats, random);
                    // Opens doors-2 of them, leaving the choice and one other door closed. For
                    // example, with 3 doors, choice 0 and prize 2, only door 1 opens; if the
                    // choice is the prize, the door left closed is a random goat.
                    for (int i = 0; i < document.doors - 2; i++) view.visible[goats.get(i)] = 1;
                    view.phase = "switch"; view.message = "switch";
                } else if (view.phase.equals("switch") && view.visible[choice] == 0) {
                    // The second pick must be a still-closed door; visible marks an opened goat
                    // with 1 and the revealed prize with 2.
                    view.selected = choice; view.visible[prize] = 2;
                    finish(choice == prize ? 100 : 0, choice == prize ? "win" : "lose");
                }
            }
            case "slots" -> {
                // Pulling starts a 12-tick lever animation; tick switches to spin when it ends.
                if (action.equals("pull") && view.phase.equals("ready")) { view.phase = "pull"; view.message = "pulling"; delay = 12; return; }
                if (!view.phase.equals("spin")) return;
                // In automatic mode the stops come from stopTicks instead.
                if (!document.automatic && action.equals("stop") && choice >= 0 && choice < 3)
                    view.stopped[choice] = true;
                settleSlots();
            }
            case "memory" -> {
                // Rejects matched cards, the already-flipped first card and every flip outside the
                // play phase, including during the mismatch pause.
                if (!action.equals("flip") || !view.phase.equals("play") || choice < 0
                        || choice >= cards.length || view.matched[choice] || choice == first) return;
                view.visible[choice] = cards[choice];
                if (first < 0) { first = choice; return; }
                second = choice;
                if (cards[first] == cards[second]) {
                    view.matched[first] = view.matched[second] = true; first = second = -1;
                    // Counts matched cards rather than pairs, so the score is the matched share;
                    // for example, 4 of 12 cards give 33.
                    int pairs = 0; for (boolean matched : view.matched) if (matched) pairs++;
                    view.score = 100 * pairs / cards.length; view.message = "match";
                    if (pairs == cards.length) finish(100, "win");
                } else { delay = document.mismatchTicks; view.phase = "mismatch"; view.message = "mismatch"; }
            }
            default -> { /* Other types are driven by their rule classes. */ }
        }
    }

    public void tick() { tick(true); }

    /** Advances the game by one tick; allowNpcAi lets the battle run its opponent AI. */
    public void tick(boolean allowNpcAi) {
        // The tutorial runs without the done check or the clock.
        if (tutorial != null) { tutorial.tick(); return; }
        if (view.done) return;
        // These rules keep view.ticksLeft themselves, so they run before the clock below.
        if (roulette != null) { roulette.tick(); return; }
        if (snake != null) { snake.tick(); return; }
        if (russianRoulette != null) { russianRoulette.tick(); return; }
        if (document.type.equals("slots")) {
            // Slots don't spend the clock before the spin, so elapsed and ticksLeft start counting
            // only in the spin phase.
            if (view.phase.equals("ready")) return;
            if (view.phase.equals("pull")) {
                view.animationTicks++;
                if (--delay <= 0) { view.phase = "spin"; view.message = "spinning"; }
                return;
            }
        }
        elapsed++;
        view.ticksLeft--;
        if (view.ticksLeft <= 0) {
            // Highlow and battle score 0 on a timeout; other games keep their current score.
            finish(document.type.equals("highlow") || battle != null ? 0 : view.score, "time_over");
            return;
        }
        if (battle != null) { battle.tick(allowNpcAi); return; }
        if (shooting != null) { shooting.tick(); return; }
        if (arcade != null) { arcade.tick(); return; }
        switch (document.type) {
            case "slots" -> {
                // Unstopped reels reroll once every spinTicks ticks of the spin.
                if (elapsed % document.spinTicks == 0) reroll();
                // elapsed counts from the start of the spin, so stopTicks are measured from there.
                if (document.automatic) for (int i = 0; i < 3; i++)
                    if (elapsed >= document.stopTicks[i]) view.stopped[i] = true;
                settleSlots();
            }
            case "memory" -> {
                if (view.phase.equals("reveal") && --delay <= 0) hideCards();
                else if (view.phase.equals("mismatch") && --delay <= 0) {
                    // After the pause both mismatched cards are turned face down again, and
                    // another pair can be flipped.
                    view.visible[first] = view.visible[second] = -1; first = second = -1; view.phase = "play";
                }
            }
            default -> { /* Other types are driven by their rule classes. */ }
        }
    }

    /** Ends a running game with no score. */
    public void abandon() {
        // A finished game keeps its result.
        if (view.done) return;
        view.done = true;
        view.score = 0;
        view.phase = "abandoned";
        view.message = "abandoned";
    }

    private void hideCards() { Arrays.fill(view.visible, -1); view.phase = "play"; view.message = "find_pairs"; }

    private void reroll() {
        // Stopped reels keep their symbol.
        for (int i = 0; i < 3; i++) if (!view.stopped[i])
            view.visible[i] = random.nextInt(document.symbols.size());
    }

    private void settleSlots() {
        // Nothing is decided until all three reels have stopped.
        if (!view.stopped[0] || !view.stopped[1] || !view.stopped[2]) return;
        boolean win = view.visible[0] == view.visible[1] && view.visible[1] == view.visible[2];
        view.symbol = win ? view.visible[0] : -1; finish(win ? 100 : 0, win ? "win" : "lose");
    }

    private void finish(int score, String message) {
        view.score = score; view.done = true; view.phase = "finished"; view.message = message;
    }
}
