/*
 * Lets a seek card pull one matching card from the deck into the hand. `find` picks the deck index
 * and `resolve` moves that card through the zones.
 */
package net.lorvifen.minigames.engine;

import java.util.List;

import net.lorvifen.minigames.model.MobCards;

/** 탐색 카드가 덱에서 조건에 맞는 카드를 손패로 가져오게 한다. */
public final class MobBattleResearch {
    public static boolean seek(String effect) { return effect.equals("seek_unit") || effect.equals("seek_special"); }
    /**
     * Keeps cards that match the seek kind (a unit for `seek_unit`, otherwise a non-unit), cost no
     * more than the source amount, are not seek cards themselves and are not unavailable. The
     * highest provision wins, with ties going to the smaller card number; -1 means no match.
     */
    public static int find(MobBattleView v, MobCards.Card source, List<Integer> deck) {
        int selected = -1;
        for (int i = 0; i < deck.size(); i++) {
            var c = v.card(deck.get(i));
            if (c.unit() == source.effect().equals("seek_unit") && c.provision() <= source.amount()
                    && !seek(c.effect()) && !v.unavailableCards.contains(c.id())
                    && (selected < 0 || c.provision() > v.card(deck.get(selected)).provision()
                    || c.provision() == v.card(deck.get(selected)).provision() && c.id() < deck.get(selected)))
                selected = i;
        }
        return selected;
    }
    /** 손패가 가득하지 않으면 보급 비용이 가장 높은 조건 카드를 덱에서 손패로 옮긴다. */
    public static void resolve(MobBattleView v, MobCards.Card source, List<Integer> hand, List<Integer> deck, boolean enemy) {
        // A hand of 10 or more cards stops the search before the deck is scanned.
        if (hand.size() >= 10) return;
        int at = find(v, source, deck);
        if (at < 0) return;
        v.zones.move(v, deck, at, hand);
        v.cueGlobal("intel", enemy, 1);
    }
    private MobBattleResearch() {}
}
