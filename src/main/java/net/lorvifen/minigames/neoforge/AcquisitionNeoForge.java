/*
 * Registers a loot condition type, a loot function type and a global loot modifier serializer
 * under the lorvifen_minigames namespace, each through a deferred register attached to the given
 * bus. It also adds the pack built by NativeAcquisitionTrades.pack() whenever server data pack
 * finders are gathered. The Modifier record is the modifier whose codec is registered here. When
 * applied, it passes the queried loot table and the random source to CardAcquisition.loot.
 */
package net.lorvifen.minigames.neoforge;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import net.lorvifen.minigames.runtime.CardAcquisition;
import net.lorvifen.minigames.runtime.NativeAcquisitionTrades;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.packs.PackType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.LootContext;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.loot.IGlobalLootModifier;
import net.neoforged.neoforge.event.AddPackFindersEvent;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

public final class AcquisitionNeoForge {
    /** Registers acquisition loot records before registry freezing and mounts the generated native pack. */
    public static void register(IEventBus bus) {
        // Each register holds only a supplier, so the codec is read when the registry event fires;
        // calling register(bus) is what makes the entry exist at all.
        var conditions = DeferredRegister.create(Registries.LOOT_CONDITION_TYPE, "lorvifen_minigames");
        conditions.register("acquisition_trade", () -> NativeAcquisitionTrades.Available.CODEC);
        conditions.register(bus);
        var functions = DeferredRegister.create(Registries.LOOT_FUNCTION_TYPE, "lorvifen_minigames");
        functions.register("acquisition_product", () -> NativeAcquisitionTrades.Product.CODEC);
        functions.register(bus);
        var codecs = DeferredRegister.create(NeoForgeRegistries.Keys.GLOBAL_LOOT_MODIFIER_SERIALIZERS, "lorvifen_minigames");
        codecs.register("acquisition", () -> Modifier.CODEC);
        codecs.register(bus);
        bus.addListener((final AddPackFindersEvent event) -> {
            // Only SERVER_DATA lookups get the pack; client resource pack discovery passes through
            // untouched.
            if (event.getPackType() == PackType.SERVER_DATA) event.addRepositorySource(output -> output.accept(NativeAcquisitionTrades.pack()));
        });
    }

    private AcquisitionNeoForge() {
    }

    public record Modifier(int priority) implements IGlobalLootModifier {
        /**
         * The priority field is optional, so a modifier JSON without it, such as {}, decodes to
         * Modifier(1000).
         */
        public static final MapCodec<Modifier> CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(Codec.INT.optionalFieldOf("priority", 1000).forGetter(Modifier::priority)).apply(instance, Modifier::new));

        @Override
        public MapCodec<? extends IGlobalLootModifier> codec() {
            return CODEC;
        }

        /** Adds acquisition products straight into the existing `drops` list and returns that same list. */
        @Override
        public ObjectArrayList<ItemStack> apply(ObjectArrayList<ItemStack> drops, LootContext context) {
            // The table id is passed as its namespace:path text, and drops::add lets
            // CardAcquisition append any number of stacks, none included, to the list in place.
            CardAcquisition.loot(context.getQueriedLootTableId().toString(), context.getRandom(), drops::add);
            return drops;
        }
    }
}
