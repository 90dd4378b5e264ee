/*
 * Holds battle audio and visual settings: a music sound, a default entrance and card effect, and
 * per-card overrides keyed by card id. The card and effect lookups fall back to the defaults when
 * a card has no override. validate checks every part, including that override keys exist in the
 * given catalog, and throws IllegalArgumentException on the first problem.
 */
package net.lorvifen.minigames.model;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class MobBattlePresentationSettings {
    public static final class Sound {
        public String id = "";
        public float volume = .5F;
        public float pitch = 1F;
        public boolean loop = true;

        public void validate() {
            asset(id);
            number(volume, 0F, 4F);
            number(pitch, .05F, 4F);
        }
    }

    public static final class Entrance {
        public String voice = "auto";
        public String sound = "";
        public float volume = .5F;
        public float pitch = 1F;
        public boolean particles = true;
        public boolean impact = true;
        public int duration;

        public void validate() {
            if (!List.of("auto", "custom", "none").contains(voice)) {
                throw new IllegalArgumentException("entrance voice");
            }
            asset(sound);
            number(volume, 0F, 4F);
            number(pitch, .05F, 4F);
            // Zero means no set duration; any other value must lie in 150..2500, so 100 is
            // rejected while 0 and 150 pass.
            if (duration != 0 && (duration < 150 || duration > 2500)) {
                throw new IllegalArgumentException("entrance duration");
            }
        }
    }

    public static final class Effect {
        public String style = "auto";
        public int duration;
        public float scale = 1F;

        public void validate() {
            if (!MobEffectStyle.STYLES.contains(style) || (duration != 0 && (duration < 200 || duration > 1800))
                    || !Float.isFinite(scale) || scale < .5F || scale > 2F) {
                throw new IllegalArgumentException("card effect presentation");
            }
        }
    }

    public Sound music = new Sound();
    public Entrance entrance = new Entrance();
    public Map<Integer, Entrance> cards = new LinkedHashMap<>();
    public Effect effect = new Effect();
    public Map<Integer, Effect> effects = new LinkedHashMap<>();

    /**
     * With no override this returns the shared default Entrance object itself, so changing the
     * result changes the default for every card without its own entry.
     */
    public Entrance card(int id) {
        return cards.getOrDefault(id, entrance);
    }

    public Effect effect(int id) {
        return effects.getOrDefault(id, effect);
    }

    public void validate(MobCardCatalog catalog) {
        // Null parts are rejected here before the nested validate calls would dereference them,
        // and each override map is capped at 512 entries.
        if (music == null || entrance == null || cards == null || cards.size() > 512
                || effect == null || effects == null || effects.size() > 512) {
            throw new IllegalArgumentException("battle presentation");
        }
        music.validate();
        entrance.validate();
        effect.validate();
        // Override keys must be ids the catalog holds, so settings for a card the catalog lacks
        // fail validation.
        for (var entry : cards.entrySet()) {
            if (entry.getKey() == null || !catalog.contains(entry.getKey()) || entry.getValue() == null) {
                throw new IllegalArgumentException("entrance card");
            }
            entry.getValue().validate();
        }
        for (var entry : effects.entrySet()) {
            if (entry.getKey() == null || !catalog.contains(entry.getKey()) || entry.getValue() == null) {
                throw new IllegalArgumentException("effect card");
            }
            entry.getValue().validate();
        }
    }

    private static void asset(String id) {
        // An empty id passes; a non-empty one needs namespace:path form using lowercase letters,
        // digits and _.- (plus / in the path), at most 256 characters.
        if (id == null || id.length() > 256
                || (!id.isEmpty() && !id.matches("[a-z0-9_.-]+:[a-z0-9_./-]+"))) {
            throw new IllegalArgumentException("sound id");
        }
    }

    private static void number(float v, float min, float max) {
        // Float.isFinite is needed because NaN fails both range comparisons and would otherwise
        // pass.
        if (!Float.isFinite(v) || v < min || v > max) throw new IllegalArgumentException("sound value");
    }
}
