// Stand-in for Minecraft (net.minecraft): text component (contents, style, siblings); getString gives the plain text.
package net.minecraft.network.chat;

import java.util.List;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.mojang.brigadier.Message;

import net.minecraft.network.chat.contents.PlainTextContents;
import net.minecraft.network.chat.contents.TranslatableContents;

public interface Component extends Message {
    Style getStyle();
    ComponentContents getContents();
    List<Component> getSiblings();
    @Override default String getString() { StringBuilder out = new StringBuilder(getContents().text()); for (Component c : getSiblings()) out.append(c.getString()); return out.toString(); }
    default MutableComponent copy() { MutableComponent m = new MutableComponent(getContents(), getStyle()); getSiblings().forEach(m::append); return m; }
    /**
     * Applies the root style to every character of the flattened text, so the siblings' own styles
     * are lost; the game builds this through its Language and keeps each part's style.
     */
    default net.minecraft.util.FormattedCharSequence getVisualOrderText() { return net.minecraft.util.FormattedCharSequence.forward(getString(), getStyle()); }
    default MutableComponent plainCopy() { return new MutableComponent(getContents(), Style.EMPTY); }
    static MutableComponent empty() { return new MutableComponent(PlainTextContents.EMPTY, Style.EMPTY); }
    static MutableComponent literal(String text) { return new MutableComponent(PlainTextContents.create(text), Style.EMPTY); }
    static Component nullToEmpty(String text) { return text == null ? empty() : literal(text); }
    static MutableComponent translatable(String key) { return new MutableComponent(new TranslatableContents(key, null, new Object[0]), Style.EMPTY); }
    static MutableComponent translatable(String key, Object... args) { return new MutableComponent(new TranslatableContents(key, null, args), Style.EMPTY); }
    static MutableComponent translatableWithFallback(String key, String fallback) { return new MutableComponent(new TranslatableContents(key, fallback, new Object[0]), Style.EMPTY); }
    static MutableComponent translatableWithFallback(String key, String fallback, Object... args) { return new MutableComponent(new TranslatableContents(key, fallback, args), Style.EMPTY); }

    /** JSON text form: {"text"} or {"translate","fallback","with"}, plus "color", format flags and "extra". */
    static JsonElement toJson(Component c) {
        JsonObject o = new JsonObject();
        // Any contents other than translatable are written as plain "text", whereas the game
        // writes keybind, score, selector and NBT contents under their own keys.
        if (c.getContents() instanceof TranslatableContents t) {
            o.addProperty("translate", t.getKey());
            if (t.getFallback() != null) o.addProperty("fallback", t.getFallback());
            if (t.getArgs().length > 0) { JsonArray with = new JsonArray(); for (Object a : t.getArgs()) with.add(a instanceof Component ac ? toJson(ac) : a instanceof Number n ? new JsonPrimitive(n) : new JsonPrimitive(String.valueOf(a))); o.add("with", with); }
        } else o.addProperty("text", c.getContents().text());
        Style s = c.getStyle();
        if (s.color() != null) o.addProperty("color", s.color().serialize());
        if (s.bold() != null) o.addProperty("bold", s.bold());
        if (s.italic() != null) o.addProperty("italic", s.italic());
        if (s.underlined() != null) o.addProperty("underlined", s.underlined());
        if (s.strikethrough() != null) o.addProperty("strikethrough", s.strikethrough());
        if (s.obfuscated() != null) o.addProperty("obfuscated", s.obfuscated());
        if (!c.getSiblings().isEmpty()) { JsonArray extra = new JsonArray(); c.getSiblings().forEach(x -> extra.add(toJson(x))); o.add("extra", extra); }
        return o;
    }
    static MutableComponent fromJson(JsonElement json) {
        if (json.isJsonPrimitive()) return literal(json.getAsString());
        if (json.isJsonArray()) { MutableComponent m = empty(); json.getAsJsonArray().forEach(e -> m.append(fromJson(e))); return m; }
        JsonObject o = json.getAsJsonObject();
        MutableComponent m;
        if (o.has("translate")) {
            Object[] args = new Object[o.has("with") ? o.getAsJsonArray("with").size() : 0];
            for (int i = 0; i < args.length; i++) { JsonElement a = o.getAsJsonArray("with").get(i); args[i] = a.isJsonPrimitive() ? (a.getAsJsonPrimitive().isNumber() ? a.getAsNumber() : a.getAsString()) : fromJson(a); }
            m = new MutableComponent(new TranslatableContents(o.get("translate").getAsString(), o.has("fallback") ? o.get("fallback").getAsString() : null, args), Style.EMPTY);
        } else m = literal(o.has("text") ? o.get("text").getAsString() : "");
        Style s = Style.EMPTY;
        if (o.has("color")) { String c = o.get("color").getAsString(); net.minecraft.ChatFormatting f = net.minecraft.ChatFormatting.getByName(c); s = f != null ? s.withColor(f) : s.withColor(Integer.parseInt(c.substring(1), 16)); }
        if (o.has("bold")) s = s.withBold(o.get("bold").getAsBoolean());
        if (o.has("italic")) s = s.withItalic(o.get("italic").getAsBoolean());
        if (o.has("underlined")) s = s.withUnderlined(o.get("underlined").getAsBoolean());
        if (o.has("strikethrough")) s = s.withStrikethrough(o.get("strikethrough").getAsBoolean());
        if (o.has("obfuscated")) s = s.withObfuscated(o.get("obfuscated").getAsBoolean());
        m.setStyle(s);
        if (o.has("extra")) o.getAsJsonArray("extra").forEach(e -> m.append(fromJson(e)));
        return m;
    }
}
