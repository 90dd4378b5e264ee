/*
 * Tracks a back/forward history of editor screens as a static list with a cursor index, which is
 * -1 when the list is empty; move only steps when the asking screen sits at the cursor and the
 * target index is in range.
 */
package net.lorvifen.minigames.client;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

final class GameEditorNavigation {

    private static final List<Screen> HISTORY = new ArrayList<>();
    private static int current = -1;

    static void arrive(final Screen owner) {
        // Arriving at the screen already at the cursor adds nothing.
        if (current >= 0 && HISTORY.get(current) == owner) return;
        while (HISTORY.size() > current + 1) HISTORY.remove(HISTORY.size() - 1);
        HISTORY.add(owner);
        current = HISTORY.size() - 1;
    }

    static boolean can(final Screen owner, final int step) {
        return current >= 0 && HISTORY.get(current) == owner
            && current + step >= 0 && current + step < HISTORY.size();
    }

    static void move(final Screen owner, final int step) {
        if (!can(owner, step)) return;
        current += step;
        Minecraft.getInstance().gui.setScreen(HISTORY.get(current));
    }

    static void clear() {
        HISTORY.clear();
        current = -1;
    }

    private GameEditorNavigation() { }
}
