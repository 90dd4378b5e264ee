// Stand-in for Minecraft (net.minecraft): a save writer into a fresh CompoundTag.
package net.minecraft.world.level.storage;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.ProblemReporter;

public class TagValueOutput extends ValueOutput {
    private TagValueOutput(CompoundTag tag) { super(tag); }
    public static TagValueOutput createWithContext(ProblemReporter reporter, HolderLookup.Provider registries) { return new TagValueOutput(new CompoundTag()); }
    public CompoundTag buildResult() { return tag(); }
}
