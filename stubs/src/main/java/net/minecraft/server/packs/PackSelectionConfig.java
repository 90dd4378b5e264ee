// Stand-in for Minecraft (net.minecraft): whether a pack is always enabled and where it goes in the list.
package net.minecraft.server.packs;

import net.minecraft.server.packs.repository.Pack;

public record PackSelectionConfig(boolean required, Pack.Position defaultPosition, boolean fixedPosition) {}
