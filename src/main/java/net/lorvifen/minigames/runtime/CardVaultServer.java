/*
 * Keeps a per-player vault view on the server and answers JSON card requests from the client.
 * Opening creates a fresh random token and a revision of 0; later close and withdraw requests must
 * echo that token, and withdrawals must also echo the current revision. Every accepted withdraw,
 * deposit or external change raises the revision and sends a partial "changed" packet, so a
 * request built on an older view gets a full "vault_stale" snapshot instead. Counts persist
 * through CardVault, and withdrawn cards go into the main inventory, with any overflow dropped.
 * LAST_ACTION holds a per-player game time that limits open, creative-deposit and withdraw
 * requests to one per four ticks.
 */
package net.lorvifen.minigames.runtime;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import net.lorvifen.minigames.Minigames;
import net.lorvifen.minigames.cards.CardCounts;
import net.lorvifen.minigames.cards.CardPackOffer;
import net.lorvifen.minigames.item.MinigameItems;
import net.lorvifen.minigames.item.MobCardItem;
import net.lorvifen.minigames.model.GameDocument;
import net.lorvifen.minigames.network.GamePacket;
import net.lorvifen.minigames.table.MwentTableServer;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Prediction;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/// Client-triggered vault withdrawal. Revisions make stale client views harmless.
public final class CardVaultServer {
    /**
     * The token stays fixed for the life of a view, and a new view replaces the old one. The
     * revision starts at 0 and only grows.
     */
    private static final class View { final String token = UUID.randomUUID().toString(); long revision; }
    private static final Map<UUID, View> VIEWS = new HashMap<>();
    /**
     * Game time of each player's last accepted throttled action. The open, inventory-deposit and
     * withdraw paths all share this one stamp.
     */
    private static final Map<UUID, Long> LAST_ACTION = new HashMap<>();
    private CardVaultServer() {}
    /**
     * Drops both in-memory entries for the player and passes the player on to CardVault.forget.
     */
    public static void forget(UUID player) { VIEWS.remove(player); LAST_ACTION.remove(player); CardVault.forget(player); }
    public static void reset() { VIEWS.clear(); LAST_ACTION.clear(); CardVault.reset(); }
    /**
     * Replacing the View gives a new token, so any token the client held before stops matching.
     * The open=true snapshot then carries full counts.
     */
    public static void open(ServerPlayer player) { if (player.isSpectator()) return; VIEWS.put(player.getUUID(), new View()); snapshot(player, true, ""); }

