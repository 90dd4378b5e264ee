/*
 * Places reward items in pack slots; with a choice slot, indices from the middle onward shift up
 * one, leaving slot rewards/2 free.
 */
package net.lorvifen.minigames.cards;

public final class CardPackSlots {
    public static int middle(int rewards) { return rewards / 2; }
    public static int reward(int index, int rewards, boolean choice) {
        if (index < 0 || index >= rewards) throw new IllegalArgumentException("reward slot");
        return choice && index >= middle(rewards) ? index + 1 : index;
    }
    private CardPackSlots() {}
}
