// Stand-in for Minecraft (net.minecraft), client: the camera's position and rotation.
package net.minecraft.client;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;

public class Camera {
	private Vec3 position = Vec3.ZERO;
	private final Quaternionf rotation = new Quaternionf();

	protected void setPosition(double x, double y, double z) { position = new Vec3(x, y, z); }

	/** yaw and pitch in degrees. */
	protected void setRotation(float yaw, float pitch) {
		rotation.rotationYXZ((float) Math.PI - yaw * (float) (Math.PI / 180), -pitch * (float) (Math.PI / 180), 0);
	}

	/** Looks from the entity's position, with its yaw and pitch. */
	public void setup(Entity entity) { setPosition(entity.getX(), entity.getY(), entity.getZ()); setRotation(entity.getYRot(), entity.getXRot()); }

	public Vec3 position() { return position; }
	public Quaternionf rotation() { return rotation; }
}
