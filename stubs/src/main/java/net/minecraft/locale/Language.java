// Stand-in for Minecraft (net.minecraft): the current translation table (empty until one is injected).
package net.minecraft.locale;

import java.util.Map;

public class Language {
    /**
     * Minecraft's starting instance loads its built-in en_us table, while this one knows no keys.
     */
    private static volatile Language instance = new Language(Map.of());
    private final Map<String, String> table;
    public Language(Map<String, String> table) { this.table = Map.copyOf(table); }
    public static Language getInstance() { return instance; }
    public static void inject(Language language) { instance = language; }
    public boolean has(String key) { return table.containsKey(key); }
    public String getOrDefault(String key, String fallback) { return table.getOrDefault(key, fallback); }
    public String getOrDefault(String key) { return getOrDefault(key, key); }
}