    /**
     * Routing order matters: the collection, inventory-deposit and open requests need no token,
     * and every later branch does.
     */
    public static void receive(ServerPlayer player, JsonObject json) {
        String operation = GameServer.text(json, "op");
        if (operation.equals("cards_collection")) { collection(player, GameServer.text(json, "selected")); return; }
        long gameTime = player.level().getGameTime();
        if (operation.equals("cards_deposit_inventory")) {
            try {
                // The default of -100 lets a player's first action pass. For example, if the last
                // action was at tick 200, tick 203 gives 3 < 4 and is ignored, while tick 204
                // passes. The stamp is written before parsing, so a malformed request still uses
                // up the cooldown.
                if (gameTime - LAST_ACTION.getOrDefault(player.getUUID(), -100L) < 4L) return;
                LAST_ACTION.put(player.getUUID(), gameTime);
                // intValueExact throws on fractions or values outside int range, and a missing
                // field fails here too. Any RuntimeException resends the whole inventory menu,
                // which undoes the client's predicted slot change.
                depositInventory(player, json.get("slot").getAsBigDecimal().intValueExact(), GameServer.text(json, "item"), json.get("count").getAsBigDecimal().intValueExact(), json.get("state").getAsBigDecimal().intValueExact());
            } catch (RuntimeException invalid) { player.inventoryMenu.sendAllDataToRemote(); }
            return;
        }
        if (operation.equals("cards_open")) {
            if (gameTime - LAST_ACTION.getOrDefault(player.getUUID(), -100L) < 4L) return;
            LAST_ACTION.put(player.getUUID(), gameTime); open(player); return;
        }
        View view = VIEWS.get(player.getUUID());
        // A request with no open view or a token mismatch is dropped with no reply.
        if (view == null || !view.token.equals(GameServer.text(json, "token"))) return;
        if (operation.equals("cards_close")) { VIEWS.remove(player.getUUID()); return; }
        // After the close branch, only a withdraw by a living non-spectator goes on.
        if (!operation.equals("cards_withdraw") || player.isSpectator() || !player.isAlive()) return;
        try {
            long revision = json.get("revision").getAsBigDecimal().longValueExact();
            // A stale revision answers with full counts, because snapshot sends every count for
            // "vault_stale".
            if (revision != view.revision) { snapshot(player, false, "vault_stale"); return; }
            // Here the cooldown is only checked, not stamped, and the client is told to wait.
            if (gameTime - LAST_ACTION.getOrDefault(player.getUUID(), -100L) < 4L) { snapshot(player, false, "vault_wait"); return; }
            int count = json.get("count").getAsBigDecimal().intValueExact();
            if (count < 1 || count > 64) throw new IllegalArgumentException("count");
            Identifier id = Identifier.tryParse(GameServer.text(json, "item"));
            if (id == null || !(BuiltInRegistries.ITEM.getValue(id) instanceof MobCardItem)) throw new IllegalArgumentException("item");
            int reserved = MwentTableServer.reserved(player.getUUID(), id.toString());
            // Cards reserved by a table can't be withdrawn. For example, with 5 stored and 3
            // reserved, withdrawing 3 leaves 2 < 3 and is refused, while withdrawing 2 leaves 3
            // and is allowed.
            if (reserved > 0 && CardVault.get(player.level().getServer(), player.getUUID()).count(id.toString()) - count < reserved) { snapshot(player, false, "vault_reserved"); return; }
            // The stamp is set only after every check passes, so a refused withdrawal doesn't
            // start the cooldown.
            LAST_ACTION.put(player.getUUID(), gameTime);
            withdraw(player, (MobCardItem) BuiltInRegistries.ITEM.getValue(id), count);
            // Raising the revision makes any other pending request from the old view stale. The
            // reply carries only the withdrawn id's new count.
            view.revision++;
            snapshot(player, false, "", id.toString());
        } catch (IOException error) { Minigames.LOG.warn("Card withdrawal could not persist", error); snapshot(player, false, "vault_io"); }
        catch (RuntimeException unused) { snapshot(player, false, "vault_invalid"); }
    }

    /**
     * Debits the vault first, then fills the inventory and drops what is left. If the drop fails,
     * only the undelivered remainder is credited back. For example, when 10 are withdrawn, 6 fit
     * and the drop fails, the vault goes -10 then +4 before the IOException.
     */
    public static void withdraw(ServerPlayer player, MobCardItem item, int count) throws IOException {
        if (count < 1 || count > 64 || player.isSpectator() || !player.isAlive()) throw new IllegalArgumentException("withdraw");
        String id = BuiltInRegistries.ITEM.getKey(item).toString();
        CardVault.change(player.level().getServer(), player.getUUID(), id, -count);
        ItemStack stack = new ItemStack(item, count);
        insert(player, stack);
        if (!stack.isEmpty() && player.drop(stack, false, Prediction.SERVER_ONLY) == null) {
            CardVault.change(player.level().getServer(), player.getUUID(), id, stack.getCount());
            throw new IOException("Could not drop remaining cards");
        }
        player.getInventory().setChanged(); player.containerMenu.broadcastChanges();
    }
    /**
     * Mutates the given stack and leaves any remainder in it. It makes two passes over slots 0–35:
     * the first tops up matching stacks and the second fills empty slots. For example, 20 cards
     * with an existing stack of 60 (cap 64) move 4, and the remaining 16 go to the first empty
     * slot.
     */
    public static void insert(ServerPlayer player, ItemStack stack) {
        Inventory inventory = player.getInventory();
        for (int slot = 0; slot < 36 && !stack.isEmpty(); slot++) {
            ItemStack existing = inventory.getItem(slot);
            if (existing.isEmpty() || !ItemStack.isSameItemSameComponents(existing, stack)) continue;
            // The room in a slot is the smaller of the item's and the inventory's stack limits,
            // minus what the slot already holds.
            int move = Math.min(stack.getCount(), Math.min(existing.getMaxStackSize(), inventory.getMaxStackSize()) - existing.getCount());
            if (move > 0) { existing.grow(move); stack.shrink(move); }
        }
        for (int slot = 0; slot < 36 && !stack.isEmpty(); slot++) if (inventory.getItem(slot).isEmpty()) inventory.setItem(slot, stack.split(Math.min(stack.getCount(), Math.min(stack.getMaxStackSize(), inventory.getMaxStackSize()))));
    }

