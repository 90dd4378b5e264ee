/*
 * Runs a single card battle between a local player and a computer opponent, from deck choice
 * through at most three rounds, and keeps the outcome in the shared GameView. The game.phase
 * string routes every action to its handler: input() applies player actions, and tick() runs the
 * countdowns and lets the AI move. The phases run from deck_select to deck_build, then mulligan,
 * then battle, then round_end, until the match is finished. Both sides share one MobBattleView;
 * the draw piles and the opponent's hand live here and are mirrored into it by counts() after most
 * changes. Turn, pass and round flow goes through beginTurn, endTurn, finishPass, endRound and
 * nextRound, and the helper classes do the card effects.
 */
package net.lorvifen.minigames.engine;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeSet;

import net.lorvifen.minigames.model.MobBattleConfig;
import net.lorvifen.minigames.model.MobBattleEmotes;
import net.lorvifen.minigames.model.MobCards;
import net.lorvifen.minigames.model.MobCustomCards;
import net.lorvifen.minigames.model.MobDeckEnvironment;
import net.lorvifen.minigames.model.MobDeckRecipes;
import net.lorvifen.minigames.model.MobDrmCards;
import net.lorvifen.minigames.model.MobFactions;
import net.lorvifen.minigames.model.MobLeaders;
import net.lorvifen.minigames.model.MobOptionalDecks;
import net.lorvifen.minigames.model.MobPlayerDeck;

public final class MobBattleRules {
    /**
     * HAND_LIMIT caps hand size in draw() and drawRound().
     */
    public static final int ROW_LIMIT = 9, HAND_LIMIT = 10;
    /**
     * All durations are tick counts. The first mulligan lasts INITIAL_REDRAW_TICKS = 400 + 40 + 40
     * = 480 ticks, which is 80 more than the REDRAW_TICKS given to later mulligans.
     */
    public static final int TURN_TICKS = 1_200, REDRAW_TICKS = 400,
        COIN_TOSS_FLIGHT_TICKS = 40, COIN_TOSS_RESULT_TICKS = 40,
        COIN_TOSS_TICKS = COIN_TOSS_FLIGHT_TICKS + COIN_TOSS_RESULT_TICKS,
        INITIAL_REDRAW_TICKS = REDRAW_TICKS + COIN_TOSS_TICKS;
    /**
     * Length of the round_end pause before tick() starts the next round on its own.
     */
    public static final int ROUND_PAUSE_TICKS = 100;

    private final GameView game;
    private final MobBattleView view;
    private final Random random;
    private final MobBattleConfig config;
    private final MobDeckEnvironment environment;
    private final List<Integer> npcFactions;
    /**
     * Player draw pile, opponent draw pile and opponent hand. redrawn holds the cards the player's
     * mulligan sets aside until "ready". The first three are handed to the view as the same list
     * objects, so the view always sees their current contents.
     */
    private final List<Integer> deck = new ArrayList<>(), enemyDeck = new ArrayList<>(), enemyHand = new ArrayList<>(), redrawn = new ArrayList<>();
    /**
     * aiDelay is set to 8 at each turn start and after each AI step, and counts down once per
     * battle tick before the AI may act again. enemyRedraws is the opponent's mulligan allowance.
     * emoteCooldown blocks emotes for 40 ticks after each one.
     */
    private int aiDelay, enemyRedraws, emoteCooldown;

    public MobBattleRules(GameView game, Random random) {
        this(game, random, new MobBattleConfig());
    }
    public MobBattleRules(GameView game, Random random, MobBattleConfig config) {
        this(game, random, config, MobDeckEnvironment.VANILLA);
    }
    /**
     * Builds the view, works out which decks and opponents the environment allows, and leaves the
     * game in deck_select. The stratagem choice and difficulty are taken from the caller's config;
     * the cards and decks come from the prepared config returned by MobOptionalDecks.prepare.
     */
    public MobBattleRules(GameView game, Random random, MobBattleConfig config, MobDeckEnvironment environment) {
        this.game = game;
        view = new MobBattleView();
        this.random = random;
        this.environment = environment;
        view.stratagemChoice = view.enemyStratagemChoice = config.stratagem;
        config.validate();
        var prepared = MobOptionalDecks.prepare(config, environment);
        this.config = prepared.config();
        view.cards = MobCustomCards.merge(this.config.cards);
        view.optionalDecks = prepared.choices();
        view.difficulty = config.difficulty;
        // Card ids the environment marks unavailable are recorded so the deck builder can hide
        // them or flag them.
        for (var card : view.catalog().cards()) if (!environment.available(card))
            view.unavailableCards.add(card.id());
        // deckMissing is keyed faction * 4 + recipe, where recipe 0 is the configured deck and 1
        // to 3 are built-in recipes. For example, faction 2 with recipe 3 is stored under 11.
        for (int faction : MobFactions.PLAYABLE) for (int recipe = 0; recipe < 4; recipe++) {
            var source = recipe == 0 ? this.config.deck(faction) : MobDeckRecipes.deck(faction, recipe);
            view.deckMissing.put(faction * 4 + recipe, environment.missing(view.catalog(), source));
        }
        this.npcFactions = new ArrayList<>();
        // A faction can be an opponent only when it matches opponentFaction (a negative value
        // allows all) and has at least one usable NPC deck.
        for (int faction : MobFactions.PLAYABLE) {
            if (config.opponentFaction >= 0 && config.opponentFaction != faction || npcOptions(faction).isEmpty()) continue;
            npcFactions.add(faction);
        }
        // When no opponent faction qualifies, opponentMissing collects the sorted union of the
        // cards missing from each eligible faction's NPC base deck. start_battle then stays
        // blocked because npcFactions is empty.
        if (npcFactions.isEmpty()) {
            var missing = new TreeSet<String>();
            for (int faction : MobFactions.PLAYABLE) if (config.opponentFaction < 0 || config.opponentFaction == faction)
                missing.addAll(environment.missing(view.catalog(), npcBase(faction)));
            view.opponentMissing = List.copyOf(missing);
        }
        view.authoredDeck = deck;
        view.authoredEnemyDeck = enemyDeck;
        view.authoredEnemyHand = enemyHand;
        game.battle = view;
        game.phase = "deck_select";
        game.message = "battle_select";
    }

