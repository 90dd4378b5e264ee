// Stand-in for Minecraft (net.minecraft), client: a sound that is ticked while it plays.
package net.minecraft.client.resources.sounds;

public interface TickableSoundInstance extends SoundInstance {
	boolean isStopped();
	void tick();
}
