/*
 * Adds to GuiGraphicsExtractor an accessor for its GUI render state and a stack of active scissor
 * rectangles in screen space. Each enableScissor pushes its rectangle clipped to the one below it,
 * and each disableScissor pops it. The top of the stack is therefore the clip now in force, as
 * long as the calls stay paired.
 */
package net.lorvifen.minigames.client.mixin;

import java.util.ArrayDeque;

import net.lorvifen.minigames.client.PortGuiAccess;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.renderer.state.gui.GuiRenderState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.gen.Accessor;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Exposes the render state and tracks the active scissor rectangle. */
@Mixin(GuiGraphicsExtractor.class)
public abstract class PortGuiAccessor implements PortGuiAccess {
    @Unique
    private final ArrayDeque<ScreenRectangle> minigames$clips = new ArrayDeque<>();

    @Override
    @Accessor("guiRenderState")
    public abstract GuiRenderState minigames$state();

    @Override
    public ScreenRectangle minigames$scissor() {
        // Returns null when no scissor is active, since peek on an empty deque yields null.
        return minigames$clips.peek();
    }

    @Inject(method = "enableScissor", at = @At("TAIL"))
    private void minigames$pushClip(int x0, int y0, int x1, int y1, CallbackInfo callback) {
        GuiGraphicsExtractor g = (GuiGraphicsExtractor) (Object) this;
        // Width and height come from the corner coordinates, and the rectangle is mapped through
        // the current pose so that nested clips compare in the same space.
        ScreenRectangle clip = new ScreenRectangle(x0, y0, x1 - x0, y1 - y0).transformAxisAligned(g.pose());
        if (!minigames$clips.isEmpty()) clip = clip.intersection(minigames$clips.peek());
        // A null intersection means the clips don't overlap, so an empty rectangle is pushed
        // instead; nested content stays hidden and the later pop still matches.
        minigames$clips.push(clip == null ? new ScreenRectangle(0, 0, 0, 0) : clip);
    }

    @Inject(method = "disableScissor", at = @At("TAIL"))
    private void minigames$popClip(CallbackInfo callback) {
        // The guard makes an unmatched disable leave the stack empty instead of throwing.
        if (!minigames$clips.isEmpty()) minigames$clips.pop();
    }
}