    /**
     * A faction is pinned when the config names a deck for it in npcDecks or decks. A pinned
     * faction offers only its base deck, unchanged. Otherwise the configured deck and recipes 1 to
     * 3 are each passed through MobDrmCards.reinforce. Only candidates that are valid for the
     * faction and have nothing missing in the environment are kept, so an empty result removes the
     * faction from npcFactions.
     */
    private List<List<Integer>> npcOptions(int faction) {
        boolean pinned = config.npcDecks.containsKey(MobCards.factionKey(faction))
            || config.decks.containsKey(MobCards.factionKey(faction));
        var base = new ArrayList<List<Integer>>();
        if (pinned) base.add(npcBase(faction));
        else for (int recipe = 0; recipe < 4; recipe++)
            base.add(recipe == 0 ? config.deck(faction) : MobDeckRecipes.deck(faction, recipe));
        return base.stream()
            .map(source -> pinned ? source : MobDrmCards.reinforce(source, faction, view.catalog(), environment))
            .filter(source -> view.catalog().validDeck(faction, source)
                && environment.missing(view.catalog(), source).isEmpty())
            .toList();
    }
    /**
     * An npcDecks entry for the faction wins over the faction's player deck and is returned as an
     * unmodifiable copy.
     */
    private List<Integer> npcBase(int faction) {
        var key = MobCards.factionKey(faction);
        return config.npcDecks.containsKey(key) ? List.copyOf(config.npcDecks.get(key)) : config.deck(faction);
    }

    /**
     * Stores the player's saved decks and owned card counts as copies. In table play (pvp),
     * collection limits are always enforced on the deck the player builds.
     */
    public void deckLibrary(List<MobPlayerDeck.Resolved> decks, Map<Integer, Integer> owned, boolean table) {
        view.playerDecks = List.copyOf(decks);
        view.ownedCopies = Map.copyOf(owned);
        game.pvp = table;
        if (table) view.collectionDeck = true;
    }

    /**
     * Returns false and changes nothing unless the phase is deck_select and the faction, leader
     * index, deck rules and environment all accept the list. When owned is true, no card may
     * appear more often than the player owns it: two copies of a card against an owned count of 1
     * are rejected. On success the deck is copied and the phase moves to deck_build, with the
     * recipe and optional-deck markers cleared.
     */
    public boolean preparePlayerDeck(int faction, int leader, List<Integer> source, boolean owned) {
        if (!game.phase.equals("deck_select") || !MobFactions.playable(faction)
            || leader < 0 || leader >= MobLeaders.choices(faction).size()
            || !view.catalog().validDeck(faction, leader, source)
            || !environment.missing(view.catalog(), source).isEmpty()
            || owned && source.stream().anyMatch(id -> Collections.frequency(source, id)
                > view.ownedCopies.getOrDefault(id, 0))) return false;
        view.faction = faction;
        view.leaderChoice = leader;
        view.optionalDeck = -1;
        view.deckRecipe = -1;
        view.collectionDeck = owned;
        view.deckList = new ArrayList<>(source);
        game.phase = "deck_build";
        game.message = "battle_build";
        return true;
    }

