// Stand-in for NeoForge (net.neoforged), not served: mod-bus event naming the renderer of each picture-in-picture state class.
package net.neoforged.neoforge.client.event;

import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.client.gui.render.pip.PictureInPictureRenderer;
import net.minecraft.client.renderer.state.gui.pip.PictureInPictureRenderState;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public class RegisterPictureInPictureRenderersEvent extends Event implements IModBusEvent {
    private final Map<Class<?>, Supplier<? extends PictureInPictureRenderer<?>>> renderers;
    public RegisterPictureInPictureRenderersEvent(Map<Class<?>, Supplier<? extends PictureInPictureRenderer<?>>> renderers) { this.renderers = renderers; }
    public <S extends PictureInPictureRenderState> void register(Class<S> stateClass, Supplier<? extends PictureInPictureRenderer<S>> factory) {
        if (renderers.putIfAbsent(stateClass, factory) != null) throw new IllegalStateException("a renderer for " + stateClass + " is already registered");
    }
}
