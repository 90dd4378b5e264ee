// Stand-in for NeoForge (net.neoforged), not served: mod-bus events of the entity and block entity renderers.
package net.neoforged.neoforge.client.event;

import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderers;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public abstract class EntityRenderersEvent extends Event implements IModBusEvent {
    public static class RegisterRenderers extends EntityRenderersEvent {
        /**
         * This takes any BlockEntityType and casts it unchecked, where NeoForge's method takes
         * BlockEntityType<? extends T>, so a mismatched renderer compiles here.
         */
        @SuppressWarnings("unchecked")
        public <T extends BlockEntity, S extends BlockEntityRenderState> void registerBlockEntityRenderer(BlockEntityType<?> type, BlockEntityRendererProvider<T, S> provider) { BlockEntityRenderers.register((BlockEntityType<? extends T>) type, provider); }
    }
}
