// Stand-in for NeoForge (net.neoforged), not served: the loaded mods: those with a container, and the others the host reports.
package net.neoforged.fml;

import java.util.Collection;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class ModList {
    private static final ModList INSTANCE = new ModList();
    private final Map<String, ModContainer> containers = new ConcurrentHashMap<>();
    private final Set<String> ids = ConcurrentHashMap.newKeySet();

    public static ModList get() { return INSTANCE; }

    /** Loader: ids loaded without a container of this stand-in (minecraft, neoforge, the host's --mods). */
    public void setup(Collection<String> otherMods) { ids.addAll(otherMods); }
    /** Loader: a mod constructed from neoforge.mods.toml. */
    public void add(ModContainer container) { containers.put(container.getModId(), container); ids.add(container.getModId()); }

    public boolean isLoaded(String modId) { return ids.contains(modId); }
    public Optional<ModContainer> getModContainerById(String modId) { return Optional.ofNullable(containers.get(modId)); }
}
