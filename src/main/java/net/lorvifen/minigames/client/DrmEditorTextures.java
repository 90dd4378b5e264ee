/*
 * Builds a sorted, searchable list of texture ids by merging PNG paths from the client resource
 * manager with pages fetched reflectively from the optional mod's cache, and resolves one id into
 * Texture metadata. matching is meant to be called repeatedly: each call fetches at most one
 * remote page of 20 and advances the offset, so results grow across calls. Caches reset when the
 * resource manager or connection instance changes, and clear() resets the same fields from
 * outside. Texture lookup tries an API client object first and otherwise falls back to direct
 * cache calls.
 */
package net.lorvifen.minigames.client;

import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;

import net.lorvifen.minigames.Minigames;
import net.minecraft.client.Minecraft;
import net.minecraft.server.packs.resources.ResourceManager;

/** Lazy optional DRM texture catalog. Absence of DRM is an ordinary state. */
final class DrmEditorTextures {
    record Texture(boolean available, String textureId, int width, int height) {}
    private static final Catalog CATALOG = new Catalog();
    private DrmEditorTextures() {}
    /**
     * One shared catalog serves every caller.
     */
    static Catalog textures() { return CATALOG; }

    /** Discard catalog caches owned by the previous resource/network session. */
    static void clear() {
        // Nulling resources forces the next matching call to relist local textures; the texture
        // client object is kept.
        CATALOG.resources = null;
        CATALOG.entries = List.of();
        CATALOG.localMatches = List.of();
        CATALOG.matches = List.of();
        CATALOG.localQuery = null;
        CATALOG.remoteEntries.clear();
        CATALOG.remoteQuery = "";
        CATALOG.remoteOffset = 0;
        CATALOG.remoteDone = false;
        CATALOG.remoteRequestAt = 0;
    }

