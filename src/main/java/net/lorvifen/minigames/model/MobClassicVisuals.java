/*
 * Reads entity, item and properties art for card ids 0 to 63 from a bundled JSON resource on each
 * call, checks it, and rebuilds matching cards with that art. Cards whose id has no entry pass
 * through unchanged.
 */
package net.lorvifen.minigames.model;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;

/** Explicit art for the 64 classic cards. */
final class MobClassicVisuals {
    private record Visual(int id, String entity, String item, String properties) {}

    static List<MobCards.Card> apply(List<MobCards.Card> cards) {
        try (var stream = MobClassicVisuals.class.getResourceAsStream(
                "/lorvifen_minigames/cards/classic_visuals.json")) {
            if (stream == null) throw new IllegalStateException("Missing classic card visuals");
            var visuals = new Gson().fromJson(new InputStreamReader(stream,
                    StandardCharsets.UTF_8), Visual[].class);
            var byId = new HashMap<Integer, Visual>();
            for (var v : visuals) {
                // Each entry needs an id from 0 to 63, an item prefixed "minecraft:", and an
                // entity that is either empty or prefixed the same way. The put inside the test
                // rejects a repeated id.
                if (v.id < 0 || v.id >= 64 || v.entity == null || v.item == null
                        || !v.item.startsWith("minecraft:")
                        || !v.entity.isEmpty() && !v.entity.startsWith("minecraft:")
                        || byId.put(v.id, v) != null)
                    throw new IllegalStateException("Invalid classic card visual");
            }
            // With ids held to 0..63 and no repeats, a size of 64 proves every id is present.
            if (byId.size() != 64) throw new IllegalStateException("Incomplete classic card visuals");
            return cards.stream().map(c -> {
                var visual = byId.get(c.id());
                if (visual == null) return c;
                // An empty entity marks a non-unit card, so a unit card given empty entity art, or
                // the reverse, throws.
                if (c.unit() != !visual.entity.isEmpty())
                    throw new IllegalStateException("Classic card kind changed");
                // Null properties become an empty string.
                return new MobCards.Card(c.id(), c.faction(), visual.entity, c.power(), c.effect(),
                        c.amount(), visual.item, c.provision(), c.gold(), c.order(), c.orderAmount(),
                        c.zeal(), c.armor(), c.shield(), c.name(),
                        visual.properties == null ? "" : visual.properties, c.rarity());
            }).toList();
        } catch (IOException ex) {
            throw new IllegalStateException(ex);
        }
    }

    private MobClassicVisuals() {}
}
