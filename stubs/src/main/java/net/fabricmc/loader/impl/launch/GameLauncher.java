// Stand-in for Fabric (net.fabricmc): starts Mixin with the mod's configs and runs the game inside the game class loader.
package net.fabricmc.loader.impl.launch;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;
import org.spongepowered.asm.service.MixinService;

public final class GameLauncher {
    private static IMixinTransformer transformer;

    /** Whether the calling code already runs inside a game class loader. */
    public static boolean inGame(Class<?> caller) { return caller.getClassLoader() instanceof GameClassLoader; }

    /** The mixin configs another loader (the NeoForge stand-in) starts Mixin with instead of those fabric.mod.json names. */
    public static List<String> mixinConfigs;

    /** A fresh game class loader; Mixin is started once per process with the configs fabric.mod.json names (or mixinConfigs). */
    public static synchronized ClassLoader boot() throws Exception {
        ClassLoader parent = GameLauncher.class.getClassLoader();
        GameClassLoader loader = new GameClassLoader(parent);
        MixinHost.loader = loader;
        if (transformer == null) {
            MixinBootstrap.init();
            List<String> configs = mixinConfigs == null ? new ArrayList<>() : mixinConfigs;
            if (mixinConfigs == null) try (Reader in = new InputStreamReader(parent.getResourceAsStream("fabric.mod.json"), StandardCharsets.UTF_8)) {
                JsonElement mixins = JsonParser.parseReader(in).getAsJsonObject().get("mixins");
                if (mixins != null) for (JsonElement e : mixins.getAsJsonArray()) configs.add(e.isJsonObject() ? e.getAsJsonObject().get("config").getAsString() : e.getAsString());
            }
            for (String config : configs) {
                String missing = missing(parent, config);
                if (missing == null) Mixins.addConfiguration(config);
                else System.out.println("[mixin] config " + config + " left out: " + missing + " is not in this build");
            }
            MixinEnvironment.getDefaultEnvironment().setSide(MixinEnvironment.Side.CLIENT);
            transformer = ((MixinHost) MixinService.getService()).start();
        }
        loader.transformer = (name, bytes) -> transformer.transformClassBytes((String) name, (String) name, (byte[]) bytes);
        return loader;
    }

    /** The first mixin class a config names that the class path lacks, or null. */
    private static String missing(ClassLoader loader, String config) throws Exception {
        try (Reader in = new InputStreamReader(loader.getResourceAsStream(config), StandardCharsets.UTF_8)) {
            JsonObject json = JsonParser.parseReader(in).getAsJsonObject();
            for (String side : new String[] {"mixins", "client", "server"}) if (json.has(side)) for (JsonElement name : json.getAsJsonArray(side)) {
                String cls = json.get("package").getAsString() + "." + name.getAsString();
                if (loader.getResource(cls.replace('.', '/') + ".class") == null) return cls;
            }
        }
        return null;
    }

    /** Runs a static method of the named class inside a fresh game class loader, rethrowing what it throws. */
    public static Object call(String className, String method, Class<?>[] types, Object... args) throws Throwable {
        ClassLoader loader = boot(), previous = Thread.currentThread().getContextClassLoader();
        Thread.currentThread().setContextClassLoader(loader);
        try {
            java.lang.reflect.Method m = Class.forName(className, true, loader).getDeclaredMethod(method, types);
            m.setAccessible(true);
            return m.invoke(null, args);
        } catch (InvocationTargetException ex) {
            throw ex.getCause();
        } finally {
            Thread.currentThread().setContextClassLoader(previous);
        }
    }

    /** CLASS METHOD: runs that static method in the game class loader; exit status 1 when it throws. */
    public static void main(String[] args) {
        try {
            call(args[0], args[1], new Class<?>[0]);
        } catch (Throwable ex) {
            ex.printStackTrace();
            System.exit(1);
        }
        System.exit(0);
    }

    private GameLauncher() {}
}
