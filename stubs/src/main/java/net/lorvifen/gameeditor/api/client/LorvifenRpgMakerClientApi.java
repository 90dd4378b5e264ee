// Stand-in for lorvifen_rpg_maker (net.lorvifen.gameeditor), not served: the client API: config tabs and the shared editors (GUI maker, condition editor, item picker).
package net.lorvifen.gameeditor.api.client;

import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.lorvifen.gameeditor.client.EditorScreens;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

public final class LorvifenRpgMakerClientApi {
    public record ConfigTab(String id, String titleKey, int sortOrder, Supplier<LorvifenConfigTab> factory) {}
    private static final List<ConfigTab> TABS = new CopyOnWriteArrayList<>();

    public static void registerConfigTab(String id, String titleKey, int sortOrder, Supplier<LorvifenConfigTab> factory) {
        TABS.removeIf(t -> t.id().equals(id));
        TABS.add(new ConfigTab(id, titleKey, sortOrder, factory));
    }
    public static List<ConfigTab> configTabs() { return TABS.stream().sorted(Comparator.comparingInt(ConfigTab::sortOrder)).toList(); }

    public static void openGuiMaker(GuiMakerOpenRequest request) { Minecraft.getInstance().gui.setScreen(new EditorScreens.GuiMaker(request)); }
    public static void openConditionEditor(ConditionEditorOpenRequest request) { Minecraft.getInstance().gui.setScreen(new EditorScreens.Conditions(request)); }
    /** Opens the item picker; done gets the chosen item id. */
    public static boolean openItemPicker(Screen owner, String initial, Consumer<String> done) {
        Minecraft.getInstance().gui.setScreen(new EditorScreens.ItemPicker(owner, initial, done));
        return true;
    }

    private LorvifenRpgMakerClientApi() {}
}
