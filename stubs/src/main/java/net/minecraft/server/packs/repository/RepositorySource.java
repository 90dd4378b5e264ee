// Stand-in for Minecraft (net.minecraft): something that offers packs.
package net.minecraft.server.packs.repository;

import java.util.function.Consumer;

public interface RepositorySource {
    void loadPacks(Consumer<Pack> output);
}
