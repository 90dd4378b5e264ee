// Stand-in for lorvifen_rpg_maker (net.lorvifen.gameeditor), not served: the shared mods config screen with the registered tabs.
package net.lorvifen.gameeditor.client;

import java.util.List;

import net.lorvifen.gameeditor.api.client.LorvifenConfigTab;
import net.lorvifen.gameeditor.api.client.LorvifenConfigTabContext;
import net.lorvifen.gameeditor.api.client.LorvifenRpgMakerClientApi;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** One button per tab along the top, the selected tab below, and apply/discard when the tab asks for them. */
public class LorvifenRpgMakerConfigScreen extends Screen {
    private final Screen parent;
    private String selectedTabId = "";
    private LorvifenConfigTab tab;
    private String tabId = "";
    private LorvifenConfigTabContext context;

    public LorvifenRpgMakerConfigScreen(Screen parent) { super(Component.literal("Mods Config")); this.parent = parent; }

    @Override protected void init() {
        clearWidgets();
        List<LorvifenRpgMakerClientApi.ConfigTab> tabs = LorvifenRpgMakerClientApi.configTabs();
        if (tabs.isEmpty()) return;
        LorvifenRpgMakerClientApi.ConfigTab selected = tabs.stream().filter(t -> t.id().equals(selectedTabId)).findFirst().orElse(tabs.get(0));
        if (tab == null || !tabId.equals(selected.id())) { tab = selected.factory().get(); tabId = selected.id(); }
        int x = 8;
        for (LorvifenRpgMakerClientApi.ConfigTab t : tabs) {
            addRenderableWidget(Button.builder(Component.translatable(t.titleKey()), b -> { selectedTabId = t.id(); init(); }).bounds(x, 8, 120, 20).build());
            x += 124;
        }
        context = new LorvifenConfigTabContext(font, 16, 36, width - 32, this::addRenderableWidget, this::init);
        tab.init(context);
        if (tab.hasApplyButton()) {
            addRenderableWidget(Button.builder(Component.literal("Apply"), b -> tab.apply(context)).bounds(width - 172, height - 28, 76, 20).build());
            addRenderableWidget(Button.builder(Component.literal("Discard"), b -> { tab.discard(); init(); }).bounds(width - 92, height - 28, 76, 20).build());
        }
    }

    @Override public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float delta) {
        super.extractRenderState(g, mouseX, mouseY, delta);
        if (tab != null) tab.extractRenderState(context, g, mouseX, mouseY, delta);
        if (context != null) g.text(font, Component.literal(context.status()), 16, height - 22, 0xFFE4EAF4, false);
    }

    @Override public void onClose() { minecraft.gui.setScreen(parent); }
}
