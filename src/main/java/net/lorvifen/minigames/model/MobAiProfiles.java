package net.lorvifen.minigames.model;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * Built-in MWENT AI opponents. Each profile is a bundled mob_battle preset whose id is the profile
 * id; game lists leave these ids out.
 */
public final class MobAiProfiles {
    public record Entry(String id, String character, int faction, String style) {}

    /** Read once from the bundled list; a missing or unreadable list fails class loading. */
    private static final List<Entry> ENTRIES = load();

    private static List<Entry> load() {
        try (InputStream in = MobAiProfiles.class.getResourceAsStream("/lorvifen_minigames/ai_profiles.json")) {
            if (in == null) throw new IllegalStateException("Missing AI profiles");
            return List.of(new Gson().fromJson(new InputStreamReader(in, StandardCharsets.UTF_8), Entry[].class));
        } catch (IOException ex) { throw new IllegalStateException(ex); }
    }

    public static List<Entry> entries() { return ENTRIES; }
    public static boolean contains(String id) { return ENTRIES.stream().anyMatch(e -> e.id().equals(id)); }
    /** Unknown ids throw. */
    public static Entry entry(String id) {
        return ENTRIES.stream().filter(e -> e.id().equals(id)).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("ai_profile"));
    }
    /** A fresh copy of the profile's document. */
    public static GameDocument load(String id) { entry(id); return GamePresets.load(id); }

    /**
     * A copy of the authored game played against the profile's faction and difficulty. Everything
     * else stays as authored.
     */
    public static GameDocument practice(GameDocument authored, String id) {
        MobBattleConfig ai = load(id).mobBattle;
        GameDocument result = authored.copy();
        MobBattleConfig rules = result.mobBattle;
        rules.builtinAiProfile = id;
        rules.opponentFaction = ai.opponentFaction;
        rules.difficulty = ai.difficulty;
        return result;
    }

    private MobAiProfiles() {}
}
