// Stand-in for Minecraft (net.minecraft): outcome of a use/interaction.
package net.minecraft.world;

public enum InteractionResult {
    SUCCESS, SUCCESS_SERVER, CONSUME, FAIL, PASS, TRY_WITH_EMPTY_HAND;
    public boolean consumesAction() { return this == SUCCESS || this == SUCCESS_SERVER || this == CONSUME; }
}
