// Stand-in for Minecraft (net.minecraft): the walk animation's speed and position.
package net.minecraft.world.entity;

public class WalkAnimationState {
	private float speed, position;
	public void setSpeed(float speed) { this.speed = speed; }
	public float speed() { return speed; }
	public float position() { return position; }
}
