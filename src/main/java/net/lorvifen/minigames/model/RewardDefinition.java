/*
 * One reward entry: its type (item, pokemon, symbol or drm), the score threshold, count, id,
 * optional structured Pokémon data, item components, a drm action and conditions. validate()
 * applies the rules for the type and goes on into the Pokémon data and the conditions, throwing
 * IllegalArgumentException with a message key.
 */
package net.lorvifen.minigames.model;

import com.google.gson.JsonObject;

import java.util.Set;

public class RewardDefinition {
    public int threshold = 100;
    public int count = 1;
    public String type = "item";
    public String id = "minecraft:diamond";
    public PokemonReward pokemon;
    public JsonObject components = new JsonObject();
    public JsonObject action;
    public RewardConditions conditions = new RewardConditions();

    /**
     * Without structured Pokémon data, id is returned as is and used as the property string.
     */
    public String pokemonProperties() {
        return pokemon == null ? id : pokemon.properties();
    }

    public void validate() {
        // threshold must be 0 to 1,000,000, count 1 to 64, and id non-null and at most 256
        // characters.
        if (!Set.of("item", "pokemon", "symbol", "drm").contains(type) || threshold < 0 || threshold > 1_000_000 || count < 1 || count > 64
                || id == null || id.length() > 256)
            throw new IllegalArgumentException("reward");
        // Without structured data, id is parsed as a property string only so that parse and
        // validation errors surface here. The parsed object is discarded.
        if (type.equals("pokemon")) if (pokemon != null) pokemon.validate(); else PokemonReward.fromProperties(id);
        if (type.equals("item") || type.equals("symbol"))
            if (!id.matches("[a-z0-9_.-]+:[a-z0-9_./-]+") || id.equals("minecraft:air"))
                throw new IllegalArgumentException("reward.item");
        if (components == null || components.toString().length() > 4096) throw new IllegalArgumentException("reward.components");
        if (type.equals("drm")) {
            if (action == null || action.toString().length() > 4096 || !action.has("type")
                    || !action.get("type").isJsonPrimitive() || action.get("type").getAsString().isBlank())
                throw new IllegalArgumentException("reward.action");
            if (action.get("type").getAsString().equals("item")) {
                // intValueExact throws ArithmeticException for a fractional or out-of-int count
                // such as 2.5, so only whole numbers from 1 to 4096 pass.
                int actionCount = action.has("count") ? action.get("count").getAsBigDecimal().intValueExact() : 1;
                if (actionCount < 1 || actionCount > 4096)
                    throw new IllegalArgumentException("reward.action.count");
            }
        }
        if (conditions == null) throw new IllegalArgumentException("reward.conditions");
        conditions.validate();
    }
}
