// Stand-in for NeoForge (net.neoforged), not served: NeoForge's own registries, added to the built-in ones.
package net.neoforged.neoforge.registries;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.neoforged.neoforge.common.loot.IGlobalLootModifier;

/**
 * Adds the serializer registry to the built-in ones as soon as this class loads, not through
 * NeoForge's NewRegistryEvent.
 */
public final class NeoForgeRegistries {
    public static final Registry<MapCodec<? extends IGlobalLootModifier>> GLOBAL_LOOT_MODIFIER_SERIALIZERS = BuiltInRegistries.REGISTRY.add(Keys.GLOBAL_LOOT_MODIFIER_SERIALIZERS.identifier(), new Registry<>(Keys.GLOBAL_LOOT_MODIFIER_SERIALIZERS, null));

    public static final class Keys {
        public static final ResourceKey<Registry<MapCodec<? extends IGlobalLootModifier>>> GLOBAL_LOOT_MODIFIER_SERIALIZERS = ResourceKey.createRegistryKey(Identifier.fromNamespaceAndPath("neoforge", "global_loot_modifier_serializers"));
        private Keys() {}
    }
    private NeoForgeRegistries() {}
}