    /**
     * Used when the vault changes from elsewhere. It does nothing unless a view is open, raises
     * the revision, and sends the current count for each listed id only.
     */
    public static void changed(ServerPlayer player, Collection<String> changed) {
        View view = VIEWS.get(player.getUUID());
        if (view == null) return;
        view.revision++;
        try {
            JsonObject out = new JsonObject();
            out.addProperty("op", "cards");
            out.addProperty("open", false);
            out.addProperty("token", view.token);
            out.addProperty("revision", view.revision);
            out.addProperty("message", "");
            JsonObject delta = new JsonObject(); CardCounts counts = CardVault.get(player.level().getServer(), player.getUUID());
            for (String id : changed) delta.addProperty(id, counts.count(id));
            out.add("changed", delta);
            net.lorvifen.minigames.Minigames.sendPacket(player, new net.lorvifen.minigames.network.GamePacket(out.toString()));
        } catch (IOException error) { net.lorvifen.minigames.Minigames.LOG.warn("Card reward snapshot could not load", error); }
    }

    /**
     * Credits the whole stack to the vault, then empties it in place. If persistence throws, the
     * exception comes before shrink, so the stack is left unchanged and false is returned.
     */
    public static boolean deposit(ServerPlayer player, ItemStack source) {
        if (!(source.getItem() instanceof MobCardItem) || source.isEmpty() || player.isSpectator() || !player.isAlive()) return false;
        try {
            String item = BuiltInRegistries.ITEM.getKey(source.getItem()).toString();
            int count = source.getCount();
            CardVault.change(player.level().getServer(), player.getUUID(), item, count);
            source.shrink(count); player.getInventory().setChanged(); player.containerMenu.broadcastChanges();
            View view = VIEWS.get(player.getUUID());
            if (view != null) {
                view.revision++;
                snapshot(player, false, "", item);
            }
            player.sendOverlayMessage(Component.translatable("ui.lorvifen_minigames.vault_deposited", count));
            return true;
        } catch (IOException | IllegalArgumentException error) {
            net.lorvifen.minigames.Minigames.LOG.warn("Card deposit could not persist", error);
            player.sendSystemMessage(Component.translatable("ui.lorvifen_minigames.vault_io"));
            return false;
        }
    }

