// Stand-in for Minecraft (net.minecraft), client: a sound with fixed volume, pitch and position.
package net.minecraft.client.resources.sounds;

import net.minecraft.client.sounds.SoundManager;
import net.minecraft.client.sounds.WeighedSoundEvents;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;

public class SimpleSoundInstance implements SoundInstance {
	protected final Identifier location;
	protected final SoundSource source;
	protected float volume, pitch;
	protected final boolean looping;
	protected Sound sound;

	/**
	 * Random, delay, attenuation, position and relative are dropped here, though the game's
	 * instance keeps them.
	 */
	public SimpleSoundInstance(Identifier location, SoundSource source, float volume, float pitch, RandomSource random, boolean looping, int delay, Attenuation attenuation, double x, double y, double z, boolean relative) {
		this.location = location; this.source = source; this.volume = volume; this.pitch = pitch; this.looping = looping;
	}

	public static SimpleSoundInstance forUI(SoundEvent event, float pitch) { return forUI(event, pitch, 0.25F); }

	public static SimpleSoundInstance forUI(SoundEvent event, float pitch, float volume) {
		return new SimpleSoundInstance(event.location(), SoundSource.MASTER, volume, pitch, SoundInstance.createUnseededRandom(), false, 0, Attenuation.NONE, 0, 0, 0, true);
	}

	@Override public Identifier getIdentifier() { return location; }
	/**
	 * The bare volume; the game scales it by the resolved sound's sampled volume.
	 */
	@Override public float getVolume() { return volume; }
	@Override public float getPitch() { return pitch; }

	/** Looks up the sound event and picks its sound (the empty sound when the event is unknown). */
	@Override
	public WeighedSoundEvents getOrResolve(SoundManager manager) {
		WeighedSoundEvents events = manager.getSoundEvent(location);
		sound = events == null ? SoundManager.EMPTY_SOUND : events.getSound();
		return events;
	}
}
