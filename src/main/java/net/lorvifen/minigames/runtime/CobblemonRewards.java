/*
 * Builds and stores Cobblemon Pokémon rewards only through reflection, and each public entry point
 * first checks that the mod is loaded. grant splits into two steps. freeze parses the reward's
 * property string, checks that the species exists, creates reward.count Pokémon owned by the
 * player and serializes each one to JSON. deliver rebuilds those Pokémon into the party, or the PC
 * when the party refuses. Both stores are then serialized and saved on the storage factory's own
 * save executor, waiting up to ten seconds. invoke and supports choose public methods by name,
 * arity and argument type, so calls work with or without a registry argument.
 */
package net.lorvifen.minigames.runtime;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import net.lorvifen.minigames.Minigames;
import net.lorvifen.minigames.model.RewardDefinition;
import net.minecraft.server.level.ServerPlayer;

/// Optional Cobblemon delivery. Cobblemon classes are never referenced until `cobblemon` is loaded.
public final class CobblemonRewards {
    private static final String API = "com.cobblemon.mod.common.";
    private CobblemonRewards() {}

    /**
     * Parses through the Kotlin companion's parse method. A blank or missing species throws the
     * same error as an unknown one. A match counts when a registered id equals the species exactly
     * or with the "cobblemon:" prefix.
     */
    private static Object properties(RewardDefinition reward) throws ReflectiveOperationException {
        Class<?> propertiesType = Class.forName(API + "api.pokemon.PokemonProperties");
        Object companion = propertiesType.getField("Companion").get(null);
        Object properties = companion.getClass().getMethod("parse", String.class).invoke(companion, reward.pokemonProperties());
        String species = (String) propertiesType.getMethod("getSpecies").invoke(properties);
        if (species != null && !species.isBlank()) {
            Class<?> registry = Class.forName(API + "api.pokemon.PokemonSpecies");
            boolean found = false;
            for (Object candidate : (Collection<?>) registry.getMethod("getSpecies").invoke(null)) {
                String id = candidate.getClass().getMethod("getResourceIdentifier").invoke(candidate).toString();
                if (id.equals(species) || id.equals("cobblemon:" + species)) { found = true; break; }
            }
            if (!found) throw new IllegalArgumentException("reward.pokemon.species");
            return properties;
        }
        throw new IllegalArgumentException("reward.pokemon.species");
    }

    /**
     * Every failure becomes false, including LinkageError, which is raised when loaded classes
     * don't match what reflection expects.
     */
    public static boolean available(RewardDefinition reward) {
        if (!net.lorvifen.minigames.Minigames.loaded.test("cobblemon")) return false;
        try { properties(reward); return true; } catch (ReflectiveOperationException | RuntimeException | LinkageError failure) { return false; }
    }

    /**
     * Freezing first fixes each Pokémon, including its UUID, in JSON. If the same array is
     * delivered again, deliver skips Pokémon that are already stored.
     */
    public static boolean grant(ServerPlayer player, RewardDefinition reward) {
        try {
            JsonArray frozen = freeze(player, reward);
            return deliver(player, frozen);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError failure) {
            net.lorvifen.minigames.Minigames.LOG.warn("Cobblemon reward preparation failed", failure);
            return false;
        }
    }

    /**
     * A count of 0 gives an empty array. Each created Pokémon gets the player as original trainer
     * before it is serialized.
     */
    public static JsonArray freeze(ServerPlayer player, RewardDefinition reward) throws ReflectiveOperationException {
        if (!net.lorvifen.minigames.Minigames.loaded.test("cobblemon")) throw new IllegalStateException("integration_missing");
        Object properties = properties(reward);
        JsonArray snapshots = new JsonArray();
        for (int count = 0; count < reward.count; count++) {
            Object pokemon = invoke(properties, "create");
            invoke(pokemon, "setOriginalTrainer", player.getUUID());
            snapshots.add((JsonObject) json(pokemon, "saveToJSON", player.level().registryAccess(), new JsonObject()));
        }
        return snapshots;
    }