    /**
     * Entry point for player actions. value is an index or an encoded position whose meaning
     * depends on the action and the phase.
     */
    public void input(String action, int value) {
        // good_game is accepted only after the match is over. Every other action is ignored once
        // game.done is set.
        if (action.equals("good_game")) { if (game.done) view.goodGame = true; return; }
        if (game.done) return;
        // While a card choice is open, every action goes to MobCardChoices, and counts are
        // refreshed only when it accepts the action.
        if (view.choice != null) {
            if (MobCardChoices.input(view, false, action, value)) counts();
            return;
        }
        if (action.equals("emote")) {
            // Emotes are refused during deck selection and deck building, while the cooldown runs,
            // or when the index is invalid.
            if (emoteCooldown <= 0 && !Set.of("deck_select", "deck_build").contains(game.phase)
                && MobBattleEmotes.valid(value)) {
                view.cueGlobal("emote_" + MobBattleEmotes.id(value), false, 0);
                emoteCooldown = 40;
            }
            return;
        }
        if (game.phase.equals("deck_select")) {
            // Random deck choice is off in pvp. Recipe decks are encoded faction * 4 + recipe, and
            // optional decks as 32 + their index. The pick is replayed through input(), so the
            // usual deck_select or deck_optional checks still apply. For example, 33 becomes
            // deck_optional 1 and 9 becomes deck_select 9.
            if (action.equals("deck_random") && !game.pvp) {
                var choices = new ArrayList<Integer>();
                for (int faction : MobFactions.PLAYABLE) for (int recipe = 0; recipe < 4; recipe++) {
                    var source = recipe == 0 ? config.deck(faction) : MobDeckRecipes.deck(faction, recipe);
                    if (view.catalog().validDeck(faction, source)
                        && environment.missing(view.catalog(), source).isEmpty())
                        choices.add(faction * 4 + recipe);
                }
                for (int i = 0; i < view.optionalDecks.size(); i++)
                    if (view.optionalDecks.get(i).available()) choices.add(32 + i);
                if (!choices.isEmpty()) {
                    int pick = choices.get(random.nextInt(choices.size()));
                    input(pick < 32 ? "deck_select" : "deck_optional",
                        pick < 32 ? pick : pick - 32);
                }
            }
            else if (action.equals("deck_saved") && value >= 0 && value < view.playerDecks.size()) {
                // A saved deck must pass the stratagem and availability checks, the faction,
                // leader, deck-rule and environment checks, and the ownership check. The ownership
                // check applies whatever the current collection mode, and the deck then counts as
                // a collection deck.
                var saved = view.playerDecks.get(value);
                if (!MobStratagems.valid(saved.stratagem()) || !saved.available()) return;
                if (!MobFactions.playable(saved.faction()) || saved.leader() < 0
                    || saved.leader() >= MobLeaders.choices(saved.faction()).size()
                    || !view.catalog().validDeck(saved.faction(), saved.leader(), saved.cards())
                    || !environment.missing(view.catalog(), saved.cards()).isEmpty()
                    || saved.cards().stream()
                    .anyMatch(id -> Collections.frequency(saved.cards(), id) > view.ownedCopies.getOrDefault(id, 0))) return;
                view.faction = saved.faction();
                view.leaderChoice = saved.leader();
                view.stratagemChoice = saved.stratagem();
                view.optionalDeck = -1;
                view.deckRecipe = -1;
                view.collectionDeck = true;
                view.deckList = new ArrayList<>(saved.cards());
                game.phase = "deck_build";
                game.message = "battle_build";
            }
            else if (action.equals("deck") && MobFactions.playable(value)) selectDeck(value, 0);
            else if (action.equals("deck_select") && MobDeckRecipes.index(value))
                selectDeck(value / 4, value % 4);
            else if (action.equals("deck_optional") && value >= 0 && value < view.optionalDecks.size()) {
                var choice = view.optionalDecks.get(value);
                if (choice.available()) {
                    view.collectionDeck = game.pvp;
                    view.faction = choice.faction();
                    view.leaderChoice = 0;
                    view.optionalDeck = value;
                    view.deckRecipe = -1;
                    view.deckList = new ArrayList<>(choice.deck());
                    game.phase = "deck_build";
                    game.message = "battle_build";
                }
            }
            return;
        }
        if (game.phase.equals("deck_build")) { build(action, value); return; }
        if (game.phase.equals("round_end")) {
            // next_round skips the rest of the round_end pause. It has the same effect as the
            // pause running out in tick().
            if (action.equals("next_round")) { view.round++; nextRound(); }
            return;
        }
        if (game.phase.equals("mulligan")) {
            // A redraw needs a valid hand index, an unused redraw and a non-empty deck. The cue
            // reads the slot after the swap, so it reports the card that was drawn.
            if (action.equals("redraw") && value >= 0 && value < view.hand.size() && view.redraws > 0 && !deck.isEmpty()) {
                view.zones.redraw(view, view.hand, value, deck, redrawn);
                view.redraws--;
                view.cueCard("redraw", view.hand.get(value), false, -1, value, view.hand.size(), 0);
                counts();
            }
            else if (action.equals("ready")) {
                view.zones.returnAll(view, redrawn, deck);
                view.zones.shuffle(view, deck, random);
                npcMulligan();
                game.phase = "battle";
                game.message = "battle_play";
                beginTurn(view.roundStarter);
                counts();
            }
            return;
        }
        if (game.phase.equals("battle") && view.choice != null) {
            if (MobCardChoices.input(view, false, action, value)) counts();
            return;
        }
        // Battle actions are accepted only on the player's own turn (turn 0) before they pass.
        // While a leader or stratagem target is pending, only "target" is accepted.
        if (game.phase.equals("battle") && view.turn == 0 && !view.passed) {
            if (view.choice != null) { if (MobCardChoices.input(view, false, action, value)) counts(); return; }
            if (action.equals("target")) { resolveTarget(value); return; }
            if (view.pending != null) return;
            switch (action) {
                case "leader" -> leader(false, false);
                case "stratagem" -> leader(false, true);
                // value encodes row * 9 + slot over two rows. For example, 13 places the golem in
                // row 1, slot 4.
                case "stratagem_place" -> { if (value >= 0 && value < 9 * 2) MobStratagems.placeGolem(view, false, value / 9, value % 9); }
                // Passing is allowed only before any card or action this turn. The turn's end
                // effects run before the pass flag is set.
                case "order" -> order(false, value); case "pass" -> { if (!view.cardPlayed && !view.actionTaken) { MobBattleEffects.endTurn(view, false); view.passed = true; view.cueGlobal("pass", false, 0); finishPass(); } }
                case "end_turn" -> { if (view.cardPlayed) endTurn(); }
                // Discarding uses up the turn's card play. The cue is given the hand size before
                // removal, size + 1.
                case "discard" -> { if (!view.cardPlayed && value >= 0 && value < view.hand.size()) { int card = view.hand.get(value); view.zones.discard(view, view.hand, value, false); view.cueCard("discard", card, false, -1, value, view.hand.size() + 1, 0); view.actionTaken = view.cardPlayed = true; counts(); } }
                // value encodes handIndex * 2 + row, so 7 plays hand card 3 into row 1, at the
                // slot nearest the centre.
                case "play" -> { if (!view.cardPlayed && value >= 0 && value < 10 * 2) play(false, value / 2, value % 2); }
                // value encodes handIndex * 18 + row * 9 + slot. For example, 47 gives index 2,
                // row 47 / 9 % 2 = 1 and slot 47 % 9 = 2.
                case "place" -> { if (!view.cardPlayed && value >= 0 && value < 10 * 2 * 9) play(false, value / 18, value / 9 % 2, value % 9); }
            }
        }
    }

