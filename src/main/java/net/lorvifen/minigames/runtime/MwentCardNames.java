/*
 * Builds a case-insensitive lookup from card aliases to card entries when the class loads.
 * languages() reads the en_us and ko_kr lang files of several namespaces and keeps only the
 * translation keys used by card names. index() then files each card under every lowercased alias
 * that aliases() gives it. LANG must be set before MATCH, because index() calls aliases(), which
 * reads LANG.
 */
package net.lorvifen.minigames.runtime;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.lorvifen.minigames.item.MinigameItems;
import net.lorvifen.minigames.item.MobCardText;
import net.minecraft.network.chat.contents.TranslatableContents;

/** Lookup aliases for each card, including its translated names. */
public final class MwentCardNames {
    private static final List<Map<String, String>> LANG = languages();
    private static final Map<String, List<MinigameItems.Entry>> MATCH = index();

    private static List<Map<String, String>> languages() {
        HashSet<String> keys = new HashSet<>();
        for (MinigameItems.Entry e : MinigameItems.CARDS)
            if (MobCardText.name(e.card()).getContents() instanceof TranslatableContents t) keys.add(t.getKey());
        List<Map<String, String>> result = new ArrayList<>();
        for (String locale : List.of("en_us", "ko_kr")) {
            Map<String, String> map = new HashMap<>();
            for (String namespace : List.of("minecraft", "cobblemon", "cataclysm", "mowziesmobs", "lorvifen_minigames")) {
                // When two namespaces define the same key, the later namespace's text replaces the
                // earlier one. A missing file is skipped, but a read failure stops class loading.
                try (InputStream in = MwentCardNames.class.getResourceAsStream("/assets/" + namespace
                        + "/lang/" + locale + ".json")) {
                    if (in == null) continue;
                    JsonObject data = JsonParser.parseReader(new InputStreamReader(in,
                            StandardCharsets.UTF_8)).getAsJsonObject();
                    for (String key : keys)
                        if (data.has(key)) map.put(key, data.get(key).getAsString());
                } catch (IOException ex) { throw new IllegalStateException(ex); }
            }
            // One map per locale, kept in list order, so aliases() adds English labels before
            // Korean ones.
            result.add(Map.copyOf(map));
        }
        return List.copyOf(result);
    }

    public static List<String> aliases(MinigameItems.Entry e) {
        // Duplicates are dropped and order is kept: key, namespaced key, plain name, then the
        // translated labels.
        LinkedHashSet<String> names = new LinkedHashSet<>();
        names.add(e.key());
        names.add("lorvifen_minigames:" + e.key());
        if (!e.card().name().isBlank()) names.add(e.card().name());
        String key = MobCardText.name(e.card()).getContents() instanceof TranslatableContents t ? t.getKey() : "";
        for (Map<String, String> language : LANG) {
            String label = language.get(key);
            if (label != null && !label.isBlank()) names.add(label);
        }
        return List.copyOf(names);
    }

    private static Map<String, List<MinigameItems.Entry>> index() {
        Map<String, List<MinigameItems.Entry>> map = new HashMap<>();
        for (MinigameItems.Entry e : MinigameItems.CARDS)
            for (String alias : aliases(e))
                map.computeIfAbsent(alias.toLowerCase(Locale.ROOT), k -> new ArrayList<>()).add(e);
        // An entry can be added twice under one alias when two of its aliases differ only in case,
        // such as "Zombie" and "zombie". This removes the repeat and keeps first-seen order.
        map.replaceAll((k, v) -> List.copyOf(new LinkedHashSet<>(v)));
        return Map.copyOf(map);
    }

    public static List<MinigameItems.Entry> matches(String value) {
        // Returns several entries when cards share an alias, and an empty list when nothing
        // matches.
        return MATCH.getOrDefault(value.toLowerCase(Locale.ROOT), List.of());
    }

    private MwentCardNames() {}
}
