/*
 * Keeps the vault, collection and deck library pages as cached screens, and remembers the screen
 * that was open before the browser started. show() takes a page name and a packet. It either
 * passes the packet to the cached screen for that name or builds a new screen, then displays it.
 * open() only sends a request through MinigamesClient and never changes the screen itself. add()
 * registers a page under its name and builds the shared toolbar: player navigation, an optional
 * save icon and the page tabs. close() releases the pages and restores the remembered screen.
 */
package net.lorvifen.minigames.client;

import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

final class CardBrowserUi {
  /**
   * PAGES maps a page name to its screen. origin is the screen shown before the first page; it is
   * passed to the collection and deck screens and restored by close().
   */
  private static final Map<String, Screen> PAGES = new HashMap<>();
  private static Screen origin;
  private static final int SAVE_X = 68;
  private static final int TABS_X = 96;

  static boolean owns(Screen screen) {
    return screen instanceof CardVaultScreen || screen instanceof MobCollectionScreen || screen instanceof MobPlayerDeckScreen;
  }

  static void show(String page, JsonObject packet) {
    Minecraft mc = Minecraft.getInstance();
    // The cache is reset and origin captured only when the current screen is not a browser page.
    // Moving between pages therefore keeps the original screen instead of recording another page
    // as origin.
    if (!owns(mc.gui.screen())) { PAGES.clear(); origin = mc.gui.screen(); }
    // The instanceof chain hands the packet to an existing screen in place; a null entry falls
    // through to the switch. Unknown names build a deck screen, so show("x", p) stores a
    // MobPlayerDeckScreen under "x".
    Screen target = PAGES.get(page);
    if (target instanceof CardVaultScreen vault) vault.receive(packet);
    else if (target instanceof MobCollectionScreen collection) collection.receive(packet);
    else if (target instanceof MobPlayerDeckScreen decks) decks.receive(packet);
    else target = switch (page) {
      case "vault" -> new CardVaultScreen(packet);
      case "collection" -> new MobCollectionScreen(origin, packet);
      case "decks" -> new MobPlayerDeckScreen(origin, packet);
      default -> new MobPlayerDeckScreen(origin, packet);
    };
    PAGES.put(page, target);
    // setScreen is called only when the target differs, so a refresh packet for the page already
    // shown does not set it again.
    if (mc.gui.screen() != target) mc.gui.setScreen(target);
  }

  static void open(String page) {
    // Any page other than vault or collection requests decks_open.
    MinigamesClient.request(switch (page) {
      case "vault" -> "cards_open";
      case "collection" -> "cards_collection";
      default -> "decks_open";
    });
  }

  static void close() {
    // Vault and deck screens get release() before the cache is emptied.
    for (Screen page : PAGES.values()) {
      if (page instanceof CardVaultScreen vault) vault.release();
      if (page instanceof MobPlayerDeckScreen decks) decks.release();
    }
    // origin is read before being nulled so it can still be restored afterwards. A
    // GameRuntimeScreen origin also receives a deck_refresh input once it is shown again.
    Screen back = origin;
    PAGES.clear();
    origin = null;
    GameEditorNavigation.clear();
    Minecraft.getInstance().gui.setScreen(back);
    if (back instanceof GameRuntimeScreen runtime) runtime.input("deck_refresh", 0);
  }

  /**
   * Drops the cache and origin without releasing pages or changing the screen.
   */
  static void clear() { PAGES.clear(); origin = null; }

  static void add(ScaledGameScreen owner, String selected) {
    add(owner, selected, null, false);
  }

  /**
   * Registering owner under selected makes a later show() for that name reuse it. Navigation
   * buttons at x 16 get the back icon and the others get forward. Returns the save button, or null
   * when save is null.
   */
  static Button add(ScaledGameScreen owner, String selected, Runnable save, boolean canSave) {
    PAGES.put(selected, owner);
    DrmEditorUi.addPlayerNavigation(owner, (bx, by, bw, blabel, action) -> {
      var button = owner.addControl(new DrmEditorUi.SkinButton(bx, by, bw, Component.literal(blabel), action,
          bx == 16 ? GameUiSkin.ToolbarIcon.BACK : GameUiSkin.ToolbarIcon.FORWARD));
      owner.hover.addRegion(bx, by, bw, 20, () -> blabel, () -> "");
      return button;
    }, () -> true);
    Button saveButton = save == null ? null : icon(owner, SAVE_X, "save", GameUiSkin.ToolbarIcon.SAVE, save, canSave);
    // Tabs run right from TABS_X, each as wide as its label plus 24, with 8 px gaps. For example,
    // three 40 px labels put tabs at x 96, 168 and 240.
    int x = TABS_X;
    for (String page : List.of("vault", "collection", "decks")) {
      String key = page.equals("vault") ? "vault_title" : page.equals("collection") ? "collection_title" : "deck_library";
      Component label = owner.text(key);
      int width = owner.uiFont().width(label) + 24;
      owner.addControl(new DrmEditorUi.PageButton(x, 16, width, label, page.equals(selected), b -> open(page)));
      x += width + 8;
    }
    // The authoring button follows the last tab and is added only when MwentCardClient.editable is
    // set.
    if (MwentCardClient.editable) {
      Component label = owner.text("card_authoring_title");
      owner.addControl(new DrmEditorUi.SkinButton(x, 16, owner.uiFont().width(label) + 20, label, b -> MwentCardClient.open()));
    }
    return saveButton;
  }

  /**
   * Builds a 20×20 toolbar icon at y 16 whose hover text is the translated key; active controls
   * whether it can be pressed.
   */
  private static Button icon(ScaledGameScreen owner, int x, String key, GameUiSkin.ToolbarIcon icon, Runnable action, boolean active) {
    DrmEditorUi.SkinButton button = owner.addControl(new DrmEditorUi.SkinButton(x, 16, 20, owner.text(key), b -> {
      if (action != null) action.run();
    }, icon));
    button.active = active;
    owner.hover.addRegion(x, 16, 20, 20, () -> owner.text(key).getString(), () -> "");
    return button;
  }

  static void frame(GuiGraphicsExtractor g, int width) {
    GameEditorTopbar.drawDivider(g, width);
  }
  private CardBrowserUi() {}
}
