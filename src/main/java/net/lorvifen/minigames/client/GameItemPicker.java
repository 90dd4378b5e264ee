/*
 * Shows a modal item picker that lists every registered item, the contents of one creative tab, or
 * the player's inventory, narrowed by a search string and an optional predicate, and reports the
 * chosen item through either a registry-id callback or an ItemStack callback. Each static entry
 * point first checks that a level and a player exist, then swaps this screen in. build() recreates
 * all widgets from the current state (inventory flag, category, categoryOffset, query) and ends
 * with filter(), which recomputes catalog and filtered and resizes the scroll area. drawBody and
 * clickLogical share one 18-column grid of 30-pixel cells, so hit-testing matches what is drawn.
 */
package net.lorvifen.minigames.client;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Predicate;

import net.lorvifen.gameeditor.api.client.LorvifenRpgMakerClientApi;
import net.lorvifen.minigames.Minigames;
import net.lorvifen.minigames.item.MobCardItem;
import net.lorvifen.minigames.model.MobCustomCards;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.permissions.Permissions;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

final class GameItemPicker extends ScaledGameScreen {
    private final Screen owner;
    private final Consumer<String> done;
    /**
     * When set, the picker works in stack mode: confirm passes a copy of selectedStack, and
     * highlighting compares item and components instead of the registry id.
     */
    private Consumer<ItemStack> stackDone;
    private ItemStack selectedStack = ItemStack.EMPTY;
    private final Predicate<ItemStack> allowed;
    private final Component sourceLabel;
    /**
     * True only when a predicate was supplied; build then hides tabs with no allowed item, and
     * filter makes the source tab's icon follow the first catalog entry.
     */
    private final boolean restricted;
    private ItemStack sourceIcon = new ItemStack(Items.COMPASS);
    private Button confirm;
    private final List<ItemStack> catalog = new ArrayList<>();
    private final List<ItemStack> filtered = new ArrayList<>();
    private final List<CreativeModeTab> categories = new ArrayList<>();
    private final MobScrollArea scroll = new MobScrollArea();
    private PickerLayout layout;
    private String query = "";
    /**
     * Registry id string of the current pick; filter clears it whenever validSelection fails.
     */
    private String selected;
    private boolean inventory;
    /**
     * category -1 selects the source tab. categoryOffset counts tab cells, where cell 0 is the
     * source tab and cell n is categories.get(n - 1).
     */
    private int category = -1, categoryOffset;

    static boolean available() {
        return Minecraft.getInstance().level != null && Minecraft.getInstance().player != null;
    }

    /**
     * Stack mode entry: the initial id comes from the stack's item key, and the string callback is
     * a no-op because only stackDone is used.
     */
    static boolean openStack(Screen owner, ItemStack initial, Consumer<ItemStack> done) {
        if (!available()) return false;
        var picker = new GameItemPicker(owner,
                initial.isEmpty() ? "" : BuiltInRegistries.ITEM.getKey(initial.getItem()).toString(),
                Component.translatable("ui.lorvifen_minigames.item_picker"),
                Component.translatable("ui.lorvifen_minigames.all_items"), null, id -> {});
        // Set after construction because the constructor only accepts the string callback.
        picker.stackDone = done;
        picker.selectedStack = initial.copyWithCount(1);
        Minecraft.getInstance().gui.setScreen(picker);
        return true;
    }

    static boolean open(Screen owner, String initial, Consumer<String> done) {
        if (!available()) return false;
        // When the lorvifen_rpg_maker mod is loaded, this entry point hands off to that mod's picker.
        // openStack and openFiltered never hand off. Core is only resolved on this path, so the
        // JVM does not need LorvifenRpgMakerClientApi when that mod is absent.
        if (Minigames.loaded.test("lorvifen_rpg_maker")) return Core.open(owner, initial, done);
        Minecraft.getInstance().gui.setScreen(new GameItemPicker(owner, initial, Component.translatable("ui.lorvifen_minigames.item_picker"), Component.translatable("ui.lorvifen_minigames.all_items"), null, done));
        return true;
    }

