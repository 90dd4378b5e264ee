/*
 * Resolves game asset values to drawable images and paints them into GUI areas for game documents.
 * A value of kind "block" becomes a 16x16 sprite taken from one face of the block's default state;
 * it is cached by id and face, and the cache is dropped whenever the block model set instance
 * changes. Any other kind is looked up as a texture on every call. Role-based drawing tries the
 * document's own value first and falls back to the role's default when that yields nothing. Tiling
 * and previews clip to their area through GameRenderer's scissor, and strata keep fills beneath
 * the art drawn over them.
 */
package net.lorvifen.minigames.client;

import java.util.LinkedHashMap;
import java.util.Map;

import net.lorvifen.minigames.model.GameAssets;
import net.lorvifen.minigames.model.GameDocument;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Blocks;

final class GameAssetArt {
    // Block model set the cached faces were resolved against; a different instance means resources were reloaded.
    private static Object resources;

    /**
     * Forgets the remembered model set as well as the cached faces, so the next block lookup
     * rebuilds the cache; the texture and item caches are cleared too.
     */
    static void clear() {
        BLOCK_IMAGES.clear();
        resources = null;
        MinigamesTextures.clear();
        GameRenderer.clearItems();
    }

    private record Image(Identifier id, int width, int height, TextureAtlasSprite sprite) {}

    /**
     * Both an absent block and any RuntimeException during lookup give null, so callers treat
     * failure and absence alike.
     */
    private static Image resolveUncached(GameAssets.Value value) {
        try {
            if (value.kind.equals("block")) {
                var id = Identifier.parse(value.id);
                var block = BuiltInRegistries.BLOCK.getValue(id);
                // The defaulted block registry yields air for an unknown id, so air means there is
                // nothing to draw.
                if (block == Blocks.AIR) return null;
                var sprite = PortBlockSprites.face(block.defaultBlockState(), Direction.byName(value.face));
                return new Image(null, 16, 16, sprite);
            }
            var ref = MinigamesTextures.texture(value.id);
            if (!ref.available()) return null;
            // Size is clamped to at least 1 so the scale in sampleFit never divides by zero.
            return new Image(Identifier.parse(ref.textureId()), Math.max(1, ref.width()), Math.max(1, ref.height()), null);
        } catch (RuntimeException e) {
            return null;
        }
    }

    // Access-ordered cache of resolved block faces, bounded to 256 entries by evicting the least recently used.
    private static final Map<BlockFace, Image> BLOCK_IMAGES = new LinkedHashMap<>(32, 0.75f, true);

    private record BlockFace(String id, String face) {}

    private static Image resolve(GameAssets.Value value) {
        if (!value.kind.equals("block")) return resolveUncached(value);
        // Drop cached faces and items when the block model set has changed.
        var current = Minecraft.getInstance().getModelManager();
        var atlas = current.getBlockStateModelSet();
        // Compared by identity. Item renders are dropped with the faces because both depend on the
        // same models.
        if (resources != atlas) { BLOCK_IMAGES.clear(); GameRenderer.clearItems(); resources = atlas; }
        var key = new BlockFace(value.id, value.face);
        var cached = BLOCK_IMAGES.get(key);
        if (cached != null) return cached;
        var image = resolveUncached(value);
        if (image != null) {
            // With access order, every get moves a key to the tail, so the first key is the least
            // recently used; removing it before put keeps at most 256 entries.
            if (BLOCK_IMAGES.size() >= 256) BLOCK_IMAGES.remove(BLOCK_IMAGES.keySet().iterator().next());
            BLOCK_IMAGES.put(key, image);
        }
        return image;
    }

    /**
     * If the fallback also resolves to null, draw later does nothing.
     */
    private static Image resolve(GameDocument document, String role) {
        var image = resolve(document.assets.get(document.type, role));
        return image != null ? image : resolve(GameAssets.role(document.type, role).fallback());
    }

    /**
     * A sprite is stretched to w by h; a texture's full width-by-height region is scaled into w by
     * h.
     */
    private static void draw(GuiGraphicsExtractor g, Image image, int x, int y, int w, int h) {
        if (image == null) return;
        if (image.sprite != null) PortGui.blit(g, x, y, 0, w, h, image.sprite);
        else PortGui.blit(g, image.id, x, y, w, h, 0.0F, 0.0F, image.width, image.height, image.width, image.height);
    }

    static void surface(GuiGraphicsExtractor g, GameDocument document, String role, int x, int y, int w, int h) {
        draw(g, resolve(document, role), x, y, w, h);
    }

