/*
 * A scrollable list of the asset roles for a document's game type, drawn as cards with a preview
 * and a wrapped label. Row positions come from FullLabelRows, rebuilt on each call from the
 * translated labels, and every scroll change passes through scrollTo, which clamps the value and
 * reports it via the scrolled callback. Mouse clicks, drags, the wheel and the arrow keys move the
 * scroll or pick a row. Picks go out through the select callback.
 */
package net.lorvifen.minigames.client;

import java.util.List;
import java.util.function.IntConsumer;

import net.lorvifen.minigames.model.GameAssets;
import net.lorvifen.minigames.model.GameDocument;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import org.lwjgl.sdl.SDLScancode;

final class AssetRoleListPanel extends PortButton {
    private final List<GameAssets.Role> roles; private final GameDocument document; private final IntConsumer select, scrolled;
    /**
     * selected is final, so the highlight never moves inside this panel; only the select callback
     * reports a new choice.
     */
    private final int selected; private int scroll, grab; private boolean dragging;
    AssetRoleListPanel(int x, int y, int w, int h, GameDocument document, int selected, int scroll, IntConsumer select, IntConsumer scrolled) { super(x, y, w, h, Component.translatable("ui.lorvifen_minigames.assets"), b -> {}, DEFAULT_NARRATION); this.document = document; this.roles = GameAssets.roles(document.type); this.selected = selected; this.scroll = scroll; this.select = select; this.scrolled = scrolled; }
    private FullLabelRows rows() { return new FullLabelRows(Minecraft.getInstance().font, roles.stream().map(r -> Component.translatable("ui.lorvifen_minigames.asset_role_" + r.key()).getString()).toList(), width - 60, 36); }
    private int max() { return Math.max(0, rows().total - height); }
    /**
     * The thumb is sized by the visible fraction, with a minimum of 18 px: height 180 over 540 px
     * of rows gives 180 * 180 / 540 = 60.
     */
    private int thumb() { return Math.min(height, Math.max(18, height * height / Math.max(1, rows().total))); }
    /**
     * Maps scroll 0..max onto the thumb's free travel; max is floored at 1 to avoid dividing by
     * zero.
     */
    private int thumbY() { return getY() + (height - thumb()) * scroll / Math.max(1, max()); }
    private void scrollTo(int value) { scroll = rows().clamp(value, height); scrolled.accept(scroll); }
    /**
     * Rows fully outside the panel are skipped, and hover counts only on a row's visible part; the
     * clip excludes the 14 px scrollbar strip, and finally restores it even if drawing throws.
     */
    protected void extractContents(GuiGraphicsExtractor g, int mx, int my, float delta) { var rows = rows(); scroll = rows.clamp(scroll, height); var font = Minecraft.getInstance().font; GameRenderer.scissor(g, getX(), getY(), getX() + width - 14, getY() + height); try { for (int i = 0; i < roles.size(); i++) { int y = getY() + rows.tops.get(i) - scroll, h = rows.heights.get(i); if (y + h <= getY() || y >= getY() + height) continue; boolean over = mx >= getX() && mx < getX() + width - 14 && my >= Math.max(getY(), y) && my < Math.min(getY() + height, y + h);
            GameUiSkin.drawClientListCard(g, getX(), y, width - 16, h - 2, selected == i, over); GameAssetArt.preview(g, document, roles.get(i).key(), getX() + 6, y + (h - 24) / 2, 24); rows.text(g, font, i, getX() + 38, y + 6, selected == i ? -9081 : -2102798); } } finally { GameRenderer.endScissor(g); } if (max() > 0) GameUiSkin.drawClientScrollbar(g, getX() + width - 8, getY(), 6, height, thumbY(), thumb(), true, dragging); }
    /**
     * In the right 14 px strip a press starts a drag; grab keeps the pointer's offset inside the
     * thumb, or half the thumb when pressing outside it so the thumb centres on the pointer.
     * Elsewhere the row under the content-space y is selected, and the click is consumed even when
     * no row is hit.
     */
    @Override public boolean mouseClicked(double x, double y, int button) { if (!active || !visible || button != 0 || !isMouseOver(x, y)) return false; if (max() > 0 && x >= getX() + width - 14) { dragging = true; grab = y >= thumbY() && y < thumbY() + thumb() ? (int) y - thumbY() : thumb() / 2; move(y); return true; } int i = rows().at(y - getY() + scroll); if (i >= 0) select.accept(i); return true; }
    /**
     * Inverts thumbY: the pointer's travel over height minus thumb is scaled to 0..max.
     */
    private void move(double y) { scrollTo((int) Math.round((y - getY() - grab) * max() / Math.max(1, height - thumb()))); }
    @Override public boolean mouseDragged(double x, double y, int b, double dx, double dy) { if (!dragging || b != 0) return false; move(y); return true; }
    @Override public boolean mouseReleased(double x, double y, int b) { if (b != 0 || !dragging) return super.mouseReleased(x, y, b); dragging = false; return true; }
    /**
     * One wheel notch moves 36 px; scrolling up gives a positive v, which lowers scroll.
     */
    @Override public boolean mouseScrolled(double x, double y, double h, double v) { if (!isMouseOver(x, y)) return false; scrollTo(scroll - (int) Math.round(v * 36)); return true; }
    /**
     * Down moves the selection down and Up moves it up, clamped to the list. The new row is
     * scrolled into view before select fires. With no roles this still selects index 0.
     */
    @Override public boolean keyPressed(int key, int scan, int mods) { if (key != SDLScancode.SDL_SCANCODE_DOWN && key != SDLScancode.SDL_SCANCODE_UP) return super.keyPressed(key, scan, mods); int next = Math.max(0, Math.min(roles.size() - 1, selected + (key == SDLScancode.SDL_SCANCODE_DOWN ? 1 : -1))); scrollTo(rows().reveal(next, scroll, height)); select.accept(next); return true; }
}
