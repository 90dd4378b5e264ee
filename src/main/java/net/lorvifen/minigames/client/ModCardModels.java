/*
 * Lets card previews use an optional creature mod entirely through reflection, so no mod class is
 * linked at compile time. pokemon parses a property string, checks its species against the
 * registry, creates an entity and then forces the requested form via preserveForm. animate runs
 * per frame: it lets MowzieModelAnimation set its frame field, then feeds age and partial ticks to
 * the entity's client delegate and validates the model pose. Per-class lookups are cached in a
 * ClassValue, and reflective failures leave the entity unanimated.
 */
package net.lorvifen.minigames.client;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

/** Optional Cobblemon bridge, resolved only on clients where that mod is installed. */
final class ModCardModels {
    /**
     * Per-frame handles: the entity's delegate getter, the delegate's age and partial-tick
     * setters, its current-model getter and the model's two-argument validatePose.
     */
    private record Animation(Method delegate, Method age, Method partial, Method model, Method validate) {}
    /**
     * Computed once per entity class; an empty Optional marks classes outside com.cobblemon. or
     * lacking a required method, so failed lookups are not repeated every frame.
     */
    private static final ClassValue<Optional<Animation>> ANIMATION = new ClassValue<>() {
        @Override protected Optional<Animation> computeValue(Class<?> type) {
            if(!type.getName().startsWith("com.cobblemon.")) return Optional.empty();
            try {
                Method delegate = type.getMethod("getDelegate");
                Class<?> state = Class.forName("com.cobblemon.mod.common.client.entity.PokemonClientDelegate");
                Method model = state.getMethod("getCurrentModel");
                // validatePose is matched by name and arity on getCurrentModel's declared return
                // type, because its parameter types are not named here; the first match wins.
                Method validate = Arrays.stream(model.getReturnType().getMethods()).filter(m -> m.getName().equals("validatePose") && m.getParameterCount()==2).findFirst().orElseThrow(NoSuchMethodException::new);
                return Optional.of(new Animation(delegate, state.getMethod("updateAge", int.class), state.getMethod("updatePartialTicks", float.class), model, validate));
            } catch(ReflectiveOperationException | LinkageError ignored) { return Optional.empty(); }
        }
    };

    /** Feeds age and partial ticks to the Cobblemon client delegate and validates the current pose. */
    static void animate(Entity entity, int age, float partial) {
        MowzieModelAnimation.prepare(entity, age);
        ANIMATION.get(entity.getClass()).ifPresent(access -> {
            try {
                // Age and partial ticks go to the delegate before the model is fetched, so
                // validation sees the updated timing; a null model skips validation.
                Object state = access.delegate.invoke(entity); access.age.invoke(state, age); access.partial.invoke(state, partial);
                Object model = access.model.invoke(state); if(model != null) access.validate.invoke(model, entity, state);
            } catch(ReflectiveOperationException ignored) {}
        });
    }

    /**
     * A null or blank value falls back to "pikachu shiny=false". Throws IllegalArgumentException
     * for a missing or unknown species or an unknown form.
     */
    static Entity pokemon(Level level, String value) throws ReflectiveOperationException {
        Class<?> type = Class.forName("com.cobblemon.mod.common.api.pokemon.PokemonProperties");
        Object companion = type.getField("Companion").get(null);
        var spec = value == null || value.isBlank() ? "pikachu shiny=false" : value;
        // Adds shiny=false unless shiny appears as a whole word: "eevee" becomes "eevee
        // shiny=false", while "eevee shiny" and "eevee shiny=true" stay as typed.
        if(!spec.matches(".*(?:^|\\s)shiny(?:=|\\s|$).*")) spec += " shiny=false";
        Object properties = companion.getClass().getMethod("parse", String.class).invoke(companion, spec);
        String species = (String)type.getMethod("getSpecies").invoke(properties);
        if(species == null || species.isBlank()) throw new IllegalArgumentException("pokemon species");
        Class<?> species_registry = Class.forName("com.cobblemon.mod.common.api.pokemon.PokemonSpecies");
        boolean species_exists = false;
        for(Object candidate : (Iterable<?>)species_registry.getMethod("getSpecies").invoke(null)) {
            String id = candidate.getClass().getMethod("getResourceIdentifier").invoke(candidate).toString();
            // Registry identifiers are namespaced, so a bare parsed species also matches:
            // "pikachu" equals "cobblemon:pikachu" after the prefix is added.
            if(id.equals(species) || id.equals("cobblemon:"+species)) { species_exists = true; break; }
        }
        if(!species_exists) throw new IllegalArgumentException("pokemon species");
        Method create = null;
        // The overload is chosen by whether its single parameter accepts this level instance, so
        // the exact parameter type never has to be named.
        for(Method candidate : type.getMethods()) if(candidate.getName().equals("createEntity") && candidate.getParameterCount()==1 && candidate.getParameterTypes()[0].isInstance(level)) { create = candidate; break; }
        if(create == null) throw new NoSuchMethodException("PokemonProperties.createEntity(Level)");
        Entity entity = (Entity)create.invoke(properties, level);
        preserveForm(type, properties, entity); return entity;
    }

    /** Looks up the requested form by normalized name, adds its aspects to the forced aspects and sets it. */
    private static void preserveForm(Class<?> propertiesType, Object properties, Entity entity) throws ReflectiveOperationException {
        String requested = (String)propertiesType.getMethod("getForm").invoke(properties);
        if(requested == null || requested.isBlank()) return;
        Object pokemon = entity.getClass().getMethod("getPokemon").invoke(entity);
        Object species = pokemon.getClass().getMethod("getSpecies").invoke(pokemon);
        Object target = null;
        for(Object form : (Iterable<?>)species.getClass().getMethod("getForms").invoke(species))
            if(normalize((String)form.getClass().getMethod("getName").invoke(form)).equals(normalize(requested))) { target=form; break; }
        Object current = pokemon.getClass().getMethod("getForm").invoke(pokemon);
        // Falls back to the entity's current form when no listed form of the species matched by
        // name.
        if(target==null && normalize((String)current.getClass().getMethod("getName").invoke(current)).equals(normalize(requested))) target=current;
        if(target==null) throw new IllegalArgumentException("pokemon form: "+requested);
        // Existing forced aspects are kept and the form's aspects merged in; the set drops
        // duplicates.
        HashSet<String> aspects = new HashSet<>();
        for(Object aspect : (Iterable<?>)pokemon.getClass().getMethod("getForcedAspects").invoke(pokemon)) aspects.add((String)aspect);
        for(Object aspect : (Iterable<?>)target.getClass().getMethod("getAspects").invoke(target)) aspects.add((String)aspect);
        pokemon.getClass().getMethod("setForcedAspects", Set.class).invoke(pokemon, aspects);
        pokemon.getClass().getMethod("setForm", target.getClass()).invoke(pokemon, target);
    }
    /**
     * Lowercases in the root locale and strips all but ASCII letters and digits, so "Alolan-Form"
     * and "alolan form" both become "alolanform".
     */
    private static String normalize(String value) { return value.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", ""); }

    private ModCardModels() {}
}
