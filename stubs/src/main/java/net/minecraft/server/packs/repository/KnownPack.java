// Stand-in for Minecraft (net.minecraft): identity of a pack both sides know (namespace, id, version).
package net.minecraft.server.packs.repository;

public record KnownPack(String namespace, String id, String version) {
    public static KnownPack vanilla(String id) { return new KnownPack("minecraft", id, "1.21.11"); }
}