    /**
     * Checks for delivery support without creating a Pokémon. The empty probe object is only
     * type-checked against the parameter types and never passed to a method. Pokemon needs a
     * no-arg constructor and both JSON methods in some form, and both party and PC need a durable
     * factory.
     */
    public static boolean durableAvailable(ServerPlayer player) {
        if (!net.lorvifen.minigames.Minigames.loaded.test("cobblemon")) return false;
        try {
            Class<?> pokemonType = Class.forName(API + "pokemon.Pokemon");
            pokemonType.getConstructor();
            Object registry = player.level().registryAccess();
            JsonObject probe = new JsonObject();
            for (String name : List.of("saveToJSON", "loadFromJSON")) if (!supports(pokemonType, name, registry, probe) && !supports(pokemonType, name, probe)) return false;
            Object manager = manager();
            for (String method : List.of("getParty", "getPC")) durableFactory(manager, invoke(manager, method, player));
            return true;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError unused) { return false; }
    }

    /**
     * Returns false as soon as both party and PC refuse a Pokémon, and the loop stops there. The
     * finally block still saves whatever was added before the refusal or exception.
     */
    public static boolean deliver(ServerPlayer player, JsonArray snapshots) {
        if (!net.lorvifen.minigames.Minigames.loaded.test("cobblemon")) return false;
        try {
            Class<?> pokemonType = Class.forName(API + "pokemon.Pokemon");
            Object manager = manager();
            Object party = invoke(manager, "getParty", player);
            Object pc = invoke(manager, "getPC", player);
            durableFactory(manager, party); durableFactory(manager, pc);
            boolean complete = true;
            try {
                for (JsonElement snapshot : snapshots) {
                    Object pokemon = pokemonType.getConstructor().newInstance();
                    json(pokemon, "loadFromJSON", player.level().registryAccess(), snapshot.getAsJsonObject());
                    UUID id = (UUID) invoke(pokemon, "getUuid");
                    // A UUID already in either store means an earlier delivery of this snapshot
                    // has already landed, so the Pokémon is skipped.
                    if (invoke(party, "get", id) != null || invoke(pc, "get", id) != null) continue;
                    if (!Boolean.TRUE.equals(invoke(party, "add", pokemon)) && !Boolean.TRUE.equals(invoke(pc, "add", pokemon))) { complete = false; break; }
                }
            } finally {
                flush(player, manager, party); flush(player, manager, pc);
            }
            return complete;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError failure) {
            net.lorvifen.minigames.Minigames.LOG.warn("Cobblemon reward delivery failed for {}", player.getUUID(), failure); return false;
        }
    }

    private static Object manager() throws ReflectiveOperationException {
        Class<?> cobblemon = Class.forName(API + "Cobblemon");
        return invoke(cobblemon.getField("INSTANCE").get(null), "getStorage");
    }

    /**
     * Walks up the class chain and opens private fields with setAccessible. It throws only after
     * the chain ends with no declared field of that name.
     */
    private static Object field(Object target, String name) throws ReflectiveOperationException {
        Class<?> type = target.getClass();
        while (type != null) {
            try { Field field = type.getDeclaredField(name); field.setAccessible(true); return field.get(target); }
            catch (NoSuchFieldException ignored) { type = type.getSuperclass(); }
        }
        throw new NoSuchFieldException(name);
    }

