// Stand-in for Minecraft (net.minecraft): client assets or server data, with their folder names.
package net.minecraft.server.packs;

public enum PackType {
    CLIENT_RESOURCES("assets"), SERVER_DATA("data");
    private final String directory;
    PackType(String directory) { this.directory = directory; }
    public String getDirectory() { return directory; }
}
