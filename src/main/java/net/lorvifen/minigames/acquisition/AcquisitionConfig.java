package net.lorvifen.minigames.acquisition;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.lorvifen.minigames.model.MobFactions;

/** Card acquisition rules: pools of cards and packs, villager trades and loot-table drops. */
public final class AcquisitionConfig {
    public static final Gson JSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

    /** Master switch, and one switch each for villager trades, wandering-trader trades and loot drops. */
    public boolean enabled = true, villager_trades = true, wandering_trader = true, chest_loot = true;
    /** Most card stacks one loot roll of a table may add, over all loot rules together. */
    public int max_loot_stacks = 3;
    public Map<String, Pool> pools = new LinkedHashMap<>();
    public List<Trade> trades = new ArrayList<>();
    public List<Loot> loot = new ArrayList<>();

    /**
     * What a rule hands out. With auto_cards every print whose faction and rarity are listed joins
     * the pool at weight 1; cards and packs add item ids and pack ids with their own weights; exclude
     * removes card item ids. Edition picks normal prints, animated prints or both.
     */
    public static final class Pool {
        public String name = "";
        public boolean auto_cards = true, include_optional = false;
        public String edition = "normal";
        public List<Integer> factions = new ArrayList<>(MobFactions.COLLECTION_ORDER);
        public List<String> rarities = new ArrayList<>(List.of("common", "rare", "epic", "legendary"));
        public Map<String, Integer> cards = new LinkedHashMap<>(), packs = new LinkedHashMap<>();
        public List<String> exclude = new ArrayList<>();
    }

    /** One villager or wandering-trader offer: a price between price_min and price_max of currency buys count items of the pool. */
    public static final class Trade {
        public String id = "", name = "";
        public boolean enabled = true;
        public String profession = "minecraft:librarian";
        public int level = 1;
        public String pool = "", currency = "minecraft:emerald";
        public int price_min = 4, price_max = 8, count = 1, max_uses = 8, xp = 5;
        public float price_multiplier = 0.05F;
    }

    /**
     * Drops for loot tables: each of rolls succeeds with chance (0 to 1) and adds count_min to
     * count_max items of the pool. An empty tables list matches every table; an entry ending in '/'
     * matches every table below it. exclude_tables wins over tables.
     */
    public static final class Loot {
        public String id = "", name = "";
        public boolean enabled = true;
        public String pool = "";
        public double chance = 0.1;
        public int rolls = 1, count_min = 1, count_max = 1;
        public List<String> tables = new ArrayList<>(List.of("minecraft:chests/")), exclude_tables = new ArrayList<>();
    }

    /** The built-in rules written when no acquisition file exists. */
    public static String defaultJson() {
        AcquisitionConfig c = new AcquisitionConfig();
        c.pools.put("common", pool(List.of("common"), "normal"));
        c.pools.put("rare", pool(List.of("rare", "epic"), "normal"));
        c.pools.put("legendary", pool(List.of("legendary"), "both"));
        Pool packs = pool(List.of(), "normal");
        packs.auto_cards = false;
        packs.packs.put("pack_1", 1);
        c.pools.put("packs", packs);
        c.trades.add(trade("librarian_cards", "minecraft:librarian", 2, "common", 4, 8, 8, 5));
        c.trades.add(trade("cartographer_rare", "minecraft:cartographer", 3, "rare", 10, 16, 4, 10));
        c.trades.add(trade("cleric_legendary", "minecraft:cleric", 5, "legendary", 32, 48, 2, 30));
        c.trades.add(trade("wandering_packs", "minecraft:wandering_trader", 2, "packs", 12, 20, 2, 1));
        c.loot.add(loot("chest_common", "common", 0.3, 2));
        c.loot.add(loot("chest_rare", "rare", 0.08, 1));
        c.loot.add(loot("chest_packs", "packs", 0.03, 1));
        c.loot.get(0).exclude_tables.add("minecraft:chests/spawn_bonus_chest");
        return JSON.toJson(c);
    }

    private static Pool pool(List<String> rarities, String edition) {
        Pool p = new Pool();
        p.rarities = new ArrayList<>(rarities);
        p.edition = edition;
        return p;
    }

    private static Trade trade(String id, String profession, int level, String pool, int min, int max, int uses, int xp) {
        Trade t = new Trade();
        t.id = id; t.profession = profession; t.level = level; t.pool = pool;
        t.price_min = min; t.price_max = max; t.max_uses = uses; t.xp = xp;
        return t;
    }

    private static Loot loot(String id, String pool, double chance, int countMax) {
        Loot l = new Loot();
        l.id = id; l.pool = pool; l.chance = chance; l.count_max = countMax;
        return l;
    }
}
