package net.lorvifen.minigames.client;

import net.lorvifen.minigames.ui.UiRenderStyle;

/** The UI look chosen in the client settings. */
final class MinigamesSkinSettings {
    /** Sprites on draws the atlas textures; off draws the flat built-in look. */
    static UiRenderStyle current() { return MinigamesClientConfig.uiSprites() ? UiRenderStyle.TEXTURE : UiRenderStyle.DRAWING; }

    static MinigamesUiAtlasVariant atlasVariant() { return MinigamesUiAtlasVariant.from(MinigamesClientConfig.uiAtlas()); }

    private MinigamesSkinSettings() {}
}
