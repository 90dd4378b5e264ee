// Stand-in for Minecraft (net.minecraft), client: the background music; each tick starts it when nothing plays (silently).
package net.minecraft.client.sounds;

public class MusicManager {
	private boolean playing;

	public void tick() { if (!playing) startPlaying(); }
	public void startPlaying() { playing = true; }
	public void stopPlaying() { playing = false; }
}
