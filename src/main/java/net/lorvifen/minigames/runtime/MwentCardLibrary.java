/*
 * Keeps one server-wide MobCardLibrary, loaded from the "cards" folder under the data root, and
 * publishes its entries to MobCustomCards so the live catalog matches what is stored. start()
 * loads and publishes, and library() calls start() again whenever reset() has cleared the field.
 * open() gives an editor a View with a random token, and receive() demands that token for every
 * request except sync and open. It also throttles edits by game tick, then validates and saves a
 * card or toggles its archived flag. After a save it republishes, refreshes decks and acquisition,
 * and pushes fresh state to every online player.
 */
package net.lorvifen.minigames.runtime;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import net.lorvifen.minigames.Minigames;
import net.lorvifen.minigames.model.GameDocument;
import net.lorvifen.minigames.model.MobAuthoredCard;
import net.lorvifen.minigames.model.MobCardCatalog;
import net.lorvifen.minigames.model.MobCardLibrary;
import net.lorvifen.minigames.model.MobCards;
import net.lorvifen.minigames.model.MobCustomCards;
import net.lorvifen.minigames.network.GamePacket;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.Permissions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;

/** Server owner of MWENT custom-card authoring and live catalog publication. */
public final class MwentCardLibrary {
    /**
     * Per-player editing session created by open(). token must accompany every edit request. last
     * is the game tick of the last accepted edit; it starts at -100 so the first edit always
     * clears the 4-tick throttle (at tick 0, 0 - (-100) = 100). selected is the id of the last
     * saved or archived card, with -1 meaning none, and is echoed to the client.
     */
    private static final class View {
        final String token = UUID.randomUUID().toString();
        long last = -100L;
        int selected = -1;
    }

    /**
     * Null before start() and after reset(); library() reloads it on demand.
     */
    private static MobCardLibrary library;
    private static final Map<UUID, View> views = new HashMap<>();
    /**
     * Game tick at which each player's last card_design_sync was served; absent players count as
     * -100.
     */
    private static final Map<UUID, Long> syncRequests = new HashMap<>();

    /**
     * Builds and loads a fresh library before assigning the field, so a load that throws
     * IOException leaves the previous library (or null) in place. publish() runs after the
     * assignment because it reads the field.
     */
    public static synchronized void start() throws IOException {
        MobCardLibrary loaded = new MobCardLibrary(MinigamesPaths.dataRoot().resolve("cards"));
        loaded.load();
        library = loaded;
        publish();
        for (String problem : library.problems()) {
            Minigames.LOG.warn("MWENT card skipped: {}", problem);
        }
    }

    /**
     * Lazy access used by every reader, so a reset() followed by any request reloads from disk.
     */
    private static MobCardLibrary library() throws IOException {
        if (library == null) start();
        return library;
    }

    /**
     * Installs every entry's card, archived ones included, plus the set of archived ids, so
     * archived cards stay resolvable while being marked separately.
     */
    private static void publish() {
        MobCustomCards.install(
                library.entries().stream().map(MobCardLibrary.Entry::card).toList(),
                library.entries().stream()
                        .filter(MobCardLibrary.Entry::archived)
                        .map(entry -> entry.card().id())
                        .collect(Collectors.toSet()));
    }

    public static boolean canEdit(ServerPlayer player) {
        return player.permissions().hasPermission(Permissions.COMMANDS_GAMEMASTER);
    }

    /**
     * Dropping views also invalidates every issued token, so open editors must reopen before their
     * edits are accepted again.
     */
    public static void reset() {
        library = null;
        views.clear();
        syncRequests.clear();
        MobCustomCards.clear();
    }

    /**
     * Removes both the editing session and the sync timestamp for one player.
     */
    public static void forget(UUID player) {
        views.remove(player);
        syncRequests.remove(player);
    }

    /**
     * Read-only snapshot with open=false; the token field is empty unless the player already has a
     * View.
     */
    public static void sync(ServerPlayer player) {
        try {
            sendState(player, false, "");
        } catch (IOException error) {
            notice(player, "card_authoring_io");
        }
    }

    /**
     * Replacing the View issues a new token, which makes any earlier token from this player
     * invalid and resets its throttle.
     */
    public static void open(ServerPlayer player) {
        if (!canEdit(player)) return;
        views.put(player.getUUID(), new View());
        try {
            sendState(player, true, "");
        } catch (IOException error) {
            notice(player, "card_authoring_io");
        }
    }

    private static void notice(ServerPlayer player, String key) {
        JsonObject j = new JsonObject();
        j.addProperty("op", "card_design_notice");
        j.addProperty("key", key);
        Minigames.sendPacket(player, new GamePacket(j.toString()));
    }

