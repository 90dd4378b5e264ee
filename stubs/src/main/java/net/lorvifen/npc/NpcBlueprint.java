// Stand-in for lorvifen_npc (net.lorvifen.npc), not served: what a template makes an NPC from; complete when every part of it could be read.
package net.lorvifen.npc;

import net.minecraft.nbt.CompoundTag;

public record NpcBlueprint(NpcSettings settings, CompoundTag equipment, boolean complete) {}
