/*
 * Holds a mob battle's field settings and validates them: the theme must be accepted by
 * MobFieldMaps, and camera motion may be null, manual or showcase.
 */
package net.lorvifen.minigames.field;

public final class MobFieldSettings {
	public String theme = "nature";
	public boolean randomized;
	public String cameraMotion;

	/** Rejects an unknown theme or camera motion. */
	public void validate() {
		if (theme == null || !MobFieldMaps.valid(theme)) throw new IllegalArgumentException("mobBattle.field.theme");
		if (cameraMotion != null && !cameraMotion.equals("manual") && !cameraMotion.equals("showcase"))
			throw new IllegalArgumentException("mobBattle.field.cameraMotion");
	}
}
