// Stand-in for Minecraft (net.minecraft): what a text component shows (literal text or a translation).
package net.minecraft.network.chat;

public interface ComponentContents {
    /** The plain text of these contents, translations resolved. */
    String text();
}
