package net.lorvifen.minigames.model;

/** Snake board size, speed and scoring settings. */
public final class SnakeConfig {
  public int columns = 24;
  public int rows = 16;
  public int startLength = 4;
  public int moveTicks = 5; // starting speed: 0.25 seconds per grid step
  public int minMoveTicks = 2; // fastest speed; two ticks is 0.10 seconds per step
  public int speedEvery = 5;
  public int pointsPerFood = 10;

  /**
   * Throws IllegalArgumentException naming the failing group, such as "snake.speed". minMoveTicks
   * may not exceed moveTicks.
   */
  public void validate() {
    require(columns >= 12 && columns <= 32 && rows >= 8 && rows <= 24, "board");
    require(startLength >= 3 && startLength <= 6, "startLength");
    require(moveTicks >= 2 && moveTicks <= 12 && minMoveTicks >= 2 && minMoveTicks <= moveTicks, "speed");
    require(speedEvery >= 1 && speedEvery <= 20 && pointsPerFood >= 1 && pointsPerFood <= 1000, "points");
  }

  private static void require(boolean value, String field) {
    if (!value) throw new IllegalArgumentException("snake." + field);
  }
}
