// Stand-in for Minecraft (net.minecraft): registry access while commands are built.
package net.minecraft.commands;

import net.minecraft.core.HolderLookup;

public interface CommandBuildContext extends HolderLookup.Provider {
    static CommandBuildContext simple() { return new CommandBuildContext() {}; }
}
