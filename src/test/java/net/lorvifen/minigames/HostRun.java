package net.lorvifen.minigames;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import net.fabricmc.loader.impl.launch.GameLauncher;
import net.lorvifen.minigames.model.BoundedJsonChunks;
import net.minecraft.client.main.Main;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;

/** Drives the host example for job tests: each job runs in a game process of its own, with its game folder as working directory. */
public final class HostRun {
    private HostRun() {}

    /** Runs the static method of test in a new game process started in folder; fails with its output when it fails. */
    public static void fork(Path folder, Class<?> test, String method) throws Exception {
        Process p = new ProcessBuilder(ProcessHandle.current().info().command().orElse("java"), "-cp", System.getProperty("java.class.path"),
            GameLauncher.class.getName(), test.getName(), method).directory(folder.toFile()).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(0, p.waitFor(), out);
    }

    /** Runs one host action and returns what it printed. */
    public static String run(Main host, String action) {
        PrintStream out = System.out;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        System.setOut(new PrintStream(captured, true, StandardCharsets.UTF_8));
        try { host.run(action); } finally { System.setOut(out); }
        return captured.toString(StandardCharsets.UTF_8);
    }

    /** The last packet of op that player received in out, fragments joined. */
    public static JsonObject packet(String out, String player, String op) {
        JsonObject found = null;
        String prefix = "[" + player + " packet] ";
        BoundedJsonChunks.Reader fragments = new BoundedJsonChunks.Reader();
        for (String line : out.split("\n")) if (line.startsWith(prefix)) {
            JsonObject j = JsonParser.parseString(line.substring(prefix.length())).getAsJsonObject();
            if (j.get("op").getAsString().equals("mwent_fragment")) { String whole = fragments.accept(j); if (whole == null) continue; j = JsonParser.parseString(whole).getAsJsonObject(); }
            if (j.get("op").getAsString().equals(op)) found = j;
        }
        if (found == null) throw new AssertionError("no " + op + " in\n" + out);
        return found;
    }

    public static JsonObject packet(String out, String op) { return packet(out, Main.LOCAL, op); }

    /** The stacks of the host's "looted TABLE: [N id, ...]" line in out. */
    public static List<ItemStack> looted(String out) {
        String list = out.substring(out.indexOf(": [", out.indexOf(" looted ")) + 3, out.indexOf("]", out.indexOf(" looted ")));
        return list.isEmpty() ? List.of() : Arrays.stream(list.split(", ")).map(s -> s.split(" "))
            .map(s -> new ItemStack(BuiltInRegistries.ITEM.getValue(Identifier.parse(s[1])), Integer.parseInt(s[0]))).toList();
    }

    /** A message as the player reads it: the translation of key with args. */
    public static String text(String key, Object... args) { return Component.translatable(key, args).getString(); }

    /** The fixed start of a message, before its first argument. */
    public static String lead(String key) { String t = text(key, "\0", "\0", "\0", "\0"); int at = t.indexOf('\0'); return at < 0 ? t : t.substring(0, at); }
}
