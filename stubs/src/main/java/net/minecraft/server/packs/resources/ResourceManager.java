// Stand-in for Minecraft (net.minecraft): the files of all selected packs, later packs winning.
package net.minecraft.server.packs.resources;

import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;

import net.minecraft.resources.Identifier;

public interface ResourceManager {
    Optional<Resource> getResource(Identifier id);
    default java.io.InputStream open(Identifier id) throws java.io.IOException { return getResource(id).orElseThrow(() -> new java.io.FileNotFoundException(id.toString())).open(); }
    /** Files under the folder (in every namespace) whose id passes the filter. */
    Map<Identifier, Resource> listResources(String path, Predicate<Identifier> filter);
}
