// Stand-in for Minecraft (net.minecraft): namespaced id "namespace:path", validated and parsed like the game's.
package net.minecraft.resources;

public final class Identifier implements Comparable<Identifier> {
    public static final String DEFAULT_NAMESPACE = "minecraft";
    private final String namespace, path;
    private Identifier(String namespace, String path) { this.namespace = namespace; this.path = path; }
    public static Identifier fromNamespaceAndPath(String namespace, String path) {
        if (!isValidNamespace(namespace)) throw new IllegalArgumentException("Non [a-z0-9_.-] character in namespace of identifier: " + namespace + ":" + path);
        if (!isValidPath(path)) throw new IllegalArgumentException("Non [a-z0-9/._-] character in path of identifier: " + namespace + ":" + path);
        return new Identifier(namespace, path);
    }
    public static Identifier withDefaultNamespace(String path) { return fromNamespaceAndPath(DEFAULT_NAMESPACE, path); }
    public static Identifier parse(String text) {
        int i = text.indexOf(':');
        return i < 0 ? withDefaultNamespace(text) : fromNamespaceAndPath(i == 0 ? DEFAULT_NAMESPACE : text.substring(0, i), text.substring(i + 1));
    }
    public static Identifier tryParse(String text) { try { return text == null ? null : parse(text); } catch (IllegalArgumentException e) { return null; } }
    public static Identifier tryBuild(String namespace, String path) { return isValidNamespace(namespace) && isValidPath(path) ? new Identifier(namespace, path) : null; }
    public static boolean isValidNamespace(String s) { return s != null && s.chars().allMatch(c -> c == '_' || c == '-' || c == '.' || c >= 'a' && c <= 'z' || c >= '0' && c <= '9'); }
    public static boolean isValidPath(String s) { return s != null && s.chars().allMatch(c -> c == '/' || c == '_' || c == '-' || c == '.' || c >= 'a' && c <= 'z' || c >= '0' && c <= '9'); }
    public String getNamespace() { return namespace; }
    public String getPath() { return path; }
    public Identifier withPath(String path) { return fromNamespaceAndPath(namespace, path); }
    public Identifier withPrefix(String prefix) { return withPath(prefix + path); }
    public Identifier withSuffix(String suffix) { return withPath(path + suffix); }
    public String toLanguageKey(String type) { return type + "." + namespace + "." + path.replace('/', '.'); }
    @Override public String toString() { return namespace + ":" + path; }
    @Override public boolean equals(Object o) { return o instanceof Identifier i && i.namespace.equals(namespace) && i.path.equals(path); }
    @Override public int hashCode() { return 31 * namespace.hashCode() + path.hashCode(); }
    @Override public int compareTo(Identifier o) { int c = path.compareTo(o.path); return c != 0 ? c : namespace.compareTo(o.namespace); }
}
