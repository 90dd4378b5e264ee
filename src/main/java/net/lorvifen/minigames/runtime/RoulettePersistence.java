package net.lorvifen.minigames.runtime;

import java.io.IOException;
import java.nio.file.Path;

import net.minecraft.class_2487;
import net.minecraft.class_2505;
import net.minecraft.class_2507;

final class RoulettePersistence {
    /**
     * I/O failures propagate to the caller.
     */
    static class_2487 read(Path path) throws IOException {
        return class_2507.method_30613(path, class_2505.method_53898());
    }

    private RoulettePersistence() {
    }
}
