// Stand-in for lorvifen_rpg_maker (net.lorvifen.gameeditor), not served: the renderers of GUI components (GUI maker preview and in-game runtime).
package net.lorvifen.gameeditor.api.client;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

public final class GuiComponentClientRegistry {
    private static final Map<String, Consumer<GuiComponentRenderContext>> PREVIEW = new ConcurrentHashMap<>(), RUNTIME = new ConcurrentHashMap<>();

    public static void registerPreview(String component, String guiType, Consumer<GuiComponentRenderContext> renderer) { PREVIEW.put(guiType + "|" + component, renderer); }
    public static void registerRuntime(String component, String guiType, Consumer<GuiComponentRenderContext> renderer) { RUNTIME.put(guiType + "|" + component, renderer); }
    public static Optional<Consumer<GuiComponentRenderContext>> preview(String guiType, String component) { return Optional.ofNullable(PREVIEW.get(guiType + "|" + component)); }
    public static Optional<Consumer<GuiComponentRenderContext>> runtime(String guiType, String component) { return Optional.ofNullable(RUNTIME.get(guiType + "|" + component)); }

    private GuiComponentClientRegistry() {}
}
