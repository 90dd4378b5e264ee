// Stand-in for Minecraft (net.minecraft), client: the game options (every sound volume is full).
package net.minecraft.client;

import net.minecraft.sounds.SoundSource;

public class Options {
	public float getSoundSourceVolume(SoundSource source) { return 1.0F; }
}
