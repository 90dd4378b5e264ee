// Stand-in for lorvifen_rpg_maker (net.lorvifen.gameeditor), not served: the JSON domains the editor's pickers read.
package net.lorvifen.gameeditor.api;

import java.util.Collection;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

public final class ServerJsonDomainRegistry {
    private static final Map<String, ServerJsonDomain> DOMAINS = new ConcurrentHashMap<>();

    public static void register(ServerJsonDomain domain) { DOMAINS.put(domain.id(), domain); }
    public static Optional<ServerJsonDomain> find(String id) { return Optional.ofNullable(DOMAINS.get(id)); }
    public static Collection<ServerJsonDomain> all() { return DOMAINS.values(); }

    private ServerJsonDomainRegistry() {}
}
