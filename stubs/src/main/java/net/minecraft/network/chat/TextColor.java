// Stand-in for Minecraft (net.minecraft): an RGB text colour.
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

public record TextColor(int value) {
    public static TextColor fromRgb(int rgb) { return new TextColor(rgb & 0xFFFFFF); }
    public static TextColor fromLegacyFormat(ChatFormatting format) { return format.isColor() ? fromRgb(format.getColor()) : null; }
    public int getValue() { return value; }
    /**
     * Always hex; Minecraft serializes legacy colours by name.
     */
    public String serialize() { return String.format(java.util.Locale.ROOT, "#%06X", value); }
}
