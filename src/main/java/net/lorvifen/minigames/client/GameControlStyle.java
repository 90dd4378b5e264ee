package net.lorvifen.minigames.client;

import net.minecraft.client.Minecraft;

/** Find-action labels: the magnifier glyph that SkinLabelUi draws, followed by the description. */
final class GameControlStyle {
    private static final String FIND = "\uD83D\uDD0D";

    static String findLabel(String description) { return FIND + " " + description; }

    static boolean isFind(String label) { return label != null && label.startsWith(FIND); }

    /** The label without the find glyph; any other label is its own description. */
    static String description(String label) { return isFind(label) ? label.substring(FIND.length()).strip() : label; }

    /** A find action is as wide as the minimum; other actions fit their label with 10 px each side. */
    static int actionWidth(String label, int minimum) {
        return isFind(label) ? minimum : Math.max(minimum, Minecraft.getInstance().font.width(label) + 20);
    }

    private GameControlStyle() {}
}
