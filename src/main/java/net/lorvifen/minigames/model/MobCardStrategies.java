/*
 * Loads a bundled JSON resource once, when the class initializes, into per-card strategy profiles
 * and per-faction starter lists, and lays those profiles over existing cards. apply rebuilds each
 * card with the profile's mechanics, and swaps in effect, amount, order and orderAmount only where
 * the profile gives a non-null value. starter hands back the stored list for a faction index.
 */
package net.lorvifen.minigames.model;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;

/** Built-in strategic content applied over the classic card skeletons. */
final class MobCardStrategies {
    /**
     * The boxed Integer fields stay null when the JSON leaves them out, and null means the card
     * keeps its own value.
     */
    private record Profile(int id, MobCardMechanics mechanics, String effect, Integer amount, String order,
            Integer orderAmount) {}

    private record Data(List<Profile> cards, List<List<Integer>> starters) {}

    /**
     * A missing resource or read failure throws IllegalStateException during class initialization,
     * so the class then fails on first use.
     */
    private static final Data DATA = load();

    private static Data load() {
        try (var in = MobCardStrategies.class.getResourceAsStream("/lorvifen_minigames/cards/strategies.json")) {
            if (in == null) throw new IllegalStateException("Missing faction strategies");
            return new Gson().fromJson(new InputStreamReader(in, StandardCharsets.UTF_8), Data.class);
        } catch (IOException ex) {
            throw new IllegalStateException(ex);
        }
    }

    static List<MobCards.Card> apply(List<MobCards.Card> cards) {
        var profiles = new HashMap<Integer, Profile>();
        // The lookup map is rebuilt on every call, and two profiles with the same id are rejected.
        for (var p : DATA.cards) if (profiles.put(p.id, p) != null)
            throw new IllegalStateException("Duplicate strategy " + p.id);
        return cards.stream().map(c -> {
            // remove instead of get means a card id given twice in the input fails on its second
            // copy with "Missing strategy". Profiles with no matching card are ignored.
            var strategy = profiles.remove(c.id());
            if (strategy == null) throw new IllegalStateException("Missing strategy " + c.id());
            return new MobCards.Card(c.id(), c.faction(), c.entity(), c.power(),
                    strategy.effect == null ? c.effect() : strategy.effect,
                    strategy.amount == null ? c.amount() : strategy.amount,
                    c.item(), c.provision(), c.gold(),
                    strategy.order == null ? c.order() : strategy.order,
                    strategy.orderAmount == null ? c.orderAmount() : strategy.orderAmount,
                    c.zeal(), c.armor(), c.shield(), c.name(), c.properties(), c.rarity(), c.model(), strategy.mechanics);
        }).toList();
    }

    /**
     * The faction number indexes starters directly, so a faction beyond the list fails in
     * List.get.
     */
    static List<Integer> starter(int faction) { return DATA.starters.get(faction); }

    private MobCardStrategies() {}
}
