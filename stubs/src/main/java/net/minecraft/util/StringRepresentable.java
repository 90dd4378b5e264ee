// Stand-in for Minecraft (net.minecraft): values with a serialized name (enum block-state values).
package net.minecraft.util;

public interface StringRepresentable {
    String getSerializedName();
}
