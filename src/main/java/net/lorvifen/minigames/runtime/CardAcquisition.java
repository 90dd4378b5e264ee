package net.lorvifen.minigames.runtime;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import net.lorvifen.minigames.Minigames;
import net.lorvifen.minigames.acquisition.AcquisitionConfig;
import net.lorvifen.minigames.acquisition.AcquisitionDocument;
import net.lorvifen.minigames.acquisition.AcquisitionEditorFile;
import net.lorvifen.minigames.acquisition.AcquisitionReloadGate;
import net.lorvifen.minigames.item.MinigameItems;
import net.lorvifen.minigames.item.PackItemData;
import net.lorvifen.minigames.model.MobCards;
import net.lorvifen.minigames.model.MobCustomCards;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;

/** The acquisition rules file and what it hands out: card prints and packs for loot tables and trades. */
public final class CardAcquisition {
    private static final AcquisitionReloadGate GATE = new AcquisitionReloadGate();
    /** Weighted items per pool id; built on first use, dropped when the rules or the card catalog change. */
    private static final Map<String, List<Candidate>> CATALOG = new ConcurrentHashMap<>();
    private static volatile AcquisitionConfig config;

    private record Candidate(String item, String pack, int skin, int weight) {}

    public static Path file() {
        return MinigamesPaths.dataRoot().resolve("acquisition.json");
    }

    /** Writes the built-in rules when no file exists, then loads the rules. */
    public static void start() throws IOException {
        Path file = file();
        if (!Files.exists(file)) {
            Files.createDirectories(file.toAbsolutePath().getParent());
            Files.writeString(file, AcquisitionDocument.encode(AcquisitionDocument.read(AcquisitionConfig.defaultJson())), StandardCharsets.UTF_8);
        }
        load();
    }

    public static void reset() {
        config = null;
        CATALOG.clear();
        GATE.reset();
    }

    /** The current rules; a file that cannot be read gives rules with no pools, trades or loot. */
    public static AcquisitionConfig configuration() {
        AcquisitionConfig current = config;
        return current != null ? current : load();
    }

    private static synchronized AcquisitionConfig load() {
        AcquisitionConfig loaded;
        try {
            // Until start() writes the file, the built-in rules apply (data packs load before the server starts).
            loaded = AcquisitionDocument.config(Files.exists(file()) ? AcquisitionEditorFile.read(file()).document()
                    : AcquisitionDocument.read(AcquisitionConfig.defaultJson()));
        } catch (Exception ex) {
            Minigames.LOG.warn("Could not read acquisition rules {}: {}", file(), ex.toString());
            loaded = new AcquisitionConfig();
        }
        config = loaded;
        CATALOG.clear();
        return loaded;
    }

    /** Card lists change with custom cards, so pools are rebuilt on next use. */
    public static void refreshCatalog() {
        CATALOG.clear();
    }

    private static AcquisitionConfig.Trade trade(String rule) {
        for (AcquisitionConfig.Trade t : configuration().trades) if (t.id.equals(rule)) return t;
        return null;
    }

    /** A trade is offered while the rules, its kind of trader and the rule itself are enabled. */
    public static boolean tradeEnabled(String rule) {
        AcquisitionConfig c = configuration();
        AcquisitionConfig.Trade t = trade(rule);
        return c.enabled && t != null && t.enabled
                && (t.profession.equals("minecraft:wandering_trader") ? c.wandering_trader : c.villager_trades);
    }

    /**
     * Adds drops to a loot table by the loot rules: each roll of a matching rule succeeds with its
     * chance, and no more than max_loot_stacks stacks are added in all.
     */
    public static void loot(String table, RandomSource random, Consumer<ItemStack> sink) {
        AcquisitionConfig c = configuration();
        if (!c.enabled || !c.chest_loot) return;
        int added = 0;
        for (AcquisitionConfig.Loot l : c.loot) {
            if (!l.enabled || !l.tables.isEmpty() && !matches(l.tables, table) || matches(l.exclude_tables, table)) continue;
            for (int roll = 0; roll < l.rolls; roll++) {
                if (added >= c.max_loot_stacks) return;
                if (random.nextFloat() >= l.chance) continue;
                ItemStack stack = draw(l.pool, l.count_min + random.nextInt(l.count_max - l.count_min + 1), random);
                if (!stack.isEmpty()) {
                    sink.accept(stack);
                    added++;
                }
            }
        }
    }