    /**
     * Full snapshot sent to one player. editable is recomputed from permissions each time, and
     * each entry carries the revision that the client must send back with a save or archive
     * request. Library loading can throw here, which callers report as card_authoring_io.
     */
    private static void sendState(ServerPlayer player, boolean open, String message) throws IOException {
        JsonObject j = new JsonObject();
        j.addProperty("op", "card_design_state");
        j.addProperty("open", open);
        j.addProperty("editable", canEdit(player));
        j.addProperty("message", message);
        View view = views.get(player.getUUID());
        j.addProperty("token", view == null ? "" : view.token);
        JsonArray records = new JsonArray();
        for (MobCardLibrary.Entry entry : library().entries()) {
            JsonObject data = new JsonObject();
            data.add("card", GameDocument.JSON.toJsonTree(entry.card()));
            data.addProperty("revision", entry.revision());
            data.addProperty("archived", entry.archived());
            records.add(data);
        }
        j.add("entries", records);
        j.addProperty("dnpc", DnpcCardTemplates.available());
        j.addProperty("selected", view == null ? -1 : view.selected);
        JsonArray templates = new JsonArray();
        for (DnpcCardTemplates.Projection template : DnpcCardTemplates.list(player.level().getServer())) {
            JsonObject row = new JsonObject();
            row.addProperty("id", template.id());
            row.addProperty("name", template.name());
            templates.add(row);
        }
        j.add("templates", templates);
        Minigames.sendPacket(player, new GamePacket(j.toString()));
    }

    /**
     * Dispatch order matters. sync and open are handled before the token check, because sync is
     * open to anyone and open does its own permission check. Every other op needs edit permission,
     * a live View and the matching token, and otherwise it is silently ignored.
     */
    public static void receive(ServerPlayer player, JsonObject request) {
        String op = GameServer.text(request, "op");
        if (op.equals("card_design_sync")) {
            long tick = player.level().getGameTime();
            // Sync is limited to one per 40 ticks per player: served at tick 1000, a request at
            // 1030 gives 30 < 40 and is dropped silently, while one at 1040 is served.
            if (tick - syncRequests.getOrDefault(player.getUUID(), -100L) < 40L) return;
            syncRequests.put(player.getUUID(), tick);
            sync(player);
            return;
        }
        if (op.equals("card_design_open")) {
            open(player);
            return;
        }
        View view = views.get(player.getUUID());
        if (!canEdit(player) || view == null
                || !view.token.equals(GameServer.text(request, "token"))) return;
        // Close is not throttled and simply discards the View, so the token stops working.
        if (op.equals("card_design_close")) {
            views.remove(player.getUUID());
            return;
        }
        long now = player.level().getGameTime();
        // The 4-tick throttle applies to every remaining op. last is updated before the work runs,
        // so a request that later fails still consumes the slot.
        if (now - view.last < 4L) {
            notice(player, "vault_wait");
            return;
        }
        view.last = now;
        try {
            if (op.equals("card_design_templates")) {
                JsonObject j = new JsonObject();
                j.addProperty("op", "card_design_templates");
                j.add("templates", GameDocument.JSON.toJsonTree(DnpcCardTemplates.list(player.level().getServer())));
                Minigames.sendPacket(player, new GamePacket(j.toString()));
                return;
            }
            if (op.equals("card_design_template")) {
                DnpcCardTemplates.Projection template = DnpcCardTemplates.read(player.level().getServer(), GameServer.text(request, "id"));
                JsonObject j = new JsonObject();
                j.addProperty("op", "card_design_template");
                j.add("template", GameDocument.JSON.toJsonTree(template));
                Minigames.sendPacket(player, new GamePacket(j.toString()));
                return;
            }
            // Unknown ops end here, after the throttle slot has been spent.
            if (!Set.of("card_design_save", "card_design_archive").contains(op)) return;
            MobCardLibrary source = library();
            // A missing or non-numeric id or revision throws a RuntimeException, which is reported
            // as card_authoring_invalid.
            int id = request.get("id").getAsInt();
            MobCardLibrary.Entry previous = source.get(id);
            long revision = request.get("revision").getAsLong();
            // Archive keeps the stored card unchanged and flips only its archived flag; an unknown
            // id is rejected.
            if (op.equals("card_design_archive")) {
                if (previous == null) throw new IllegalArgumentException("card_authoring_invalid");
                source.save(previous.card(), revision, !previous.archived());
            } else {
                MobCards.Card card = GameDocument.JSON.fromJson(request.get("card"), MobCards.Card.class);
                // A negative id requests a new card: the library allocates the next id, revision
                // becomes -1 and the id is written into the card. For an existing card, the card's
                // own id must equal the requested id.
                if (id < 0) {
                    id = source.next();
                    revision = -1L;
                    card = withId(card, id);
                } else if (card.id() != id) {
                    throw new IllegalArgumentException("card_authoring_invalid");
                }
                // All appearance and origin changes below are made on a copy, which withAuthored
                // then attaches to the card.
                MobAuthoredCard authored = card.authored().copy();
                MobAuthoredCard.Appearance appearance = authored.appearance;
                // A DNPC template requires no custom model and a minecraft: entity that
                // nativeFallback accepts.
                if (!appearance.dnpcTemplate.isEmpty()) {
                    if (card.model() != null || !card.entity().startsWith("minecraft:")
                            || !nativeFallback(card.entity())) {
                        throw new IllegalArgumentException("card_fallback_native");
                    }
                    MobAuthoredCard.Appearance old = previous == null ? null : previous.card().authored().appearance;
                    // The client never supplies DNPC settings, equipment or name. If the template
                    // is unchanged, the stored values are kept; otherwise they are read fresh from
                    // the template, which may throw a reflective or linkage error.
                    if (old != null && old.dnpcTemplate.equals(appearance.dnpcTemplate)) {
                        appearance.dnpcSettings = old.dnpcSettings;
                        appearance.dnpcEquipment = old.dnpcEquipment;
                        appearance.dnpcName = old.dnpcName;
                    } else {
                        DnpcCardTemplates.Projection template = DnpcCardTemplates.read(player.level().getServer(), appearance.dnpcTemplate);
                        appearance.dnpcSettings = template.settings();
                        appearance.dnpcEquipment = template.equipment();
                        appearance.dnpcName = template.name();
                    }
                }
                card = withAuthored(card, authored);
                // A card with an original takes every gameplay field and the rules from that
                // original, resolved against a catalog built from an empty custom list. Only id,
                // entity, item, name, properties, model and authored data come from the edit, and
                // a card naming itself as original is rejected.
                if (authored.original != null) {
                    MobCards.Card original = new MobCardCatalog(List.of()).card(authored.original);
                    if (original.id() == card.id()) throw new IllegalArgumentException("card_authoring_invalid");
                    authored.original = MobCustomCards.identity(original);
                    authored.rules = original.authored().copy().rules;
                    card = new MobCards.Card(card.id(), original.faction(), card.entity(),
                            original.power(), original.effect(), original.amount(), card.item(), original.provision(),
                            original.gold(), original.order(), original.orderAmount(), original.zeal(), original.armor(),
                            original.shield(), card.name(), card.properties(), original.rarity(), card.model(),
                            original.mechanics(), original.spell(), authored);
                }
                MobCardCatalog.validateDefinition(card);
                // Trial catalog made of the current custom cards with this id replaced by the new
                // version. The catalog object is discarded, so only an exception from its
                // constructor affects the outcome.
                ArrayList<MobCards.Card> check = new ArrayList<>(MobCustomCards.cards());
                final int selected = id;
                check.removeIf(c -> c.id() == selected);
                check.add(card);
                new MobCardCatalog(check);
                // Caps the JSON of the whole custom list at 3,500,000 UTF-8 bytes, not just the
                // edited card.
                if (GameDocument.JSON.toJson(check).getBytes(StandardCharsets.UTF_8).length > 3_500_000) {
                    throw new IllegalArgumentException("card_library_full");
                }
                // Saving keeps the previous archived state; new cards start unarchived.
                source.save(card, revision, previous != null && previous.archived());
            }
            // Shared tail for save and archive: republish, refresh dependent systems, then
            // broadcast.
            view.selected = id;
            publish();
            MwentPlayerDecks.catalogChanged();
            CardAcquisition.refreshCatalog();
            // Every online player gets the new state with open=false, and only the author sees the
            // saved message.
            for (ServerPlayer online : player.level().getServer().getPlayerList().getPlayers()) {
                sendState(online, false, online == player ? "card_authoring_saved" : "");
            }
        } catch (IOException error) {
            Minigames.LOG.warn("Could not save MWENT card", error);
            notice(player, "card_authoring_io");
        } catch (ReflectiveOperationException | LinkageError error) {
            notice(player, "card_template_unavailable");
        } catch (RuntimeException invalid) {
            String key = invalid.getMessage();
            notice(player, Set.of("card_authoring_stale", "card_library_full", "card_fallback_native")
                    .contains(key == null ? "" : key) ? key : "card_authoring_invalid");
        }
    }

