package net.lorvifen.minigames.model;

/** Slot reel hit targets and their left-to-right stop order. */
public final class SlotsControls {
  /** Returns the reel under a block-local hit point for the given facing, or -1. */
  public static int reel(String facing, double localX, double localY, double localZ) {
    if (!Double.isFinite(localX) || !Double.isFinite(localY) || !Double.isFinite(localZ)) return -1;
    var horizontal = localX;
    var depth = localZ;
    // Remaps the hit so horizontal runs along the reel front and depth is measured from the front
    // face, whatever the facing.
    switch (facing) {
      case "east" -> { horizontal = localZ; depth = 1.0 - localX; }
      case "south" -> { horizontal = 1.0 - localX; depth = 1.0 - localZ; }
      case "west" -> { horizontal = 1.0 - localZ; depth = localX; }
      default -> {}
    }
    // Height and depth band of the reel front.
    if (localY < 0.50 || localY > 0.9375 || depth < -0.001 || depth > 0.375) return -1;
    // Reel centres sit at 2.5, 6.5 and 10.5 sixteenths, each with a half-width of 1.5 sixteenths.
    for (var reel = 0; reel < 3; reel++) {
      var center = (2.5 + reel * 4.0) / 16.0;
      if (Math.abs(horizontal - center) <= 0.09375) return reel;
    }
    return -1;
  }

  /** Returns the first of the three reels that has not stopped, or -1. */
  public static int next(boolean[] stopped) {
    if (stopped == null) return -1;
    // Only the first three entries count; a shorter array yields fewer reels.
    for (var reel = 0; reel < Math.min(3, stopped.length); reel++) if (!stopped[reel]) return reel;
    return -1;
  }

  private SlotsControls() {
  }
}
