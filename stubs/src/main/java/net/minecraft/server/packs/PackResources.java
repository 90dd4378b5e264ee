// Stand-in for Minecraft (net.minecraft): the files of one pack: root files, resources by id, listing by folder.
package net.minecraft.server.packs;

import java.io.InputStream;
import java.util.Set;
import java.util.function.BiConsumer;

import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.IoSupplier;

public interface PackResources extends AutoCloseable {
    interface ResourceOutput extends BiConsumer<Identifier, IoSupplier<InputStream>> {}
    IoSupplier<InputStream> getRootResource(String... path);
    IoSupplier<InputStream> getResource(PackType type, Identifier id);
    /** Reports every file under namespace/path with its id (the path included). */
    void listResources(PackType type, String namespace, String path, ResourceOutput output);
    Set<String> getNamespaces(PackType type);
    PackLocationInfo location();
    default String packId() { return location().id(); }
    @Override void close();
}
