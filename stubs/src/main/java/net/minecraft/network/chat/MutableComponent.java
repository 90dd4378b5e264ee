// Stand-in for Minecraft (net.minecraft): a component that can be appended to and styled.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.List;
import java.util.function.UnaryOperator;

import net.minecraft.ChatFormatting;

public class MutableComponent implements Component {
    private final ComponentContents contents;
    private final List<Component> siblings = new ArrayList<>();
    private Style style;
    public MutableComponent(ComponentContents contents, Style style) { this.contents = contents; this.style = style; }
    @Override public Style getStyle() { return style; }
    @Override public ComponentContents getContents() { return contents; }
    @Override public List<Component> getSiblings() { return siblings; }
    public MutableComponent setStyle(Style style) { this.style = style; return this; }
    public MutableComponent append(String text) { return append(Component.literal(text)); }
    public MutableComponent append(Component sibling) { siblings.add(sibling); return this; }
    public MutableComponent withStyle(Style s) { style = s.applyTo(style); return this; }
    public MutableComponent withStyle(UnaryOperator<Style> op) { style = op.apply(style); return this; }
    public MutableComponent withStyle(ChatFormatting... formats) { style = style.applyFormats(formats); return this; }
    public MutableComponent withStyle(ChatFormatting format) { style = style.applyFormat(format); return this; }
    public MutableComponent withColor(int rgb) { style = style.withColor(rgb); return this; }
    @Override public boolean equals(Object o) { return o instanceof MutableComponent m && m.contents.equals(contents) && m.style.equals(style) && m.siblings.equals(siblings); }
    @Override public int hashCode() { return java.util.Objects.hash(contents, style, siblings); }
    /**
     * Plain text here; Minecraft's toString shows the contents, siblings and style in a debug
     * form.
     */
    @Override public String toString() { return getString(); }
}
