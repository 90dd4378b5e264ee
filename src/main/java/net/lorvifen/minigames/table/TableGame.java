/*
 * Lists the table games, pairing each serialized game id with the block id of its machine.
 * WorkstationShapes indexes its shape arrays by ordinal, so the constant order also fixes which
 * shapes each game gets.
 */
package net.lorvifen.minigames.table;

import net.minecraft.util.StringRepresentable;

public enum TableGame implements StringRepresentable {
  EMPTY("empty", "minigame_table"),
  MONTY("monty", "monty_machine"),
  SLOTS("slots", "slots_machine"),
  MEMORY("memory", "memory_machine"),
  WHACK("whack", "whack_machine"),
  TIMING("timing", "timing_machine"),
  HIGHLOW("highlow", "highlow_machine"),
  SHOOTING("shooting", "shooting_machine"),
  /**
   * Serializes as "mob_battle", not as the constant's name.
   */
  MWENT("mob_battle", "mwent_table"),
  ROULETTE("roulette", "roulette_machine"),
  SNAKE("snake", "snake_machine"),
  RUSSIAN_ROULETTE("russian_roulette", "russian_roulette_machine");

  private final String id;
  private final String blockId;

  TableGame(String id, String blockId) {
    this.id = id;
    this.blockId = blockId;
  }

  @Override
  public String getSerializedName() {
    return id;
  }

  /** Returns the block id for this table game. */
  public String blockId() {
    return blockId;
  }

  /** Resolves a game identifier, falling back to EMPTY for unknown values. */
  public static TableGame of(String id) {
    // Linear search; a null or unknown id falls through to EMPTY.
    for (var game : values()) if (game.id.equals(id)) return game;
    return EMPTY;
  }
}
