/*
 * Loads the Iron's Spells identities once, while the class initializes, and looks them up by
 * namespaced id. load rejects the whole list if any tier is unknown or any id repeats, so find can
 * stop at the first match.
 */
package net.lorvifen.minigames.model;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * Iron's Spells spell identities loaded from a bundled resource, each with its
 * school, effect style, sound, rarity tier and shape. Loading fails on an
 * unknown tier or a duplicate spell id.
 */
public final class MobIronSpells {
    public static final String MOD = "irons_spellbooks";

    public record Spell(String id, String entity, String school,
                         String style, String sound, String tier,
                         String shape) {
        public int tierNumber() {
            // Maps common through legendary to 1 through 5; indexOf gives -1 for any other tier,
            // so an unknown tier yields 0, which load rejects.
            return List.of("common", "uncommon", "rare", "epic",
                    "legendary").indexOf(tier) + 1;
        }
    }

    public static final List<Spell> ALL = load();

    private static List<Spell> load() {
        try (var stream = MobIronSpells.class.getResourceAsStream(
                "/lorvifen_minigames/cards/iron_spells.json")) {
            if (stream == null) {
                throw new IllegalStateException("Missing Iron spell identities");
            }
            var spells = List.of(new Gson().fromJson(
                    new InputStreamReader(stream, StandardCharsets.UTF_8),
                    Spell[].class));
            if (spells.stream().anyMatch(s -> s.tierNumber() == 0)
                    || spells.stream().map(Spell::id).distinct().count()
                    != spells.size()) {
                throw new IllegalStateException("Invalid Iron spell identities");
            }
            return spells;
        } catch (IOException ex) {
            throw new IllegalStateException(ex);
        }
    }

    public static Spell find(String id) {
        // Expects ids of the form "irons_spellbooks:<id>", so a bare id never matches; null, empty
        // or unmatched ids return null, and the lookup is a linear scan of ALL.
        if (id == null || id.isEmpty()) return null;
        return ALL.stream()
                .filter(s -> (MOD + ":" + s.id()).equals(id))
                .findFirst().orElse(null);
    }

    private MobIronSpells() {
    }
}