    static final class Catalog {
        /**
         * resources and connection are compared by identity to detect a resource reload or a new
         * connection.
         */
        private Object client; private Object resources; private Object connection;
        private List<String> entries = List.of(); private String localQuery;
        private List<String> localMatches = List.of(); private List<String> matches = List.of();
        /**
         * The TreeSet sorts remote ids and drops duplicates across pages.
         */
        private final Set<String> remoteEntries = new TreeSet<>();
        private String remoteQuery = ""; private int remoteOffset; private boolean remoteDone;
        private long remoteRequestAt;
        List<String> matching(String query) {
            Minecraft mc = Minecraft.getInstance();
            ResourceManager manager = mc.getResourceManager();
            Object currentConnection = mc.getConnection();
            boolean changed = false;
            if (resources != manager || connection != currentConnection) {
                resources = manager; connection = currentConnection;
                // Lists every .png under textures and sorts the ids by their string form.
                entries = manager.listResources("textures", id -> id.getPath().endsWith(".png")).keySet().stream()
                        .map(Object::toString).sorted().toList();
                remoteEntries.clear(); remoteOffset = 0; remoteDone = false;
                remoteQuery = ""; remoteRequestAt = 0; localQuery = null; changed = true;
            }
            // A null or blank query becomes "", which every id contains, so all local textures
            // match.
            String needle = query == null ? "" : query.trim().toLowerCase(Locale.ROOT);
            // The local filter runs again only when the normalised query changes.
            if (!needle.equals(localQuery)) {
                localQuery = needle;
                localMatches = entries.stream()
                        .filter(id -> id.toLowerCase(Locale.ROOT).contains(needle)).toList();
                changed = true;
            }
            // A new query restarts remote paging from offset 0.
            if (!remoteQuery.equals(needle)) {
                remoteQuery = needle; remoteEntries.clear(); remoteOffset = 0;
                remoteDone = false; remoteRequestAt = 0; changed = true;
            }
            if (Minigames.loaded.test("lorvifen_rpg_maker") && !remoteDone) {
                // Tries a three-argument catalogPage first; if no such method exists, retries a
                // form with an extra boolean.
                Object page = DrmClientAccess.call("net.lorvifen.gameeditor.client.DrmTextureAssetCache",
                        "catalogPage", needle, remoteOffset, 20);
                if (page == DrmClientAccess.MISSING) {
                    page = DrmClientAccess.call("net.lorvifen.gameeditor.client.DrmTextureAssetCache",
                            "catalogPage", needle, false, remoteOffset, 20);
                    // Request the page when it is not cached yet, at most every 750 ms.
                    if (page == null && System.currentTimeMillis() - remoteRequestAt > 750) {
                        remoteRequestAt = System.currentTimeMillis();
                        DrmClientAccess.call("net.lorvifen.gameeditor.client.DrmTextureAssetCache",
                                "requestCatalogPage", needle, false, remoteOffset, 20, false);
                    }
                }
                // callOn returns MISSING for a null page and for MISSING itself, which has none of
                // these methods, so the check below then fails.
                Object values = DrmClientAccess.callOn(page, "entries");
                Object loading = DrmClientAccess.callOn(page, "loading");
                Object total = DrmClientAccess.callOn(page, "total");
                if (!(total instanceof Number)) total = DrmClientAccess.callOn(page, "totalEntries");
                // A page counts only with a list of entries, a numeric total and loading not TRUE;
                // with total 45 the offset goes 20, 40, 60 and paging ends on the third page.
                if (values instanceof List<?> rows && total instanceof Number count
                        && !Boolean.TRUE.equals(loading)) {
                    for (Object value : rows) changed |= remoteEntries.add(value.toString());
                    remoteOffset += 20; remoteRequestAt = 0;
                    remoteDone = remoteOffset >= count.intValue();
                } else if (page == DrmClientAccess.MISSING) {
                    remoteDone = true;
                }
            }
            // The merged list is rebuilt only when something changed, and the TreeSet sorts and
            // deduplicates local and remote ids.
            if (changed) {
                TreeSet<String> found = new TreeSet<>(localMatches);
                found.addAll(remoteEntries);
                matches = List.copyOf(found);
            }
            // Returns the same unmodifiable list until a later change rebuilds it.
            return matches;
        }
        Texture texture(String id) {
            // The client is created lazily; if the API call is MISSING, client stays null and the
            // next call tries again.
            if (client == null) {
                var v = DrmClientAccess.call("net.lorvifen.gameeditor.api.client.LorvifenRpgMakerClientApi",
                        "createTextureAssetClient", "lorvifen_minigames");
                if (v != DrmClientAccess.MISSING) client = v;
            }
            Object value = DrmClientAccess.callOn(client, "texture", id);
            Object key = DrmClientAccess.callOn(value, "textureId");
            Object w = DrmClientAccess.callOn(value, "width");
            Object h = DrmClientAccess.callOn(value, "height");
            Object available = DrmClientAccess.callOn(value, "available");
            // Needs a String id and numeric width and height; available is true only for an exact
            // Boolean TRUE.
            if (key instanceof String text && w instanceof Number width && h instanceof Number height) {
                return new Texture(Boolean.TRUE.equals(available), text, width.intValue(), height.intValue());
            }
            // Any failure above, including a null client, falls back to direct cache calls.
            return Forge.texture(id);
        }
    }

    private static final class Forge {
        static Texture texture(String id) {
            // The null fallback argument matches any reference parameter of textureOrFallback.
            Object texture = DrmClientAccess.call("net.lorvifen.gameeditor.client.DrmTextureAssetCache",
                    "textureOrFallback", id, null);
            Object size = DrmClientAccess.call("net.lorvifen.gameeditor.client.DrmTextureAssetCache",
                    "size", id);
            // Sizes default to 16 by 16 whenever size does not return an int array.
            int[] dimensions = size instanceof int[] values ? values : new int[] {16, 16};
            // The texture counts as available only when the lookup returned a real value, and its
            // id is "" otherwise.
            return new Texture(texture != null && texture != DrmClientAccess.MISSING,
                    texture == null || texture == DrmClientAccess.MISSING ? "" : texture.toString(),
                    dimensions[0], dimensions[1]);
        }
    }
}
