// Stand-in for Minecraft (net.minecraft): translation key, fallback and arguments; resolved through Language ("%s", "%1$s", "%%").
package net.minecraft.network.chat.contents;

import java.util.Arrays;

import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentContents;

public final class TranslatableContents implements ComponentContents {
    private final String key, fallback;
    private final Object[] args;
    public TranslatableContents(String key, String fallback, Object[] args) { this.key = key; this.fallback = fallback; this.args = args; }
    public String getKey() { return key; }
    public String getFallback() { return fallback; }
    public Object[] getArgs() { return args; }
    private static String arg(Object o) { return o instanceof Component c ? c.getString() : String.valueOf(o); }
    /** Without a translation or fallback the key is shown, followed by the arguments separated by spaces. */
    @Override public String text() {
        Language language = Language.getInstance();
        // Without a translation or fallback, the key is followed by the arguments here; Minecraft
        // uses the key itself as the format, so arguments appear only through its placeholders.
        if (!language.has(key) && fallback == null) {
            StringBuilder out = new StringBuilder(key);
            for (Object a : args) out.append(' ').append(arg(a));
            return out.toString();
        }
        String format = language.getOrDefault(key, fallback);
        StringBuilder out = new StringBuilder();
        int next = 0;
        // Out-of-range arguments give empty text here and unknown % sequences stay as written;
        // Minecraft shows the whole format unfilled in those cases.
        for (int i = 0; i < format.length(); i++) {
            char c = format.charAt(i);
            if (c != '%' || i + 1 >= format.length()) { out.append(c); continue; }
            char d = format.charAt(i + 1);
            if (d == '%') { out.append('%'); i++; }
            else if (d == 's') { out.append(next < args.length ? arg(args[next]) : ""); next++; i++; }
            else if (Character.isDigit(d) && format.indexOf("$s", i) > i) {
                int end = format.indexOf("$s", i);
                try { int n = Integer.parseInt(format.substring(i + 1, end)) - 1; out.append(n >= 0 && n < args.length ? arg(args[n]) : ""); i = end + 1; }
                catch (NumberFormatException e) { out.append(c); }
            } else out.append(c);
        }
        return out.toString();
    }
    @Override public boolean equals(Object o) { return o instanceof TranslatableContents t && t.key.equals(key) && java.util.Objects.equals(t.fallback, fallback) && Arrays.equals(t.args, args); }
    @Override public int hashCode() { return key.hashCode() * 31 + Arrays.hashCode(args); }
    @Override public String toString() { return "translation{key='" + key + "', args=" + Arrays.toString(args) + "}"; }
}
