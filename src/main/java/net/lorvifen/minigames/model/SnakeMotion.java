/*
 * Turns server snake snapshots into smooth per-segment positions. observe compares each snapshot
 * with the last one: a one-step advance starts a timed animation, and anything else snaps. The
 * animation follows a two-leg path from the currently drawn position through the old cell to the
 * new one, and position reads it. queueTurn and facing keep up to two local turns, which the
 * server's queue replaces on each observe.
 */
package net.lorvifen.minigames.model;

import java.util.ArrayDeque;
import java.util.Arrays;

import net.lorvifen.minigames.engine.GameView;
import net.lorvifen.minigames.engine.SnakeView;

/**
 * Smooth snake segment positions between grid steps, plus locally queued turns.
 */
public final class SnakeMotion {
  public record Position(double x, double y) {
  }

  /**
   * Cells are encoded as y * columns + x, and from and corner are parallel per-segment arrays.
   */
  private int[] body = new int[0];
  private Position[] from = new Position[0];
  private Position[] corner = new Position[0];
  private int columns;
  private int rows;
  private int steps = -1;
  private int foods;
  private int food = -1;
  private int eatenFood = -1;
  /**
   * started, duration and now share a nanosecond clock at 50,000,000 per game tick.
   */
  private long started;
  private long duration;
  private int direction = 1;
  private final ArrayDeque<Integer> turns = new ArrayDeque<>();

  public void observe(GameView view, long now) {
    SnakeView state = view.snake;
    if (state == null) return;
    direction = state.direction;
    // Server turns replace any locally queued ones on every snapshot.
    turns.clear();
    if (state.queuedTurns != null) for (var turn : state.queuedTurns) turns.addLast(turn);
    var sameBoard = columns == state.columns && rows == state.rows;
    if (view.done || state.countdown != 0 || !sameBoard || state.steps != steps || !Arrays.equals(body, state.body)) {
      // Animates only for exactly one step on the same board with the body grown by at most one.
      // Each new segment must be adjacent to the old one at that index (the grown tail reuses the
      // old last cell), so a wrap or jump snaps.
      var continuous = !view.done && state.countdown == 0 && sameBoard && state.steps == steps + 1
          && body.length > 0 && state.body.length >= body.length && state.body.length <= body.length + 1;
      if (continuous) {
        for (var index = 0; index < state.body.length; index++) {
          var previous = body[Math.min(index, body.length - 1)];
          var next = state.body[index];
          var previousAxis = Math.abs(previous % columns - next % columns)
              + Math.abs(previous / columns - next / columns);
          if (previousAxis > 1) {
            continuous = false;
            break;
          }
        }
      }
      var nextFrom = new Position[state.body.length];
      var nextCorner = new Position[state.body.length];
      for (var index = 0; index < state.body.length; index++) {
        var cell = continuous ? body[Math.min(index, body.length - 1)] : state.body[index];
        nextCorner[index] = new Position(cell % state.columns, cell / state.columns);
        // Continuous segments start from where they are drawn now, so an update that arrives
        // mid-animation does not jump.
        nextFrom[index] = continuous ? position(Math.min(index, body.length - 1), now) : nextCorner[index];
      }
      eatenFood = continuous && state.foods == foods + 1 ? food : -1;
      var period = Math.max(1, state.moveTicks) * 50_000_000L;
      var prediction = started + duration;
      // If the update lands within one tick of the predicted end, the earlier time is kept to hold
      // the rhythm; otherwise the start is back-dated by the elapsed ticks. With moveTicks 5 (250
      // ms) and a prediction 20 ms ago, duration becomes 230 ms.
      var animationStart = continuous && duration > 0 && Math.abs(now - prediction) <= 50_000_000L
          ? Math.min(now, prediction) : now - Math.max(0, state.moveTicks - state.moveIn) * 50_000_000L;
      body = state.body.clone();
      from = nextFrom;
      corner = nextCorner;
      columns = state.columns;
      rows = state.rows;
      steps = state.steps;
      foods = state.foods;
      food = state.food;
      started = now;
      duration = continuous ? Math.max(1, animationStart + period - now) : 0;
    }
  }

  public Position position(int segment, long now) {
    if (segment < 0 || segment >= body.length) return new Position(0, 0);
    var target = new Position(body[segment] % columns, body[segment] / columns);
    if (duration <= 0) return target;
    var t = Math.max(0, Math.min(1, (double) (now - started) / duration));
    var fromCorner = from[segment];
    var toCorner = corner[segment];
    var firstDistance = distance(fromCorner, toCorner);
    var secondDistance = distance(toCorner, target);
    // Progress is spread over the summed Manhattan length of both legs. From (2.5, 3) via (3, 3)
    // to (3, 4) at t = 0.5, travelled is 0.75, past the 0.5 first leg, giving (3, 3.25).
    var travelled = (firstDistance + secondDistance) * t;
    if (travelled < firstDistance && firstDistance > 0) return mix(fromCorner, toCorner, travelled / firstDistance);
    return mix(toCorner, target, secondDistance == 0 ? 1 : (travelled - firstDistance) / secondDistance);
  }

  public int consumedFood(long now) {
    return now - started < duration ? eatenFood : -1;
  }

  public boolean queueTurn(int nextDirection) {
    var authorizedDirection = turns.isEmpty() ? direction : turns.peekLast();
    // Allows at most two pending turns, and refuses a repeat or a reversal ((d + 2) % 4) of the
    // last queued or current direction.
    if (nextDirection < 0 || nextDirection > 3
        || turns.size() >= 2
        || nextDirection == authorizedDirection
        || (nextDirection + 2) % 4 == authorizedDirection) return false;
    turns.addLast(nextDirection);
    return true;
  }

  public int facing() {
    return turns.isEmpty() ? direction : turns.peekFirst();
  }

  private static double distance(Position first, Position second) {
    return Math.abs(first.x - second.x) + Math.abs(first.y - second.y);
  }

  private static Position mix(Position first, Position second, double amount) {
    amount = Math.max(0, Math.min(1, amount));
    return new Position(first.x + (second.x - first.x) * amount, first.y + (second.y - first.y) * amount);
  }
}
