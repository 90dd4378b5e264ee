/*
 * Modal picker that filters a fixed list of options by case-insensitive substring and hands the
 * chosen option's id to a callback. Whenever the query, the selection or the scroll position
 * changes, refreshRows measures the total row height, lays out the scroll area, and adds widgets
 * only for rows that fit fully inside the visible list. The owner screen is drawn underneath with
 * off-screen mouse coordinates and is restored on close. Confirm fires only when a row is
 * selected.
 */
package net.lorvifen.minigames.client;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.network.chat.Component;

/** Searchable picker over a fixed ID catalog. */
final class AcquisitionCatalogScreen extends ScaledGameScreen {
    /**
     * Screen drawn behind this one and reinstated by onClose.
     */
    private final ScaledGameScreen owner;
    private final List<EditorChoiceMenu.Option> catalog;
    private final Consumer<String> apply;
    private final MobScrollArea scroll = new MobScrollArea();
    private GameFlyoutUi.LoadLayout layout;
    private DrmEditorUi.SkinEditBox search;
    private DrmEditorUi.SkinButton confirm;
    /**
     * Row widgets currently on screen; they are removed before each rebuild so rows do not pile
     * up.
     */
    private final List<AbstractWidget> resultRows = new ArrayList<>();
    /**
     * Kept in a field so build() can put the text back into a newly created search box.
     */
    private String query = "";
    /**
     * Id of the chosen option; an empty value means nothing is chosen and keeps confirm disabled.
     */
    private String selected = "";

    AcquisitionCatalogScreen(
            ScaledGameScreen owner,
            Component title,
            List<EditorChoiceMenu.Option> catalog,
            Consumer<String> apply
    ) {
        super(title);
        this.owner = owner;
        this.catalog = List.copyOf(catalog);
        this.apply = apply;
    }

    @Override
    protected void build() {
        layout = GameFlyoutUi.jsonLoadLayout(logicalWidth, logicalHeight);
        resultRows.clear();
        search = addRenderableWidget(new DrmEditorUi.SkinEditBox(
            font,
            layout.listX(),
            layout.searchY(),
            layout.listWidth() - 28,
            layout.searchHeight(),
            text("acq_catalog_search")
        ));
        search.setMaxLength(128);
        // The value is restored before the responder is attached, so putting the text back does
        // not clear the selection or reset the scroll.
        search.setValue(query);
        search.setHint(text("acq_catalog_search"));
        // Any edit clears the selection and scrolls to the top, because the chosen row may no
        // longer match the filter.
        search.setResponder(value -> {
            query = value;
            selected = "";
            scroll.reset();
            refreshRows();
        });
        // confirm must exist before refreshRows runs, since refreshRows sets confirm.active.
        confirm = button(layout.primaryX(), layout.footerY(), layout.primaryWidth(), "confirm", () -> {
            if (!selected.isBlank()) {
                apply.accept(selected);
                onClose();
            }
        });
        button(layout.cancelX(), layout.footerY(), layout.cancelWidth(), "cancel", this::onClose);
        refreshRows();
    }