    /**
     * requireNonNull makes this path always restricted; a null predicate throws
     * NullPointerException instead of opening an unfiltered picker.
     */
    static boolean openFiltered(Screen owner, String initial, Component title, Component sourceLabel, Predicate<ItemStack> allowed, Consumer<String> done) {
        if (!available()) return false;
        Minecraft.getInstance().gui.setScreen(new GameItemPicker(owner, initial, title, sourceLabel, Objects.requireNonNull(allowed), done));
        return true;
    }

    private static final class Core { static boolean open(Screen owner, String initial, Consumer<String> done) { return LorvifenRpgMakerClientApi.openItemPicker(owner, initial, done); } }

    private GameItemPicker(Screen owner, String initial, Component title, Component sourceLabel, Predicate<ItemStack> allowed, Consumer<String> done) {
        super(title); this.owner = owner; selected = initial == null ? "" : initial; this.done = done;
        restricted = allowed != null;
        // The wrapper always rejects empty stacks. With no predicate, any non-empty stack passes.
        this.allowed = allowed == null ? s -> !s.isEmpty() : s -> !s.isEmpty() && allowed.test(s);
        this.sourceLabel = sourceLabel;
    }

    /**
     * The panel is 600x380 plus a 10-pixel margin each side, and the scale is capped at 1 so it
     * never enlarges. For example, a 310x400 window gives min(1, min(0.5, 1.0)) = 0.5.
     */
    @Override protected double computeScale() { return Math.min(1, Math.min(width / 620.0, height / 400.0)); }

