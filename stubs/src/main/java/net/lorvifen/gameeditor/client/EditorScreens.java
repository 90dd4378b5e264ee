// Stand-in for lorvifen_rpg_maker (net.lorvifen.gameeditor), not served: the shared editor screens, reduced to what add-ons open: GUI maker (a preview of the layout), condition editor (the JSON), item picker (an id), editor list.
package net.lorvifen.gameeditor.client;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.util.function.Consumer;

import net.lorvifen.gameeditor.LorvifenEditorPaths;
import net.lorvifen.gameeditor.api.client.ConditionEditorOpenRequest;
import net.lorvifen.gameeditor.api.client.GuiComponentClientRegistry;
import net.lorvifen.gameeditor.api.client.GuiComponentRenderContext;
import net.lorvifen.gameeditor.api.client.GuiMakerOpenRequest;
import net.lorvifen.gameeditor.api.client.LorvifenClientEditorRegistry;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.MultiLineEditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

public final class EditorScreens {
    /** Draws every element of the layout with its component's preview renderer; unknown components as a frame. */
    public static final class GuiMaker extends Screen {
        private final GuiMakerOpenRequest request;
        private JsonObject layout = new JsonObject();
        private String error = "";

        public GuiMaker(GuiMakerOpenRequest request) { super(Component.literal("GUI Maker")); this.request = request; }

        @Override protected void init() {
            try {
                layout = request.document() != null ? request.document() : JsonParser.parseString(Files.readString(LorvifenEditorPaths.editorRoot().resolve("gui").resolve(request.layoutPath()))).getAsJsonObject();
            } catch (Exception ex) { error = "Layout unavailable: " + request.layoutPath(); }
        }

        @Override public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float delta) {
            super.extractRenderState(g, mouseX, mouseY, delta);
            g.fill(0, 0, width, height, 0xFF101318);
            if (layout.has("elements")) for (JsonElement e : layout.getAsJsonArray("elements")) {
                JsonObject element = e.getAsJsonObject();
                int x = element.get("x").getAsInt(), y = element.get("y").getAsInt(), w = element.get("w").getAsInt(), h = element.get("h").getAsInt();
                var renderer = GuiComponentClientRegistry.preview(request.guiType(), element.get("type").getAsString());
                if (renderer.isPresent()) renderer.get().accept(new GuiComponentRenderContext(g, element, x, y, w, h));
                else g.outline(x, y, w, h, 0xFF8090A0);
            }
            g.text(font, Component.literal(error.isEmpty() ? request.layoutPath() : error), 4, 4, 0xFFE4EAF4, false);
        }

        @Override public void onClose() { minecraft.gui.setScreen(request.owner()); }
    }

    /** The conditions as JSON text; Done hands the parsed object to the caller (text that is no JSON object keeps the screen open). */
    public static final class Conditions extends Screen {
        private final ConditionEditorOpenRequest request;
        private MultiLineEditBox text;

        public Conditions(ConditionEditorOpenRequest request) { super(request.title()); this.request = request; }

        @Override protected void init() {
            String value = text == null ? request.conditions().toString() : text.getValue();
            text = addRenderableWidget(MultiLineEditBox.builder().setX(16).setY(32).build(font, width - 32, height - 72, title));
            text.setValue(value);
            addRenderableWidget(Button.builder(Component.literal("Done"), b -> {
                try { JsonObject result = JsonParser.parseString(text.getValue()).getAsJsonObject(); request.done().accept(result); onClose(); } catch (RuntimeException invalid) {}
            }).bounds(width - 172, height - 32, 76, 20).build());
            addRenderableWidget(Button.builder(Component.literal("Cancel"), b -> onClose()).bounds(width - 92, height - 32, 76, 20).build());
        }

        @Override public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float delta) {
            super.extractRenderState(g, mouseX, mouseY, delta);
            g.text(font, title, 16, 12, 0xFFE4EAF4, false);
        }

        @Override public void onClose() { minecraft.gui.setScreen(request.owner()); }
    }

    /** An item id field; Done accepts only a registered item. */
    public static final class ItemPicker extends Screen {
        private final Screen owner;
        private final String initial;
        private final Consumer<String> done;
        private EditBox id;

        public ItemPicker(Screen owner, String initial, Consumer<String> done) { super(Component.literal("Item")); this.owner = owner; this.initial = initial == null ? "" : initial; this.done = done; }

        @Override protected void init() {
            id = addRenderableWidget(new EditBox(font, 16, 32, width - 32, 20, title));
            id.setValue(initial);
            addRenderableWidget(Button.builder(Component.literal("Done"), b -> {
                Identifier key = Identifier.tryParse(id.getValue().strip());
                if (key != null && BuiltInRegistries.ITEM.containsKey(key)) { done.accept(key.toString()); onClose(); }
            }).bounds(16, 60, 76, 20).build());
        }

        @Override public void onClose() { minecraft.gui.setScreen(owner); }
    }

    /** The editor list: one button per editor registered on the client. */
    public static final class EditorSelect extends Screen {
        public EditorSelect() { super(Component.literal("Editors")); }

        @Override protected void init() {
            int y = 32;
            for (String editor : LorvifenClientEditorRegistry.editors().keySet().stream().sorted().toList()) {
                addRenderableWidget(Button.builder(Component.literal(editor), b -> LorvifenClientEditorRegistry.open(editor, -1, null, "")).bounds(16, y, 240, 20).build());
                y += 24;
            }
        }
    }

    private EditorScreens() {}
}
