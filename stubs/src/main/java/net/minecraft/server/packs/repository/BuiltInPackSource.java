// Stand-in for Minecraft (net.minecraft): offers the built-in (vanilla) pack.
package net.minecraft.server.packs.repository;

import java.util.function.Consumer;

public abstract class BuiltInPackSource implements RepositorySource {
    @Override public void loadPacks(Consumer<Pack> output) {
        Pack vanilla = createVanillaPack();
        if (vanilla != null) output.accept(vanilla);
    }
    protected abstract Pack createVanillaPack();
}
