// Stand-in for Minecraft (net.minecraft): three parsed coordinates, absolute or relative ("~") to the command source.
package net.minecraft.commands.arguments.coordinates;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.phys.Vec3;

/**
 * Holds three values with per-axis flags; relative axes add the source position, so "~1 5 ~" from
 * (10.2, 64, 3) gives (11.2, 5, 3) and block (11, 5, 3).
 */
public record Coordinates(boolean[] relative, double[] values) {
    public static final SimpleCommandExceptionType ERROR_NOT_COMPLETE = new SimpleCommandExceptionType(Component.translatableWithFallback("argument.pos3d.incomplete", "Incomplete (expected 3 coordinates)"));
    public static final SimpleCommandExceptionType ERROR_EXPECTED_INT = new SimpleCommandExceptionType(Component.translatableWithFallback("argument.pos.missing.int", "Expected a block position"));
    public Vec3 getPosition(CommandSourceStack source) {
        Vec3 base = source.getPosition();
        return new Vec3(values[0] + (relative[0] ? base.x : 0), values[1] + (relative[1] ? base.y : 0), values[2] + (relative[2] ? base.z : 0));
    }
    public BlockPos getBlockPos(CommandSourceStack source) { Vec3 p = getPosition(source); return BlockPos.containing(p.x, p.y, p.z); }
    /** Reads "x y z" where each part is an integer, "~" or "~offset". */
    public static Coordinates parseInt(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        boolean[] rel = new boolean[3];
        double[] val = new double[3];
        for (int i = 0; i < 3; i++) {
            if (i > 0) { if (!reader.canRead() || reader.peek() != ' ') { reader.setCursor(start); throw ERROR_NOT_COMPLETE.createWithContext(reader); } reader.skip(); }
            if (!reader.canRead()) { reader.setCursor(start); throw ERROR_EXPECTED_INT.createWithContext(reader); }
            if (reader.peek() == '~') { rel[i] = true; reader.skip(); val[i] = reader.canRead() && reader.peek() != ' ' ? reader.readDouble() : 0; }
            else val[i] = reader.readInt();
        }
        return new Coordinates(rel, val);
    }
}