    /**
     * Accepts a parseable entity id other than minecraft:player that is registered and has default
     * attributes. For example, minecraft:player is always refused, even though it is registered.
     */
    private static boolean nativeFallback(String id) {
        Identifier key = Identifier.tryParse(id);
        return key != null && !id.equals("minecraft:player")
                && BuiltInRegistries.ENTITY_TYPE.containsKey(key)
                && DefaultAttributes.hasSupplier((EntityType<?>) BuiltInRegistries.ENTITY_TYPE.getValue(key));
    }

    /**
     * Copies every component unchanged except the id.
     */
    public static MobCards.Card withId(MobCards.Card c, int id) {
        return new MobCards.Card(id, c.faction(), c.entity(), c.power(), c.effect(),
                c.amount(), c.item(), c.provision(), c.gold(), c.order(), c.orderAmount(),
                c.zeal(), c.armor(), c.shield(), c.name(), c.properties(), c.rarity(),
                c.model(), c.mechanics(), c.spell(), c.authored());
    }

    /**
     * Copies every component unchanged except the authored data.
     */
    public static MobCards.Card withAuthored(MobCards.Card c, MobAuthoredCard a) {
        return new MobCards.Card(c.id(), c.faction(), c.entity(), c.power(), c.effect(),
                c.amount(), c.item(), c.provision(), c.gold(), c.order(), c.orderAmount(),
                c.zeal(), c.armor(), c.shield(), c.name(), c.properties(), c.rarity(),
                c.model(), c.mechanics(), c.spell(), a);
    }

    private MwentCardLibrary() {}
}