    /**
     * Returns the first factory that caches this store and has a running ExecutorService as
     * saveExecutor. Its adapter must also offer a serialize with 1 or 2 parameters and a save
     * taking (class, UUID, object). Factories without these fields or methods are skipped.
     */
    private static Object durableFactory(Object manager, Object store) throws ReflectiveOperationException {
        for (Object factory : (Iterable<?>) field(manager, "factories")) {
            try {
                if (!Boolean.TRUE.equals(invoke(factory, "isCached", store))) continue;
                Object adapter = field(factory, "adapter");
                Object executor = field(factory, "saveExecutor");
                if (!(executor instanceof ExecutorService service) || service.isShutdown()
                        || Arrays.stream(adapter.getClass().getMethods()).noneMatch(method -> method.getName().equals("serialize")
                        && (method.getParameterCount() == 1 || method.getParameterCount() == 2))
                        || !supports(adapter.getClass(), "save", store.getClass(), invoke(store, "getUuid"), new Object())) continue;
                return factory;
            } catch (NoSuchMethodException | NoSuchFieldException unsupportedFactory) {}
        }
        throw new NoSuchMethodException("durable Cobblemon store");
    }

    private static void flush(ServerPlayer player, Object manager, Object store) throws ReflectiveOperationException {
        Object factory = durableFactory(manager, store);
        Object adapter = field(factory, "adapter");
        ExecutorService executor = (ExecutorService) field(factory, "saveExecutor");
        Object serialized;
        // Serializes with the registry access if the adapter supports it, and otherwise uses the
        // one-argument form.
        try { serialized = invoke(adapter, "serialize", store, player.level().registryAccess()); }
        catch (NoSuchMethodException unsupportedRegistrySerializer) { serialized = invoke(adapter, "serialize", store); }
        Object uuid = invoke(store, "getUuid");
        final Object snapshot = serialized;
        try {
            // Blocks the calling thread up to 10 seconds. Failures and timeouts are wrapped in
            // InvocationTargetException so that callers' ReflectiveOperationException handlers
            // catch them.
            executor.submit(() -> { invoke(adapter, "save", store.getClass(), uuid, snapshot); return null; }).get(10, TimeUnit.SECONDS);
        } catch (InterruptedException interrupted) {
            // Restores the interrupt flag that catching InterruptedException cleared.
            Thread.currentThread().interrupt();
            throw new InvocationTargetException(interrupted);
        } catch (ExecutionException | TimeoutException failure) {
            throw new InvocationTargetException(failure);
        }
    }

    private static Object json(Object pokemon, String methodName, Object registry, JsonObject json) throws ReflectiveOperationException {
        try { return invoke(pokemon, methodName, registry, json); }
        catch (NoSuchMethodException unsupportedRegistrySerializer) { return invoke(pokemon, methodName, json); }
    }

    /**
     * A null argument matches any parameter type. isInstance is always false for primitive
     * parameter types, so only methods whose parameters are reference types can match a non-null
     * argument.
     */
    private static boolean supports(Class<?> type, String name, Object... arguments) {
        for (Method method : type.getMethods()) if (method.getName().equals(name) && method.getParameterCount() == arguments.length) {
            boolean compatible = true;
            for (int index = 0; index < arguments.length; index++) if (arguments[index] != null && !method.getParameterTypes()[index].isInstance(arguments[index])) compatible = false;
            if (compatible) return true;
        }
        return false;
    }

    /**
     * Calls the first compatible public method in getMethods order, an order Java doesn't specify.
     */
    private static Object invoke(Object target, String name, Object... arguments) throws ReflectiveOperationException {
        for (Method method : target.getClass().getMethods()) if (method.getName().equals(name) && method.getParameterCount() == arguments.length) {
            Class<?>[] types = method.getParameterTypes();
            boolean compatible = true;
            for (int index = 0; index < arguments.length; index++) if (arguments[index] != null && !types[index].isInstance(arguments[index])) compatible = false;
            if (compatible) return method.invoke(target, arguments);
        }
        throw new NoSuchMethodException(target.getClass().getName() + "." + name);
    }

    /**
     * Returns the first public one-parameter method with this name whose parameter type accepts
     * the player.
     */
    private static Method playerMethod(Class<?> type, String name, ServerPlayer player) throws NoSuchMethodException {
        for (Method method : type.getMethods()) if (method.getName().equals(name) && method.getParameterCount() == 1 && method.getParameterTypes()[0].isInstance(player)) return method;
        throw new NoSuchMethodException(name);
    }
}