    @Override
    protected void build() {
        // build runs again after every clearWidgets, from the page buttons and shiftCategories, so
        // stale hover regions must be dropped first.
        hover.clearRegions();
        layout = new PickerLayout((logicalWidth - 600) / 2, (logicalHeight - 380) / 2);
        // Refreshes tab contents for the enabled features and the gamemaster permission, so the
        // getDisplayItems calls below and in filter see current items.
        CreativeModeTabs.tryRebuildTabContents(minecraft.level.enabledFeatures(),
                minecraft.player.permissions().hasPermission(Permissions.COMMANDS_GAMEMASTER), minecraft.level.registryAccess());
        categories.clear();
        BuiltInRegistries.CREATIVE_MODE_TAB.stream()
                .filter(tab -> tab.getType() == CreativeModeTab.Type.CATEGORY && (!restricted || tab.getDisplayItems().stream().anyMatch(allowed)))
                .forEach(categories::add);
        var search = addRenderableWidget(new DrmEditorUi.SkinEditBox(font, layout.searchX(), layout.searchY(), layout.searchWidth(), 18,
                text("acq_catalog_search")));
        search.setHint(text("acq_catalog_search")); search.setMaxLength(128); search.setValue(query);
        search.setResponder(v -> { query = v; scroll.reset(); filter(); });
        int allWidth = Math.max(72, font.width(sourceLabel) + 20);
        // Both page buttons switch mode by fully rebuilding, because arrow and tab visibility
        // depend on inventory.
        addRenderableWidget(new DrmEditorUi.PageButton(layout.extensionX(), layout.extensionY() - 4, allWidth, sourceLabel, !inventory, b -> {
            inventory = false; scroll.reset(); clearWidgets(); build();
        }));
        addRenderableWidget(new DrmEditorUi.PageButton(layout.extensionX() + allWidth + 6, layout.extensionY() - 4,
                Math.max(82, font.width(text("player_inventory")) + 20), text("player_inventory"), inventory, b -> {
            inventory = true; scroll.reset(); clearWidgets(); build();
        }));
        // Counts one extra cell for the source tab. With 25 categories there are 26 cells and 21
        // visible, so the offset is clamped to at most 5, for example after categories shrink on
        // rebuild.
        categoryOffset = Math.min(categoryOffset, Math.max(0, categories.size() + 1 - layout.categoryVisible()));
        var left = addRenderableWidget(new PortButton(layout.listX(), layout.categoryY(), 24, 24, text("previous"),
                b -> shiftCategories(-1), Button.DEFAULT_NARRATION) {
            @Override protected void extractContents(GuiGraphicsExtractor g, int mx, int my, float delta) {
                GameUiSkin.drawClientControl(g, getX(), getY(), width, height, active, isHoveredOrFocused());
                g.text(font, "\u2039", getX() + (width - font.width("\u2039")) / 2,
                        getY() + (height - 9) / 2, active ? -1774860 : -8551278, false);
            }
        });
        left.active = categoryOffset > 0; left.visible = !inventory && categoryOverflow();
        var right = addRenderableWidget(new PortButton(layout.listX() + 540, layout.categoryY(), 24, 24, text("next"),
                b -> shiftCategories(1), Button.DEFAULT_NARRATION) {
            @Override protected void extractContents(GuiGraphicsExtractor g, int mx, int my, float delta) {
                GameUiSkin.drawClientControl(g, getX(), getY(), width, height, active, isHoveredOrFocused());
                g.text(font, "\u203a", getX() + (width - font.width("\u203a")) / 2,
                        getY() + (height - 9) / 2, active ? -1774860 : -8551278, false);
            }
        });
        // With 26 cells and offset 5, 5 + 21 is not below 26, so the right arrow goes inactive at
        // the end.
        right.active = categoryOffset + layout.categoryVisible() < categories.size() + 1; right.visible = !inventory && categoryOverflow();
        for (int i = 0; i < Math.min(layout.categoryVisible(), categories.size() + 1 - categoryOffset); i++) {
            // At offset 0, i = 0 maps to index -1, which is the source tab with sourceLabel and
            // sourceIcon.
            int index = categoryOffset + i - 1, cellX = categoryX() + i * 24;
            CreativeModeTab tab = index < 0 ? null : categories.get(index);
            Component label = index < 0 ? sourceLabel : tab.getDisplayName();
            var control = addRenderableWidget(new PortButton(cellX, layout.categoryY(), 22, 24, label, b -> {
                // Only refilters and does not rebuild; each cell reads category while drawing, so
                // the highlight moves without new widgets.
                category = index; inventory = false; scroll.reset(); filter();
            }, Button.DEFAULT_NARRATION) {
                @Override protected void extractContents(GuiGraphicsExtractor g, int mx, int my, float delta) {
                    GameUiSkin.drawClientListCard(g, getX(), getY(), width, height, !inventory && category == index, isHoveredOrFocused());
                    g.nextStratum();
                    g.item(index < 0 ? sourceIcon : tab.getIconItem(), getX() + 3, getY() + 4);
                    g.nextStratum();
                }
            }); control.visible = !inventory; if (!inventory) hover.addRegion(cellX, layout.categoryY(), 22, 24, () -> label.getString(), () -> "");
        }
        confirm = button(layout.primaryX(), layout.footerY(), layout.primaryWidth(), "confirm", () -> {
            // Validity is checked again on press. After the callback, onClose returns to the owner
            // screen.
            if (validSelection()) {
                if (stackDone != null) stackDone.accept(selectedStack.copyWithCount(1)); else done.accept(selected); onClose();
            }
        });
        button(layout.cancelX(), layout.footerY(), layout.cancelWidth(), "cancel", this::onClose);
        // Must run after confirm is created, because filter sets confirm.active.
        filter();
    }

    private boolean categoryOverflow() { return categories.size() + 1 > layout.categoryVisible(); }
    /**
     * Leaves 30 pixels for the 24-wide left arrow plus a 6-pixel gap, but only when the arrows are
     * shown.
     */
    private int categoryX() { return layout.listX() + (categoryOverflow() ? 30 : 0); }
    private void shiftCategories(int direction) {
        // Clamps to the range 0 to the last offset that still fills the row. The tab cells are
        // widgets, so the whole screen is rebuilt.
        categoryOffset = Math.max(0, Math.min(Math.max(0, categories.size() + 1 - layout.categoryVisible()), categoryOffset + direction));
        clearWidgets(); build();
    }

