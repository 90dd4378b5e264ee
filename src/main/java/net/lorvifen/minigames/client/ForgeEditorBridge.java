/*
 * Opens the DRM editor selector screen from the minigames client through reflection, so this code
 * holds no compile-time reference to that screen class.
 */
package net.lorvifen.minigames.client;

import java.lang.reflect.Constructor;

import net.lorvifen.gameeditor.dialogue.DialogueDocument;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

final class ForgeEditorBridge {
    static void editors() {
        try {
            Class<?> type = Class.forName("net.lorvifen.gameeditor.client.EditorSelectScreen");
            Constructor<?> constructor = type.getDeclaredConstructor(int.class, DialogueDocument.class);
            // The constructor comes from getDeclaredConstructor, so access is forced before
            // newInstance in case it is not public.
            constructor.setAccessible(true);
            // The screen is built with -1 and a default dialogue document, cast to Screen and
            // handed to the client.
            Minecraft.m_91087_().m_91152_((Screen) constructor.newInstance(-1, DialogueDocument.defaults()));
        } catch (ReflectiveOperationException ex) {
            // Any reflective lookup or construction failure, including an exception thrown inside
            // the constructor, surfaces as an unchecked error.
            throw new IllegalStateException("DRM editor selector unavailable", ex);
        }
    }
}
