package net.lorvifen.minigames.runtime;

/** Player accessors for the stored roulette data. */
public interface RoulettePlayerData {
  /**
   * Getter and setter for the player's stored roulette text, paired like the reward accessors.
   */
  String minigames$roulette();
  void minigames$roulette(String value);
}
