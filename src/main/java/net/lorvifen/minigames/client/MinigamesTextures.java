package net.lorvifen.minigames.client;

/** The minigames' own name for the optional DRM texture catalog. */
final class MinigamesTextures {
    static DrmEditorTextures.Texture texture(String id) { return DrmEditorTextures.textures().texture(id); }

    static void clear() { DrmEditorTextures.clear(); }

    private MinigamesTextures() {}
}
