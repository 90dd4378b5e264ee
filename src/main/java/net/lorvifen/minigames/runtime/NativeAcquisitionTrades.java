/*
 * Turns the card acquisition trade rules into an in-memory, built-in server data pack. pack()
 * gives Minecraft a Resources over the map that files() builds each time the pack is opened:
 * pack.mcmeta plus one villager_trade JSON per rule enabled at that moment. Each trade file names
 * two types that register() adds: the Available condition, which reads the rule's live enabled
 * state, and the Product function, which swaps the paper placeholder for a draw from the rule's
 * pool. register() has to run before the files are parsed so those ids resolve.
 */
package net.lorvifen.minigames.runtime;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;

import net.lorvifen.minigames.Minigames;
import net.lorvifen.minigames.acquisition.AcquisitionConfig;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.PackLocationInfo;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackSelectionConfig;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.repository.Pack;
import net.minecraft.server.packs.repository.PackSource;
import net.minecraft.server.packs.resources.IoSupplier;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.functions.LootItemFunction;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;

/**
 * Villager and wandering-trader card trades as data: the generated server data pack holds one
 * villager_trade file per enabled trade rule, offered while the rule stays enabled.
 */
public final class NativeAcquisitionTrades {
    public static final String PACK = "lorvifen_minigames/acquisition";
    /**
     * Folder under the data namespace that holds one trade file per rule.
     */
    private static final String TRADES = "villager_trade/acquisition/";

    /** Fabric: registers the loot condition and function the trade files name. */
    public static void register() {
        // These ids match the condition and function names that files() writes, so the trade files
        // resolve when parsed.
        Registry.register(BuiltInRegistries.LOOT_CONDITION_TYPE, Identifier.fromNamespaceAndPath(Minigames.ID, "acquisition_trade"), Available.CODEC);
        Registry.register(BuiltInRegistries.LOOT_FUNCTION_TYPE, Identifier.fromNamespaceAndPath(Minigames.ID, "acquisition_product"), Product.CODEC);
    }

    /** The pack; its files are built from the trade rules each time it is opened. */
    public static Pack pack() {
        PackLocationInfo info = new PackLocationInfo(PACK, Component.literal("Card acquisition"), PackSource.BUILT_IN, Optional.empty());
        // readMetaAndCreate reads pack.mcmeta through openPrimary. The selection config makes the
        // pack required and places it at the top by default, without fixing its position.
        return Pack.readMetaAndCreate(info, new Pack.ResourcesSupplier() {
            @Override
            public PackResources openPrimary(PackLocationInfo location) {
                // files() runs on every open, so each open reflects the rules as they stand then.
                return new Resources(location, files());
            }

            @Override
            public PackResources openFull(PackLocationInfo location, Pack.Metadata metadata) {
                // The full open serves the same files; the metadata is not used.
                return openPrimary(location);
            }
        }, PackType.SERVER_DATA, new PackSelectionConfig(true, Pack.Position.TOP, false));
    }

    /** pack.mcmeta and data/lorvifen_minigames/villager_trade/acquisition/RULE.json for each enabled trade rule. */
    static Map<String, String> files() {
        TreeMap<String, String> files = new TreeMap<>();
        JsonObject meta = new JsonObject(), pack = new JsonObject();
        pack.addProperty("description", "Card acquisition trades");
        pack.addProperty("pack_format", 1);
        meta.add("pack", pack);
        files.put("pack.mcmeta", meta.toString());
        for (AcquisitionConfig.Trade t : CardAcquisition.configuration().trades) {
            // Disabled rules get no file; enabled ones also carry an Available predicate that
            // rechecks the rule whenever it is tested.
            if (!CardAcquisition.tradeEnabled(t.id)) continue;
            JsonObject trade = new JsonObject(), wants = new JsonObject(), price = new JsonObject(), gives = new JsonObject();
            trade.addProperty("profession", t.profession);
            trade.addProperty("level", t.level);
            wants.addProperty("id", t.currency);
            price.addProperty("min", t.price_min);
            price.addProperty("max", t.price_max);
            // The currency count is a range; for example, price_min 3 and price_max 5 ask for 3 to
            // 5 of the currency.
            wants.add("count", price);
            trade.add("wants", wants);
            // The placeholder is replaced by the card print or pack that the product function draws.
            gives.addProperty("id", "minecraft:paper");
            gives.addProperty("count", t.count);
            trade.add("gives", gives);
            JsonObject product = new JsonObject(), available = new JsonObject();
            product.addProperty("function", Minigames.ID + ":acquisition_product");
            // The function carries the pool and count again because it builds the final stack
            // itself.
            product.addProperty("pool", t.pool);
            product.addProperty("count", t.count);
            JsonArray modifiers = new JsonArray();
            modifiers.add(product);
            trade.add("given_item_modifiers", modifiers);
            available.addProperty("condition", Minigames.ID + ":acquisition_trade");
            available.addProperty("rule", t.id);
            trade.add("merchant_predicate", available);
            trade.addProperty("max_uses", t.max_uses);
            trade.addProperty("xp", t.xp);
            // reputation_discount takes the rule's price_multiplier.
            trade.addProperty("reputation_discount", t.price_multiplier);
            // Example: a rule with id farmer becomes
            // data/<Minigames.ID>/villager_trade/acquisition/farmer.json.
            files.put("data/" + Minigames.ID + "/" + TRADES + t.id + ".json", trade.toString());
        }
        return files;
    }

