/*
 * Handles pack packets from clients and the use of pack items. receive dispatches on op: sync,
 * resume, choose and next are open to every player, while list, load, save and give must first
 * pass the editor check. An opening is rolled by CardPackDraw, stored per player through
 * CardPackOpenings and answered with a packs_opened packet. choose and next reload that stored
 * record and check its token, so each step acts on the one saved opening. Failures are sent back
 * as packs_notice packets instead of escaping.
 */
package net.lorvifen.minigames.runtime;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.file.NoSuchFileException;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;
import java.util.UUID;

import net.lorvifen.minigames.Minigames;
import net.lorvifen.minigames.cards.CardPack;
import net.lorvifen.minigames.cards.CardPackDraw;
import net.lorvifen.minigames.cards.CardPackOffer;
import net.lorvifen.minigames.item.CardPackItem;
import net.lorvifen.minigames.item.MinigameItems;
import net.lorvifen.minigames.item.MobCardItem;
import net.lorvifen.minigames.item.PackItemData;
import net.lorvifen.minigames.model.MobCardRarity;
import net.lorvifen.minigames.network.GamePacket;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.Permissions;
import net.minecraft.util.Prediction;
import net.minecraft.world.item.ItemStack;

/**
 * Pack editor requests (gamemasters only) and pack openings. An opening is rolled when a pack item
 * is used and kept in CardPackOpenings until the next one; its cards go to the vault once it is
 * complete (at once for fixed packs, after packs_choose otherwise). An unfinished opening blocks new
 * ones and is sent again instead.
 */
public final class CardPackServer {
    /**
     * One generator is shared by every roll in open and every expansion in resume.
     */
    private static final Random RANDOM = new Random();

    public static void receive(ServerPlayer player, JsonObject json) {
        String op = GameServer.text(json, "op"), id = GameServer.text(json, "id");
        try {
            switch (op) {
                case "packs_sync" -> send(player, names());
                case "packs_resume" -> resume(player);
                // intValueExact throws for a fraction such as 1.5 or a value outside int, and a
                // missing index makes get return null; both end in the RuntimeException branch as
                // pack_invalid, so no index is rounded.
                case "packs_choose" -> choose(player, GameServer.text(json, "token"), json.get("index").getAsBigDecimal().intValueExact());
                case "packs_next" -> next(player, GameServer.text(json, "token"));
                case "packs_list" -> {
                    if (!editor(player)) return;
                    JsonObject out = packet("packs_list"); out.add("names", CardPackStore.names()); send(player, out);
                }
                case "packs_load" -> {
                    if (!editor(player)) return;
                    JsonObject out = packet("packs_document"); out.add("pack", CardPack.JSON.toJsonTree(CardPackStore.load(id))); send(player, out);
                }
                case "packs_save" -> {
                    if (!editor(player)) return;
                    // The nested pack object is turned back into text for CardPack.read;
                    // CardPackStore.save validates the pack again before it writes.
                    CardPack pack = CardPack.read(json.get("pack").toString());
                    CardPackStore.save(pack);
                    notice(player, "pack_saved", pack.id);
                    // Every player's pack item names follow the saved name.
                    JsonObject names = names();
                    for (ServerPlayer online : player.level().getServer().getPlayerList().getPlayers()) send(online, names);
                }
                case "packs_give" -> {
                    if (!editor(player)) return;
                    CardPack pack = CardPackStore.load(id);
                    ItemStack stack = new ItemStack(MinigameItems.item("pack_" + pack.skin));
                    PackItemData.set(stack, pack.id);
                    CardVaultServer.insert(player, stack);
                    // Whatever CardVaultServer.insert leaves in the stack is dropped by the
                    // player, so the given pack is not lost.
                    if (!stack.isEmpty()) player.drop(stack, false, Prediction.SERVER_ONLY);
                    player.getInventory().setChanged(); player.containerMenu.broadcastChanges();
                    notice(player, "pack_given", pack.id);
                }
                // Unknown ops are ignored without a notice.
                default -> { }
            }
        } catch (NoSuchFileException missing) { notice(player, "pack_missing", id); }
        catch (IOException error) { Minigames.LOG.warn("Card pack request failed", error); notice(player, "pack_io", op); }
        catch (RuntimeException invalid) { notice(player, "pack_invalid", invalid.getMessage() == null ? op : invalid.getMessage()); }
    }

