// Stand-in for lorvifen_rpg_maker (net.lorvifen.gameeditor), not served: the editor's multiline text field with style ranges.
package net.lorvifen.gameeditor.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.MultiLineEditBox;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

/**
 * A multiline text box (at most maxLength characters) whose style ranges {"start","end",...} are
 * kept beside the text; the style popup is not part of this stand-in.
 */
public class EditorStyledMultilineField extends AbstractWidget {
    private final MultiLineEditBox box;
    private final int maxLength;
    private final Supplier<JsonArray> styles;
    private final Consumer<JsonArray> storeStyles;

    public EditorStyledMultilineField(Font font, int x, int y, int width, int height, Component label, int maxLength, String value, Supplier<JsonArray> styles, Consumer<JsonArray> storeStyles) {
        super(x, y, width, height, label);
        this.maxLength = maxLength; this.styles = styles; this.storeStyles = storeStyles;
        box = MultiLineEditBox.builder().setX(x).setY(y).build(font, width, height, label);
        box.setValue(value.length() > maxLength ? value.substring(0, maxLength) : value);
    }

    public String value() { return box.getValue(); }

    /** Stores the style ranges, cut to the current text: ranges past its end are dropped, ends beyond it shortened. */
    public void flushStyles() {
        int length = value().length();
        JsonArray kept = new JsonArray();
        for (JsonElement e : styles.get()) {
            JsonObject style = e.getAsJsonObject().deepCopy();
            int start = style.get("start").getAsInt(), end = Math.min(length, style.get("end").getAsInt());
            if (start >= end) continue;
            style.addProperty("end", end);
            kept.add(style);
        }
        storeStyles.accept(kept);
    }

    @Override protected void extractContents(GuiGraphicsExtractor g, int mouseX, int mouseY, float delta) { box.extractRenderState(g, mouseX, mouseY, delta); }
    @Override public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) { boolean hit = box.mouseClicked(event, doubleClick); setFocused(box.isFocused()); return hit; }
    @Override public boolean keyPressed(KeyEvent event) { return box.keyPressed(event); }
    @Override public boolean charTyped(CharacterEvent event) { return value().length() < maxLength && box.charTyped(event); }
    @Override public void setFocused(boolean focused) { super.setFocused(focused); box.setFocused(focused); }
}
