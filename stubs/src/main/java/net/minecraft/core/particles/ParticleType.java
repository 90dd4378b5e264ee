// Stand-in for Minecraft (net.minecraft): a particle kind.
package net.minecraft.core.particles;

public class ParticleType<T extends ParticleOptions> {}
