// Stand-in for Minecraft (net.minecraft): which entity kinds have default attributes (the living ones).
package net.minecraft.world.entity.ai.attributes;

import net.minecraft.world.entity.EntityType;

public final class DefaultAttributes {
    public static boolean hasSupplier(EntityType<?> type) { return type.living(); }
    private DefaultAttributes() {}
}