    /**
     * Opens one pack from stack (the held pack item): rolls it, saves the opening and takes the item.
     * Returns whether the item was used. With an unfinished opening pending, that one is resumed instead.
     */
    public static boolean open(ServerPlayer player, ItemStack stack) {
        MinecraftServer server = player.level().getServer();
        UUID uuid = player.getUUID();
        try {
            CardPackOffer pending = CardPackOpenings.resumable(server, uuid);
            // A pending unfinished opening comes first: it is resent as resumed, and returning
            // false leaves the used item untouched, whatever stack was passed.
            if (pending != null && !pending.completed) { opened(player, pending, true); return false; }
            if (!(stack.getItem() instanceof CardPackItem item) || stack.isEmpty()) return false;
            // The pack id comes from the item's data and falls back to pack_<skin> of that item;
            // CardPackServer::rarity is passed to the draw as its item-to-rarity lookup.
            CardPackOffer offer = CardPackDraw.roll(CardPackStore.load(PackItemData.id(stack, "pack_" + item.skin)), RANDOM, CardPackServer::rarity);
            if (offer.completed) {
                // The cards are granted before the pack is taken, so a failed save keeps the pack.
                grant(player, offer);
                stack.shrink(1);
                // This record only serves a later resume or next, so a failed save is just logged:
                // the cards and the item change have already happened.
                try { CardPackOpenings.save(server, uuid, offer); }
                catch (IOException error) { Minigames.LOG.warn("Finished card pack opening could not be kept", error); }
            } else {
                // For a choice pack the save runs before the shrink, so if it throws,
                // receive-style handling below reports pack_io and the player keeps the pack.
                CardPackOpenings.save(server, uuid, offer);
                stack.shrink(1);
            }
            player.getInventory().setChanged(); player.containerMenu.broadcastChanges();
            opened(player, offer, false);
            return true;
        } catch (NoSuchFileException missing) { notice(player, "pack_missing", missing.getMessage()); }
        catch (IOException error) { Minigames.LOG.warn("Card pack could not open", error); notice(player, "pack_io", "open"); }
        catch (RuntimeException invalid) { notice(player, "pack_invalid", invalid.getMessage() == null ? "open" : invalid.getMessage()); }
        // Every caught failure ends here, and the item counts as unused.
        return false;
    }

    private static void resume(ServerPlayer player) throws IOException {
        MinecraftServer server = player.level().getServer();
        CardPackOffer pending = CardPackOpenings.resumable(server, player.getUUID());
        // A finished record counts as nothing to resume, just like a missing one.
        if (pending == null || pending.completed) { notice(player, "pack_none", ""); return; }
        // A pack edited to allow three options since the roll gets its third one now.
        boolean expanded = false;
        // Expansion failures, including a pack deleted since the roll, are only logged at debug
        // level, and the stored opening is resent as it is.
        try {
            expanded = CardPackDraw.expand(pending, CardPackStore.load(pending.packId), RANDOM, CardPackServer::rarity);
        } catch (IOException | RuntimeException gone) { Minigames.LOG.debug("Pack {} not expanded", pending.packId); }
        // Only a changed record is rewritten; if that write fails, the IOException reaches receive
        // as pack_io and nothing is sent.
        if (expanded) CardPackOpenings.save(server, player.getUUID(), pending);
        opened(player, pending, true);
    }

    private static void choose(ServerPlayer player, String token, int index) throws IOException {
        MinecraftServer server = player.level().getServer();
        CardPackOffer offer = CardPackOpenings.resumable(server, player.getUUID());
        // The token ties the choice to the stored opening, so a stale or repeated click, an
        // already finished opening or an index outside options (for three options, anything but 0
        // to 2) is refused as pack_choice.
        if (offer == null || !offer.token.equals(token) || offer.completed || index < 0 || index >= offer.options.size())
            throw new IllegalArgumentException("pack_choice");
        offer.selected = index;
        offer.completed = true;
        // Cards are granted before the completed record is saved, and the catch below undoes the
        // grant if that save fails.
        grant(player, offer);
        try { CardPackOpenings.save(server, player.getUUID(), offer); }
        catch (IOException error) {
            // Takes the cards back, so the still unfinished opening cannot grant them twice.
            TreeMap<String, Integer> back = new TreeMap<>();
            // Each count is negated, so 2 of an item becomes -2, and the same vault change removes
            // what grant added.
            offer.rewards().forEach((item, count) -> back.put(item, -count));
            CardVault.change(server, player.getUUID(), back);
            CardVaultServer.changed(player, back.keySet());
            // The error is rethrown after the rollback, so receive reports pack_io.
            throw error;
        }
        JsonObject out = packet("packs_chosen");
        out.add("offer", CardPack.JSON.toJsonTree(offer));
        // remaining counts the packs of the same id still in the inventory.
        out.addProperty("remaining", remaining(player, offer.packId));
        send(player, out);
    }

