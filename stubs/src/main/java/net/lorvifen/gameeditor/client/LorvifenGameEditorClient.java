// Stand-in for lorvifen_rpg_maker (net.lorvifen.gameeditor), not served: the editor's client entry.
package net.lorvifen.gameeditor.client;

import net.minecraft.client.Minecraft;

public final class LorvifenGameEditorClient {
    /** Goes back to the list of editors. */
    public static void returnToLocalEditorSelectScreen() { Minecraft.getInstance().gui.setScreen(new EditorScreens.EditorSelect()); }

    private LorvifenGameEditorClient() {}
}
