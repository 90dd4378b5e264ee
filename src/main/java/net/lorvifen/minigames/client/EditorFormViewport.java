/*
 * Lays out a scrollable form of widgets and custom drawings inside a fixed box, which an outer
 * scroll offset can shift and a parent box can clip. Callers register widgets with add and drawing
 * callbacks with draw, then call finish with the content height, which snapshots each widget's
 * active flag and sizes the MobScrollArea. position must run whenever the outer offset or the
 * scroll changes: it moves the widgets and recomputes their active and visible flags.
 * extractRenderState then draws the callbacks under a translated pose and the visible widgets
 * inside a scissor, and records the pointer so hovered can test it in content space.
 */
package net.lorvifen.minigames.client;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;

final class EditorFormViewport {
    final MobScrollArea scroll;
    /**
     * Pairs a widget with its unscrolled content Y and the active state captured at finish, so
     * position can restore that state after a busy period.
     */
    private record Control(AbstractWidget widget, int top, boolean enabled) {}
    private final List<Control> controls = new ArrayList<>();
    private final List<Consumer<GuiGraphicsExtractor>> drawings = new ArrayList<>();
    private final MobBattleControls.Box bounds;
    private int parentOffset;
    private int contentHeight;
    /**
     * Last pointer position in content coordinates, parked at -10000 on both axes when the pointer
     * was outside the clipped area during the last render.
     */
    private int pointerX = -10000;
    private int pointerY = -10000;

    EditorFormViewport(MobScrollArea scroll, MobBattleControls.Box bounds) {
        this.scroll = scroll;
        this.bounds = bounds;
    }

    void add(AbstractWidget widget) {
        // Reads getY now, so the widget must already sit at its content position before it is
        // added.
        controls.add(new Control(widget, widget.getY(), true));
    }

    void draw(Consumer<GuiGraphicsExtractor> drawing) {
        drawings.add(drawing);
    }

    void finish(int contentHeight) {
        this.contentHeight = contentHeight;
        // Captures each widget's active flag at this moment; a widget disabled before finish stays
        // disabled, and busy only switches widgets off on top of this.
        controls.replaceAll(c -> new Control(c.widget(), c.top(), c.widget().active));
        scroll.layout(bounds, contentHeight);
    }

    void position(int outerOffset, boolean busy, MobBattleControls.Box parent) {
        parentOffset = outerOffset;
        // Shifts the scroll area up by the outer offset so its track follows the form; e.g.
        // bounds.y 100 and outerOffset 30 place it at y 70.
        scroll.layout(new MobBattleControls.Box(bounds.x(), bounds.y() - outerOffset, bounds.w(), bounds.h()), contentHeight);
        var b = clip(parent);
        controls.forEach(c -> {
            var w = c.widget();
            // Example: top 150, outer offset 30 and scroll 40 put the widget at y 80.
            w.setY(c.top() - outerOffset - scroll.offset());
            w.active = c.enabled() && !busy;
            // A widget is visible only if part of it overlaps the clipped rectangle; a zero-height
            // clip hides every widget.
            w.visible = b.h() > 0 && w.getY() < b.y() + b.h() && w.getY() + w.getHeight() > b.y();
        });
    }

    void hideControls() {
        controls.forEach(c -> c.widget().visible = false);
    }

    private MobBattleControls.Box clip(MobBattleControls.Box parent) {
        // Intersects the shifted form box with the parent vertically; e.g. parent y 50 h 200 and
        // form y 20 h 300 give top 50 and height 200, and the height is 0 when they don't overlap.
        int top = Math.max(parent.y(), bounds.y() - parentOffset);
        int bottom = Math.min(parent.y() + parent.h(), bounds.y() - parentOffset + bounds.h());
        return new MobBattleControls.Box(bounds.x(), top, bounds.w() - 32, Math.max(0, bottom - top));
    }

    boolean contains(double x, double y, MobBattleControls.Box parent) {
        var b = clip(parent);
        return b.h() > 0 && MobBattleRenderer.hit(x, y, b.x(), b.y(), b.w(), b.h());
    }

    boolean hovered(int x, int y, int width, int height) {
        return MobBattleRenderer.hit(pointerX, pointerY, x, y, width, height);
    }

    boolean wheel(double x, double y, double amount, MobBattleControls.Box parent) {
        return visibleTrackContains(x, y, parent) && scroll.wheel(x, y, amount);
    }

    boolean clickTrack(double x, double y, MobBattleControls.Box parent) {
        return visibleTrackContains(x, y, parent) && scroll.click(x, y);
    }

    private boolean visibleTrackContains(double x, double y, MobBattleControls.Box parent) {
        // Clicks and wheel events on the part of the track outside the parent's vertical span are
        // ignored.
        return y >= parent.y() && y < parent.y() + parent.h() && scroll.contains(x, y);
    }

    void extractRenderState(GuiGraphicsExtractor g, int mx, int my, float delta, MobBattleControls.Box parent) {
        var b = clip(parent);
        if (b.h() == 0) {
            hideControls();
            return;
        }
        GameRenderer.scissor(g, b.x(), b.y(), b.x() + b.w(), b.y() + b.h());
        try {
            boolean pointer = contains(mx, my, parent);
            pointerX = pointer ? mx : -10000;
            // Adds both offsets back so the stored Y matches the untranslated coordinates the
            // drawing callbacks use.
            pointerY = pointer ? my + parentOffset + scroll.offset() : -10000;
            g.pose().pushMatrix();
            PortGui.translate(g, 0.0, -parentOffset - scroll.offset());
            try {
                // The finally pops the matrix even if a drawing throws, keeping the pose stack
                // balanced for the widgets below.
                drawings.forEach(d -> d.accept(g));
            } finally {
                g.pose().popMatrix();
            }
            for (var c : controls) {
                var w = c.widget();
                w.visible = w.getY() < b.y() + b.h() && w.getY() + w.getHeight() > b.y();
                if (w.visible) {
                    // Widgets get screen-space coordinates, or -10000 when the pointer is outside
                    // the clip, so a pointer that the parent hides doesn't reach them.
                    w.extractRenderState(g, pointer ? mx : -10000, pointer ? my : -10000, delta);
                }
            }
        } finally {
            GameRenderer.endScissor(g);
        }
    }

    void drawScrollbar(GuiGraphicsExtractor g, MobBattleControls.Box parent) {
        // Skips the scrollbar when the shifted form box lies entirely above or below the parent.
        if (bounds.y() - parentOffset >= parent.y() + parent.h()
                || bounds.y() - parentOffset + bounds.h() <= parent.y()) {
            return;
        }
        GameRenderer.scissor(g, parent.x(), parent.y(), parent.x() + parent.w(), parent.y() + parent.h());
        try {
            scroll.draw(g);
        } finally {
            GameRenderer.endScissor(g);
        }
    }
}