    private void filter() {
        catalog.clear();
        // Inventory mode copies every non-empty slot, so the same item can appear more than once.
        if (inventory) {
            var inv = minecraft.player.getInventory();
            for (int i = 0; i < inv.getContainerSize(); i++) {
                var stack = inv.getItem(i);
                if (!stack.isEmpty()) catalog.add(stack.copy());
            }
        } else if (category >= 0 && category < categories.size()) {
            categories.get(category).getDisplayItems().forEach(s -> catalog.add(s.copy()));
        } else {
            BuiltInRegistries.ITEM.stream()
                    .filter(i -> i != Items.AIR)
                    .forEach(i -> catalog.add(new ItemStack(i)));
        }
        // Mob cards whose card is not available are hidden from registry and tab listings, but
        // inventory stacks keep them.
        if (!inventory) catalog.removeIf(stack -> stack.getItem() instanceof MobCardItem card && !MobCustomCards.available(card.card.id()));
        catalog.removeIf(allowed.negate());
        // In restricted mode the source tab shows the first allowed item instead of the compass.
        if (restricted && !inventory && !catalog.isEmpty()) sourceIcon = catalog.get(0).copy();
        filtered.clear();
        // Matches a lowercase substring of "id name", for example "minecraft:stone Stone", so a
        // query can hit either the id or the display name.
        String needle = query.toLowerCase(Locale.ROOT);
        for (var stack : catalog) {
            String key = BuiltInRegistries.ITEM.getKey(stack.getItem()).toString();
            String name = stack.getHoverName().getString();
            if ((key + " " + name).toLowerCase(Locale.ROOT).contains(needle)) filtered.add(stack);
        }
        // Validity depends only on selected and allowed, not on the search, so a pick that the
        // query hides stays selected.
        if (!validSelection()) selected = "";
        confirm.active = validSelection();
        // Content height is rows rounded up times 30. For example, 37 items give (37 + 17) / 18 =
        // 3 rows, which is 90 pixels. The box is 564 wide, but items use only the first 540.
        scroll.layout(new MobBattleControls.Box(layout.listX(), layout.listY(), 564, 180), ((filtered.size() + 17) / 18) * 30);
    }

    private boolean validSelection() {
        // Checks that the id parses, is registered, and that the item's default stack passes
        // allowed. In stack mode, the components of selectedStack are not checked here.
        var id = Identifier.tryParse(selected);
        return id != null && BuiltInRegistries.ITEM.containsKey(id)
                && allowed.test(new ItemStack(BuiltInRegistries.ITEM.getValue(id)));
    }

    @Override protected void drawFrame(GuiGraphicsExtractor g) {
        g.fill(0, 0, logicalWidth, logicalHeight, -1257698286);
        GameFlyoutUi.drawPanel(g, layout.x(), layout.y(), layout.width(), layout.height());
    }

    @Override
    protected void drawBody(GuiGraphicsExtractor g, int mx, int my, float delta) {
        g.text(font, getTitle(), layout.titleX(), layout.titleY(), -1715286, false);
        var b = scroll.box(); ItemStack hovered = null;
        // Clips drawing to the 540x180 grid viewport so partly scrolled rows are cut off.
        GameRenderer.scissor(g, b.x(), b.y(), b.x() + 540, b.y() + 180);
        try {
            for (int i = 0; i < filtered.size(); i++) {
                // Cell i sits at column i % 18 and row i / 18, shifted up by the scroll offset.
                int x = b.x() + (i % 18) * 30, y = b.y() + (i / 18) * 30 - scroll.offset();
                // Skips rows that lie wholly above or below the viewport.
                if (y + 30 <= b.y() || y >= b.y() + 180) continue;
                var stack = filtered.get(i);
                // Also requires the pointer to be inside the scroll viewport, so a clipped slot
                // cannot raise a tooltip outside the grid.
                boolean hit = MobBattleRenderer.hit(mx, my, x, y, 28, 28) && scroll.contains(mx, my);
                // Falls back to a plain filled and outlined slot when the skinned slot is not
                // drawn.
                if (!MinigamesUiSkinRenderer.drawClientScaledItemSlot(g, x, y, 28, 28)) {
                    g.fill(x, y, x + 28, y + 28, -15261397); g.outline(x, y, 28, 28, -12299676);
                }
                if (stackDone != null ? ItemStack.isSameItemSameComponents(selectedStack, stack)
                        : selected.equals(BuiltInRegistries.ITEM.getKey(stack.getItem()).toString())) g.outline(x, y, 28, 28, -5767312);
                g.nextStratum();
                // This inner clip stays inside the slot border. The finally block pops the matrix
                // and ends only this clip, and the outer finally ends the grid clip.
                GameRenderer.scissor(g, x + 1, y + 1, x + 27, y + 27);
                g.pose().pushMatrix();
                try {
                    PortGui.translate(g, x + 2, y + 2);
                    // At 1.5x a 16-pixel item becomes 24 pixels, which fits inside the 26-pixel
                    // clip after the 2-pixel offset.
                    PortGui.scale(g, 1.5, 1.5);
                    g.item(stack, 0, 0);
                } finally { g.nextStratum(); g.pose().popMatrix(); GameRenderer.endScissor(g); }
                if (hit) hovered = stack;
            }
        } finally { GameRenderer.endScissor(g); }
        scroll.draw(g);
        if (hovered != null) g.setTooltipForNextFrame(font, hovered, mx, my);
    }

