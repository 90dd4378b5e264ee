/*
 * Resolves a texture id to its availability, a texture id string and a pixel size, and pages
 * through the DRM texture catalog. An id found as a game resource is decoded once to read its size
 * and is memoized per instance until clear. Any other id falls through to the DRM asset cache on
 * every call. Failed lookups report the texture unavailable with a 16 by 16 default size.
 */
package net.lorvifen.minigames.client;

import com.mojang.blaze3d.platform.NativeImage;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.lorvifen.gameeditor.client.DrmTextureAssetCache;
import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;

final class TextureAssetClient {
    /**
     * Memo of resource-backed lookups only; cache-backed and failed results are never stored here.
     */
    private final Map<String, Texture> resolved = new HashMap<>();

    record Texture(boolean available, String textureId, int width, int height) {}
    record Page(int total, List<String> entries) {}

    Texture texture(String id) {
        if (resolved.containsKey(id)) return resolved.get(id);
        // An id that yields no ResourceLocation is reported unavailable without consulting either
        // source.
        ResourceLocation key = ResourceLocation.m_135820_(id);
        if (key == null) return new Texture(false, "", 16, 16);
        // When the lookup is present, the image is decoded only to read its width and height, and
        // try-with-resources closes both the stream and the image.
        if (Minecraft.m_91087_().m_91098_().m_213713_(key).isPresent()) {
            try (InputStream stream = Minecraft.m_91087_().m_91098_().m_215595_(key);
                    NativeImage image = NativeImage.m_85058_(stream)) {
                Texture result = new Texture(true, key.toString(), image.m_84982_(), image.m_85084_());
                resolved.put(id, result);
                return result;
            } catch (IOException ex) { return new Texture(false, "", 16, 16); }
        }
        // With a null fallback argument, a null resolvedId marks the result unavailable. The size
        // defaults to 16 by 16 on its own, so an available texture can still report 16 by 16.
        ResourceLocation resolvedId = DrmTextureAssetCache.textureOrFallback(id, null);
        int[] size = DrmTextureAssetCache.size(id);
        return new Texture(resolvedId != null, resolvedId == null ? "" : resolvedId.toString(),
                size == null ? 16 : size[0], size == null ? 16 : size[1]);
    }

    Page page(String query, int offset, int limit) {
        // A request is issued before each read; a null catalog page is returned as empty with
        // total 0.
        DrmTextureAssetCache.requestCatalogPage(query, false, offset, limit, false);
        DrmTextureAssetCache.CatalogPage catalog = DrmTextureAssetCache.catalogPage(query, false, offset, limit);
        return catalog == null ? new Page(0, List.of()) : new Page(catalog.totalEntries(), catalog.entries());
    }

    void clear() { resolved.clear(); }
}