    private void refreshRows() {
        resultRows.forEach(this::removeWidget);
        resultRows.clear();
        // Matches the query against "id label" in lowercase, so an empty query shows every option,
        // and a query containing a space can match across the end of the id and the start of the
        // label.
        List<EditorChoiceMenu.Option> results = catalog.stream()
            .filter(o -> (o.id() + " " + o.label()).toLowerCase(Locale.ROOT)
                .contains(query.toLowerCase(Locale.ROOT))).toList();
        int total = 0;
        for (EditorChoiceMenu.Option option : results) {
            // Row height is the wrapped label height plus 12, with a minimum of 26. The second
            // loop uses the same formula, and the two must agree or the scroll total will not
            // match the rows placed.
            total += Math.max(26, FullLabelRows.textHeight(
                font,
                Component.literal(option.label()),
                layout.listWidth() - 48
            ) + 12);
        }
        scroll.layout(
            new MobBattleControls.Box(layout.listX(), layout.listY(), layout.listWidth(), layout.listHeight()),
            total);
        // The first row starts above the list by the scroll offset, so scrolled-past rows get
        // negative positions.
        int top = layout.listY() - scroll.offset();
        for (EditorChoiceMenu.Option option : results) {
            int h = Math.max(26, FullLabelRows.textHeight(
                font,
                Component.literal(option.label()),
                layout.listWidth() - 48
            ) + 12);
            int yy = top;
            top += h;
            // Rows only partly inside the list are skipped rather than clipped, so nothing is
            // drawn outside the panel.
            if (yy >= layout.listY() && yy + h <= layout.listY() + layout.listHeight()) {
                resultRows.add(addRenderableWidget(new DrmEditorUi.ListRow(
                    layout.listX(),
                    yy,
                    layout.listWidth() - 28,
                    Component.literal(option.label()),
                    selected.equals(option.id()),
                    () -> {
                        // Selecting a row rebuilds the rows so the highlight and the confirm state
                        // update.
                        selected = option.id();
                        refreshRows();
                    }
                )));
            }
        }
        confirm.active = !selected.isBlank();
    }

    @Override
    protected void drawFrame(GuiGraphicsExtractor g) {
        owner.drawFrame(g);
    }

    @Override
    protected void drawBody(GuiGraphicsExtractor g, int mx, int my, float delta) {
        // The owner gets mouse coordinates far off screen, so its hover effects stay inactive
        // behind this picker.
        owner.drawBody(g, -10_000, -10_000, delta);
        owner.renderWidgets(g, -10_000, -10_000, delta);
    }

    @Override
    protected void renderWidgets(GuiGraphicsExtractor g, int mx, int my, float delta) {
        GameFlyoutUi.begin(g, logicalWidth, logicalHeight);
        try {
            GameFlyoutUi.drawPanel(g, layout.x(), layout.y(), layout.width(), layout.height());
            g.text(font, title, layout.titleX(), layout.titleY(), 0xFFE4EAF4, false);
            // The hint text depends on whether the editor is working on local files or a server.
            FullLabelRows.text(g, font, text(
                AcquisitionConfigClient.local ? "acq_catalog_local" : "acq_catalog_context"
            ), layout.extensionX(), layout.extensionY(), layout.extensionWidth(), 0xFFBEC9D6, false);
            super.renderWidgets(g, mx, my, delta);
            scroll.draw(g);
        } finally {
            GameFlyoutUi.end(g);
        }
    }

    @Override
    protected boolean clickLogical(double x, double y, int button) {
        // The search box is checked first, so a click on it focuses it ahead of the scroll bar and
        // the rows.
        if (search.isMouseOver(x, y)) {
            PortInputs.click(search, x, y, button);
            setFocused(search);
            search.setFocused(true);
            return true;
        }
        // A scroll-bar click may change the offset, so the visible rows are rebuilt.
        if (scroll.click(x, y)) {
            refreshRows();
            return true;
        }
        // The result is ignored and true is returned, so a click never passes through to the owner
        // screen.
        super.clickLogical(x, y, button);
        return true;
    }

    @Override
    protected boolean scrollLogical(double x, double y, double h, double v) {
        // Wheel events are always consumed; rows are rebuilt only when the offset actually
        // changed.
        if (scroll.wheel(x, y, v)) refreshRows();
        return true;
    }

    @Override
    protected boolean dragLogical(double x, double y, int button, double dx, double dy) {
        if (scroll.drag(y)) {
            refreshRows();
            return true;
        }
        return super.dragLogical(x, y, button, dx, dy);
    }

    @Override
    protected boolean releaseLogical(double x, double y, int button) {
        // The scroll area sees the release first, ending a drag before any widget handles it.
        return scroll.release() || super.releaseLogical(x, y, button);
    }

    @Override
    public void onClose() {
        minecraft.gui.setScreen(owner);
    }
}
