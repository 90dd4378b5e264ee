package net.lorvifen.minigames.client.mixin;

import net.minecraft.client.gui.components.EditBox;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Read-only access to the EditBox selection end and length limit. */
@Mixin(EditBox.class)
public interface PortEditBoxAccess {
    /**
     * Accessor names must match the EditBox field names exactly, or the mixin fails when it is
     * applied.
     */
    @Accessor("highlightPos") int minigames$highlight();
    @Accessor("maxLength") int minigames$maxLength();
}
