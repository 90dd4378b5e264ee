// Stand-in for Fabric (net.fabricmc): screen events; a screen's own events are dropped each time it initializes.
package net.fabricmc.fabric.api.client.screen.v1;

import java.util.Map;
import java.util.WeakHashMap;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;

/**
 * Only AFTER_INIT and the per-screen after-draw events exist here; Fabric's ScreenEvents also has
 * BEFORE_INIT and per-screen remove, tick and before-draw events.
 */
public final class ScreenEvents {
    private static final Map<Screen, Event<AfterExtract>> AFTER_EXTRACT = new WeakHashMap<>();
    public static final Event<AfterInit> AFTER_INIT = new Event<>(ls -> (client, screen, width, height) -> {
        synchronized (AFTER_EXTRACT) { AFTER_EXTRACT.remove(screen); }
        ls.forEach(l -> l.afterInit(client, screen, width, height));
    });

    /** The events of one screen, fired after it has drawn. */
    public static Event<AfterExtract> afterExtract(Screen screen) {
        synchronized (AFTER_EXTRACT) {
            return AFTER_EXTRACT.computeIfAbsent(screen, s -> new Event<>(ls -> (sc, graphics, mouseX, mouseY, tickDelta) -> ls.forEach(l -> l.afterExtract(sc, graphics, mouseX, mouseY, tickDelta))));
        }
    }

    public interface AfterInit { void afterInit(Minecraft client, Screen screen, int scaledWidth, int scaledHeight); }
    public interface AfterExtract { void afterExtract(Screen screen, GuiGraphicsExtractor graphics, int mouseX, int mouseY, float tickDelta); }
    private ScreenEvents() {}
}
