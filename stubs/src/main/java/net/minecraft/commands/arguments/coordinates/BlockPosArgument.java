// Stand-in for Minecraft (net.minecraft): block position argument ("x y z", "~" relative); loaded/in-world checks.
package net.minecraft.commands.arguments.coordinates;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;

/**
 * Reads a block position through Coordinates and checks that it is loaded and inside the world.
 */
public final class BlockPosArgument implements ArgumentType<Coordinates> {
    public static final SimpleCommandExceptionType ERROR_NOT_LOADED = new SimpleCommandExceptionType(Component.translatableWithFallback("argument.pos.unloaded", "That position is not loaded"));
    public static final SimpleCommandExceptionType ERROR_OUT_OF_WORLD = new SimpleCommandExceptionType(Component.translatableWithFallback("argument.pos.outofworld", "That position is out of this world!"));
    public static BlockPosArgument blockPos() { return new BlockPosArgument(); }
    /**
     * Only absolute and "~" values parse in this stub; Minecraft also accepts local "^"
     * coordinates.
     */
    @Override public Coordinates parse(StringReader reader) throws CommandSyntaxException { return Coordinates.parseInt(reader); }
    public static BlockPos getBlockPos(CommandContext<CommandSourceStack> context, String name) { return context.getArgument(name, Coordinates.class).getBlockPos(context.getSource()); }
    public static BlockPos getLoadedBlockPos(CommandContext<CommandSourceStack> context, String name) throws CommandSyntaxException { return getLoadedBlockPos(context, context.getSource().getLevel(), name); }
    public static BlockPos getLoadedBlockPos(CommandContext<CommandSourceStack> context, ServerLevel level, String name) throws CommandSyntaxException {
        BlockPos pos = getBlockPos(context, name);
        if (!level.hasChunkAt(pos)) throw ERROR_NOT_LOADED.create();
        if (!level.isInWorldBounds(pos)) throw ERROR_OUT_OF_WORLD.create();
        return pos;
    }
}
