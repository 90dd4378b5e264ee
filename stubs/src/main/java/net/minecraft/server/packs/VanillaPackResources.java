// Stand-in for Minecraft (net.minecraft): the built-in pack, read from the class path (folders and jars).
package net.minecraft.server.packs;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.nio.file.FileSystemAlreadyExistsException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Stream;

import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.IoSupplier;

public class VanillaPackResources implements PackResources {
    private final PackLocationInfo location;
    public VanillaPackResources(PackLocationInfo location) { this.location = location; }
    @Override public PackLocationInfo location() { return location; }
    /**
     * Any class path entry can supply the file, unlike Minecraft, whose built-in pack reads only
     * its own root folders.
     */
    private static IoSupplier<InputStream> open(String path) { URL url = VanillaPackResources.class.getClassLoader().getResource(path); return url == null ? null : url::openStream; }
    @Override public IoSupplier<InputStream> getRootResource(String... path) { return open(String.join("/", path)); }
    @Override public IoSupplier<InputStream> getResource(PackType type, Identifier id) { return open(type.getDirectory() + "/" + id.getNamespace() + "/" + id.getPath()); }
    /** Class path folders named dir, opened as paths (jar entries through a zip file system). */
    private static List<Path> roots(String dir) {
        List<Path> roots = new java.util.ArrayList<>();
        try {
            for (URL url : Collections.list(VanillaPackResources.class.getClassLoader().getResources(dir))) {
                URI uri = url.toURI();
                if (uri.getScheme().equals("jar")) { try { FileSystems.newFileSystem(uri, java.util.Map.of()); } catch (FileSystemAlreadyExistsException ignored) {} }
                roots.add(Path.of(uri));
            }
        } catch (IOException | java.net.URISyntaxException | RuntimeException ignored) {}
        return roots;
    }
    @Override public void listResources(PackType type, String namespace, String path, ResourceOutput output) {
        String base = type.getDirectory() + "/" + namespace + "/";
        for (Path root : roots(base + path)) try (Stream<Path> files = Files.walk(root)) {
            files.filter(Files::isRegularFile).forEach(f -> {
                String rel = path + "/" + root.relativize(f).toString().replace('\\', '/');
                Identifier id = Identifier.tryBuild(namespace, rel);
                if (id != null) output.accept(id, () -> Files.newInputStream(f));
            });
        } catch (IOException ignored) {}
    }
    @Override public Set<String> getNamespaces(PackType type) {
        Set<String> names = new TreeSet<>();
        for (Path root : roots(type.getDirectory())) try (Stream<Path> dirs = Files.list(root)) {
            dirs.filter(Files::isDirectory).map(d -> d.getFileName().toString().replace("/", "")).filter(Identifier::isValidNamespace).forEach(names::add);
        } catch (IOException ignored) {}
        return names;
    }
    @Override public void close() {}
}
