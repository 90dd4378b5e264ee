// Stand-in for Fabric (net.fabricmc): picture-in-picture renderer factories; the GUI creates one renderer of each.
package net.fabricmc.fabric.api.client.rendering.v1;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.render.pip.PictureInPictureRenderer;

public final class PictureInPictureRendererRegistry {
    private static final List<Factory> FACTORIES = new CopyOnWriteArrayList<>();

    public static void register(Factory factory) { FACTORIES.add(factory); }
    public static List<Factory> factories() { return List.copyOf(FACTORIES); }

    public interface Factory { PictureInPictureRenderer<?> create(Context context); }
    public record Context(Minecraft client) {}
    private PictureInPictureRendererRegistry() {}
}
