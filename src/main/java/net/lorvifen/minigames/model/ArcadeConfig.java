package net.lorvifen.minigames.model;

/** Tunable arcade settings with range validation. */
public final class ArcadeConfig {
	public int holes = 9, waves = 20, interval = 30, exposure = 24, trapChance = 25;
	public String targetEntity = "minecraft:rabbit", trapEntity = "minecraft:creeper";
	/** Entity visual scale. */
	public double modelScale = 1.0;
	/** Yaw applied to the render model. */
	public double modelYaw = 180.0;
	/** Visual height offset of the model. */
	public double modelOffset = 0.0;
	public int timingRounds = 5, cycleTicks = 60, zoneWidth = 240, zoneShrink = 30, highlowGoal = 5;
	/** Displayed target size for each size tier. */
	public int smallTargetSize = 60, mediumTargetSize = 80, largeTargetSize = 100;
	/** Points awarded for each target tier. */
	public int smallTargetPoints = 30, mediumTargetPoints = 20, largeTargetPoints = 10;
	public int magazine = 6, reloadTicks = 24, shotCooldown = 6;
	/** Item ids used by the shooting game. */
	public String targetItem = "minecraft:target", trapItem = "minecraft:tnt", weaponItem = "minecraft:crossbow";

	/**
	 * Checks run in order and throw IllegalArgumentException("arcade." + key) at the first failing
	 * group, so a later bad field is reported only once earlier groups pass.
	 */
	public void validate() {
		check(holes >= 4 && holes <= 16, "holes");
		check(waves >= 5 && waves <= 100, "waves");
		// Exposure can never exceed the interval. With interval 30, exposure may be anything from
		// 6 to 30.
		check(interval >= 10 && interval <= 200 && exposure >= 6 && exposure <= interval, "exposure/interval");
		check(trapChance >= 0 && trapChance <= 100, "trapChance");
		check(id(targetEntity) && id(trapEntity), "entity");
		check(Double.isFinite(modelScale) && modelScale >= 0.25 && modelScale <= 3.0, "modelScale");
		check(Double.isFinite(modelYaw) && modelYaw >= -180 && modelYaw <= 180, "modelYaw");
		check(Double.isFinite(modelOffset) && modelOffset >= -24 && modelOffset <= 24, "modelOffset");
		check(timingRounds >= 1 && timingRounds <= 20 && cycleTicks >= 20 && cycleTicks <= 200, "timing");
		check(zoneWidth >= 80 && zoneWidth <= 600 && zoneShrink >= 0 && zoneShrink <= 100, "zone");
		// Sizes must strictly increase, because targetPoints tells the tiers apart by size alone.
		check(smallTargetSize >= 10 && smallTargetSize < mediumTargetSize
				&& mediumTargetSize < largeTargetSize && largeTargetSize <= 100, "targetSizes");
		check(smallTargetPoints >= 1 && smallTargetPoints <= 10000 && mediumTargetPoints >= 1
				&& mediumTargetPoints <= 10000 && largeTargetPoints >= 1 && largeTargetPoints <= 10000, "targetPoints");
		check(magazine >= 1 && magazine <= 30 && reloadTicks >= 6 && reloadTicks <= 100 && shotCooldown >= 2 && shotCooldown <= 40, "shooting");
		check(id(targetItem) && id(trapItem) && id(weaponItem), "shootingItems");
		check(highlowGoal >= 2 && highlowGoal <= 20, "highlowGoal");
	}

	/** @param tier zero is Small, one is Medium, and every higher value is Large. */
	public int targetSize(int tier) {
		return tier == 0 ? smallTargetSize : tier == 1 ? mediumTargetSize : largeTargetSize;
	}

	/** Resolves the points for a displayed target size. */
	public int targetPoints(int size) {
		// Any size that matches neither the small nor the medium size gets the large points.
		return size == smallTargetSize ? smallTargetPoints
				: size == mediumTargetSize ? mediumTargetPoints : largeTargetPoints;
	}

	private static boolean id(String s) {
		// Accepts namespace:path in lowercase letters, digits, '_', '.' and '-', with '/' allowed
		// only in the path. The whole string can be at most 128 characters, and null fails.
		return s != null && s.length() <= 128 && s.matches("[a-z0-9_.-]+:[a-z0-9_./-]+");
	}

	private static void check(boolean ok, String key) {
		if (!ok) throw new IllegalArgumentException("arcade." + key);
	}
}
