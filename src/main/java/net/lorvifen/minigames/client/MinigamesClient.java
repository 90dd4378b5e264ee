/*
 * Client side of the minigames. init sets the item callbacks and, only when the lorvifen_rpg_maker
 * mod is loaded, registers the editors. send turns a JSON object into a packet for the replaceable
 * sender. receive parses each packet, reads its op, and then updates the screen already open or
 * opens a new one. Most routing depends on which screen is current, so an update for a screen that
 * is not open is dropped. Fragments are rebuilt in one shared reader and fed back through receive,
 * and any runtime failure while handling a packet is logged rather than thrown.
 */
package net.lorvifen.minigames.client;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.function.Consumer;

import net.lorvifen.gameeditor.api.client.ApplyTargetDescriptor;
import net.lorvifen.gameeditor.api.client.ApplyTargetRegistry;
import net.lorvifen.gameeditor.api.client.LorvifenClientEditorRegistry;
import net.lorvifen.minigames.Minigames;
import net.lorvifen.minigames.engine.GameView;
import net.lorvifen.minigames.item.CardPackNames;
import net.lorvifen.minigames.item.MinigameItems;
import net.lorvifen.minigames.item.MobCardItem;
import net.lorvifen.minigames.model.BoundedJsonChunks;
import net.lorvifen.minigames.model.GameDocument;
import net.lorvifen.minigames.network.GamePacket;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;

public final class MinigamesClient {
    /**
     * Starts as a no-op, so anything sent before a real sender is installed is discarded.
     */
    public static Consumer<GamePacket> sender = p -> {};
    /**
     * Shared across calls to receive, so fragments of one message build up here until accept
     * returns the whole text; it returns null until then.
     */
    private static final BoundedJsonChunks.Reader FRAGMENTS = new BoundedJsonChunks.Reader();

    /**
     * Resets each client-side cache and the battle music through their own hooks; sender and
     * FRAGMENTS are left as they are.
     */
    public static void clearWorldModels() {
        MobBattleMusic.disconnected();
        WorkstationDiglett.clear();
        EntityModelPreview.clear();
        GameAssetArt.clear();
        MobCardVoice.clear();
        MobAnimatedArt.clear();
        MobCollectionArt.clear();
        GameEditorNavigation.clear();
        CardBrowserUi.clear();
    }

    public static void init() {
        MinigameItems.inventoryDeposit = CardVaultClient::depositCreativeSlot;
        // The screen open at the time, which can be null, is passed to the card screen along with
        // the card.
        MinigameItems.inspect = card -> {
            Minecraft mc = Minecraft.getInstance();
            mc.gui.setScreen(new MobCardItemScreen(mc.gui.screen(), card));
        };
        MinigameItems.inspectPrint = (card, animated) -> {
            Minecraft mc = Minecraft.getInstance();
            mc.gui.setScreen(new MobCardItemScreen(mc.gui.screen(), card, animated));
        };
        // The editor registrations below happen only when this mod id reports as loaded; otherwise
        // only the item callbacks are set.
        if (Minigames.loaded.test("lorvifen_rpg_maker")) {
            initDrm();
        }
    }

    /**
     * Registers both editor ids twice. The plain form always opens with an empty mode string, and
     * the source form passes the mode it is given.
     */
    private static void initDrm() {
        MinigamesCoreConfig.register();
        MinigameGuiClient.register();
        ApplyTargetRegistry.register(new ApplyTargetDescriptor(
                "lorvifen_minigames:game", "editor.lorvifen_minigames.title", "editor.lorvifen_minigames.title",
                "lorvifen_minigames", "lorvifen_minigames:editor", "apply", "remove", "lorvifen_minigames:game", 560));
        LorvifenClientEditorRegistry.register("lorvifen_minigames:editor", (entity, document) ->
                Minecraft.getInstance().gui.setScreen(new MinigameEditorScreen(entity, "")));
        LorvifenClientEditorRegistry.registerSource("lorvifen_minigames:editor", (entity, document, mode) ->
                Minecraft.getInstance().gui.setScreen(new MinigameEditorScreen(entity, mode)));
        LorvifenClientEditorRegistry.register("lorvifen_minigames:card_packs", (entity, document) ->
                Minecraft.getInstance().gui.setScreen(new CardPackEditorScreen("")));
        LorvifenClientEditorRegistry.registerSource("lorvifen_minigames:card_packs", (entity, document, mode) ->
                Minecraft.getInstance().gui.setScreen(new CardPackEditorScreen(mode)));
    }

