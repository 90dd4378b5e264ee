// Stand-in for Minecraft (net.minecraft): utilities (the monotonic clock).
package net.minecraft.util;

public final class Util {
	private static long ticked;
	/** Milliseconds of a monotonic clock; each tick the host runs at once counts the 50 ms it stands for. */
	public static long getMillis() { return System.nanoTime() / 1_000_000L + ticked; }
	/** The host ran one game tick. */
	public static void ticked() { ticked += 50; }
	private Util() {}
}
