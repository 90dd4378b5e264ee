// Stand-in for Minecraft (net.minecraft): a resource manager over an ordered list of packs.
package net.minecraft.server.packs.resources;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.function.Predicate;

import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackType;

public class MultiPackResourceManager implements ResourceManager {
    private final PackType type;
    private final List<PackResources> packs;
    public MultiPackResourceManager(PackType type, List<PackResources> packs) { this.type = type; this.packs = List.copyOf(packs); }
    public List<PackResources> listPacks() { return packs; }
    @Override public Optional<Resource> getResource(Identifier id) {
        // Pack filter sections are not applied, unlike Minecraft, where a higher pack's filter can
        // hide a lower pack's files.
        for (int i = packs.size() - 1; i >= 0; i--) { IoSupplier<java.io.InputStream> s = packs.get(i).getResource(type, id); if (s != null) return Optional.of(new Resource(packs.get(i), s)); }
        return Optional.empty();
    }
    @Override public Map<Identifier, Resource> listResources(String path, Predicate<Identifier> filter) {
        Map<Identifier, Resource> found = new TreeMap<>();
        for (PackResources pack : packs) for (String ns : pack.getNamespaces(type)) pack.listResources(type, ns, path, (id, s) -> { if (filter.test(id)) found.put(id, new Resource(pack, s)); });
        return found;
    }
}
