/*
 * Holds one opened pack: a UUID token, the pack it came from, the automatic cards and up to three
 * bonus options. rewards merges the automatic cards with the selected option once the offer is
 * completed. validate checks the shape of the whole offer.
 */
package net.lorvifen.minigames.cards;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

/** One open pack. Automatic cards are always granted; selected indexes the chosen bonus option. */
public final class CardPackOffer {
    public record Card(String item, int count) {}

    public String token = "", packId = "", name = "";
    public int skin = 1, selected = -1;
    public List<Card> automatic = new ArrayList<>();
    public List<String> options = new ArrayList<>();
    public boolean completed;

    public Map<String, Integer> automaticCounts() {
        TreeMap<String, Integer> out = new TreeMap<>();
        automatic.forEach(c -> out.merge(c.item(), c.count(), Integer::sum));
        return out;
    }

    public Map<String, Integer> rewards() {
        TreeMap<String, Integer> out = new TreeMap<>(automaticCounts());
        // An uncompleted offer, or one without a selection, yields only the automatic cards.
        if (completed && selected >= 0) out.merge(options.get(selected), 1, Integer::sum);
        return out;
    }

    public CardPackOffer copy() { return CardPack.JSON.fromJson(CardPack.JSON.toJson(this), CardPackOffer.class); }

    public void validate() {
        // Throws when token is not a UUID string.
        UUID.fromString(token);
        CardPack.requireId(packId);
        if (name == null || name.length() > 160 || skin < 1 || skin > 8 || automatic == null
                || automatic.isEmpty() || automatic.size() > 512 || options == null
                || options.size() > 3 || selected < -1 || selected >= options.size()
                || (completed && !options.isEmpty() && selected < 0))
            throw new IllegalArgumentException("pack offer");
        CardCounts counts = new CardCounts();
        // A shared CardCounts adds up repeated automatic items, so their combined quantity is
        // checked; each option is checked alone for its id format.
        for (Card c : automatic) {
            if (c.count() < 1 || c.count() > 64) throw new IllegalArgumentException("pack offer count");
            counts.change(c.item(), c.count());
        }
        for (String option : options) new CardCounts().change(option, 1);
        if (new HashSet<>(options).size() != options.size())
            throw new IllegalArgumentException("pack offer duplicate option");
    }
}
