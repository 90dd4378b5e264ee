// Stand-in for Minecraft (net.minecraft): utilities (the monotonic clock).
package net.minecraft.util;

public final class Util {
	/** Milliseconds of a monotonic clock. */
	public static long getMillis() { return System.nanoTime() / 1_000_000L; }
	private Util() {}
}
