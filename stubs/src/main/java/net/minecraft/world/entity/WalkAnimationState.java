// Stand-in for Minecraft (net.minecraft): the walk animation's speed.
package net.minecraft.world.entity;

public class WalkAnimationState {
	private float speed;
	public void setSpeed(float speed) { this.speed = speed; }
}
