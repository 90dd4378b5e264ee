/*
 * Holds a configurable Pokémon reward and converts it to and from a space-separated property
 * string such as "eevee level=10 shiny=false pokeball=poke_ball". validate() checks the id fields,
 * level, gender and the free-form extra text. properties() validates before it serializes, and
 * fromProperties parses a string back into the fields and then validates the result. Text in extra
 * may not redefine any field that has its own member.
 */
package net.lorvifen.minigames.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public final class PokemonReward {
    public String species = "eevee";
    public String form = "";
    public String gender = "random";
    public String nature = "";
    public String ability = "";
    public String pokeball = "poke_ball";
    public String heldItem = "";
    public int level = 10;
    public boolean shiny;
    public String extra = "";

    /**
     * Throws IllegalArgumentException with a message key on the first rule that fails. Level must
     * be 1 to 100 and gender one of four fixed words.
     */
    public void validate() {
        token(species, false);
        token(form, true);
        token(nature, true);
        token(ability, true);
        token(pokeball, false);
        token(heldItem, true);
        if (level < 1 || level > 100 || !Set.of("random", "male", "female", "genderless").contains(gender))
            throw new IllegalArgumentException("reward.pokemon");
        if (extra == null || extra.length() > 256 || !extra.matches("[a-zA-Z0-9_:.=, -]*"))
            throw new IllegalArgumentException("reward.pokemon.properties");
        // Each space-separated token's key is lowercased before the check, so extra cannot repeat
        // a dedicated field under other casing. For example, "size=2 Shiny=yes" fails on "shiny".
        // An empty extra splits to one empty token, which passes.
        for (var part : extra.split(" +")) {
            var key = part.split("=", 2)[0].toLowerCase(Locale.ROOT);
            if (Set.of("species", "level", "shiny", "form", "gender", "nature", "ability", "pokeball", "held_item").contains(key))
                throw new IllegalArgumentException("reward.pokemon.duplicate_property");
        }
    }

    /**
     * When empty is true, "" is accepted. Any non-empty value must be at most 128 characters from
     * lowercase letters, digits and _ : . -, so required fields such as species can never be
     * blank.
     */
    private static void token(String value, boolean empty) {
        if (value == null || value.length() > 128 || ((!empty || !value.isEmpty()) && !value.matches("[a-z0-9_:.\\-]+")))
            throw new IllegalArgumentException("reward.pokemon.id");
    }

    /**
     * Gender "random" and blank optional fields are left out. With the defaults the output is
     * "eevee level=10 shiny=false pokeball=poke_ball".
     */
    public String properties() {
        validate();
        var out = new StringBuilder(species).append(" level=").append(level).append(" shiny=").append(shiny);
        append(out, "form", form); if (!gender.equals("random")) append(out, "gender", gender);
        append(out, "nature", nature); append(out, "ability", ability);
        append(out, "pokeball", pokeball); append(out, "held_item", heldItem);
        if (!extra.isBlank()) out.append(' ').append(extra);
        return out.toString();
    }

    private static void append(StringBuilder out, String key, String value) {
        if (!value.isBlank()) out.append(' ').append(key).append('=').append(value);
    }

    /**
     * A bare "shiny" sets shiny. The first other bare word becomes the species and later bare
     * words go to extra, as do key=value pairs with unknown keys. A repeated key keeps its last
     * value. Keys are matched case-sensitively, so "Level=5" lands in extra and validate() then
     * rejects it as a duplicate. A non-numeric level throws NumberFormatException, which is itself
     * an IllegalArgumentException.
     */
    public static PokemonReward fromProperties(String raw) {
        var p = new PokemonReward();
        List<String> extra = new ArrayList<>();
        var species = false;
        for (var part : raw.trim().split(" +")) {
            var pair = part.split("=", 2);
            if (pair.length == 1) {
                if (part.equals("shiny")) p.shiny = true;
                else if (!species) { p.species = part; species = true; }
                else extra.add(part);
                continue;
            }
            switch (pair[0]) {
                case "species" -> { p.species = pair[1]; species = true; }
                case "level" -> p.level = Integer.parseInt(pair[1]);
                case "shiny" -> p.shiny = Boolean.parseBoolean(pair[1]);
                case "form" -> p.form = pair[1];
                case "gender" -> p.gender = pair[1];
                case "nature" -> p.nature = pair[1];
                case "ability" -> p.ability = pair[1];
                case "pokeball" -> p.pokeball = pair[1];
                case "held_item" -> p.heldItem = pair[1];
                default -> extra.add(part);
            }
        }
        p.extra = String.join(" ", extra);
        p.validate();
        return p;
    }
}
