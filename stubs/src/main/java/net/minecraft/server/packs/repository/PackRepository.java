// Stand-in for Minecraft (net.minecraft): the packs offered by the sources and the ordered selection (required packs always in, bottom first, top last).
package net.minecraft.server.packs.repository;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.minecraft.server.packs.PackResources;

public class PackRepository {
    private final List<RepositorySource> sources;
    private Map<String, Pack> available = Map.of();
    private List<Pack> selected = List.of();
    public PackRepository(RepositorySource... sources) { this.sources = List.of(sources); }
    public void reload() {
        List<String> previous = getSelectedIds();
        Map<String, Pack> found = new TreeMap<>();
        for (RepositorySource source : sources) source.loadPacks(p -> found.put(p.getId(), p));
        available = found;
        setSelected(previous);
    }
    public void setSelected(Collection<String> ids) {
        List<Pack> list = new ArrayList<>();
        for (String id : ids) { Pack p = available.get(id); if (p != null && !list.contains(p)) list.add(p); }
        for (Pack p : available.values()) if (p.isRequired() && !list.contains(p)) {
            // Fixed positions are ignored and a required pack just goes first or last, unlike
            // Minecraft, whose insertion also takes other fixed-position packs into account.
            if (p.getDefaultPosition() == Pack.Position.TOP) list.add(p); else list.add(0, p);
        }
        selected = List.copyOf(list);
    }
    public Collection<String> getAvailableIds() { return available.keySet(); }
    public Collection<Pack> getAvailablePacks() { return available.values(); }
    public Pack getPack(String id) { return available.get(id); }
    public boolean isAvailable(String id) { return available.containsKey(id); }
    public List<String> getSelectedIds() { return selected.stream().map(Pack::getId).toList(); }
    public Collection<Pack> getSelectedPacks() { return selected; }
    public List<PackResources> openAllSelected() { return selected.stream().map(Pack::open).toList(); }
}