    /**
     * Loads the configured deck (recipe 0) or a built-in recipe, with that recipe's leader. An
     * invalid deck, or one with cards missing in the environment, is ignored.
     */
    private void selectDeck(int faction, int recipe) {
        var source = recipe == 0 ? config.deck(faction) : MobDeckRecipes.deck(faction, recipe);
        if (!view.catalog().validDeck(faction, source)
            || !environment.missing(view.catalog(), source).isEmpty()) return;
        view.collectionDeck = game.pvp;
        view.faction = faction;
        view.leaderChoice = MobDeckRecipes.leader(faction, recipe);
        view.optionalDeck = -1;
        view.deckRecipe = recipe;
        view.deckList = new ArrayList<>(source);
        game.phase = "deck_build";
        game.message = "battle_build";
    }

    /**
     * Deck-builder actions. Any change to the card list clears deckRecipe, so the deck no longer
     * counts as a stock recipe.
     */
    private void build(String action, int value) {
        if (action.equals("stratagem_select")) {
            if (value >= 0 && value < 5) view.stratagemChoice = value;
            return;
        }
        if (action.equals("leader_select")) {
            if (value >= 0 && value < MobLeaders.choices(view.faction).size()) view.leaderChoice = value;
            return;
        }
        // Going back also empties the list and the faction, so the next deck_select choice starts
        // from scratch.
        if (action.equals("army_back")) {
            view.optionalDeck = -1;
            view.faction = -1;
            view.deckList.clear();
            game.phase = "deck_select";
            game.message = "battle_select";
            return;
        }
        // Resets to the chosen optional deck, or else to the configured deck, marked as recipe 0.
        if (action.equals("deck_reset")) {
            view.deckList = new ArrayList<>(view.optionalDeck >= 0
                ? view.optionalDecks.get(view.optionalDeck).deck()
                : config.deck(view.faction));
            view.deckRecipe = view.optionalDeck >= 0 ? -1 : 0;
            return;
        }
        // Recipes cannot be swapped onto an optional deck, and an invalid or incomplete recipe
        // leaves the current list alone.
        if (action.equals("deck_recipe") && view.optionalDeck < 0 && value >= 0 && value < 4) {
            var source = value == 0 ? config.deck(view.faction) : MobDeckRecipes.deck(view.faction, value);
            if (view.catalog().validDeck(view.faction, source)
                && environment.missing(view.catalog(), source).isEmpty()) {
                view.deckList = new ArrayList<>(source);
                view.optionalDeck = -1;
                view.deckRecipe = value;
            }
            return;
        }
        // A card is added only if it is allowed and available, belongs to the deck's faction or to
        // faction 4, and the list has fewer than 40 cards. Its copies must stay below the card's
        // maxCopies (lowered to the owned count in collection mode), and total provisions plus its
        // cost must fit the leader's cap. For example, with maxCopies 3 and 1 owned, a collection
        // deck takes only one copy.
        if (action.equals("deck_add") && view.catalog().contains(value)) {
            var card = view.card(value);
            if (view.deckCardAllowed(value) && environment.available(card)
                && (card.faction() == view.faction
                || card.faction() == 4)
                && view.deckList.size() < 40 && Collections.frequency(view.deckList, value) < Math.min(card.maxCopies(),
                view.collectionDeck ? view.ownedCopies.getOrDefault(value, 0) : card.maxCopies())
                && view.catalog().provisions(view.deckList) + card.provision()
                <= MobCards.provisionCap(view.faction, view.leaderChoice)) {
                view.deckList.add(value);
                view.deckRecipe = -1;
            }
            return;
        }
        if (action.equals("deck_remove")) {
            // Integer.valueOf makes this remove one copy of the card id rather than the element at
            // that index.
            if (view.deckList.remove(Integer.valueOf(value))) view.deckRecipe = -1;
            return;
        }
        // The battle starts only if every card is allowed, the deck is valid for the chosen
        // leader, ownership holds in collection mode, nothing is missing, and at least one
        // opponent faction exists.
        if (action.equals("start_battle") && !view.deckList.stream().anyMatch(id -> !view.deckCardAllowed(id))
            && view.catalog().validDeck(view.faction, view.leaderChoice, view.deckList)
            && (!view.collectionDeck || !view.deckList.stream()
            .anyMatch(id -> Collections.frequency(view.deckList, id) > view.ownedCopies.getOrDefault(id, 0)))
            && environment.missing(view.catalog(), view.deckList).isEmpty() && !npcFactions.isEmpty()) {
            view.opponentFaction = npcFactions.get(random.nextInt(npcFactions.size()));
            deck.addAll(view.deckList);
            // The faction came from npcFactions, so npcOptions holds at least one deck to pick
            // from.
            var choices = npcOptions(view.opponentFaction);
            enemyDeck.addAll(choices.get(random.nextInt(choices.size())));
            var validLeaders = new ArrayList<Integer>();
            for (int i = 0; i < MobLeaders.choices(view.opponentFaction).size(); i++)
                if (view.catalog().validDeck(view.opponentFaction, i, enemyDeck)) validLeaders.add(i);
            // The recipe's own leader is kept when the opponent's deck is valid for it. Otherwise
            // a leader is picked at random from those that accept the deck.
            int preferredLeader = MobDeckRecipes.leader(view.opponentFaction, enemyDeck);
            view.enemyLeaderChoice = validLeaders.contains(preferredLeader)
                ? preferredLeader : validLeaders.get(random.nextInt(validLeaders.size()));
            Collections.shuffle(deck, random);
            Collections.shuffle(enemyDeck, random);
            // Copies of both shuffled decks are kept as the starting decks before anything is
            // drawn from them.
            view.startingDeck = new ArrayList<>(deck);
            view.startingEnemyDeck = new ArrayList<>(enemyDeck);
            draw(deck, view.hand, 10);
            draw(enemyDeck, enemyHand, 10);
            // Coin toss. The starter takes the first turn and holds the stratagem.
            view.roundStarter = random.nextInt(2);
            view.turn = view.roundStarter;
            view.stratagem = view.roundStarter == 0;
            view.enemyStratagem = view.roundStarter == 1;
            MobStratagems.install(view, view.roundStarter == 1);
            MobAdvancedRules.boundary(view, "game_start", false);
            MobAdvancedRules.boundary(view, "game_start", true);
            view.cueGlobal("round_start", false, view.round);
            // The starter gets 3 mulligan redraws and the other side 2. mulligan() sets the
            // 400-tick timer, which the next line raises to the longer first-round value.
            mulligan(view.roundStarter == 0 ? 3 : 2, view.roundStarter == 1 ? 3 : 2);
            view.phaseTicksLeft = INITIAL_REDRAW_TICKS;
        }
    }

