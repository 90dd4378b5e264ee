/*
 * Connects the shared card-acquisition logic to Forge. A global loot modifier lets
 * CardAcquisition.loot add stacks to any loot table's drops. Listeners add legacy trades to the
 * offer lists of villagers and wandering traders. register hands CardAcquisition its trade
 * installer, attaches the modifier's codec registry to the given mod bus and adds both trade
 * listeners to the Forge bus.
 */
package net.lorvifen.minigames.forge;

import com.mojang.serialization.Codec;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import net.lorvifen.minigames.runtime.CardAcquisition;
import net.lorvifen.minigames.runtime.LegacyAcquisitionTrades;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.loot.IGlobalLootModifier;
import net.minecraftforge.event.village.VillagerTradesEvent;
import net.minecraftforge.event.village.WandererTradesEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;

public final class AcquisitionForge {
    /**
     * Has no fields, so Codec.unit decodes every data entry to the one shared instance.
     */
    public record Modifier() implements IGlobalLootModifier {
        public static final Codec<Modifier> CODEC = Codec.unit(new Modifier());

        @Override
        public Codec<? extends IGlobalLootModifier> codec() { return CODEC; }

        @Override
        public ObjectArrayList<ItemStack> apply(ObjectArrayList<ItemStack> drops, LootContext context) {
            // The queried loot table id is passed in string form, and each generated stack is
            // appended to drops through the callback. The same list is returned, so existing drops
            // are kept.
            CardAcquisition.loot(context.getQueriedLootTableId().toString(),
                    context.m_230907_(), drops::add);
            return drops;
        }
    }

    public static void register(IEventBus bus) {
        CardAcquisition.installTrades = LegacyAcquisitionTrades::install;
        DeferredRegister<Codec<? extends IGlobalLootModifier>> glml =
                DeferredRegister.create(ForgeRegistries.Keys.GLOBAL_LOOT_MODIFIER_SERIALIZERS,
                        "lorvifen_minigames");
        glml.register("acquisition", () -> Modifier.CODEC);
        glml.register(bus);

        // For villagers, the key is the profession's id from a built-in registry. Each trade
        // level's list is appended separately, tagged with its level number.
        MinecraftForge.EVENT_BUS.addListener((VillagerTradesEvent event) ->
                event.getTrades().forEach((level, list) -> LegacyAcquisitionTrades.append(list,
                        BuiltInRegistries.f_256735_.m_7981_(event.getType()).toString(), level)));
        MinecraftForge.EVENT_BUS.addListener((WandererTradesEvent event) -> {
            // Wandering trader offers use a fixed id, with generic offers tagged level 1 and rare
            // offers level 2.
            LegacyAcquisitionTrades.append(event.getGenericTrades(), "minecraft:wandering_trader", 1);
            LegacyAcquisitionTrades.append(event.getRareTrades(), "minecraft:wandering_trader", 2);
        });
    }

    private AcquisitionForge() {}
}