    static void tile(GuiGraphicsExtractor g, GameDocument document, String role, int x, int y, int w, int h, int size) {
        var image = resolve(document, role);
        GameRenderer.scissor(g, x, y, x + w, y + h);
        // Tiles start at the top-left corner and the scissor cuts the overrun: w=100 with size 32
        // draws at 0, 32, 64 and 96, and the last column shows only 4 pixels.
        for (int py = y; py < y + h; py += size) {
            for (int px = x; px < x + w; px += size) draw(g, image, px, py, size, size);
        }
        GameRenderer.endScissor(g);
    }

    static void item(GuiGraphicsExtractor g, GameDocument document, String role, int x, int y, int size) {
        // Uses the document's value directly, with no fallback; an air id draws nothing.
        var id = document.assets.get(document.type, role).id;
        if (!id.equals("minecraft:air")) GameRenderer.item(g, id, x, y, size);
    }

    static void sign(GuiGraphicsExtractor g, GameDocument document, int x, int y, int w, int h) {
        tile(g, document, "sign", x, y, w, h, 32);
        g.nextStratum();
    }

    static void board(GuiGraphicsExtractor g, GameDocument document, int x, int y, int w, int h) {
        // Tinted background, darker bands inside a 10-pixel inset, then 10-pixel rim strips tiled
        // along all four edges and an outline on the inset.
        tile(g, document, "background", x, y, w, h, 48);
        g.fill(x, y, x + w, y + h, document.type.equals("whack") ? 0x400b1805 : 0x650a0806);
        g.nextStratum();
        g.fill(x + 10, y + 10, x + w - 10, y + 28, 0x28000000);
        g.fill(x + 10, y + h - 34, x + w - 10, y + h - 10, 0x36000000);
        g.fill(x + 10, y + 10, x + 26, y + h - 10, 0x24000000);
        g.fill(x + w - 26, y + 10, x + w - 10, y + h - 10, 0x24000000);
        tile(g, document, "rim", x, y, w, 10, 32);
        tile(g, document, "rim", x, y + h - 10, w, 10, 32);
        tile(g, document, "rim", x, y, 10, h, 32);
        tile(g, document, "rim", x + w - 10, y, 10, h, 32);
        g.outline(x + 10, y + 10, w - 20, h - 20, 0x665e7180);
    }

    static void sample(GuiGraphicsExtractor g, GameAssets.Value value, int x, int y, int size) {
        draw(g, resolve(value), x, y, size, size);
    }

    /** Draws the whole asset scaled to fit over a checkerboard so transparency is visible. */
    static void sampleFit(GuiGraphicsExtractor g, GameAssets.Value value, int x, int y, int size) {
        g.nextStratum();
        GameRenderer.scissor(g, x, y, x + size, y + size);
        // finally ends the scissor even if drawing throws.
        try {
            // Cells are about a twelfth of the size but never below 4: size 96 gives 8, and size
            // 30 gives 4.
            int cell = Math.max(4, size / 12);
            for (int py = 0; py < size; py += cell) {
                for (int px = 0; px < size; px += cell) {
                    g.fill(x + px, y + py, Math.min(x + size, x + px + cell), Math.min(y + size, y + py + cell),
                        ((px / cell + py / cell) & 1) == 0 ? 0xff757c85 : 0xffadb4bd);
                }
            }
            g.nextStratum();
            var image = resolve(value);
            if (image != null) {
                // Fits the image inside a 2-pixel margin: a 16x16 image at size 64 scales by 3.75
                // to 60x60 and is placed at offset 2.
                double scale = Math.min((size - 4D) / image.width, (size - 4D) / image.height);
                int dw = Math.max(1, (int) Math.round(image.width * scale));
                int dh = Math.max(1, (int) Math.round(image.height * scale));
                draw(g, image, x + (size - dw) / 2, y + (size - dh) / 2, dw, dh);
                g.nextStratum();
            } else {
                var font = Minecraft.getInstance().font;
                // Only areas of at least 64 pixels get the full message; smaller ones show "?".
                var text = size >= 64 ? Component.translatable("ui.lorvifen_minigames.asset_preview_unavailable") : Component.literal("?");
                int height = FullLabelRows.textHeight(font, text, Math.max(1, size - 8));
                FullLabelRows.text(g, font, text, x + 4, y + (size - height) / 2, size - 8, 0xff252b34, true);
            }
        } finally { GameRenderer.endScissor(g); }
    }

    static int[] dimensions(GameAssets.Value value) {
        var image = resolve(value);
        // An unresolvable value reports 0 by 0.
        return image == null ? new int[]{0, 0} : new int[]{image.width, image.height};
    }

    static void preview(GuiGraphicsExtractor g, GameDocument document, String role, int x, int y, int size) {
        g.nextStratum();
        // Item roles go through the item renderer; all others get the checkerboard preview.
        if (GameAssets.role(document.type, role).item()) item(g, document, role, x, y, size);
        else sampleFit(g, document.assets.get(document.type, role), x, y, size);
        g.nextStratum();
    }
}