    @Override protected boolean clickLogical(double x, double y, int button) {
        if (button == 0) {
            // The scrollbar gets the click before the grid.
            if (scroll.click(x, y)) return true;
            var b = scroll.box();
            if (x >= b.x() && x < b.x() + 540 && y >= b.y() && y < b.y() + 180) {
	        // Reverses the drawing math. For example, 95 pixels right and 40 down with scroll 60
	        // gives column 3, row 100 / 30 = 3, and index 57.
	        int col = (int)(x - b.x()) / 30;
                int row = (int)(y - b.y() + scroll.offset()) / 30;
                int i = row * 18 + col;
                if (i < filtered.size()) {
                    selectedStack = filtered.get(i).copyWithCount(1);
                    selected = BuiltInRegistries.ITEM.getKey(selectedStack.getItem()).toString();
                    confirm.active = validSelection();
                }
                // Clicks inside the grid are consumed even on empty cells past the last item.
                return true;
            }
        }
        return super.clickLogical(x, y, button);
    }

    @Override protected boolean scrollLogical(double x, double y, double h, double v) {
        // The wheel over the tab row pages the tabs instead of the list. Positive v moves one cell
        // left.
        if (!inventory && x >= layout.listX() && x < layout.listX() + 564
                && y >= layout.categoryY() && y < layout.categoryY() + 24) {
            shiftCategories(-(int)Math.signum(v)); return true;
        }
        return scroll.wheel(x, y, v) || super.scrollLogical(x, y, h, v);
    }
    @Override protected boolean dragLogical(double x, double y, int button, double dx, double dy) {
        return scroll.drag(y) || super.dragLogical(x, y, button, dx, dy);
    }
    @Override protected boolean releaseLogical(double x, double y, int button) {
        return scroll.release() || super.releaseLogical(x, y, button);
    }
    /**
     * Both confirm and cancel come here, so the owner screen is always restored.
     */
    @Override public void onClose() { minecraft.gui.setScreen(owner); }

    /**
     * Fixed offsets from the panel's top-left corner, in logical pixels.
     */
    private record PickerLayout(int x, int y) {
        int width() {
            return 600;
        }
        int height() {
            return 380;
        }
        int titleX() {
            return x + 18;
        }
        int titleY() {
            return y + 16;
        }
        int extensionX() {
            return x + 18;
        }
        int extensionY() {
            return y + 40;
        }
        int categoryY() {
            return y + 64;
        }
        /**
         * With the arrows shown, 21 cells of 24 pixels start 30 in and end at 534, just before the
         * right arrow at 540.
         */
        int categoryVisible() {
            return 21;
        }
        int searchX() {
            return x + 18;
        }
        int searchY() {
            return y + 98;
        }
        int searchWidth() {
            return 564;
        }
        int listX() {
            return x + 18;
        }
        int listY() {
            return y + 138;
        }
        int footerY() {
            return y + 344;
        }
        int primaryX() {
            return x + 382;
        }
        int primaryWidth() {
            return 92;
        }
        int cancelX() {
            return x + 482;
        }
        int cancelWidth() {
            return 100;
        }
    }
}