    /** True while the named trade rule is enabled. */
    public record Available(String rule) implements LootItemCondition {
        public static final MapCodec<Available> CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(Codec.STRING.fieldOf("rule").forGetter(Available::rule)).apply(instance, Available::new));

        @Override
        public MapCodec<? extends LootItemCondition> codec() {
            return CODEC;
        }

        @Override
        public boolean test(LootContext context) {
            // Only the rule's current state decides; the loot context is not consulted.
            return CardAcquisition.tradeEnabled(rule);
        }
    }

    /** Replaces the traded stack with count items drawn from the pool; empty when the pool has nothing. */
    public record Product(String pool, int count) implements LootItemFunction {
        public static final MapCodec<Product> CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(Codec.STRING.fieldOf("pool").forGetter(Product::pool),
                Codec.INT.optionalFieldOf("count", 1).forGetter(Product::count)).apply(instance, Product::new));

        @Override
        public MapCodec<? extends LootItemFunction> codec() {
            return CODEC;
        }

        @Override
        public ItemStack apply(ItemStack stack, LootContext context) {
            // The incoming paper stack is discarded; the result comes entirely from the pool draw,
            // using the context's random source.
            return CardAcquisition.draw(pool, count, context.getRandom());
        }
    }

    /** The pack's files, held in memory. */
    private record Resources(PackLocationInfo location, Map<String, String> files) implements PackResources {
        private IoSupplier<InputStream> open(String path) {
            String text = files.get(path);
            // A missing path gives null, which PackResources treats as absent; each supplier call
            // opens a fresh stream.
            return text == null ? null : () -> new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
        }

        @Override
        public IoSupplier<InputStream> getRootResource(String... path) {
            // Parts are joined with slashes, so pack.mcmeta is found under its plain key.
            return open(String.join("/", path));
        }

        @Override
        public IoSupplier<InputStream> getResource(PackType type, Identifier id) {
            // Example: lorvifen_minigames:villager_trade/acquisition/x.json maps to the key
            // data/lorvifen_minigames/villager_trade/acquisition/x.json.
            return type == PackType.SERVER_DATA ? open("data/" + id.getNamespace() + "/" + id.getPath()) : null;
        }

        @Override
        public void listResources(PackType type, String namespace, String path, PackResources.ResourceOutput output) {
            if (type != PackType.SERVER_DATA) return;
            // The trailing slash keeps the folder from matching a sibling whose name only starts
            // the same way.
            String prefix = "data/" + namespace + "/" + path + "/";
            for (String file : files.keySet()) if (file.startsWith(prefix))
                output.accept(Identifier.fromNamespaceAndPath(namespace, file.substring(("data/" + namespace + "/").length())), open(file));
        }

        @Override
        public Set<String> getNamespaces(PackType type) {
            // Only the mod's own namespace is offered, matching the keys files() writes.
            return type == PackType.SERVER_DATA ? Set.of(Minigames.ID) : Set.of();
        }

        @Override
        public void close() {
        }
    }

    private NativeAcquisitionTrades() {
    }
}
