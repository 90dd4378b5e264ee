// Stand-in for Minecraft (net.minecraft), client: a sound to be played (nothing is heard).
package net.minecraft.client.resources.sounds;

import net.minecraft.client.sounds.SoundManager;
import net.minecraft.client.sounds.WeighedSoundEvents;
import net.minecraft.resources.Identifier;
import net.minecraft.util.RandomSource;

public interface SoundInstance {
	enum Attenuation { NONE, LINEAR }

	static RandomSource createUnseededRandom() { return RandomSource.create(); }

	Identifier getIdentifier();
	WeighedSoundEvents getOrResolve(SoundManager manager);
	float getVolume();
	float getPitch();
	default boolean canStartSilent() { return false; }
}
