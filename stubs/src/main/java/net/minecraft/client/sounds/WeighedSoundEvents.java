// Stand-in for Minecraft (net.minecraft), client: the sounds of one sound event.
package net.minecraft.client.sounds;

import java.util.List;

import net.minecraft.client.resources.sounds.Sound;

public class WeighedSoundEvents {
	private final List<Sound> sounds;
	public WeighedSoundEvents(List<Sound> sounds) { this.sounds = sounds; }
	public Sound getSound() { return sounds.isEmpty() ? SoundManager.EMPTY_SOUND : sounds.get(0); }
}
