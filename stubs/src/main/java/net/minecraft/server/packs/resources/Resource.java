// Stand-in for Minecraft (net.minecraft): one file of a pack, with the pack it comes from.
package net.minecraft.server.packs.resources;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Optional;

import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.repository.KnownPack;

public class Resource {
    private final PackResources source;
    private final IoSupplier<InputStream> streamSupplier;
    /**
     * No .mcmeta metadata travels with the file, unlike Minecraft's Resource, which can also
     * supply it.
     */
    public Resource(PackResources source, IoSupplier<InputStream> streamSupplier) { this.source = source; this.streamSupplier = streamSupplier; }
    public PackResources source() { return source; }
    public String sourcePackId() { return source.packId(); }
    public Optional<KnownPack> knownPackInfo() { return source.location().knownPackInfo(); }
    public InputStream open() throws IOException { return streamSupplier.get(); }
    public BufferedReader openAsReader() throws IOException { return new BufferedReader(new InputStreamReader(open(), StandardCharsets.UTF_8)); }
}
