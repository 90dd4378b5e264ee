// Stand-in for NeoForge (net.neoforged), not served: mod-bus event collecting extra pack sources for a pack type.
package net.neoforged.neoforge.event;

import java.util.function.Consumer;

import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.repository.RepositorySource;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public class AddPackFindersEvent extends Event implements IModBusEvent {
    private final PackType packType;
    private final Consumer<RepositorySource> sources;
    public AddPackFindersEvent(PackType packType, Consumer<RepositorySource> sources) { this.packType = packType; this.sources = sources; }
    public PackType getPackType() { return packType; }
    public void addRepositorySource(RepositorySource source) { sources.accept(source); }
}