    /**
     * tick(true) lets the AI move inside the tick. tick(false) leaves that to runAi(), and
     * aiReady() says when a call will act: the opponent's battle turn, not passed, with its delay
     * run out.
     */
    public void tick() { tick(true); }
    public boolean aiReady() {
        return !game.done && game.phase.equals("battle") && view.turn == 1 && !view.enemyPassed && aiDelay <= 0;
    }
    public boolean runAi() {
        if (!aiReady()) return false;
        ai();
        return true;
    }
    public void tick(boolean allowAi) {
        // While a card choice is open, only its timer runs. On expiry it is resolved with option 1
        // for a tribute and the preferred option otherwise, and no other timer advances that tick.
        if (view.choice != null) {
            if (--view.choice.ticks <= 0) MobCardChoices.resolve(view, view.choice.enemy,
                view.choice.kind.equals("tribute") ? 1 : MobCardChoices.preferred(view));
            return;
        }
        if (game.done) return;
        if (emoteCooldown > 0) emoteCooldown--;
        // round_end and mulligan end on their own once phaseTicksLeft runs out.
        if (game.phase.equals("round_end")) { if (--view.phaseTicksLeft <= 0) { view.round++; nextRound(); } return; }
        if (game.phase.equals("mulligan")) { if (--view.phaseTicksLeft <= 0) input("ready", 0); return; }
        if (!game.phase.equals("battle")) return;
        // The turn timer runs only in battle. Expiry forces the turn to end on whichever side
        // holds it.
        if (--view.turnTicksLeft <= 0) { expireTurn(); return; }
        if (view.turn == 1 && !view.enemyPassed) {
            if (aiDelay > 0) aiDelay--;
            if (allowAi) runAi();
        }
    }

    /**
     * Forces the current side's turn to an end.
     */
    private void expireTurn() {
        boolean enemy = view.turn == 1;
        view.turnTimeouts++;
        view.cueGlobal("turn_timeout", enemy, 0);
        // Up to 16 choices in a row are resolved, in case resolving one opens another.
        for (int n = 0; n < 16 && view.choice != null; n++)
            MobCardChoices.resolve(view, view.choice.enemy,
                view.choice.kind.equals("tribute") ? 1 : MobCardChoices.preferred(view));
        // A pending target is resolved with a random legal unit, or dropped if none exists.
        if (view.pending != null) {
            var targets = MobBattleEffects.targets(view, view.pending);
            if (!targets.isEmpty()) resolveTarget(targets.get(random.nextInt(targets.size())).uid);
            else view.pending = null;
        }
        var hand = enemy ? enemyHand : view.hand;
        // If no card was played yet, a random card is discarded from that side's hand and counts
        // as the turn's play.
        if (!view.cardPlayed && !hand.isEmpty()) {
            int index = random.nextInt(hand.size());
            int card = hand.get(index);
            view.zones.discard(view, hand, index, enemy);
            view.cueCard("discard", card, enemy, -1, index, hand.size() + 1, 0);
            view.actionTaken = view.cardPlayed = true;
        }
        endTurn();
    }

