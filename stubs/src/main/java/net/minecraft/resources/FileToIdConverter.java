// Stand-in for Minecraft (net.minecraft): maps ids to files "prefix/path.ext" and back, lists matching files.
package net.minecraft.resources;

import java.util.Map;

import net.minecraft.core.Registry;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

public class FileToIdConverter {
    private final String prefix, extension;
    public FileToIdConverter(String prefix, String extension) { this.prefix = prefix; this.extension = extension; }
    public static FileToIdConverter json(String prefix) { return new FileToIdConverter(prefix, ".json"); }
    /** Files of a data-driven registry: minecraft registries by path, others as namespace/path. */
    public static FileToIdConverter registry(ResourceKey<? extends Registry<?>> key) {
        Identifier id = key.identifier();
        return json(id.getNamespace().equals(Identifier.DEFAULT_NAMESPACE) ? id.getPath() : id.getNamespace() + "/" + id.getPath());
    }
    public Identifier idToFile(Identifier id) { return id.withPath(prefix + "/" + id.getPath() + extension); }
    public Identifier fileToId(Identifier file) { String path = file.getPath(); return file.withPath(path.substring(prefix.length() + 1, path.length() - extension.length())); }
    public Map<Identifier, Resource> listMatchingResources(ResourceManager resources) { return resources.listResources(prefix, id -> id.getPath().endsWith(extension)); }
}
