/*
 * Provides the same minigames settings as a tab inside the shared lorvifen_rpg_maker config
 * screen, through the `LorvifenConfigTab` interface. The host context supplies the font, the
 * content area, widget and help-region creation, rebuild requests and a status line. Edits change
 * only the draft fields; `apply` saves them through `MinigamesClientConfig.save`, and `discard`
 * reloads them from the stored config. `render` only forwards to `extractRenderState`, which
 * reuses the `layout` built in `init`, so `init` must run first.
 */
package net.lorvifen.minigames.client;

import java.io.IOException;

import net.lorvifen.gameeditor.api.client.LorvifenConfigTab;
import net.lorvifen.gameeditor.api.client.LorvifenConfigTabContext;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

final class MinigamesConfigTab implements LorvifenConfigTab {
    /**
     * Holds the draft for the entity-models option.
     */
    private boolean draft = MinigamesClientConfig.entityModels();
    private boolean sprites = MinigamesClientConfig.uiSprites();
    private boolean diglett = MinigamesClientConfig.whackDiglett();
    private String atlas = MinigamesClientConfig.uiAtlas();
    private MinigamesSettingsLayout layout;
    private AbstractWidget cardEditor;

    public boolean hasApplyButton() { return true; }

    public void init(LorvifenConfigTabContext context) {
        // Rows start 8 pixels below the top of the host's content area and use its full width.
        layout = new MinigamesSettingsLayout(context.font(), context.contentX(), context.contentY() + 8,
                context.contentWidth());
        for (MinigamesSettingsLayout.Row row : layout.rows) {
            String key = row.key(); int x = layout.controlX, y = row.y();
            if (key.equals("config_ui_atlas")) {
                Component label = MinigamesSettingsLayout.text("ui_atlas_" + atlas);
                context.addButton(x, y, Math.min(layout.controlWidth, Math.max(80, context.font().width(label) + 20)),
                        label.getString(), b -> { atlas = MinigamesUiAtlasVariant.from(atlas).next().id(); context.rebuild(); })
                        .active = sprites;
            } else if (key.equals("config_mwent_rules")) {
                Component label = MinigamesSettingsLayout.text("config_mwent_editor");
                context.addButton(x, y, Math.min(layout.controlWidth, Math.max(80, context.font().width(label) + 20)),
                        label.getString(), b -> MinigamesConfigScreen.openAcquisition(Minecraft.getInstance().gui.screen()));
            } else if (key.equals("config_custom_cards")) {
                Component label = MinigamesSettingsLayout.text("card_authoring_title");
                cardEditor = context.addButton(x, y, Math.min(layout.controlWidth,
                        Math.max(80, context.font().width(label) + 20)), label.getString(),
                        b -> MwentCardClient.open());
                // Sets the starting state; `extractRenderState` refreshes it on every frame.
                cardEditor.active = MwentCardClient.canOpen();
                context.addHelpRegion(layout.x, y, x - layout.x + cardEditor.getWidth(), row.height(),
                        MinigamesSettingsLayout.text(key).getString(),
                        MinigamesSettingsLayout.text("config_custom_cards_help").getString());
            } else {
                // Any key that is neither entity models nor UI sprites falls through to the
                // diglett draft.
                boolean value = key.equals("config_entity_models") ? draft
                        : key.equals("config_ui_sprites") ? sprites : diglett;
                // The switch is created with a fixed width of 42 and an empty label, and its
                // message is set just below.
                Button button = context.addSwitch(x, y, 42, "", value,
                        b -> {
                    // The lambda flips the current field, not the captured `value`, so repeated
                    // clicks keep alternating even before a rebuild.
                    if (key.equals("config_entity_models")) draft = !draft;
                    else if (key.equals("config_ui_sprites")) sprites = !sprites;
                    else diglett = !diglett;
                    context.rebuild();
                });
                // The message reads as the option label followed by ": " and the translated yes or
                // no, for example the label text, then ": ", then the "yes" text when the value is
                // true.
                button.setMessage(MinigamesSettingsLayout.text(key).copy().append(": ")
                        .append(MinigamesSettingsLayout.text(value ? "yes" : "no")));
                if (key.equals("config_whack_diglett"))
                    button.active = WhackDiglettAppearance.available();
                String help = key.equals("config_whack_diglett") && !WhackDiglettAppearance.available()
                        ? "config_whack_diglett_missing" : key + "_help";
                // The help region ends 42 pixels past `controlX`, which matches the switch width.
                context.addHelpRegion(layout.x, y, layout.controlX - layout.x + 42, row.height(),
                    MinigamesSettingsLayout.text(key).getString(), MinigamesSettingsLayout.text(help).getString());
            }
        }
        // `setContentHeight` is looked up by reflection, so hosts whose context has no such method
        // still work; in that case the height is simply not reported. 16 pixels of padding are
        // added below the rows.
        try {
            LorvifenConfigTabContext.class.getMethod("setContentHeight", int.class)
                    .invoke(context, layout.height + 16);
        } catch (ReflectiveOperationException ignored) {}
    }

    public void render(LorvifenConfigTabContext context, GuiGraphicsExtractor g,
                       int mouseX, int mouseY, float partialTick) {
        extractRenderState(context, g, mouseX, mouseY, partialTick);
    }

    public void extractRenderState(LorvifenConfigTabContext context, GuiGraphicsExtractor g,
                                   int mx, int my, float delta) {
        // Card-editor availability is checked every frame, so the button follows
        // `MwentCardClient.canOpen()` without a rebuild.
        if (cardEditor != null) cardEditor.active = MwentCardClient.canOpen();
        for (MinigamesSettingsLayout.Row row : layout.rows) FullLabelRows.text(g, context.font(),
                MinigamesSettingsLayout.text(row.key()), layout.x,
                row.y() + 6, layout.labelWidth, row.key().equals("config_whack_diglett")
                        && !WhackDiglettAppearance.available() ? -8551278 : -1774860, false);
    }

    public void apply(LorvifenConfigTabContext context) {
        try {
            MinigamesClientConfig.save(draft, sprites, atlas, diglett);
            // The status shows whether the save succeeded. The drafts are left unchanged either
            // way.
            context.setStatus(MobBattleRenderer.text("config_saved").getString());
        } catch (IOException ex) {
            context.setStatus(MobBattleRenderer.text("config_save_failed").getString());
        }
    }

    /**
     * Only the drafts are reset here; the widgets keep their old labels until the host rebuilds
     * the tab.
     */
    public void discard() {
        draft = MinigamesClientConfig.entityModels();
        sprites = MinigamesClientConfig.uiSprites();
        diglett = MinigamesClientConfig.whackDiglett();
        atlas = MinigamesClientConfig.uiAtlas();
    }
}