    /**
     * Moves cards from the top of the pile until count is reached, the pile is empty, or the hand
     * holds HAND_LIMIT cards.
     */
    private void draw(List<Integer> from, List<Integer> to, int count) {
        for (int i = 0; i < count && !from.isEmpty() && to.size() < HAND_LIMIT; i++) view.zones.move(view, from, 0, to);
    }
    /**
     * Draws up to three cards for a new round. Each draw that meets a full hand is counted as
     * blocked and leaves the card in the pile, and the loop stops early if the pile empties. With
     * 9 cards in hand, one card is drawn and 2 draws are blocked.
     */
    private int drawRound(List<Integer> from, List<Integer> to) {
        int blocked = 0;
        for (int i = 0; i < 3 && !from.isEmpty(); i++) {
            if (to.size() == HAND_LIMIT) blocked++;
            else view.zones.move(view, from, 0, to);
        }
        return blocked;
    }
    /**
     * Starts a redraw phase with separate allowances for each side. A zero turn timer keeps the
     * battle countdown idle.
     */
    private void mulligan(int player, int enemy) {
        game.phase = "mulligan";
        game.message = "battle_redraw";
        view.redraws = player;
        enemyRedraws = enemy;
        view.enemyRedrawsUsed = 0;
        view.phaseTicksLeft = REDRAW_TICKS;
        view.turnTicksLeft = 0;
        counts();
    }
    /**
     * The AI redraws up to enemyRedraws cards while its deck lasts, and stops when mulliganIndex
     * returns a negative index. kept tells it which hand positions were already swapped. The
     * swapped-out cards go back into the deck, which is then shuffled.
     */
    private void npcMulligan() {
        var saved = new ArrayList<Integer>();
        var kept = new HashSet<Integer>();
        for (int n = 0; n < enemyRedraws && !enemyDeck.isEmpty(); n++) {
            int index = MobBattleAi.mulliganIndex(enemyHand, kept, view, config.difficulty, random);
            if (index < 0) break;
            view.zones.redraw(view, enemyHand, index, enemyDeck, saved);
            kept.add(index);
            view.enemyRedrawsUsed++;
        }
        view.zones.returnAll(view, saved, enemyDeck);
        view.zones.shuffle(view, enemyDeck, random);
    }
    /**
     * Round cleanup and each side's round-start synergies run before flags reset and cards are
     * drawn. Stratagems are cleared here, and only start_battle grants them.
     */
    private void nextRound() {
        view.cueGlobal("round_clear", false, 0);
        MobBattleEffects.roundCleanup(view);
        MobBattleSynergies.roundStart(view, deck, false);
        MobBattleSynergies.roundStart(view, enemyDeck, true);
        view.enemyPassed = view.passed = false;
        view.pending = null;
        view.actionTaken = view.cardPlayed = false;
        view.enemyStratagem = view.stratagem = false;
        // Each blocked draw becomes an extra redraw. The hand-of-9 example above gives 2 + 2 = 4
        // redraws.
        int player = drawRound(deck, view.hand);
        int enemy = drawRound(enemyDeck, enemyHand);
        view.cueGlobal("round_start", false, view.round);
        mulligan(2 + player, 2 + enemy);
    }
    /**
     * Mirrors deck and opponent hand sizes into the view. Hand states are copied only once the
     * battle setup is past deck selection and building.
     */
    private void counts() {
        view.enemyHand = enemyHand.size(); view.deckLeft = deck.size();
        view.enemyDeckLeft = enemyDeck.size();
        if (!game.phase.equals("deck_select") && !game.phase.equals("deck_build"))
            view.handStates = view.zones.state(view, view.hand).stream().map(MobCardZones::copy).toList();
    }
    /**
     * Gives the turn to side (0 is the player, 1 the opponent) and resets the per-turn flags and
     * timers. turnSerial increments first, and the turn_start boundary runs before the flags
     * reset.
     */
    private void beginTurn(int side) {
        view.turn = side;
        view.turnSerial++;
        MobAdvancedRules.boundary(view, "turn_start", side == 1);
        view.actionTaken = view.cardPlayed = false;
        view.phaseTicksLeft = 0;
        view.turnTicksLeft = TURN_TICKS;
        aiDelay = 8;
        counts();
        boolean passed = side == 1 ? view.enemyPassed : view.passed;
        boolean empty = side == 1 ? enemyHand.isEmpty() : view.hand.isEmpty();
        // A side that has passed, or has no cards, is passed automatically, and the turn moves on.
        // The recursion is at most two deep: the second call either hands the turn to a side that
        // can act or finds both passed and ends the round.
        if (passed || empty) {
            if (!passed) view.cueGlobal("pass", side == 1, 0);
            if (side == 1) view.enemyPassed = true; else view.passed = true;
            MobBattleEffects.endTurn(view, side == 1);
            if (view.passed && view.enemyPassed) endRound(); else beginTurn(1 - side);
        }
        else view.cueGlobal("turn", side == 1, 0);
    }
    /**
     * Called after a pass: ends the round if both sides have passed, or else hands the turn to the
     * other side.
     */
    private void finishPass() { counts(); if (view.passed && view.enemyPassed) endRound(); else beginTurn(1 - view.turn); }
    /**
     * Runs the current side's end-of-turn effects, then starts the other side's turn.
     */
    private void endTurn() { boolean enemy = view.turn == 1; MobBattleEffects.endTurn(view, enemy); beginTurn(enemy ? 0 : 1); }
    private MobBattleView.Unit create(int id, int row, boolean token, int power) { return MobBattleActions.create(view, id, row, token, power); }
    private void buryCard(boolean enemy, int id) { (enemy ? view.enemyGraveyard : view.graveyard).add(create(id, 0, false, 0)); }
    /**
     * Plays hand card index into row at the slot nearest the centre (slot 4) of that row's board.
     * When nearest reports a negative slot, slot 0 is used.
     */
    private boolean play(boolean enemy, int index, int row) {
        var hand = enemy ? enemyHand : view.hand;
        if (index < 0 || index >= hand.size()) return false;
        var cards = MobBattlePlacement.board(view, hand.get(index), enemy);
        MobBattlePlacement.normalize(cards);
        return play(enemy, index, row, Math.max(0, MobBattlePlacement.nearest(cards, row, 4)));
    }
    /**
     * The move is applied to the acting side's hand and deck. Counts refresh only when
     * MobBattleActions accepts it.
     */
    private boolean play(boolean enemy, int index, int row, int slot) {
        boolean played = MobBattleActions.play(view, enemy ? enemyHand : view.hand, enemy ? enemyDeck : deck,
            enemy, index, row, slot);
        if (played) counts();
        return played;
    }
    private void resolveTarget(int uid) { if (MobBattleActions.resolveTarget(view, uid)) counts(); }
    /**
     * Stratagem use is handled by MobStratagems. For a leader ability, the leader must be ready
     * and must have at least one legal target before its use is counted. It marks the leader used
     * once none remain, and leaves a pending target for "target" or the AI to resolve.
     */
    private boolean leader(boolean enemy, boolean stratagem) {
        if (stratagem) return MobStratagems.use(view, enemy);
        if (stratagem ? enemy ? !view.enemyStratagem : !view.stratagem : !MobLeaders.ready(view, enemy)) return false;
        var pending = stratagem ? new MobBattleView.Pending("boost", "ally", 5, -1, 0, enemy)
            : MobLeaders.pending(view, enemy);
        if (MobBattleEffects.targets(view, pending).isEmpty()) return false;
        if (stratagem) { if (enemy) view.enemyStratagem = false; else view.stratagem = false; }
        else if (enemy) { view.enemyLeaderSpent++; view.enemyLeaderUsed = MobLeaders.remaining(view, true) == 0; }
        else { view.leaderSpent++; view.leaderUsed = MobLeaders.remaining(view, false) == 0; }
        view.actionTaken = true;
        view.pending = pending;
        view.cueGlobal(stratagem ? "stratagem" : "leader", enemy, 0);
        return true;
    }
    private boolean order(boolean enemy, int uid) { return MobBattleActions.order(view, enemy, uid); }

