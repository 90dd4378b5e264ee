// Stand-in for Minecraft (net.minecraft): a running or stopped entity animation with its start tick.
package net.minecraft.world.entity;

public class AnimationState {
	private int startTick = -1;
	public boolean isStarted() { return startTick >= 0; }
	public void start(int tick) { startTick = tick; }
	public void startIfStopped(int tick) { if (!isStarted()) start(tick); }
	public void stop() { startTick = -1; }
}
