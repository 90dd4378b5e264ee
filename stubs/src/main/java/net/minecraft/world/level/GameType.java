// Stand-in for Minecraft (net.minecraft): game modes.
package net.minecraft.world.level;

public enum GameType {
    SURVIVAL, CREATIVE, ADVENTURE, SPECTATOR;
    public String getName() { return name().toLowerCase(java.util.Locale.ROOT); }
    public static GameType byName(String name, GameType fallback) { for (GameType t : values()) if (t.getName().equals(name)) return t; return fallback; }
}
