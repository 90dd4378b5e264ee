// Stand-in for Minecraft (net.minecraft): a path inside the world folder.
package net.minecraft.world.level.storage;

public final class LevelResource {
    public static final LevelResource ROOT = new LevelResource("."), PLAYER_DATA_DIR = new LevelResource("playerdata"), DATAPACK_DIR = new LevelResource("datapacks");
    private final String id;
    public LevelResource(String id) { this.id = id; }
    public String getId() { return id; }
    @Override public String toString() { return "/" + id; }
}
