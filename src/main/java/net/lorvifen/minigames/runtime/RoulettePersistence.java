/*
 * Reads a compressed NBT compound from a path with no size limit on the data, passing read
 * failures on as IOException.
 */
package net.lorvifen.minigames.runtime;

import java.io.IOException;
import java.nio.file.Path;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;

final class RoulettePersistence {
    static CompoundTag read(Path path) throws IOException {
        return NbtIo.readCompressed(path, NbtAccounter.unlimitedHeap());
    }

    private RoulettePersistence() {
    }
}
