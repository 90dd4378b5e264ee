/*
 * Flyout over the acquisition settings screen that, depending on the saving flag, either names and
 * saves the current rules as a profile or searches and loads a saved one. The constructor requests
 * the profile list. build() records AcquisitionConfigClient.generation, and tick() rebuilds every
 * widget whenever that counter changes, which is how the list, busy flag and status reach the
 * buttons. Typing a search, clicking a row and scrolling also rebuild, because only rows inside
 * the list area exist as widgets. The owner screen is drawn underneath, and both Load and Cancel
 * return to it.
 */
package net.lorvifen.minigames.client;

import java.util.List;

import net.lorvifen.minigames.acquisition.AcquisitionProfiles;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.network.chat.Component;

/** Save form or load browser for acquisition rule profiles. */
final class AcquisitionProfileScreen extends ScaledGameScreen {
    private final AcquisitionSettingsScreen owner;
    private final boolean saving;
    private final MobScrollArea scroll = new MobScrollArea();
    private String query = "";
    /**
     * Id of the highlighted profile in load mode. Empty means nothing is chosen, which disables
     * Load.
     */
    private String selected = "";
    /**
     * Save name. It starts as the current profile name, or "rules" when that name is blank.
     */
    private String filename;
    /**
     * Value of AcquisitionConfigClient.generation when the widgets were last built.
     */
    private int generation;

    AcquisitionProfileScreen(AcquisitionSettingsScreen owner, boolean saving) {
        super(Component.translatable("ui.lorvifen_minigames." + (saving ? "acq_profile_save" : "acq_profile_load")));
        this.owner = owner;
        this.saving = saving;
        this.filename = AcquisitionConfigClient.profileName.isBlank() ? "rules" : AcquisitionConfigClient.profileName;
        AcquisitionConfigClient.listProfiles();
    }

    private void rebuild(boolean restoreSearchFocus) {
        // Rebuilding drops every widget along with focus. When typing triggered the rebuild, the
        // search box is focused again so the next keystroke still lands in it.
        clearWidgets();
        hover.clearRegions();
        build();
        if (restoreSearchFocus) for (GuiEventListener child : children()) {
            if (child instanceof DrmEditorUi.SkinEditBox box) {
                setFocused(box);
                box.setFocused(true);
            }
        }
    }

    @Override
    protected void build() {
        generation = AcquisitionConfigClient.generation;
        if (saving) {
            GameFlyoutUi.SaveAsLayout layout = GameFlyoutUi.jsonSaveAsLayout(logicalWidth, logicalHeight);
            DrmEditorUi.SkinEditBox box = addRenderableWidget(new DrmEditorUi.SkinEditBox(font,
                    layout.nameX(), layout.nameY(), layout.nameWidth(), layout.nameHeight(),
                    text("acq_profile_filename")));
            box.setMaxLength(64);
            box.setValue(filename);
            box.setResponder(value -> filename = value);
            var save = button(layout.primaryX(), layout.footerY(), layout.primaryWidth(), "save", () -> {
                try {
                    // The name is checked first. An IllegalArgumentException keeps the flyout open
                    // and shows the invalid-name message.
                    AcquisitionProfiles.id(filename);
                    AcquisitionConfigClient.saveProfile(filename);
                    // The flyout closes unless the save reported invalid rules or a conflict, so
                    // those messages stay visible under the name box.
                    if (!AcquisitionConfigClient.status.equals("acq_invalid")
                            && !AcquisitionConfigClient.status.equals("acq_conflict"))
                        minecraft.gui.setScreen(owner);
                } catch (IllegalArgumentException ignored) {
                    AcquisitionConfigClient.status = "acq_profile_name_invalid";
                }
            });
            // Set only while building, so it follows the busy flag only when the widgets are
            // rebuilt.
            save.active = !AcquisitionConfigClient.busy;
            button(layout.cancelX(), layout.footerY(), layout.cancelWidth(), "cancel", this::onClose);
        } else {
            GameFlyoutUi.LoadLayout layout = GameFlyoutUi.jsonLoadLayout(logicalWidth, logicalHeight);
            DrmEditorUi.SkinEditBox query = addRenderableWidget(new DrmEditorUi.SkinEditBox(font,
                    layout.searchX(), layout.searchY(), layout.searchWidth(), layout.searchHeight(),
                    text("acq_search_profiles")));
            query.setMaxLength(64);
            query.setValue(this.query);
            query.setHint(text("acq_search_profiles"));
            query.setResponder(value -> {
                this.query = value;
                // A new filter starts again at the top of the list.
                scroll.reset();
                rebuild(true);
            });
            List<String> rows = AcquisitionConfigClient.profiles.keySet().stream()
                    .filter(id -> id.contains(this.query)).toList();
            scroll.layout(new MobBattleControls.Box(layout.listX(), layout.listY(),
                    layout.listWidth(), layout.listHeight()), rows.size() * 26);
            for (int i = 0; i < rows.size(); i++) {
                String id = rows.get(i);
                int rowY = layout.listY() + i * 26 - scroll.offset();
                // Rows that would stick out above or below the list area are not created. With a
                // scroll offset of 30, the first row would sit at listY - 30 and is skipped.
                if (rowY < layout.listY() || rowY + 24 > layout.listY() + layout.listHeight()) continue;
                addRenderableWidget(new DrmEditorUi.ListRow(layout.listX(), rowY,
                        layout.listWidth() - 32, Component.literal(id + ".json"), id.equals(selected), () -> {
                    selected = id;
                    rebuild(false);
                }));
            }
            var load = button(layout.primaryX(), layout.footerY(), layout.primaryWidth(), "load", () -> {
                AcquisitionConfigClient.loadProfile(selected);
                minecraft.gui.setScreen(owner);
            });
            // Load needs a selected profile and no request in flight.
            load.active = !selected.isEmpty() && !AcquisitionConfigClient.busy;
            button(layout.cancelX(), layout.footerY(), layout.cancelWidth(), "cancel", this::onClose);
        }
    }

