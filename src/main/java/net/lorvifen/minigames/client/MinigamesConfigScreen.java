/*
 * Builds a standalone settings screen for the minigames client options: entity models, UI sprites,
 * the atlas variant, the whack-diglett switch, and buttons that open the acquisition rules editor
 * and the card editor. `create` first tries to open the shared lorvifen_rpg_maker config screen by
 * reflection and falls back to this screen when it cannot. Toggles change only draft fields on the
 * screen, and each change calls `rebuild`, which clears all widgets and hover regions and runs
 * `build` again so labels and enabled states match the drafts. Nothing is written until Apply
 * calls `MinigamesClientConfig.save`. `drawBody` reads the `layout` that `build` creates, so
 * `build` must run before the first draw.
 */
package net.lorvifen.minigames.client;

import java.io.IOException;
import java.lang.reflect.Field;

import net.lorvifen.minigames.Minigames;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public final class MinigamesConfigScreen extends ScaledGameScreen {
    private final Screen parent;
    /**
     * Drafts are read once, when the screen is constructed, and `rebuild` never re-reads them, so
     * unsaved edits survive rebuilds and are lost only when the screen closes.
     */
    private boolean sprites = MinigamesClientConfig.uiSprites(), entities = MinigamesClientConfig.entityModels(), diglett = MinigamesClientConfig.whackDiglett();
    private String atlas = MinigamesClientConfig.uiAtlas();
    private String status = "";
    /**
     * This is a placeholder until `build` measures the toolbar buttons and places the title after
     * them.
     */
    private int titleX = 380;
    private MinigamesSettingsLayout layout;
    private AbstractWidget cardEditor;
    /**
     * The caller gets the shared editor screen, already switched to this mod's tab, when it can be
     * built, and otherwise this standalone screen.
     */
    public static Screen create(Screen parent) {
        Screen shared = shared(parent, ":main");
        return shared != null ? shared : new MinigamesConfigScreen(parent);
    }

    /**
     * Delegates to `create`, so both entry points choose between the shared and standalone screens
     * in the same way.
     */
    static Screen presentation(Screen parent) {
        return create(parent);
    }

    /**
     * Returns null when lorvifen_rpg_maker is not loaded or the screen cannot be built reflectively.
     * The tab id it selects must match the id registered in MinigamesCoreConfig.
     */
    private static Screen shared(Screen parent, String tab) {
        if (!Minigames.loaded.test("lorvifen_rpg_maker")) return null;
        try {
            Class<?> type = Class.forName("net.lorvifen.gameeditor.client.LorvifenRpgMakerConfigScreen");
            Screen screen = (Screen) type.getConstructor(Screen.class).newInstance(parent);
            // A missing or inaccessible tab field is ignored on purpose, so the shared screen
            // still opens on whatever tab it selects by default.
            try {
                Field field = type.getDeclaredField("selectedTabId");
                field.setAccessible(true);
                // For the tab ":main" this stores "lorvifen_minigames:main".
                field.set(screen, "lorvifen_minigames" + tab);
            } catch (ReflectiveOperationException ignored) {
            }
            return screen;
        } catch (ReflectiveOperationException | LinkageError ex) {
            Minigames.LOG.warn("DRM Mods Config entry unavailable; using standalone config", ex);
            return null;
        }
    }
    public MinigamesConfigScreen(Screen parent) { super(Component.translatable("ui.lorvifen_minigames.mod_config")); this.parent = parent; }
    @Override protected void build() {
        DrmEditorUi.addNavigation(this, (x, y, width, label, press) -> {
            // The icon is chosen by position: the navigation button at x 16 gets the back icon,
            // and every other one gets forward.
            DrmEditorUi.SkinButton control = addRenderableWidget(new DrmEditorUi.SkinButton(x, y, width, Component.literal(label), press, x == 16 ? GameUiSkin.ToolbarIcon.BACK : GameUiSkin.ToolbarIcon.FORWARD));
            // The hover region is a fixed 20 pixels tall and shows the label with empty help text.
            hover.addRegion(x, y, width, 20, () -> label, () -> "");
            return control;
        }, () -> true);
        // The content starts at (40, 70) and is at most 620 wide, leaving 40 pixels on each side.
        // For example, a logical width of 500 gives a layout width of 420.
        layout = new MinigamesSettingsLayout(font, 40, 70, Math.min(620, logicalWidth - 80));
        for (MinigamesSettingsLayout.Row row : layout.rows) {
            String key = row.key(); int x = layout.controlX, y = row.y();
            // The width is the label width plus 20, at least 80 and capped at `controlWidth`. A
            // click moves to the next atlas variant and rebuilds so the label changes. The button
            // is enabled only while sprites are on.
            if (key.equals("config_ui_atlas")) button(x, y, Math.min(layout.controlWidth, Math.max(80, font.width(text("ui_atlas_" + atlas)) + 20)), "ui_atlas_" + atlas, () -> { atlas = MinigamesUiAtlasVariant.from(atlas).next().id(); rebuild(); }).active = sprites;
            else if (key.equals("config_mwent_rules")) button(x, y, Math.min(layout.controlWidth, Math.max(80, font.width(text("config_mwent_editor")) + 20)), "config_mwent_editor", () -> openAcquisition(this));
            else if (key.equals("config_custom_cards")) {
                // The button is kept in a field so `drawBody` can update its enabled state on
                // every frame.
                cardEditor = button(x, y, Math.min(layout.controlWidth, Math.max(80, font.width(text("card_authoring_title")) + 20)), "card_authoring_title", MwentCardClient::open);
                cardEditor.active = MwentCardClient.canOpen();
                hover.addRegion(layout.x, y, x - layout.x + cardEditor.getWidth(), row.height(), () -> text(key).getString(), () -> text("config_custom_cards_help").getString());
            } else {
                // Any key other than entity models or UI sprites reads the diglett draft. Among
                // the layout's keys, only config_whack_diglett reaches this branch.
                boolean value = key.equals("config_entity_models") ? entities : key.equals("config_ui_sprites") ? sprites : diglett;
                DrmEditorUi.Switch control = addRenderableWidget(new DrmEditorUi.Switch(x, y, text(key), value, () -> { if (key.equals("config_entity_models")) entities = !entities; else if (key.equals("config_ui_sprites")) sprites = !sprites; else diglett = !diglett; rebuild(); }));
                if (key.equals("config_whack_diglett")) control.active = WhackDiglettAppearance.available();
                // When the diglett appearance is unavailable, the tooltip explains that it is
                // missing instead of showing the usual help.
                String help = key.equals("config_whack_diglett") && !WhackDiglettAppearance.available() ? "config_whack_diglett_missing" : key + "_help";
                // The tooltip spans from the label's left edge to 34 pixels past `controlX`, which
                // covers the label and the switch.
                hover.addRegion(layout.x, y, x - layout.x + 34, row.height(), () -> text(key).getString(), () -> text(help).getString());
            }
        }
        // The Apply button is at least 70 wide, or the text width plus 20.
        int w = Math.max(70, font.width(text("apply"))+20);
        button(228, 16, w, "apply", () -> {
            // All four drafts are saved together. On failure only the status changes, so the
            // drafts stay as they are and the user can try again.
            try { MinigamesClientConfig.save(entities, sprites, atlas, diglett); status = text("config_saved").getString(); }
            catch (IOException ex) { status = text("config_save_failed").getString(); }
        });
        int cancelWidth = Math.max(70, font.width(text("cancel")) + 20);
        // Cancel sits 8 pixels after Apply: with Apply at 70 wide, Cancel starts at 306.
        button(236 + w, 16, cancelWidth, "cancel", this::onClose);
        // The title starts 16 pixels after Cancel ends: 236 + w + cancelWidth + 16.
        titleX = 252 + w + cancelWidth;
    }
    static void openAcquisition(Screen parent) {
        openAcquisition(parent, "general", "");
    }

    /**
     * A reload starts only when none is in progress, and the screen opens right away either way.
     * The one-argument overload opens the "general" category with an empty rule.
     */
    static void openAcquisition(Screen parent, String category, String rule) {
        if (!AcquisitionConfigClient.busy) AcquisitionConfigClient.load();
        Minecraft.getInstance().gui.setScreen(new AcquisitionSettingsScreen(parent, category, rule));
    }

    /**
     * Widgets must be cleared before `build`, otherwise every control would be added a second time
     * on top of the old one.
     */
    private void rebuild() { clearWidgets(); hover.clearRegions(); build(); }
    @Override protected void drawBody(GuiGraphicsExtractor g, int mx, int my, float delta) {
        // Card-editor availability is checked every frame, so the button turns on or off without a
        // rebuild.
        if (cardEditor != null) cardEditor.active = MwentCardClient.canOpen();
        g.text(font, title, titleX, 22, -1715286, false);
        GameEditorTopbar.drawDivider(g, logicalWidth);
        // Labels wrap within `labelWidth` and sit 6 pixels below the row top. The diglett label
        // gets a different colour while its appearance is unavailable.
        for (MinigamesSettingsLayout.Row row : layout.rows) FullLabelRows.text(g, font, text(row.key()), layout.x, row.y()+6, layout.labelWidth, row.key().equals("config_whack_diglett") && !WhackDiglettAppearance.available() ? -8551278 : -1774860, false);
        // The status stays empty until Apply is pressed.
        if (!status.isBlank()) g.text(font, status, 40, logicalHeight - 22, -14710, false);
    }
    /**
     * Returns to the parent screen without saving the drafts.
     */
    @Override public void onClose() { minecraft.gui.setScreen(parent); }
}
