/*
 * Client hooks for the card vault. A key binding, V by default, asks the server to open the vault.
 * The class also sends a deposit request for a creative inventory slot and shows the print of a
 * held card. tick() must run every client tick: it drains key presses and resets cached pack and
 * design data whenever the player instance changes.
 */
package net.lorvifen.minigames.client;

import com.google.gson.JsonObject;

import net.lorvifen.minigames.item.CardPackNames;
import net.lorvifen.minigames.item.MinigameItems;
import net.lorvifen.minigames.item.MobCardItem;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.inventory.Slot;
import org.lwjgl.sdl.SDLScancode;

public final class CardVaultClient {
  public static final KeyMapping KEY = new KeyMapping("key.lorvifen_minigames.cards", SDLScancode.SDL_SCANCODE_V, KeyMapping.Category.register(Identifier.fromNamespaceAndPath("lorvifen_minigames", "cards")));
  /**
   * The last player instance seen, compared by identity in tick().
   */
  private static Object connection;
  /** Asks the server to deposit the item in the given creative inventory slot. */
  public static void depositCreativeSlot(Slot slot) {
    // Nothing is sent without a local player. The request carries the menu state id, item id and
    // count alongside the slot index.
    LocalPlayer player = Minecraft.getInstance().player; if (player == null) return;
    JsonObject request = new JsonObject(); request.addProperty("op", "cards_deposit_inventory"); request.addProperty("slot", slot.index); request.addProperty("state", player.inventoryMenu.getStateId()); request.addProperty("item", BuiltInRegistries.ITEM.getKey(slot.getItem().getItem()).toString()); request.addProperty("count", slot.getItem().getCount()); MinigamesClient.send(request);
  }
  /**
   * Works only with no screen open. Returns true only when the main-hand item is a MobCardItem
   * whose definition was passed to inspectPrint.
   */
  public static boolean inspectHeld() { Minecraft mc = Minecraft.getInstance(); if (mc.player == null || mc.gui.screen() != null) return false; if (mc.player.getMainHandItem().getItem() instanceof MobCardItem card) { MinigameItems.inspectPrint.accept(card.definition(), card.animated); return true; } return false; }
  public static void tick() {
    // A different player instance, including a change to null, resets pack names and the design
    // client. Sync requests are sent only when a player exists.
    Minecraft mc=Minecraft.getInstance(); if (mc.player != connection) { connection = mc.player; CardPackNames.reset(); MwentCardClient.reset(); if (mc.player != null) { MinigamesClient.request("packs_sync"); MinigamesClient.request("card_design_sync"); } }
    while (KEY.consumeClick()) if (mc.player != null && mc.gui.screen() == null) MinigamesClient.request("cards_open");
  }
  private CardVaultClient() {}
}
