package net.lorvifen.minigames.runtime;

/** Player accessors for the stored reward queue. */
public interface RewardPlayerData {
  /**
   * This holds the queue as JSON array text. An empty string means no queued rewards.
   */
  String minigames$rewards();
  void minigames$rewards(String rewards);
}