    @Override
    public void tick() {
        // Rebuilds once for each new generation, so the list and button states follow
        // AcquisitionConfigClient.
        if (generation != AcquisitionConfigClient.generation) rebuild(false);
    }

    @Override
    protected void drawFrame(GuiGraphicsExtractor g) { owner.drawFrame(g); }

    @Override
    protected void drawBody(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        // The owner is drawn with the mouse far off-screen, so none of its controls show hover
        // beneath the flyout.
        owner.drawBody(g, -10_000, -10_000, partialTick);
        owner.renderWidgets(g, -10_000, -10_000, partialTick);
    }

    @Override
    protected void renderWidgets(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        // The finally block ends the flyout even if drawing throws, which keeps begin and end
        // paired.
        GameFlyoutUi.begin(g, logicalWidth, logicalHeight);
        try {
            if (saving) {
                GameFlyoutUi.SaveAsLayout layout = GameFlyoutUi.jsonSaveAsLayout(logicalWidth, logicalHeight);
                GameFlyoutUi.drawPanel(g, layout.x(), layout.y(), layout.width(), layout.height());
                g.text(font, title, layout.titleX(), layout.titleY(), 0xffe4eaf4, false);
                g.text(font, text("acq_profile_filename"), layout.nameLabelX(), layout.nameLabelY(),
                        0xffbec9d6, false);
                // Only the three statuses that the save path can set are shown here.
                if (AcquisitionConfigClient.status.equals("acq_profile_name_invalid")
                        || AcquisitionConfigClient.status.equals("acq_invalid")
                        || AcquisitionConfigClient.status.equals("acq_conflict"))
                    FullLabelRows.text(g, font, text(AcquisitionConfigClient.status),
                            layout.x() + 16, layout.nameY() + 30, layout.width() - 32,
                            0xffffc68a, false);
            } else {
                GameFlyoutUi.LoadLayout layout = GameFlyoutUi.jsonLoadLayout(logicalWidth, logicalHeight);
                GameFlyoutUi.drawPanel(g, layout.x(), layout.y(), layout.width(), layout.height());
                g.text(font, title, layout.titleX(), layout.titleY(), 0xffe4eaf4, false);
                g.text(font, text("acq_profile_draft"), layout.extensionX(), layout.extensionY() + 4,
                        0xffbec9d6, false);
                scroll.draw(g);
            }
            super.renderWidgets(g, mouseX, mouseY, partialTick);
        } finally { GameFlyoutUi.end(g); }
    }

    @Override
    protected boolean clickLogical(double x, double y, int button) {
        // In load mode, left clicks go to the scroll area first, and the visible rows are rebuilt
        // when it takes one.
        if (!saving && button == 0 && scroll.click(x, y)) {
            rebuild(false);
            return true;
        }
        super.clickLogical(x, y, button);
        // The click is reported as handled whether or not any widget took it.
        return true;
    }

    @Override
    protected boolean scrollLogical(double x, double y, double horizontal, double vertical) {
        if (!saving && scroll.wheel(x, y, vertical)) rebuild(false);
        // Wheel events are reported as handled in both modes.
        return true;
    }

    @Override
    protected boolean dragLogical(double x, double y, int button, double deltaX, double deltaY) {
        if (!saving && scroll.drag(y)) {
            rebuild(false);
            return true;
        }
        return super.dragLogical(x, y, button, deltaX, deltaY);
    }

    @Override
    protected boolean releaseLogical(double x, double y, int button) {
        // The scroll drag is released in both modes. super runs as the left operand, so both
        // releases always happen.
        boolean caught = scroll.release();
        return super.releaseLogical(x, y, button) || caught;
    }

    @Override
    public void onClose() {
        // Both Cancel buttons route here, so leaving either mode calls cancelRead before returning
        // to the owner.
        AcquisitionConfigClient.cancelRead();
        minecraft.gui.setScreen(owner);
    }
}