    /**
     * Scores the round. A tie gives both sides a win, so 40 to 40 raises both tallies. The winner
     * starts the next round, and a tie keeps the previous starter.
     */
    private void endRound() {
        view.lastPlayerScore = view.total(false);
        view.lastEnemyScore = view.total(true);
        if (view.lastPlayerScore >= view.lastEnemyScore) view.wins++;
        if (view.lastEnemyScore >= view.lastPlayerScore) view.enemyWins++;
        if (view.lastPlayerScore > view.lastEnemyScore) view.roundStarter = 0;
        else if (view.lastEnemyScore > view.lastPlayerScore) view.roundStarter = 1;
        view.pending = null;
        view.turnTicksLeft = 0;
        view.phaseTicksLeft = 0;
        // The cue flags the opponent only when it won, and carries the winner's tally.
        view.cueGlobal(view.lastPlayerScore == view.lastEnemyScore ? "round_tie"
            : "round_win", view.lastEnemyScore > view.lastPlayerScore,
            view.lastEnemyScore > view.lastPlayerScore ? view.enemyWins : view.wins);
        // The match ends after two wins on either side or after round 3. Only an outright player
        // lead scores 100. For example, a tied round 1 (1 to 1) followed by a player win ends at 2
        // to 1 with score 100.
        if (view.wins >= 2 || view.enemyWins >= 2 || view.round >= 3) {
            game.done = true; game.phase = "finished"; game.score = view.wins > view.enemyWins ? 100 : 0;
            game.message = view.wins == view.enemyWins ? "battle_draw" : view.wins > view.enemyWins ? "win" : "lose";
            view.cueGlobal(view.wins == view.enemyWins ? "match_tie"
                : view.wins > view.enemyWins ? "victory" : "defeat", view.wins < view.enemyWins, 0);
        } else { game.phase = "round_end"; game.message = "battle_round_end"; view.phaseTicksLeft = ROUND_PAUSE_TICKS; }
    }
    /**
     * Takes one opponent step per call, in priority order: its own pending choice, a pending
     * target, passing, ending a secured turn, the stratagem, the leader, orders, ending the turn
     * after a play, playing a card, and finally discarding or passing.
     */
    private void ai() {
        aiDelay = 8;
        // An open choice that belongs to the player is left alone, so the AI waits for it.
        if (view.choice != null) {
            if (view.choice.enemy) MobCardChoices.resolve(view, true, MobCardChoices.preferred(view));
            return;
        }
        config.difficulty.equals("hard");
        boolean easy = config.difficulty.equals("easy");
        // A pending target is resolved by the AI, or dropped when the AI returns a negative id.
        if (view.pending != null) {
            int targetId = MobBattleAi.target(view, view.pending, random, easy);
            if (targetId >= 0) resolveTarget(targetId);
            else view.pending = null;
            return;
        }
        // Passing is considered only before the AI has played or acted this turn.
        if (!view.cardPlayed && !view.actionTaken
            && MobBattleAi.shouldPass(view, enemyHand, enemyDeck, config.difficulty)) {
            MobBattleEffects.endTurn(view, true);
            view.enemyPassed = true;
            view.cueGlobal("pass", true, 0);
            finishPass();
            return;
        }
        if (view.cardPlayed && view.passed && MobBattleAi.securedAfterPlay(view)) {
            endTurn();
            return;
        }
        // The stratagem is tried only after a card has been played. On easy it is tried half the
        // time.
        if (view.cardPlayed && view.enemyStratagem && (!easy || random.nextBoolean()) && leader(true, true)) return;
        if ((!view.passed || view.cardPlayed) && MobBattleAi.useLeader(view, enemyHand, config.difficulty) && leader(true, false)) return;
        // Easy difficulty tries orders only one time in four.
        if (!easy || random.nextInt(4) == 0) {
            int order = MobBattleAi.order(view);
            if (order >= 0 && order(true, order)) return;
        }
        if (view.cardPlayed) { endTurn(); return; }
        var choice = MobBattleAi.choose(view, enemyHand, enemyDeck, config.difficulty, random);
        if (choice != null && play(true, choice.index(), choice.row(), choice.slot())) return;
        // If no play succeeds, the first hand card is discarded, and with an empty hand the
        // opponent passes.
        if (!enemyHand.isEmpty()) {
            int card = enemyHand.get(0);
            view.zones.discard(view, enemyHand, 0, true);
            view.cueCard("discard", card, true, -1, 0, enemyHand.size() + 1, 0);
            view.actionTaken = view.cardPlayed = true;
            counts();
        } else { MobBattleEffects.endTurn(view, true); view.enemyPassed = true; finishPass(); }
    }

