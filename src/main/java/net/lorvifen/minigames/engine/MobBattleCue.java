/*
 * Immutable record bundling one battle cue's fields, with equality comparing every component.
 */
package net.lorvifen.minigames.engine;

public record MobBattleCue(int sequence, String kind, int card, int uid, boolean enemy, int row, int slot, int count,
        int amount, int source, int sourceCard, boolean sourceEnemy, boolean vanishes) {}
