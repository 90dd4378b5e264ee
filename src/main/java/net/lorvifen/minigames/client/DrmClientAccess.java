/*
 * Looks up public methods by name at runtime, matching them against the runtime classes of the
 * arguments, and invokes them. Lookups are cached per class, static or instance marker, method
 * name and argument classes. call, enumValue and create first check that the lorvifen_rpg_maker id
 * is reported loaded; localCall and callOn skip that check. A real null return passes through
 * unchanged and stays distinct from the MISSING sentinel.
 */
package net.lorvifen.minigames.client;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import net.lorvifen.minigames.Minigames;

/**
 * Reflective access to the optional lorvifen_rpg_maker mod. Calls report failure as MISSING, and
 * create and enumValue report it as null, so no exception reaches callers.
 */
final class DrmClientAccess {
    /**
     * Compared by identity only; no reflected method can return this instance.
     */
    static final Object MISSING = new Object();
    /**
     * Misses are cached as empty Optionals, so repeated failed lookups do not rescan the method
     * list.
     */
    private static final Map<String, Optional<Method>> METHODS = new HashMap<>();

    /**
     * Takes an already resolved class and skips the loaded check.
     */
    static Object localCall(Class<?> type, String method, Object... arguments) {
        try { return invoke(type, null, method, arguments); } catch (ReflectiveOperationException | LinkageError error) {
            return MISSING;
        }
    }

    /**
     * The class is resolved by name only after the loaded check passes, so classes of an absent
     * mod are never requested.
     */
    static Object call(String type, String method, Object... arguments) {
        if (!Minigames.loaded.test("lorvifen_rpg_maker")) return MISSING;
        try {
            return invoke(Class.forName(type), null, method, arguments);
        } catch (ReflectiveOperationException | LinkageError error) {
            return MISSING;
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    static Object enumValue(String type, String name) {
        if (!Minigames.loaded.test("lorvifen_rpg_maker")) return null;
        try {
            // The raw cast is needed because Class.forName yields Class<?>; an unknown constant
            // name throws IllegalArgumentException, which maps to null.
            return Enum.valueOf((Class) Class.forName(type), name);
        } catch (ReflectiveOperationException | LinkageError | IllegalArgumentException error) {
            return null;
        }
    }

    static Object create(String type) {
        if (!Minigames.loaded.test("lorvifen_rpg_maker")) return null;
        // Needs a public no-argument constructor; anything else yields null.
        try { return Class.forName(type).getConstructor().newInstance(); }
        catch (ReflectiveOperationException | LinkageError error) { return null; }
    }

    /**
     * Searches the target's runtime class, so both instance and static methods qualify.
     */
    static Object callOn(Object target, String method, Object... arguments) {
        if (target == null) return MISSING;
        try { return invoke(target.getClass(), target, method, arguments); }
        catch (ReflectiveOperationException | LinkageError error) { return MISSING; }
    }

    private static Object invoke(Class<?> type, Object target, String method, Object[] arguments)
            throws ReflectiveOperationException {
        // A static call of size with one String on class Cache keys as
        // "Cache.size[java.lang.String]"; null arguments appear as "null".
        String key = type.getName() + (target == null ? "." : "#") + method + Arrays.toString(Arrays.stream(arguments)
                .map(argument -> argument == null ? "null" : argument.getClass().getName()).toArray());
        // getMethods covers public methods, inherited ones included, and the first candidate whose
        // parameters accept the arguments wins.
        Optional<Method> found = METHODS.computeIfAbsent(key, ignored -> Arrays.stream(type.getMethods())
                .filter(candidate -> candidate.getName().equals(method)
                        && (target != null || Modifier.isStatic(candidate.getModifiers()))
                        && candidate.getParameterCount() == arguments.length
                        && matches(candidate.getParameterTypes(), arguments))
                .findFirst());
        if (found.isEmpty()) return MISSING;
        // An exception thrown by the called method arrives wrapped in InvocationTargetException,
        // which each caller turns into MISSING.
        return found.get().invoke(target, arguments);
    }

    private static boolean matches(Class<?>[] types, Object[] values) {
        for (int index = 0; index < types.length; index++) {
            // Only int, boolean, float, double and long are mapped to wrappers; short, byte and
            // char stay primitive, and isInstance is false for any object against a primitive
            // class.
            Class<?> boxed = types[index];
            if (boxed.isPrimitive()) {
                boxed = boxed == int.class ? Integer.class : boxed == boolean.class ? Boolean.class
                        : boxed == float.class ? Float.class : boxed == double.class ? Double.class
                        : boxed == long.class ? Long.class : boxed;
            }
            // A null argument matches any reference parameter but no primitive one.
            if (values[index] == null ? types[index].isPrimitive() : !boxed.isInstance(values[index])) return false;
        }
        return true;
    }
    private DrmClientAccess() {}
}