    /**
     * Replaces the match state with a fixed small tutorial board in the battle phase, on the
     * player's turn. lesson picks which extra units and pass states are preset.
     */
    void tutorialSetup(int lesson) {
        view.faction = 0; view.opponentFaction = 2; view.enemyLeaderChoice = view.leaderChoice = 0;
        view.round = 1; view.enemyLeaderSpent = view.leaderSpent = 0; view.enemyWins = view.wins = 0;
        view.turnSerial = 1; view.turn = 0; view.enemyStratagem = view.stratagem = false;
        view.actionTaken = view.cardPlayed = false; view.enemyLeaderUsed = view.leaderUsed = false; view.enemyPassed = view.passed = false;
        view.allies.clear(); view.enemies.clear(); view.graveyard.clear(); view.enemyGraveyard.clear();
        view.rowEffects.clear(); view.cues.clear(); view.pending = null; view.zones.clear();
        deck.clear(); enemyDeck.clear(); enemyHand.clear(); redrawn.clear(); view.hand.clear();
        game.done = false; game.pvp = false; game.score = 0; game.phase = "battle"; game.message = "battle_play";
        view.phaseTicksLeft = 0; view.turnTicksLeft = 0;
        deck.addAll(List.of(7, 1, 33, 2, 7, 1, 33, 2)); enemyDeck.addAll(List.of(17, 21, 17, 21));
        enemyHand.addAll(List.of(17, 21, 17)); view.hand.addAll(List.of(1, 7, 33));
        if (lesson == 3) { view.hand.set(0, 2); tutorialUnit(17, true, 0, 4); }
        if (lesson == 4) { tutorialUnit(1, false, 0, 3); var target = tutorialUnit(2, false, 0, 4); target.orders = 0; target.cooldown = 2; }
        if (lesson == 5) { tutorialUnit(17, true, 0, 4); view.enemyPassed = true; }
        // The opponent is marked passed and the player's pass goes through input(), so both sides
        // have passed and the round ends at once.
        if (lesson == 6) { tutorialUnit(1, false, 0, 4); tutorialUnit(17, true, 0, 4); view.enemyPassed = true; input("pass", 0); }
        counts();
    }
    /**
     * Places a unit at its card's base power directly on the board at the given slot.
     */
    private MobBattleView.Unit tutorialUnit(int card, boolean enemy, int row, int slot) {
        var unit = create(card, row, false, view.card(card).power()); unit.slot = slot;
        (enemy ? view.enemies : view.allies).add(unit); return unit;
    }
    /**
     * Lesson 5's board, with two more opponent units at slots 3 and 5 beside the one at slot 4.
     */
    void tutorialConcede() {
        tutorialSetup(5); tutorialUnit(17, true, 0, 3); tutorialUnit(17, true, 0, 5); counts();
    }
    /**
     * Picks faction 0's configured deck and starts the battle. Zeroing the timers makes the next
     * tick end the mulligan through "ready".
     */
    void tutorialFullMatch() {
        input("deck", 0); input("start_battle", 0); view.phaseTicksLeft = 0; view.turnTicksLeft = 0;
    }
    /**
     * Scripted opponent move, allowed only on its battle turn. full hands the move to the real AI.
     * Otherwise it plays the first hand card into row 0 nearest slot 4, takes the first legal
     * target, and then ends the turn or passes.
     */
    void tutorialOpponent(boolean full) {
        if (view.turn != 1 || view.enemyPassed || !game.phase.equals("battle") || game.done) return;
        if (full) { ai(); return; }
        if (!view.cardPlayed && !enemyHand.isEmpty()) {
            int slot = MobBattlePlacement.nearest(view.enemies, 0, 4);
            if (slot >= 0) play(true, 0, 0, slot);
        }
        if (view.pending != null) { var targets = MobBattleEffects.targets(view, view.pending);
            if (!targets.isEmpty()) resolveTarget(targets.get(0).uid); }
        if (view.cardPlayed) endTurn(); else { view.enemyPassed = true; finishPass(); }
        // Both timers are zeroed after the scripted move.
        view.phaseTicksLeft = 0; view.turnTicksLeft = 0;
    }
}