    /** Opens the next pack of the same id from the inventory once the current opening is finished. */
    private static void next(ServerPlayer player, String token) throws IOException {
        CardPackOffer last = CardPackOpenings.resumable(player.level().getServer(), player.getUUID());
        // Only a finished opening with the matching token may move on; anything else is refused as
        // pack_next.
        if (last == null || !last.token.equals(token) || !last.completed) throw new IllegalArgumentException("pack_next");
        for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
            ItemStack stack = player.getInventory().getItem(slot);
            // The first matching slot is handed to open, which checks again for a pending opening
            // and sends packs_opened itself.
            if (same(stack, last.packId)) { open(player, stack); return; }
        }
        // No pack of that id is left, and the notice carries the pack id.
        notice(player, "pack_none", last.packId);
    }

    private static void grant(ServerPlayer player, CardPackOffer offer) throws IOException {
        // A single vault change adds every item-to-count reward, then the client is told which
        // items changed.
        Map<String, Integer> rewards = offer.rewards();
        CardVault.change(player.level().getServer(), player.getUUID(), rewards);
        CardVaultServer.changed(player, rewards.keySet());
    }

    /** Packs of this id the player still carries. */
    private static int remaining(ServerPlayer player, String packId) {
        int count = 0;
        for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
            ItemStack stack = player.getInventory().getItem(slot);
            // Counts are summed across slots, so slots holding 3 and 5 give 8.
            if (same(stack, packId)) count += stack.getCount();
        }
        return count;
    }

    private static boolean same(ItemStack stack, String packId) {
        // A pack item with no stored id counts as its skin's built-in pack_<skin>, the same
        // fallback that open uses.
        return !stack.isEmpty() && stack.getItem() instanceof CardPackItem item && PackItemData.id(stack, "pack_" + item.skin).equals(packId);
    }

    /** Rarity ordinal of a card item (common 0 to legendary 3); anything else counts as common. */
    private static int rarity(String item) {
        // tryParse gives null for an unparsable id instead of throwing, so a malformed id can
        // never abort a roll.
        Identifier id = Identifier.tryParse(item);
        return id != null && BuiltInRegistries.ITEM.getValue(id) instanceof MobCardItem card
                ? MobCardRarity.of(card.definition().rarity()).ordinal() : 0;
    }

    private static void opened(ServerPlayer player, CardPackOffer offer, boolean resumed) {
        JsonObject out = packet("packs_opened");
        out.add("offer", CardPack.JSON.toJsonTree(offer));
        out.addProperty("remaining", remaining(player, offer.packId));
        // The client treats the mere presence of resumed as a resume, so a fresh opening leaves it out.
        if (resumed) out.addProperty("resumed", true);
        send(player, out);
    }

    private static JsonObject names() throws IOException {
        // CardPackStore.names returns a deep copy of its cache, so adding it to this packet cannot
        // change the cached map.
        JsonObject out = packet("packs_names"); out.add("names", CardPackStore.names()); return out;
    }

    private static boolean editor(ServerPlayer player) {
        // Gamemaster command permission is required; any other player gets pack_permission, and
        // the caller returns without acting.
        if (player.permissions().hasPermission(Permissions.COMMANDS_GAMEMASTER)) return true;
        notice(player, "pack_permission", ""); return false;
    }

    private static void notice(ServerPlayer player, String key, String detail) {
        // A null detail is sent as an empty string, so every notice carries both a key and a
        // detail.
        JsonObject out = packet("packs_notice"); out.addProperty("key", key); out.addProperty("detail", detail == null ? "" : detail); send(player, out);
    }

    private static JsonObject packet(String op) { JsonObject out = new JsonObject(); out.addProperty("op", op); return out; }

    /**
     * Every reply goes out as a GamePacket that carries the JSON text.
     */
    private static void send(ServerPlayer player, JsonObject json) { Minigames.sendPacket(player, new GamePacket(json.toString())); }

    private CardPackServer() {}
}
