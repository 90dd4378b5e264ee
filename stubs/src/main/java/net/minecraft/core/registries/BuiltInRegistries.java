// Stand-in for Minecraft (net.minecraft): the built-in registries, filled with the vanilla ids of net/minecraft/vanilla.txt on first use.
package net.minecraft.core.registries;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.storage.loot.functions.LootItemFunction;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;

/**
 * REGISTRY is declared first because every add call registers the new registry into it; after the
 * fields, the static block registers air and then the entries listed in vanilla.txt, with items
 * and blocks given only default properties.
 */
public final class BuiltInRegistries {
    public static final Registry<Registry<?>> REGISTRY = new Registry<>(ResourceKey.createRegistryKey(Identifier.withDefaultNamespace("root")), null);
    public static final Registry<Item> ITEM = add(Registries.ITEM, "air");
    public static final Registry<Block> BLOCK = add(Registries.BLOCK, "air");
    public static final Registry<BlockEntityType<?>> BLOCK_ENTITY_TYPE = add(Registries.BLOCK_ENTITY_TYPE, null);
    public static final Registry<EntityType<?>> ENTITY_TYPE = add(Registries.ENTITY_TYPE, "pig");
    public static final Registry<CreativeModeTab> CREATIVE_MODE_TAB = add(Registries.CREATIVE_MODE_TAB, null);
    public static final Registry<DataComponentType<?>> DATA_COMPONENT_TYPE = add(Registries.DATA_COMPONENT_TYPE, null);
    public static final Registry<MapCodec<? extends LootItemCondition>> LOOT_CONDITION_TYPE = add(Registries.LOOT_CONDITION_TYPE, null);
    public static final Registry<MapCodec<? extends LootItemFunction>> LOOT_FUNCTION_TYPE = add(Registries.LOOT_FUNCTION_TYPE, null);
    public static final Registry<net.minecraft.sounds.SoundEvent> SOUND_EVENT = add(Registries.SOUND_EVENT, null);
    public static final Registry<net.minecraft.world.entity.npc.villager.VillagerProfession> VILLAGER_PROFESSION = add(Registries.VILLAGER_PROFESSION, null);

    static { vanilla(); }

    private static <T> Registry<T> add(ResourceKey<Registry<T>> key, String defaultId) {
        Registry<T> registry = new Registry<>(key, defaultId == null ? null : Identifier.withDefaultNamespace(defaultId));
        REGISTRY.add(key.identifier(), registry);
        return registry;
    }

    /** Registry for a registry key, or null when none is built in. */
    @SuppressWarnings("unchecked")
    public static <T> Registry<T> registry(ResourceKey<? extends Registry<T>> key) { return (Registry<T>) REGISTRY.getOptional(key.identifier()).orElse(null); }

    private static void vanilla() {
        Block air = block("air", BlockBehaviour.Properties.of().air().noCollision());
        item("air", new BlockItem(air, props("air")));
        try (BufferedReader in = new BufferedReader(new InputStreamReader(BuiltInRegistries.class.getResourceAsStream("/net/minecraft/vanilla.txt"), StandardCharsets.UTF_8))) {
            for (String line; (line = in.readLine()) != null; ) {
                if (line.isBlank() || line.startsWith("#")) continue;
                // A line reads "kind [max]: names", so "item 16: egg snowball" registers two items
                // stacking to 16; without a max they stack to 64, and an unknown kind throws.
                String[] head = line.substring(0, line.indexOf(':')).split(" ");
                int max = head.length > 1 ? Integer.parseInt(head[1]) : 64;
                for (String name : line.substring(line.indexOf(':') + 1).trim().split("\\s+")) switch (head[0]) {
                    case "item" -> item(name, new Item(props(name).stacksTo(max)));
                    case "block" -> item(name, new BlockItem(block(name, BlockBehaviour.Properties.of()), props(name).stacksTo(max)));
                    case "replaceable" -> block(name, BlockBehaviour.Properties.of().replaceable().noCollision());
                    case "entity", "object" -> Registry.register(ENTITY_TYPE, Identifier.withDefaultNamespace(name), new EntityType<>(name, head[0].equals("entity")));
                    case "sound" -> Registry.register(SOUND_EVENT, Identifier.withDefaultNamespace(name), new net.minecraft.sounds.SoundEvent(Identifier.withDefaultNamespace(name)));
                    case "profession" -> Registry.register(VILLAGER_PROFESSION, Identifier.withDefaultNamespace(name), new net.minecraft.world.entity.npc.villager.VillagerProfession(name));
                    default -> throw new IllegalStateException(line);
                }
            }
        } catch (java.io.IOException e) { throw new java.io.UncheckedIOException(e); }
    }
    private static Item.Properties props(String name) { return new Item.Properties().setId(ResourceKey.create(Registries.ITEM, Identifier.withDefaultNamespace(name))); }
    private static void item(String name, Item item) { Registry.register(ITEM, Identifier.withDefaultNamespace(name), item); }
    private static Block block(String name, BlockBehaviour.Properties properties) {
        return Registry.register(BLOCK, Identifier.withDefaultNamespace(name), new Block(properties.setId(ResourceKey.create(Registries.BLOCK, Identifier.withDefaultNamespace(name)))));
    }
    private BuiltInRegistries() {}
}
