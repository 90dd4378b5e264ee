// Stand-in for Minecraft (net.minecraft): the files of all selected packs, later packs winning.
package net.minecraft.server.packs.resources;

import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;

import net.minecraft.resources.Identifier;

public interface ResourceManager {
    Optional<Resource> getResource(Identifier id);
    /** Files under the folder (in every namespace) whose id passes the filter. */
    Map<Identifier, Resource> listResources(String path, Predicate<Identifier> filter);
}
