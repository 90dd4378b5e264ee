// Stand-in for Minecraft (net.minecraft): particle parameters (particles do nothing).
package net.minecraft.core.particles;

public interface ParticleOptions {}
