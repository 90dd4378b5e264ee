// Stand-in for Minecraft (net.minecraft): a particle kind without parameters.
package net.minecraft.core.particles;

public class SimpleParticleType extends ParticleType<SimpleParticleType> implements ParticleOptions {}
