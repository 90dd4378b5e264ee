// Stand-in for Minecraft (net.minecraft): the particle kinds the mod names.
package net.minecraft.core.particles;

public final class ParticleTypes {
    public static final SimpleParticleType FIREWORK = new SimpleParticleType(), HAPPY_VILLAGER = new SimpleParticleType();
    public static final ParticleType<ItemParticleOption> ITEM = new ParticleType<>();
    private ParticleTypes() {}
}