    /**
     * Creative-mode shortcut. The player's own inventory menu must be open with nothing carried,
     * and the client's stateId, slot index, item id and count must all match the server's. This
     * way a request built on an outdated menu state changes nothing.
     */
    public static boolean depositInventory(ServerPlayer player, int index, String item, int count, int stateId) {
        InventoryMenu menu = player.inventoryMenu;
        if (!player.getAbilities().instabuild || player.containerMenu != menu || player.isSpectator() || !player.isAlive() || !menu.getCarried().isEmpty() || stateId != menu.getStateId() || index < 0 || index >= menu.slots.size()) return false;
        Slot slot = menu.getSlot(index);
        ItemStack source = slot.getItem();
        if (slot.container != player.getInventory() || !slot.allowModification(player) || source.isEmpty() || source.getCount() != count || !BuiltInRegistries.ITEM.getKey(source.getItem()).toString().equals(item)) return false;
        if (!deposit(player, source)) return false;
        // The slot is cleared after deposit has already shrunk the stack, and then the menu is
        // rebroadcast.
        slot.set(ItemStack.EMPTY);
        menu.broadcastChanges();
        return true;
    }
    private static void snapshot(ServerPlayer player, boolean open, String message) { snapshot(player, open, message, null); }
    /**
     * A full "counts" object is sent on open or when stale. Otherwise a "changed" object holds at
     * most the one given id, and is empty for pure status messages such as "vault_wait".
     * pending_pack reports whether a resumable pack opening is still incomplete.
     */
    private static void snapshot(ServerPlayer player, boolean open, String message, String changed) {
        View view = VIEWS.get(player.getUUID()); if (view == null) return;
        try {
            JsonObject out = new JsonObject(); out.addProperty("op", "cards"); out.addProperty("open", open);
            out.addProperty("token", view.token); out.addProperty("revision", view.revision); out.addProperty("message", message);
            JsonObject counts = new JsonObject();
            CardCounts stored = CardVault.get(player.level().getServer(), player.getUUID());
            CardPackOffer pending = CardPackOpenings.resumable(player.level().getServer(), player.getUUID());
            out.addProperty("pending_pack", pending != null && !pending.completed);
            if (open || message.equals("vault_stale")) stored.snapshot().forEach(counts::addProperty);
            else {
                if (changed != null) counts.addProperty(changed, stored.count(changed));
                out.add("changed", counts); net.lorvifen.minigames.Minigames.sendPacket(player, new net.lorvifen.minigames.network.GamePacket(out.toString())); return;
            }
            out.add("counts", counts); net.lorvifen.minigames.Minigames.sendPacket(player, new net.lorvifen.minigames.network.GamePacket(out.toString()));
        } catch (IOException error) { net.lorvifen.minigames.Minigames.LOG.warn("Card vault could not load", error); player.sendSystemMessage(Component.translatable("ui.lorvifen_minigames.vault_io")); }
    }

    /**
     * Reports vault counts plus every card stack across the inventory's whole container. The
     * TreeMap sorts the ids. "selected" is echoed only when it names a registered print.
     */
    private static void collection(ServerPlayer player, String selected) {
        try {
            TreeMap<String, Integer> counts = new TreeMap<>(CardVault.get(player.level().getServer(), player.getUUID()).snapshot());
            for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) collect(counts, player.getInventory().getItem(slot));
            JsonObject out = new JsonObject(); out.addProperty("op", "collection");
            if (registeredCard(selected)) out.addProperty("selected", selected);
            out.add("counts", GameDocument.JSON.toJsonTree(counts));
            Minigames.sendPacket(player, new GamePacket(out.toString()));
        } catch (IOException error) { player.sendSystemMessage(Component.translatable("ui.lorvifen_minigames.vault_io")); }
    }

    /**
     * Compares the namespaced id against each print key with the mod's namespace prepended.
     */
    private static boolean registeredCard(String id) { return MinigameItems.PRINTS.stream().anyMatch(entry -> ("lorvifen_minigames:" + entry.key()).equals(id)); }

    private static void collect(Map<String, Integer> counts, ItemStack stack) {
        if (!(stack.getItem() instanceof MobCardItem)) return;
        String id = BuiltInRegistries.ITEM.getKey(stack.getItem()).toString();
        // The addition is done in long and capped at Integer.MAX_VALUE, so totals can't wrap
        // negative.
        counts.merge(id, stack.getCount(), (a, b) -> (int) Math.min(Integer.MAX_VALUE, (long) a + b));
    }
}
