// Stand-in for Minecraft (net.minecraft): UUID codec (four ints, most significant first).
package net.minecraft.core;

import java.util.List;
import java.util.UUID;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;

/**
 * Encodes a UUID as four ints, most significant first.
 */
public final class UUIDUtil {
    public static final Codec<UUID> CODEC = Codec.INT.listOf().comapFlatMap(
        l -> l.size() == 4 ? DataResult.success(new UUID((long) l.get(0) << 32 | l.get(1) & 0xFFFFFFFFL, (long) l.get(2) << 32 | l.get(3) & 0xFFFFFFFFL)) : DataResult.error(() -> "Input is not a list of 4 elements"),
        u -> List.of((int) (u.getMostSignificantBits() >> 32), (int) u.getMostSignificantBits(), (int) (u.getLeastSignificantBits() >> 32), (int) u.getLeastSignificantBits()));
    private UUIDUtil() {}
}
