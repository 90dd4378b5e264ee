/*
 * Holds the client's copy of the custom card designer state in static fields: the card entries,
 * the templates, the session token and the editing flags. open remembers the current screen and
 * asks the server to open the designer. receive handles the replies: a card_design_state message
 * validates and replaces the card library, installs it into MobCustomCards, clears the model
 * caches and rebuilds the creative tab. It then either opens a new designer screen or tells the
 * open one that the library changed. send attaches the current token to each outgoing op, and
 * reset clears the state.
 */
package net.lorvifen.minigames.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.lorvifen.minigames.model.GameDocument;
import net.lorvifen.minigames.model.MobCardCatalog;
import net.lorvifen.minigames.model.MobCards;
import net.lorvifen.minigames.model.MobCustomCards;
import net.minecraft.client.Minecraft;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.permissions.Permissions;
import net.minecraft.world.item.CreativeModeTab;

final class MwentCardClient {
    /**
     * This is a TreeMap keyed by card id, so entries iterate in ascending id order.
     */
    static final Map<Integer, Entry> entries = new TreeMap<>();
    static List<Template> templates = List.of();
    static String sourceMode = "";
    static String token = "";
    static boolean editable;
    static boolean dnpc;
    /**
     * Bumped on every reset and every card_design_state message.
     */
    static int generation;
    static CardDesignerScreen editor;

    static void reset() {
        entries.clear();
        templates = List.of();
        token = "";
        dnpc = false;
        editable = false;
        editor = null;
        // Custom cards are cleared only when no integrated singleplayer server is running.
        if (Minecraft.getInstance().getSingleplayerServer() == null)
            MobCustomCards.clear();
        DnpcCardModels.clear();
        generation++;
    }

    static boolean canOpen() {
        Minecraft mc = Minecraft.getInstance();
        return mc.level != null && mc.player != null && editable;
    }

    static void open() {
        open("");
    }

    static void open(String mode) {
        DrmEditorUi.rememberNavigationOrigin(Minecraft.getInstance().gui.screen());
        // sourceMode waits here until a state message with open=true arrives. It is then handed to
        // the new editor and cleared.
        sourceMode = mode;
        MinigamesClient.request("card_design_open");
    }

    static void send(String op) {
        JsonObject body = new JsonObject();
        body.addProperty("op", op);
        body.addProperty("token", token);
        MinigamesClient.send(body);
    }

    static void receive(JsonObject body) {
        String op = body.get("op").getAsString();
        if (op.equals("card_design_state")) {
            // Builds the new library in local collections first. If any entry fails validation or
            // repeats an id, the exception is thrown before entries or MobCustomCards change.
            Map<Integer, Entry> staged = new TreeMap<>();
            HashSet<Integer> archived = new HashSet<>();
            for (JsonElement raw : body.getAsJsonArray("entries")) {
                JsonObject item = raw.getAsJsonObject();
                var card = GameDocument.JSON.fromJson(item.get("card"), MobCards.Card.class);
                MobCardCatalog.validateDefinition(card);
                // Only custom ids are accepted, each at most once
                if (!MobCustomCards.custom(card.id()) || staged.put(card.id(), new Entry(card,
                        item.get("revision").getAsLong(), item.get("archived").getAsBoolean())) != null)
                    throw new IllegalArgumentException("card_authoring_invalid");
                if (item.get("archived").getAsBoolean()) archived.add(card.id());
            }
            // Archived cards are installed along with the rest, with their ids passed separately.
            MobCustomCards.install(staged.values().stream().map(Entry::card).toList(), archived);
            entries.clear();
            entries.putAll(staged);
            token = body.get("token").getAsString();
            editable = body.get("editable").getAsBoolean();
            dnpc = body.get("dnpc").getAsBoolean();
            // Templates are optional in a state message, and the previous list stays when they are
            // absent.
            if (body.has("templates")) readTemplates(body.getAsJsonArray("templates"));
            generation++;
            EntityModelPreview.clear();
            DnpcCardModels.clear();
            refreshCreative();
            // open=true creates a new designer with the current screen as its argument and shows
            // it before applying sourceMode. Otherwise an existing editor is only told about the
            // new library.
            if (body.get("open").getAsBoolean()) {
                editor = new CardDesignerScreen(Minecraft.getInstance().gui.screen());
                Minecraft.getInstance().gui.setScreen(editor);
                editor.sourceMode(sourceMode);
                sourceMode = "";
            } else if (editor != null) {
                editor.libraryChanged(body);
            }
        } else if (op.equals("card_design_templates")) {
            readTemplates(body.getAsJsonArray("templates"));
            if (editor != null) editor.templatesChanged();
        } else if (op.equals("card_design_template") && editor != null) {
            editor.templateReceived(body.getAsJsonObject("template"));
        } else if (op.equals("card_design_notice") && editor != null) {
            editor.notice(body.get("key").getAsString());
        }
    }

    /**
     * Rebuilds the contents of the minigames creative tab with the level's enabled features, the
     * player's gamemaster permission and the registries. It does nothing without a level or
     * player, or when the tab id is not registered.
     */
    private static void refreshCreative() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null) return;
        var params = new CreativeModeTab.ItemDisplayParameters(
                mc.level.enabledFeatures(),
                mc.player.permissions().hasPermission(
                        Permissions.COMMANDS_GAMEMASTER),
                mc.level.registryAccess());
        var tab = BuiltInRegistries.CREATIVE_MODE_TAB.getValue(
                Identifier.parse("lorvifen_minigames:minigames"));
        if (tab != null) tab.buildContents(params);
    }

    private static void readTemplates(JsonArray array) {
        List<Template> next = new ArrayList<>();
        for (JsonElement raw : array) {
            JsonObject item = raw.getAsJsonObject();
            next.add(new Template(item.get("id").getAsString(), item.get("name").getAsString()));
        }
        // The templates are stored as an unmodifiable copy and replaced as a whole on each update.
        templates = List.copyOf(next);
    }

    static boolean templateExists(String id) {
        // A linear scan by exact id over the current template list.
        return templates.stream().anyMatch(item -> item.id.equals(id));
    }

    private MwentCardClient() {}

    record Entry(MobCards.Card card, long revision, boolean archived) {}
    record Template(String id, String name) {}
}