    /** An entry ending in '/' matches every table below it; any other entry matches one table. */
    private static boolean matches(List<String> tables, String table) {
        for (String entry : tables) if (entry.endsWith("/") ? table.startsWith(entry) : table.equals(entry)) return true;
        return false;
    }

    /** One weighted pick from the pool, as a stack of count (at most a full stack); empty when the pool has nothing. */
    public static ItemStack draw(String pool, int count, RandomSource random) {
        AcquisitionConfig rules = configuration();
        List<Candidate> candidates = CATALOG.computeIfAbsent(pool, id -> candidates(rules.pools.get(id)));
        int total = candidates.stream().mapToInt(Candidate::weight).sum();
        if (total <= 0) return ItemStack.EMPTY;
        int pick = random.nextInt(total);
        for (Candidate c : candidates) {
            if ((pick -= c.weight) >= 0) continue;
            ItemStack stack = c.pack.isEmpty()
                    ? new ItemStack(BuiltInRegistries.ITEM.getValue(Identifier.parse(c.item)))
                    : new ItemStack(MinigameItems.item("pack_" + c.skin));
            stack.setCount(Math.min(count, stack.getMaxStackSize()));
            if (!c.pack.isEmpty()) PackItemData.set(stack, c.pack);
            return stack;
        }
        return ItemStack.EMPTY;
    }

    private static List<Candidate> candidates(AcquisitionConfig.Pool p) {
        ArrayList<Candidate> out = new ArrayList<>();
        if (p == null) return out;
        if (p.auto_cards) for (MinigameItems.Entry e : MinigameItems.PRINTS) {
            MobCards.Card card = e.card();
            // Cards of the optional decks need include_optional; every card needs the mod it names.
            boolean optional = !e.mod().isEmpty() && !e.mod().equals("geckolib");
            if (optional && !p.include_optional || !e.mod().isEmpty() && !Minigames.loaded.test(e.mod())
                    || !MobCustomCards.available(card.id()) || !p.factions.contains(card.faction()) || !p.rarities.contains(card.rarity())
                    || (e.animated() ? p.edition.equals("normal") : p.edition.equals("animated"))) continue;
            out.add(new Candidate(Minigames.ID + ":" + e.key(), "", 0, 1));
        }
        p.cards.forEach((item, weight) -> {
            Identifier key = Identifier.tryParse(item);
            if (key != null && BuiltInRegistries.ITEM.containsKey(key)) out.add(new Candidate(item, "", 0, weight));
        });
        out.removeIf(c -> p.exclude.contains(c.item));
        p.packs.forEach((pack, weight) -> {
            int skin = skin(pack);
            if (skin > 0) out.add(new Candidate("", pack, skin, weight));
        });
        return List.copyOf(out);
    }

    /** The skin of a stored or built-in pack, or 0 when there is no such pack. */
    private static int skin(String id) {
        try {
            return CardPackStore.load(id).skin;
        } catch (Exception missing) {
            return 0;
        }
    }

    /**
     * Saves the editor's document over baseRevision, then reloads the server's data so the trade
     * pack follows the new rules. Answers saved, conflict, invalid, or busy while another save reloads.
     */
    public static void saveEditor(ServerPlayer player, String baseRevision, String json, Consumer<String> result) {
        AcquisitionReloadGate.Ticket ticket = GATE.begin();
        if (ticket == null) {
            result.accept("busy");
            return;
        }
        try {
            AcquisitionEditorFile.save(file(), baseRevision, AcquisitionDocument.read(json));
        } catch (AcquisitionEditorFile.Conflict conflict) {
            GATE.finish(ticket);
            result.accept("conflict");
            return;
        } catch (Exception invalid) {
            GATE.finish(ticket);
            result.accept("invalid");
            return;
        }
        load();
        MinecraftServer server = player.level().getServer();
        server.reloadResources(server.getPackRepository().getSelectedIds()).whenComplete((done, error) -> server.execute(() -> {
            if (error != null) Minigames.LOG.warn("Reload after acquisition save failed", error);
            if (!GATE.current(ticket)) return;
            GATE.finish(ticket);
            result.accept("saved");
        }));
    }

    private CardAcquisition() {
    }
}