    private static void editorMissing() {
        LocalPlayer p = Minecraft.getInstance().player;
        // With no local player the message is skipped, since it can only be sent to a player.
        if (p != null) {
            p.sendSystemMessage(Component.translatable("message.lorvifen_minigames.editor_requires_drm"));
        }
    }

    /**
     * Every outgoing message goes through this method as one serialized JSON string, so replacing
     * sender redirects all of them.
     */
    public static void send(JsonObject json) {
        sender.accept(new GamePacket(json.toString()));
    }

    static void request(String op) {
        JsonObject j = new JsonObject();
        j.addProperty("op", op);
        send(j);
    }

    public static void receive(GamePacket packet) {
        try {
            // A missing op field, a non-object body or a wrong field type throws here or later in
            // a case, and the catch below handles it.
            var j = JsonParser.parseString(packet.json()).getAsJsonObject();
            String op = j.get("op").getAsString();
            Minecraft mc = Minecraft.getInstance();
            switch (op) {
                case "tutorial_menu" -> mc.gui.setScreen(new MwentLearningScreen(j));
                case "mwent_fragment" -> {
                    // The reassembled packet is dispatched once its last fragment arrives.
                    String whole = FRAGMENTS.accept(j);
                    // The rebuilt text goes through receive again, so it is dispatched like any
                    // other packet, even as another fragment.
                    if (whole != null) receive(new GamePacket(whole));
                }
                // These ops go to the card design client whatever screen is open.
                case "card_design_state", "card_design_templates", "card_design_template", "card_design_notice" -> MwentCardClient.receive(j);
                case "rr_lobby" -> {
                    // An open lobby takes only updates with open=false. open=true always builds a
                    // new lobby screen, even over an existing one, and open=false with no lobby is
                    // ignored.
                    if (mc.gui.screen() instanceof RussianRouletteLobbyScreen lobby && !j.get("open").getAsBoolean()) lobby.receive(j);
                    else if (j.get("open").getAsBoolean()) mc.gui.setScreen(new RussianRouletteLobbyScreen(j));
                }
                case "rr_closed" -> {
                    // Closes the GUI only when the session matches the open lobby, so a close for
                    // another session leaves it in place.
                    if (mc.gui.screen() instanceof RussianRouletteLobbyScreen lobby && lobby.session().equals(j.get("session").getAsString())) mc.gui.setScreen(null);
                }
                case "minitable_profiles" -> {
                    // Here append must be present. With append true and no picker open, a fresh
                    // picker is created from the data.
                    if (j.get("append").getAsBoolean()
                            && mc.gui.screen() instanceof TableProfilePickerScreen picker) {
                        picker.append(j);
                    } else {
                        mc.gui.setScreen(new TableProfilePickerScreen(j));
                    }
                }
                case "minitable_document" -> {
                    // The token check drops a document meant for an earlier picker.
                    if (mc.gui.screen() instanceof TableProfilePickerScreen picker
                            && picker.token().equals(j.get("token").getAsString())) {
                        picker.edit(GameDocument.read(j.get("document").toString()));
                    }
                }
                case "minitable_applied" -> {
                    if (mc.gui.screen() instanceof TableProfilePickerScreen picker) {
                        picker.applied(j.get("token").getAsString());
                    }
                }
                // The manage callback keeps this packet's session, so the request it sends later
                // names that table; creative counts as false when absent.
                case "table_editor" -> {
                    GameDocument document = GameDocument.read(j.get("document").toString());
                    MinigameEditorScreen editor = new MinigameEditorScreen(document, () -> {
                        JsonObject request = new JsonObject();
                        request.addProperty("op", "table_manage");
                        request.addProperty("session", j.get("session").getAsString());
                        send(request);
                    });
                    editor.tableContext(document.type, j.has("creative")
                            && j.get("creative").getAsBoolean());
                    mc.gui.setScreen(editor);
                }
                case "table_ai_profiles" -> {
                    // Appended profiles go only to an open AI picker. Otherwise the profiles reach
                    // a menu or lobby only when its session matches.
                    if (j.has("append") && j.get("append").getAsBoolean()) {
                        if (mc.gui.screen() instanceof TableAiPickerScreen picker) {
                            picker.append(j);
                        }
                    } else if (mc.gui.screen() instanceof MwentTableMenuScreen menu
                            && menu.owner.session().equals(j.get("session").getAsString())) {
                        menu.owner.profiles(j);
                    } else if (mc.gui.screen() instanceof MwentTableLobbyScreen lobby
                            && lobby.session().equals(j.get("session").getAsString())) {
                        lobby.profiles(j);
                    }
                }
                case "table_lobby" -> {
                    // Updates with open=false go to the first match in this order: menu, the AI
                    // picker's owner, lobby, then an exit screen whose owner is a lobby. Only
                    // open=true creates a lobby screen.
                    if (mc.gui.screen() instanceof MwentTableMenuScreen menu
                            && !j.get("open").getAsBoolean()) {
                        menu.receive(j);
                    } else if (mc.gui.screen() instanceof TableAiPickerScreen picker
                            && !j.get("open").getAsBoolean()) {
                        picker.owner.receive(j);
                    } else if (mc.gui.screen() instanceof MwentTableLobbyScreen lobby
                            && !j.get("open").getAsBoolean()) {
                        lobby.receive(j);
                    } else if (mc.gui.screen() instanceof GameExitScreen exit
                            && exit.owner instanceof MwentTableLobbyScreen lobby
                            && !j.get("open").getAsBoolean()) {
                        lobby.receive(j);
                    } else if (j.get("open").getAsBoolean()) {
                        mc.gui.setScreen(new MwentTableLobbyScreen(j));
                    }
                }
                case "table_notice" -> {
                    String key = j.get("key").getAsString();
                    // The notice key goes to the first matching screen; with none of these open it
                    // is dropped.
                    if (mc.gui.screen() instanceof MwentTableMenuScreen menu) {
                        menu.owner.notice(key);
                    } else if (mc.gui.screen() instanceof TableAiPickerScreen picker) {
                        picker.owner.notice(key);
                    } else if (mc.gui.screen() instanceof MwentTableLobbyScreen lobby) {
                        lobby.notice(key);
                    } else if (mc.gui.screen() instanceof GameRuntimeScreen runtime) {
                        runtime.notice(key);
                    }
                }
                case "table_closed" -> {
                    // && binds tighter than ||, so a runtime or deck screen closes only when it
                    // belongs to a table session, while the other screens close outright.
                    if (mc.gui.screen() instanceof MwentTableLobbyScreen
                            || mc.gui.screen() instanceof MwentTableMenuScreen
                            || mc.gui.screen() instanceof TableAiPickerScreen
                            || mc.gui.screen() instanceof GameRuntimeScreen runtime
                                    && runtime.tableSession
                            || mc.gui.screen() instanceof GameExitScreen
                            || mc.gui.screen() instanceof MobPlayerDeckScreen library
                                    && library.parent instanceof GameRuntimeScreen runtime
                                    && runtime.tableSession) {
                        mc.gui.setScreen(null);
                    }
                    // The reason is appended to the message key prefix, and the message is shown
                    // whether or not a screen was closed.
                    if (mc.player != null) {
                        mc.player.sendSystemMessage(Component.translatable(
                                "message.lorvifen_minigames." + j.get("reason").getAsString()));
                    }
                }
                case "mwent_preview" -> {
                    Item item = MinigameItems.item(j.get("item").getAsString());
                    // Items that are not mob cards, including an unknown id if item returns null
                    // for it, open nothing.
                    if (item instanceof MobCardItem card) {
                        mc.gui.setScreen(new MobCardItemScreen(mc.gui.screen(), card.card, card.animated));
                    }
                }
                case "packs_editor" -> mc.gui.setScreen(new CardPackEditorScreen(""));
                case "packs_names" -> CardPackNames.read(j.getAsJsonObject("names"));
                case "packs_list", "packs_document", "packs_notice" -> {
                    // List and document replies go only to the pack editor; a notice falls back to
                    // an open opening screen.
                    if (mc.gui.screen() instanceof CardPackEditorScreen editor) {
                        editor.receive(j);
                    } else if (mc.gui.screen() instanceof CardPackOpeningScreen opening
                            && op.equals("packs_notice")) {
                        opening.notice(j.get("key").getAsString());
                    }
                }
                case "packs_opened" -> {
                    if (mc.gui.screen() instanceof CardPackOpeningScreen previous) {
                        // A matching offer token updates the current opening. A different token
                        // asks that screen to build the next one, and with no opening screen a new
                        // one is made over the current screen.
                        if (previous.token().equals(j.getAsJsonObject("offer").get("token").getAsString())) {
                            previous.receive(j);
                        } else {
                            mc.gui.setScreen(previous.next(j));
                        }
                    } else {
                        mc.gui.setScreen(new CardPackOpeningScreen(j, mc.gui.screen()));
                    }
                }
                case "packs_chosen" -> {
                    if (mc.gui.screen() instanceof CardPackOpeningScreen opening) opening.receive(j);
                }
                case "cards" -> {
                    // open=true always opens the vault browser. Otherwise the data is an update
                    // and reaches only an open vault.
                    if (j.get("open").getAsBoolean()) CardBrowserUi.show("vault", j);
                    else if (mc.gui.screen() instanceof CardVaultScreen vault) vault.receive(j);
                }
                case "decks" -> {
                    // Unlike cards, an open deck screen takes the data even when open is true.
                    if (mc.gui.screen() instanceof MobPlayerDeckScreen library) library.receive(j);
                    else if (j.get("open").getAsBoolean()) CardBrowserUi.show("decks", j);
                }
                case "collection" -> CardBrowserUi.show("collection", j);
                case "entry" -> mc.gui.setScreen(new GameEntryScreen(j));
                case "editor" -> mc.gui.setScreen(new MinigameEditorScreen(-1, ""));
                case "open" -> {
                    // The parent is the editor only for a preview started from the editor. A
                    // preview started from a running game uses that game's return editor, and any
                    // other case has no parent.
                    Screen parent = j.get("preview").getAsBoolean() && mc.gui.screen() instanceof MinigameEditorScreen
                            ? mc.gui.screen() : null;
                    if (j.get("preview").getAsBoolean() && mc.gui.screen() instanceof GameRuntimeScreen runtime) {
                        parent = runtime.returnEditor();
                    }
                    GameRuntimeScreen runtime = GameRuntimeScreen.create(
                            GameDocument.read(j.get("document").toString()), j.get("session").getAsString(),
                            GameDocument.JSON.fromJson(j.get("view"), GameView.class),
                            parent, j.get("preview").getAsBoolean(),
                            j.getAsJsonObject("layout"));
                    // Table and host count as false when absent.
                    runtime.table(j.has("table") && j.get("table").getAsBoolean(),
                            j.has("host") && j.get("host").getAsBoolean());
                    // field_seed and self are applied only when the created runtime is a battle
                    // screen, before the screen is shown.
                    if (runtime instanceof MobBattleScreen battle && j.has("field_seed")) {
                        battle.fieldSeed(j.get("field_seed").getAsLong());
                    }
                    if (runtime instanceof MobBattleScreen battle && j.has("self")) {
                        battle.self(j.getAsJsonObject("self"));
                    }
                    MobAnimatedArt.bind(runtime.d, j.getAsJsonArray("animated_cards"));
                    runtime.opponent(j.getAsJsonObject("opponent"));
                    mc.gui.setScreen(runtime);
                }
                case "state" -> {
                    // A state update reaches the runtime directly, through a deck screen opened
                    // from it, or through an exit screen it owns.
                    if (mc.gui.screen() instanceof GameRuntimeScreen runtime) runtime.update(j);
                    else if (mc.gui.screen() instanceof MobPlayerDeckScreen library
                            && library.parent instanceof GameRuntimeScreen runtime) runtime.update(j);
                    else if (mc.gui.screen() instanceof GameExitScreen exit
                            && exit.owner instanceof GameRuntimeScreen runtime) {
                        runtime.update(j);
                        // When the update finishes the game, the exit screen closes itself.
                        if (runtime.view().done) exit.onClose();
                    }
                }
                case "list", "gui_list", "document", "notice" -> {
                    // The editor takes all four ops; only notice falls back to an entry screen or
                    // a roulette lobby.
                    if (mc.gui.screen() instanceof MinigameEditorScreen editor) editor.receive(j);
                    else if (op.equals("notice") && mc.gui.screen() instanceof GameEntryScreen entry) entry.notice(j);
                    else if (op.equals("notice") && mc.gui.screen() instanceof RussianRouletteLobbyScreen lobby) lobby.notice(j.get("key").getAsString());
                }
                default -> {
                    // Ops starting with acq_ go to the acquisition config client, and any other
                    // unknown op is ignored.
                    if (op.startsWith("acq_")) AcquisitionConfigClient.receive(j);
                }
            }
        } catch (RuntimeException ex) {
            Minigames.LOG.warn("Invalid minigame client packet", ex);
            // An open entry screen is told its start failed, because the packet that would have
            // moved it on could not be handled.
            if (Minecraft.getInstance().gui.screen() instanceof GameEntryScreen entry) {
                entry.startFailed();
            }
        }
    }
}
