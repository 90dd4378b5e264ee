/*
 * Holds the whole mutable state of one card battle: units on each side's board, graveyards, hands
 * and decks kept as card-id lists, pending effects and choice prompts, scores, timers and a capped
 * cue log. Card definitions come from the cards list through a lazily built catalog, and
 * card(Unit) lays a unit's own base power and infused rules, tags and keywords over that
 * definition. allocateUid scans the boards, the graveyards and every instance tracked by zones so
 * a new uid is above every uid found there. The cue methods append display events with a rising
 * sequence number, and retainDefinitions lets a new state share the previous state's definitions
 * and catalog.
 */
package net.lorvifen.minigames.engine;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Stream;

import net.lorvifen.minigames.model.MobAuthoredCard;
import net.lorvifen.minigames.model.MobCardCatalog;
import net.lorvifen.minigames.model.MobCardMechanics;
import net.lorvifen.minigames.model.MobCards;
import net.lorvifen.minigames.model.MobOptionalDecks;
import net.lorvifen.minigames.model.MobPlayerDeck;

/** Mutable battle state. */
public final class MobBattleView {
    /**
     * Names the same five fields that retainDefinitions carries over from a previous state.
     */
    public static final Set<String> DEFINITION_FIELDS = Set.of("cards", "optionalDecks", "deckMissing", "opponentMissing", "unavailableCards");
    public List<MobCards.Card> cards = new ArrayList<>();
    /**
     * Built from cards on first use by catalog(); retainDefinitions sets it together with cards so
     * the two stay in step.
     */
    private transient MobCardCatalog catalog;
    public MobCards.Card card(int id) {
        return catalog().card(id);
    }
    /**
     * Returns the catalog card itself unless the unit has a nonzero base power that differs from
     * the printed one or any infused rule, tag or keyword; only then is a new card built. Example:
     * printed power 4 and basePower 6 gives a card with power 6, while basePower 4 with no
     * infusions returns the catalog card.
     */
    public MobCards.Card card(Unit u) {
        var c = card(u.card);
        if ((u.basePower != 0 && u.basePower != c.power()) || !u.infusions.isEmpty() || !u.infusedTags.isEmpty() || !u.infusedKeywords.isEmpty()) {
            MobAuthoredCard authored = c.authored().copy();
            authored.rules.addAll(u.infusions);
            var tags = new ArrayList<>(c.mechanics().tags());
            for (String tag : u.infusedTags) {
                // Tags are compared by equality, so an infused tag the card already prints is
                // added only once.
                if (!tags.contains(tag)) tags.add(tag);
            }
            var keys = new ArrayList<>(c.mechanics().keywords());
            for (var key : u.infusedKeywords) {
                // Keywords are compared by id, so an infused keyword sharing an id with a printed
                // one is skipped and the printed one is kept.
                if (keys.stream().noneMatch(k -> k.id().equals(key.id()))) keys.add(key);
            }
            var mechanics = new MobCardMechanics(tags, keys, c.mechanics().companion());
            // Only a positive basePower replaces the printed power; every other field comes from
            // the catalog card.
            return new MobCards.Card(c.id(), c.faction(), c.entity(), u.basePower > 0 ? u.basePower : c.power(), c.effect(), c.amount(), c.item(), c.provision(), c.gold(), c.order(), c.orderAmount(), c.zeal(), c.armor(), c.shield(), c.name(), c.properties(), c.rarity(), c.model(), mechanics, c.spell(), authored);
        }
        return c;
    }
    public MobCardCatalog catalog() {
        if (catalog == null) catalog = new MobCardCatalog(cards);
        return catalog;
    }
    /**
     * Assigns the previous state's lists and maps rather than copying them, so both states share
     * them; calling previous.catalog() builds that catalog first if it was not built yet.
     */
    public void retainDefinitions(MobBattleView previous) {
        cards = previous.cards;
        catalog = previous.catalog();
        optionalDecks = previous.optionalDecks;
        deckMissing = previous.deckMissing;
        opponentMissing = previous.opponentMissing;
        unavailableCards = previous.unavailableCards;
    }
    /**
     * Not serialized, so it restarts at 1 and allocateUid raises it again from the highest uid it
     * finds.
     */
    private transient int nextUid = 1;
    /**
     * Example: the highest uid found is 7 and nextUid is 3, so 8 is returned and nextUid becomes
     * 9; with no units anywhere and nextUid 1, the result is 1.
     */
    public int allocateUid() {
        int maximum = Stream.concat(Stream.of(allies, enemies, graveyard, enemyGraveyard).flatMap(Collection::stream), zones.all().stream())
                .mapToInt(u -> u.uid)
                .max()
                .orElse(0);
        nextUid = Math.max(nextUid, maximum + 1);
        return nextUid++;
    }
    /**
     * One card instance with its counters and flags; board and graveyard lists hold these
     * directly, and MobCardZones keeps one per entry of the id-list zones.
     */
    public static final class Unit {
        public int uid;
        public int card;
        public int power;
        public int row;
        public int armor;
        public int poison;
        public int bleeding;
        public int vitality;
        public int orders;
        /** Turn serial at which the unit was deployed. */
        public int deployedTurn;
        public int cooldown;
        public int patience;
        public int procMask;
        public int procTurn = -1;
        public int slot = -1;
        public boolean openingTactic;
        public boolean token;
        public boolean shield;
        public boolean locked;
        public boolean doomed;
        public boolean defender;
        public boolean marked;
        public boolean bounty;
        public boolean zeal;
        public boolean graceUsed;
        public boolean spying;
        public boolean berserkUsed;
        public boolean confluenceUsed;
        /**
         * Zero means the printed power applies in card(Unit).
         */
        public int basePower;
        public int chapter;
        public int counter;
        public int timer;
        public int rupture;
        public int retained;
        public int veteranApplied;
        public boolean veil;
        public boolean immunity;
        public boolean resilience;
        public boolean hidden;
        public boolean generated;
        /**
         * These three lists are merged into the card definition by card(Unit) and cleared when the
         * unit is masked.
         */
        public List<MobAuthoredCard.Rule> infusions = new ArrayList<>();
        public List<String> infusedTags = new ArrayList<>();
        public List<MobCardMechanics.Keyword> infusedKeywords = new ArrayList<>();
        public Unit(int card, int power, int row, boolean token) {
            this.card = card;
            this.power = power;
            this.row = row;
            this.token = token;
        }
    }
    /**
     * An effect waiting to be resolved; MobCardChoices tells prompts apart by checking whether
     * this object is the view's pending request, and sets accepted when a tribute is taken.
     */
    public static final class Pending {
        public String effect;
        public String target;
        public int amount;
        public int source;
        public int row;
        public boolean enemy;
        public int sourceCard = -1;
        public int authoredRule = -1;
        public int eventUid = -1;
        public int eventCard = -1;
        public int remaining = 1;
        public List<Integer> chosen = new ArrayList<>();
        public MobAuthoredCard.Rule authoredDefinition;
        public boolean accepted;
        public int slot = -1;
        public Pending(String effect, String target, int amount, int source, int row, boolean enemy) {
            this.effect = effect;
            this.target = target;
            this.amount = amount;
            this.source = source;
            this.row = row;
            this.enemy = enemy;
        }
    }
    public String difficulty = "normal";
    public int cueSequence;
    public List<MobBattleCue> cues = new ArrayList<>();
    /**
     * The side is decided by membership in enemies, so any unit not found there is cued as an
     * ally. The row count sent is at least 1, and token or doomed units are flagged in the final
     * argument.
     */
    public void cue(String kind, Unit unit, int amount, int source, int sourceCard, boolean sourceEnemy) {
        boolean enemy = enemies.contains(unit);
        var row = (enemy ? enemies : allies).stream().filter(u -> u.row == unit.row).toList();
        addCue(new MobBattleCue(++cueSequence, kind, unit.card, unit.uid, enemy, unit.row, MobBattlePlacement.slot(enemy ? enemies : allies, unit), Math.max(1, row.size()), amount, source, sourceCard, sourceEnemy, unit.token || unit.doomed));
    }
    public void cueCard(String kind, int card, boolean enemy, int row, int slot, int count, int amount) {
        addCue(new MobBattleCue(++cueSequence, kind, card, -1, enemy, row, slot, count, amount, -1, card, enemy, false));
    }
    /** Records a cue covering a whole row. */
    public void cueRow(String kind, int card, boolean enemy, int row, int source, boolean sourceEnemy, int amount) {
        // Slot 0 with count 9 spans a full row, matching the nine-unit row limit MobCardChoices
        // checks.
        addCue(new MobBattleCue(++cueSequence, kind, card, -1, enemy, row, 0, 9, amount, source, card, sourceEnemy, false));
    }
    /** Records a cue for one side that is tied to no card or row. */
    public void cueGlobal(String kind, boolean enemy, int amount) {
        // Card, uid, row and source are all -1 because the cue belongs to a side only.
        addCue(new MobBattleCue(++cueSequence, kind, -1, -1, enemy, -1, 0, 0, amount, -1, -1, enemy, false));
    }
    private void addCue(MobBattleCue cue) {
        // The log holds at most 96 cues; the oldest is dropped, while sequence numbers keep
        // rising.
        if (cues.size() >= 96) cues.remove(0);
        cues.add(cue);
    }
    public int faction = -1;
    public int opponentFaction = -1;
    public int round = 1;
    public int turn;
    public int roundStarter;
    public int turnSerial;
    public int wins;
    public int enemyWins;
    public int enemyHand;
    public int deckLeft;
    public int enemyDeckLeft;
    public int redraws = 2;
    public int enemyRedrawsUsed;
    public int lastPlayerScore;
    public int lastEnemyScore;
    public int turnTicksLeft;
    public int phaseTicksLeft;
    public int turnTimeouts;
    public int leaderChoice;
    public int enemyLeaderChoice;
    public int leaderSpent;
    public int enemyLeaderSpent;
    public int stratagemChoice;
    public int enemyStratagemChoice;
    public int supplies;
    public int enemySupplies;
    public int weatherDamage;
    public int enemyWeatherDamage;
    public Set<String> schools = new TreeSet<>();
    public Set<String> enemySchools = new TreeSet<>();
    public Set<Integer> echoedCards = new HashSet<>();
    public Set<Integer> enemyEchoedCards = new HashSet<>();
    public Set<Integer> husks = new TreeSet<>();
    public Set<Integer> enemyHusks = new TreeSet<>();
    public int deckRecipe;
    public int optionalDeck = -1;
    public List<MobOptionalDecks.Choice> optionalDecks = new ArrayList<>();
    public Map<Integer, List<String>> deckMissing = new LinkedHashMap<>();
    public List<String> opponentMissing = new ArrayList<>();
    public List<Integer> unavailableCards = new ArrayList<>();
    public boolean collectionDeck;
    public List<MobPlayerDeck.Resolved> playerDecks = new ArrayList<>();
    public Map<Integer, Integer> ownedCopies = new LinkedHashMap<>();
    public boolean passed;
    public boolean enemyPassed;
    public boolean leaderUsed;
    public boolean enemyLeaderUsed;
    public boolean cardPlayed;
    public boolean actionTaken;
    public boolean stratagem;
    public boolean enemyStratagem;
    public boolean goodGame;
    public boolean enemyGoodGame;
    /**
     * MobCardChoices compares this by identity with a target choice's request to see whether that
     * effect is still open.
     */
    public Pending pending;
    /** Own-faction cards and faction 4 cards may go into the deck. */
    public boolean deckCardAllowed(int id) {
        // Unknown ids are rejected before card(id) is looked up.
        return catalog().contains(id)
                && (card(id).faction() == faction || card(id).faction() == 4);
    }
    /**
     * Catalog roster for the faction, minus any id listed in unavailableCards.
     */
    public List<MobCards.Card> roster(int faction) {
        return catalog().roster(faction).stream()
                .filter(card -> !unavailableCards.contains(card.id()))
                .toList();
    }
    public List<Pending> authoredQueue = new ArrayList<>();
    public Map<String, Integer> authoredMatches = new HashMap<>();
    public Map<String, int[]> authoredTurns = new HashMap<>();
    transient int authoredDepth;
    transient int authoredBudget;
    transient List<Integer> authoredDeck, authoredEnemyDeck, authoredEnemyHand;
    /**
     * Instance state for hands and decks; transient, so it is not serialized with the rest of the
     * view.
     */
    transient MobCardZones zones = new MobCardZones();
    transient List<Integer> startingDeck = new ArrayList<>(), startingEnemyDeck = new ArrayList<>();
    /** Set on a simulated copy; choices there are resolved automatically. */
    transient boolean forecast;
    public int spent;
    public int enemySpent;
    public int roundSpent;
    public int enemyRoundSpent;
    public List<Unit> handStates = new ArrayList<>();
    public boolean spectatorHandsVisible;
    public int spectatorHandCount;
    public List<Integer> spectatorEnemyHand = new ArrayList<>();
    public List<Unit> spectatorEnemyHandStates = new ArrayList<>();
    public Choice choice;
    public boolean multiplayer;
    /**
     * One prompt; kind is "create" by default, "tribute" gives two options, and "target" picks
     * among uids; request ties it to the effect that raised it.
     */
    public static final class Choice {
        public String kind = "create";
        public boolean enemy;
        public int source;
        public int row;
        public int slot;
        public int ticks = 400;
        public List<Integer> cards = new ArrayList<>();
        public List<Integer> uids = new ArrayList<>();
        public Pending request;
    }
    /**
     * Choices waiting behind the open one; offer stops adding once 16 are queued.
     */
    transient List<Choice> choiceQueue = new ArrayList<>();
    public List<Integer> hand = new ArrayList<>();
    public List<Integer> deckList = new ArrayList<>();
    public List<Unit> allies = new ArrayList<>();
    public List<Unit> enemies = new ArrayList<>();
    public List<Unit> graveyard = new ArrayList<>();
    public List<Unit> enemyGraveyard = new ArrayList<>();
    public List<MobRowEffects.Field> rowEffects = new ArrayList<>();
    /**
     * Only cards that are units count, and negative power counts as zero. Example: powers 5, -2
     * and 3 give 8.
     */
    public int total(boolean enemy) {
        return (enemy ? enemies : allies).stream()
                .filter(u -> card(u.card).unit())
                .mapToInt(u -> Math.max(0, u.power))
                .sum();
    }
}
