package net.lorvifen.minigames.table;

import net.lorvifen.minigames.engine.GameView;
import net.lorvifen.minigames.model.GameDocument;
import net.lorvifen.minigames.model.WorkstationView;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

public final class TablePlayback {
  /** Server-side reference to a table entity and the profile it was opened with. */
  public record Anchor(
      ServerLevel level, BlockPos pos, MwentTableEntity table, String profile) {
    /** Checks the anchor block, its profile and the player distance. */
    public boolean valid(ServerPlayer player) {
      // Valid only within 8 blocks (64 squared) of the block centre. The same entity instance must
      // still stand there with the profile it had when anchored.
      return player.level() == level
          && player.distanceToSqr(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5) <= 64
          && level.getBlockEntity(pos) == table
          && table.gameProfile().equals(profile);
    }

    /** Returns whether the coordinates identify this table. */
    public boolean at(ServerLevel candidateLevel, BlockPos candidatePos) {
      return level == candidateLevel && pos.equals(candidatePos);
    }

    /** Clears the table's playback display. */
    public void clear() {
      // Does nothing once the table entity has been replaced.
      if (level.getBlockEntity(pos) == table) table.playback(new WorkstationView());
    }

    /** Publishes a playback snapshot to the table, except for snake and Russian Roulette. */
    public void update(
        GameDocument document, GameView view, String action, long actionStamp) {
      // Snake and Russian Roulette never publish playback to the table display.
      if (document.type.equals("snake") || document.type.equals("russian_roulette")) return;
      if (level.getBlockEntity(pos) == table)
        table.playback(WorkstationView.of(document, view, level.getGameTime(), action, actionStamp));
    }
  }

  /** Creates an anchor from the clicked or interacting table entity. */
  public static Anchor anchor(ServerPlayer player, BlockPos pos) {
    // Throws IllegalArgumentException if the block is not a table or the player is not in range.
    // join() turns this into a notice.
    if (player.level().getBlockEntity(pos) instanceof MwentTableEntity table) {
      var anchor = new Anchor(player.level(), pos.immutable(), table, table.gameProfile());
      if (anchor.valid(player)) return anchor;
    }
    throw new IllegalArgumentException("table");
  }

  private TablePlayback() {}
}
