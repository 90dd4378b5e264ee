// Stand-in for Fabric (net.fabricmc): key mapping registration; the mapping itself counts the presses of its key.
package net.fabricmc.fabric.api.client.keymapping.v1;

import net.minecraft.client.KeyMapping;

public final class KeyMappingHelper {
    public static KeyMapping registerKeyMapping(KeyMapping mapping) { return mapping; }
    private KeyMappingHelper() {}
}
