/*
 * Edits one card draft, held as a Gson JsonObject, and rebuilds every widget from that draft
 * whenever anything changes. Form widgets register BooleanSupplier bindings that copy their text
 * back into the JSON. sync() runs all of them, and almost every action calls it first and stops if
 * any binding fails, so a rebuild never throws away text the user is still fixing. The left panel
 * lists library cards, the middle panel lists rules on the effects tab, and the right panel holds
 * the form, sometimes split into an entry list and a detail column. Save, archive and template
 * requests go out through MinigamesClient and set busy until libraryChanged or notice clears it,
 * while drawBody deserializes the draft every frame to draw a live preview.
 */
package net.lorvifen.minigames.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import net.lorvifen.minigames.Minigames;
import net.lorvifen.minigames.item.MobCardText;
import net.lorvifen.minigames.model.GameDocument;
import net.lorvifen.minigames.model.MobAdvancedCard;
import net.lorvifen.minigames.model.MobAuthoredCard;
import net.lorvifen.minigames.model.MobCardCatalog;
import net.lorvifen.minigames.model.MobCardMechanics;
import net.lorvifen.minigames.model.MobCards;
import net.lorvifen.minigames.model.MobCustomCards;
import net.lorvifen.minigames.model.MobMachineAppearance;
import net.lorvifen.minigames.model.MobModelReference;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.item.ItemStack;
import org.lwjgl.sdl.SDLKeycode;
import org.lwjgl.sdl.SDLScancode;

/** Screen for authoring custom mob battle cards. */
final class CardDesignerScreen extends ScaledGameScreen {
  /**
   * Screen restored by onClose once nothing is pending and every binding is valid.
   */
  private final Screen parent;
  /**
   * Owns the left, middle and right panel boxes; its divider drags trigger a rebuild because every
   * widget position comes from these boxes.
   */
  private final CardDesignerPanels panels = new CardDesignerPanels();
  /**
   * Scrolls the right-hand form; moving it only repositions existing widgets through the form
   * viewport rather than rebuilding.
   */
  private final MobScrollArea formScroll = new MobScrollArea();
  /**
   * Scrolls the library list; buildLibrary creates widgets only for visible rows, so any offset
   * change needs a rebuild.
   */
  private final MobScrollArea cardsScroll = new MobScrollArea();
  private final MobScrollArea rulesScroll = new MobScrollArea();
  /**
   * Scrolls the entry list column, which exists only when splitList() is true.
   */
  private final MobScrollArea listScroll = new MobScrollArea();
  /**
   * Drag-to-reorder state shared by the rule list and the entry lists; each build re-registers its
   * zones after beginLayout.
   */
  private final CardEditorListDrag rowDrag = new CardEditorListDrag();
  /**
   * Viewport for the entry list column; null unless the current tab splits the form.
   */
  private EditorFormViewport listForm;
  private MobBattleControls.Box formBox;
  /**
   * Null whenever the form is not split, which drawBody uses to decide whether to draw the column
   * divider.
   */
  private MobBattleControls.Box listBox;
  /**
   * Identity set of widgets placed in the list column; clickLogical only delivers clicks to them
   * when the pointer is inside that viewport.
   */
  private final Set<AbstractWidget> inList = Collections.newSetFromMap(new IdentityHashMap<>());
  /**
   * JSON form of a MobCards.Card with an "authored" subtree; widgets and bindings hold references
   * to its nested objects and mutate them in place.
   */
  private JsonObject draft;
  /**
   * Id of the loaded card, or -1 for a new unsaved draft; writable() treats -1 as editable.
   */
  private int selected = -1;
  /**
   * Library revision of the loaded card, sent with save and archive requests; -1 when the card has
   * no library entry.
   */
  private long revision = -1L;
  /**
   * Active top tab key; build() dispatches on it to choose which form to draw.
   */
  private String tab = "basic";
  /**
   * Library search text; it survives rebuilds because the search box is recreated with this value
   * each time.
   */
  private String query = "";
  /**
   * Library filter, one of "custom", "builtin" or "archived".
   */
  private String source = "custom";
  /**
   * Index into rules() of the rule being edited, or -1 to show the card-level effect fields
   * instead.
   */
  private int ruleIndex = -1;
  /**
   * Last card that deserialized successfully; drawBody keeps showing it while the current draft
   * fails to parse.
   */
  private MobCards.Card preview;
  /**
   * Layout cursor for the form; row(), heading() and the form builders advance it as they place
   * content.
   */
  private int y;
  /**
   * Write-back closures for the current build; each returns false when its text cannot be stored.
   */
  private final List<BooleanSupplier> bindings = new ArrayList<>();
  /**
   * Identity set of form widgets; clicks reach them only inside the form viewport.
   */
  private final Set<AbstractWidget> inForm = Collections.newSetFromMap(new IdentityHashMap<>());
  /**
   * Checked rules, by identity, because a copied rule can equal another by value while still being
   * a separate row.
   */
  private final Set<JsonElement> checked = Collections.newSetFromMap(new IdentityHashMap<>());
  /**
   * Per-array selected entry, keyed by array identity; editEntries resets a value when it is no
   * longer in its array.
   */
  private final Map<JsonArray, JsonElement> activeRows = new IdentityHashMap<>();
  /**
   * When true, rules() points at the advanced chapters array instead of the rules array.
   */
  private boolean chapterRules;
  private String effectTab = "general";
  /**
   * Form scroll offset remembered for each effect sub-tab, restored when the user returns to it.
   */
  private final Map<String, Integer> effectOffsets = new HashMap<>();
  /**
   * Checked entries of the condition, operation, keyword and tag lists, compared by identity.
   */
  private final Set<JsonElement> arrayChecked = Collections.newSetFromMap(new IdentityHashMap<>());
  private EditorFormViewport form;
  /**
   * Hover start times passed to ControlText.hoverStart, keyed by equipment slot name or "picker:"
   * plus a field key.
   */
  private final Map<String, Long> itemHovers = new HashMap<>();
  /**
   * Multi-line description editor for the current build; null on tabs that do not show it.
   */
  private CardDescriptionField descriptionField;
  /**
   * Translation key or server message shown in the footer; blank means drawBody picks a state key.
   */
  private String status = "";
  /**
   * Set while build() runs so that a rebuild requested during layout is ignored.
   */
  private boolean building;
  /**
   * Set while a save or archive request is outstanding; it disables the toolbar and form and
   * blocks closing the screen.
   */
  private boolean busy;
  /**
   * Marks edits made since the last load or reset, shown as the unsaved footer state.
   */
  private boolean dirty;

  CardDesignerScreen(Screen parent) {
    super(Component.translatable("ui.lorvifen_minigames.card_designer"));
    this.parent = parent;
    fresh();
  }

  /**
   * Replaces the draft with a default card and clears every piece of selection state tied to the
   * old JSON elements. Bindings from the previous build still hold the discarded objects, so a
   * following sync writes into those rather than into the new draft.
   */
  private void fresh() {
    chapterRules = false;
    arrayChecked.clear();
    activeRows.clear();
    checked.clear();
    itemHovers.clear();
    MobCards.Card card = new MobCards.Card(2048, 0, "minecraft:zombie", 5, "none", 0,
        "minecraft:paper", 5, false, "none", 0, false, 0, false, "", "", "common", null,
        MobCardMechanics.NONE, "", new MobAuthoredCard());
    // The default card is serialized, and its "authored" member is then replaced by a separately
    // serialized MobAuthoredCard.
    draft = GameDocument.JSON.toJsonTree(card).getAsJsonObject();
    draft.add("authored", GameDocument.JSON.toJsonTree(new MobAuthoredCard()));
    selected = -1;
    revision = -1L;
    ruleIndex = -1;
    dirty = false;
    preview = card();
    rowDrag.cancel();
    listScroll.reset();
  }

  /**
   * Returns the live "authored" object, so callers edit the draft directly.
   */
  private JsonObject authored() {
    return draft.getAsJsonObject("authored");
  }

  private JsonObject appearance() {
    return authored().getAsJsonObject("appearance");
  }

  /**
   * All rule list actions go through this, so flipping chapterRules moves add, delete, copy and
   * selection onto the chapters array without extra branching.
   */
  private JsonArray rules() {
    return chapterRules ? authored().getAsJsonObject("advanced").getAsJsonArray("chapters")
        : authored().getAsJsonArray("rules");
  }

  /**
   * Deserializes the whole draft on every call; it can throw when the JSON does not fit the card
   * shape, which drawBody catches.
   */
  private MobCards.Card card() {
    return GameDocument.JSON.fromJson(draft, MobCards.Card.class);
  }

  /**
   * Built-in cards cannot be saved over: build() disables the form for them, and only save-as
   * stays available.
   */
  private boolean writable() {
    return selected < 0 || MobCustomCards.custom(selected);
  }

  private boolean sync() {
    return sync(true);
  }

  /**
   * Uses &= instead of short-circuiting, so every binding runs and stores its valid value even
   * after an earlier one fails. The list is copied before iteration. With report false, as in
   * drawBody and beforeReinit, a failure leaves status unchanged.
   */
  private boolean sync(boolean report) {
    boolean valid = true;
    for (BooleanSupplier binding : List.copyOf(bindings)) valid &= binding.getAsBoolean();
    if (!valid && report) this.status = "card_authoring_invalid";
    return valid;
  }

  /**
   * When a binding fails, the current widgets stay in place so the bad text remains visible for
   * correction instead of being reset from the draft.
   */
  private void rebuild() {
    if (building) return;
    if (!sync()) return;
    clearWidgets();
    this.hover.clearRegions();
    build();
  }

  /**
   * Switches the editor to card c; a failed sync blocks the switch. The revision comes from the
   * client library entry and stays -1 for cards that have none, and the authored subtree is
   * rebuilt from c.authored().copy().
   */
  private void load(MobCards.Card c) {
    if (!sync()) return;
    chapterRules = false;
    arrayChecked.clear();
    activeRows.clear();
    itemHovers.clear();
    selected = c.id();
    MwentCardClient.Entry e = MwentCardClient.entries.get(selected);
    revision = e == null ? -1L : e.revision();
    draft = GameDocument.JSON.toJsonTree(c).getAsJsonObject();
    draft.add("authored", GameDocument.JSON.toJsonTree(c.authored().copy()));
    ruleIndex = -1;
    checked.clear();
    dirty = false;
    preview = c;
    rowDrag.cancel();
    listScroll.reset();
    formScroll.reset();
    rebuild();
  }

  /**
   * Handles the server's reply to a save or archive. It clears busy, and when the message is not
   * blank it shows the message and loads the entry named by "selected" if the client library has
   * it; otherwise it only rebuilds.
   */
  void libraryChanged(JsonObject packet) {
    sync();
    this.busy = false;
    String message = packet.get("message").getAsString();
    if (!message.isBlank()) {
      this.status = message;
      int id = packet.get("selected").getAsInt();
      MwentCardClient.Entry entry = MwentCardClient.entries.get(id);
      if (entry != null) {
        load(entry.card());
        return;
      }
    }
    rebuild();
  }

  void templatesChanged() {
    rebuild();
  }

  /**
   * "use_default" loads card 0; "load_existing" opens the card picker, and the chosen id is
   * resolved through a MobCardCatalog built from an empty list.
   */
  void sourceMode(String mode) {
    if (mode.equals("use_default")) load(MobCards.card(0));
    else if (mode.equals("load_existing")) pick("load", allCards().stream()
        .map(c -> new EditorChoiceMenu.Option(c.id() + "", label(c))).toList(),
        id -> load(new MobCardCatalog(List.of()).card(Integer.parseInt(id))));
  }

  /**
   * Applies a template the server sent in answer to the card_design_template request from the
   * appearance tab. It drops any prepared model, falls back to a zombie entity when the current
   * one is outside the minecraft namespace, and copies the template's four fields into appearance.
   */
  void templateReceived(JsonObject template) {
    draft.remove("model");
    if (!draft.get("entity").getAsString().startsWith("minecraft:")) {
      draft.addProperty("entity", "minecraft:zombie");
      draft.addProperty("properties", "");
    }
    appearance().addProperty("dnpcTemplate", template.get("id").getAsString());
    appearance().addProperty("dnpcName", template.get("name").getAsString());
    appearance().addProperty("dnpcSettings", template.get("settings").getAsString());
    appearance().addProperty("dnpcEquipment", template.get("equipment").getAsString());
    dirty = true;
    rebuild();
  }

  void notice(String key) {
    this.busy = false;
    this.status = key;
    rebuild();
  }

  /**
   * The x position doubles as the button's identity: 146 is Save, which needs a writable card, and
   * 68 is Editors, which needs the lorvifen_rpg_maker mod.
   */
  private void tool(int x, String key, GameUiSkin.ToolbarIcon icon, Runnable action) {
    // A toolbar action runs only after a successful sync, so it always sees the text the user
    // typed.
    var b = addRenderableWidget(new DrmEditorUi.SkinButton(x, 16, 20, text(key),
        v -> {
          if (sync()) action.run();
        }, icon));
    b.active = !busy && (x != 146 || writable()) && (x != 68 || Minigames.loaded.test("lorvifen_rpg_maker"));
    this.hover.addRegion(x, 16, 20, 20, () -> text(key).getString(), () -> "");
  }

  /**
   * Validates locally before sending; validateDefinition and deserialization both report problems
   * as RuntimeException, which sets the invalid status and leaves busy false. A copy sends -1 for
   * both id and revision, the same pair a new unsaved draft carries, and the packet carries a deep
   * copy of the draft.
   */
  private void save(boolean copy) {
    if (!sync()) return;
    try {
      MobCards.Card c = card();
      MobCardCatalog.validateDefinition(c);
      JsonObject j = new JsonObject();
      j.addProperty("op", "card_design_save");
      j.addProperty("token", MwentCardClient.token);
      j.addProperty("id", copy ? -1 : selected);
      j.addProperty("revision", copy ? -1L : revision);
      j.add("card", draft.deepCopy());
      busy = true;
      MinigamesClient.send(j);
      status = "card_authoring_saving";
      rebuild();
    } catch (RuntimeException invalid) {
      this.status = "card_authoring_invalid";
    }
  }

  @Override
  protected void build() {
    // Per-build state is cleared first: bindings, the identity sets and the drag zones all refer
    // to widgets and JSON rows from the previous build.
    building = true;
    descriptionField = null;
    bindings.clear();
    inForm.clear();
    inList.clear();
    rowDrag.beginLayout();
    // The panel layout receives a different argument when the form is split.
    panels.layout(this.logicalWidth, this.logicalHeight, splitList() ? 500 : 380);
    DrmEditorUi.addNavigation(this, (x, y, w, label, press) -> {
      var nav = addRenderableWidget(new DrmEditorUi.SkinButton(x, y, w,
          Component.literal(label), press, x == 16 ? GameUiSkin.ToolbarIcon.BACK
          : GameUiSkin.ToolbarIcon.FORWARD));
      this.hover.addRegion(x, y, w, 20, () -> label, () -> "");
      return nav;
    }, () -> !busy && sync());
    tool(68, "editors", GameUiSkin.ToolbarIcon.EDITORS, () -> {
      if (Minigames.loaded.test("lorvifen_rpg_maker")) EditorIntegration.editors();
    });
    tool(94, "create_new", GameUiSkin.ToolbarIcon.CREATE_NEW, () -> {
      fresh();
      formScroll.reset();
      rebuild();
    });
    tool(120, "load", GameUiSkin.ToolbarIcon.LOAD, () -> pick("load", allCards().stream()
        .map(c -> new EditorChoiceMenu.Option(c.id() + "", label(c))).toList(),
        id -> load(allCards().stream().filter(c -> c.id() == Integer.parseInt(id)).findFirst()
        .orElseThrow())));
    tool(146, "save", GameUiSkin.ToolbarIcon.SAVE, () -> save(false));
    tool(172, "save_as", GameUiSkin.ToolbarIcon.SAVE_AS, () -> save(true));
    tool(198, "reset", GameUiSkin.ToolbarIcon.RESET, () -> {
      if (selected < 0) {
        fresh();
        rebuild();
      } else load(new MobCardCatalog(List.of()).card(selected));
    });
    // Button width is the label width plus 16, with a minimum of 70.
    var archive = button(228, 16, Math.max(70, font.width(text("card_archive")) + 16),
        "card_archive", () -> {
          JsonObject j = new JsonObject();
          j.addProperty("op", "card_design_archive");
          j.addProperty("token", MwentCardClient.token);
          j.addProperty("id", selected);
          j.addProperty("revision", revision);
          busy = true;
          MinigamesClient.send(j);
          rebuild();
        });
    // Archive applies only to saved custom cards, so new drafts and built-in cards cannot use it.
    archive.active = writable() && selected >= 0 && !busy;

    // Tab buttons sit 6 pixels apart, each at least 72 wide; switching tabs drops scroll positions
    // and any drag in progress, since those refer to the old layout.
    int tx = 16;
    for (String key : List.of("basic", "appearance", "specs", "effects")) {
      int w = Math.max(72, font.width(text("card_tab_" + key)) + 20);
      addRenderableWidget(new DrmEditorUi.PageButton(tx, 56, w, text("card_tab_" + key), tab.equals(key), b -> {
        if (!sync()) return;
        tab = key;
        formScroll.reset();
        listScroll.reset();
        rowDrag.cancel();
        rebuild();
      }));
      tx += w + 6;
    }
    buildLibrary();
    if (tab.equals("effects")) buildRuleList();
    var b = panels.right();
    int formTop = b.y();
    // When a rule is selected, the effect sub-tab buttons occupy the top of the right panel and
    // push the form below them.
    if (tab.equals("effects") && ruleIndex >= 0) formTop = effectTabs();
    listBox = null;
    listForm = null;
    formBox = new MobBattleControls.Box(b.x(), formTop, b.w(),
        b.y() + b.h() - formTop);
    if (splitList()) {
      // List column width is half of what is left after 300 pixels, clamped to 208..280; for a
      // right panel 900 wide that is 300, capped to 280, and for one 600 wide it is 150, raised to
      // 208.
      int nw = Math.min(280, Math.max(208, (b.w() - 300) / 2));
      listBox = new MobBattleControls.Box(b.x(), formTop, nw, formBox.h());
      formBox = new MobBattleControls.Box(b.x() + nw + 8, formTop, b.w() - nw - 8,
          formBox.h());
      listForm = new EditorFormViewport(listScroll, listBox);
    }
    form = new EditorFormViewport(formScroll, formBox);
    // The form starts 6 pixels below its top edge, and finish() gets the height used plus 8 pixels
    // of bottom padding.
    y = formTop + 6;
    switch (tab) {
      case "basic" -> basic();
      case "appearance" -> appearanceForm();
      case "specs" -> specs();
      case "effects" -> effects();
      default -> {}
    }
    form.finish(y - formTop + 8);
    // The form is disabled while a request is pending or when the card is read-only.
    form.position(0, busy || !writable(), formBox);
    if (listForm != null) listForm.position(0, busy || !writable(), listBox);
    building = false;
  }

  /**
   * Built-in cards followed by every card in the client library; pickers and the library list both
   * start from this.
   */
  private List<MobCards.Card> allCards() {
    var list = new ArrayList<>(MobCards.ALL);
    MwentCardClient.entries.values().forEach(e -> list.add(e.card()));
    return list;
  }

  private String label(MobCards.Card c) {
    return MobCardText.name(c).getString();
  }

  /**
   * Builds the source selector, the search box and the visible library rows in the left panel.
   */
  private void buildLibrary() {
    var p = panels.left();
    int x = p.x() + 4;
    int w = p.w() - 8;
    var options = List.of("custom", "builtin", "archived").stream()
        .map(k -> new EditorChoiceMenu.Option(k, text("card_source_" + k).getString())).toList();
    addRenderableWidget(new DrmEditorUi.ChoiceButton(x, 88, w,
        Component.literal(options.stream().filter(o -> o.id().equals(source)).findFirst()
        .orElseThrow().label()), b -> EditorChoiceMenu.open(this, font, options, source,
        logicalWidth, logicalHeight, scale, id -> {
      source = id;
      cardsScroll.reset();
      rebuild();
    })));
    var search = addRenderableWidget(new DrmEditorUi.SkinEditBox(font, x, 114, w, 18,
        text("search")));
    search.setValue(query);
    search.setHint(text("search"));
    search.setResponder(v -> {
      query = v;
      cardsScroll.reset();
      rebuild();
      // The rebuild replaced the search box; give focus back to the new one.
      for (GuiEventListener child : children())
        if (child instanceof EditBox box && box.getY() == 114) {
          setFocused(box);
          box.setFocused(true);
        }
    });
    // Built-in shows ids that are not custom; the other two sources show custom ids whose archived
    // flag matches. The search matches against name plus space plus id in lower case, so a query
    // "12" finds card 12 as well as any name containing 12.
    var visible = allCards().stream().filter(c -> source.equals("builtin")
        ? !MobCustomCards.custom(c.id())
        : MobCustomCards.custom(c.id()) && MwentCardClient.entries
        .get(c.id()).archived() == source.equals("archived"))
        .filter(c -> (label(c) + " " + c.id()).toLowerCase(Locale.ROOT)
        .contains(query.toLowerCase(Locale.ROOT))).toList();
    // On the effects tab the list stops 150 pixels above the panel bottom, but not above 190, to
    // leave room for the small preview; a panel ending at 600 gives 450.
    int end = tab.equals("effects") ? Math.max(190, p.y() + p.h() - 150) : p.y() + p.h();
    // Rows use a 28-pixel stride from y 140; rows that would cross either edge are not created at
    // all.
    cardsScroll.layout(new MobBattleControls.Box(x, 140, w, end - 140), visible.size() * 28);
    for (int i = 0; i < visible.size(); i++) {
      var c = visible.get(i);
      int yy = 140 + i * 28 - cardsScroll.offset();
      if (yy < 140 || yy + 26 > end) continue;
      addRenderableWidget(new DataRow(x, yy, w - 32, Component.literal(label(c)),
          selected == c.id(), () -> load(c)));
    }
  }

  /**
   * Registers a form widget with the screen, the click gate set and the form viewport, which clips
   * and scrolls it.
   */
  private <T extends AbstractWidget> T control(T widget) {
    addRenderableWidget(widget);
    inForm.add(widget);
    form.add(widget);
    return widget;
  }

  /**
   * && binds tighter than ||, so basic and specs always split, while effects splits only when a
   * valid rule is selected and the sub-tab is conditions or operations.
   */
  private boolean splitList() {
    return tab.equals("basic") || tab.equals("specs") || tab.equals("effects")
        && ruleIndex >= 0 && ruleIndex < rules().size() && List.of("conditions", "operations")
        .contains(effectTab);
  }

  /**
   * The appearance tab is capped at 560 wide; the 48 pixels removed leave room for padding and the
   * scrollbar.
   */
  private int formWidth() {
    return tab.equals("appearance") ? Math.min(560, formBox.w() - 48)
        : formBox.w() - 48;
  }

  /**
   * Below 300 pixels, labels move above their controls instead of beside them.
   */
  private boolean stacked() {
    return formWidth() < 300;
  }

  /**
   * Inline labels take a third of the form width, clamped to 112..156; a 420-wide form gives 140.
   */
  private int labelWidth() {
    return stacked() ? formWidth() : Math.min(156, Math.max(112, formWidth() / 3));
  }

  private int cx() {
    return formBox.x() + 8 + (stacked() ? 0 : 8 + labelWidth());
  }

  /**
   * Control width runs from cx() to the form's right edge; with formBox.x 500, form width 420 and
   * label width 140, cx is 656 and cw is 272.
   */
  private int cw() {
    return formBox.x() + 8 + formWidth() - cx();
  }

  /**
   * Draws a wrapped label, advances y and returns the top for the control. When stacked the
   * control sits h+8 below the label and y moves by h+34; inline, y moves by at least 28 and the
   * label is offset 6 pixels down to line up with the control.
   */
  private int row(String key) {
    int yy = y;
    int x = formBox.x() + 8;
    int width = labelWidth();
    int h = FullLabelRows.textHeight(font, text(key), width);
    if (stacked()) {
      y += h + 34;
      form.draw(g -> FullLabelRows.text(g, font, text(key), x, yy + 2, width, 0xffe4eaf4, false));
      return yy + h + 8;
    }
    y += Math.max(28, h + 12);
    form.draw(g -> FullLabelRows.text(g, font, text(key), x, yy + 6, width, 0xffe4eaf4, false));
    return yy;
  }

  private void heading(String key) {
    heading(key, formWidth());
  }

  /**
   * Draws a title with an underline at +23 and reserves 28 pixels of height.
   */
  private void heading(String key, int width) {
    int yy = y;
    int x = formBox.x() + 8;
    y += 28;
    form.draw(g -> {
      g.text(font, text(key), x, yy + 8, 0xffe5d3aa, false);
      g.fill(x, yy + 23, x + width, yy + 24, 0xff3d4854);
    });
  }

  /**
   * Adds a text box whose binding writes into o[key]. The description allows 2048 characters and
   * other fields 192.
   */
  private void field(JsonObject o, String key, String title, int width, boolean numeric) {
    int yy = row(title);
    var box = control(new DrmEditorUi.SkinEditBox(font, cx(), yy, Math.min(cw(), width), 18, text(title)));
    box.setMaxLength(key.equals("description") ? 2048 : 192);
    box.setValue(o.has(key) ? o.get(key).getAsString() : "");
    bindings.add(() -> {
      try {
        String v = box.getValue();
        if (numeric) {
          // Double.parseDouble and the finiteness check reject non-finite input, and BigDecimal
          // stores the exact decimal text.
          double n = Double.parseDouble(v);
          if (!Double.isFinite(n)) return false;
          var value = new BigDecimal(v);
          // Only the four framing keys may hold fractions; for the others intValueExact throws on
          // a nonzero fraction or on values outside int range, so "2.5" fails for power but passes
          // for yaw, and "3.0" passes either way.
          if (!Set.of("cardScale", "fieldScale", "offset", "yaw").contains(key))
            value.intValueExact();
          o.addProperty(key, value);
        } else o.addProperty(key, v);
        return true;
      } catch (RuntimeException invalid) {
        return false;
      }
    });
    // Typing only marks the draft dirty; the value itself reaches the JSON at the next sync.
    box.setResponder(v -> dirty = true);
  }

  private void number(JsonObject o, String key) {
    field(o, key, "card_" + key, 72, true);
  }

  private void string(JsonObject o, String key) {
    field(o, key, "card_" + key, 240, false);
  }

  /**
   * The switch writes the inverse of the value captured at build time and then rebuilds, so the
   * new switch shows the stored state.
   */
  private void toggle(JsonObject o, String key) {
    int yy = row("card_" + key);
    boolean on = o.has(key) && o.get(key).getAsBoolean();
    control(new DrmEditorUi.Switch(cx(), yy, text("card_" + key), on, () -> {
      if (!sync()) return;
      o.addProperty(key, !on);
      dirty = true;
      rebuild();
    }));
  }

  /**
   * Tag fields label named options with the category_ prefix, and their empty option uses the bare
   * card_value_ prefix; every other key uses card_value_ plus the value.
   */
  private void choice(JsonObject o, String key, List<String> values) {
    var options = values.stream().map(v -> new EditorChoiceMenu.Option(v,
        text(key.equals("tag") || key.equals("progressTag")
        ? v.isEmpty() ? "card_value_" + v : "category_" + v : "card_value_" + v)
        .getString())).toList();
    choose(o, key, options);
  }

  private void choose(JsonObject o, String key, List<EditorChoiceMenu.Option> options) {
    // A "kind" inside an object that also has "compare" is a condition's kind and gets its own
    // label key.
    int yy = row(key.equals("kind") && o.has("compare") ? "card_condition_kind" : "card_" + key);
    String value = o.has(key) ? o.get(key).getAsString() : "";
    // A stored value missing from the options is shown as raw text.
    String label = options.stream().filter(v -> v.id().equals(value))
        .map(EditorChoiceMenu.Option::label).findFirst().orElse(value);
    // Button width is the widest option label plus 30, at least 96 and never wider than the
    // control column.
    int width = Math.min(cw(), Math.max(96, options.stream()
        .mapToInt(v -> font.width(v.label()) + 30).max().orElse(96)));
    control(new DrmEditorUi.ChoiceButton(cx(), yy, width, Component.literal(label),
        b -> {
          if (!sync()) return;
          EditorChoiceMenu.open(this, font, options, value, this.logicalWidth,
              this.logicalHeight, this.scale, id -> {
                o.addProperty(key, id);
                dirty = true;
                rebuild();
              });
        }));
  }

  /**
   * Opens the catalog picker with this screen as parent. After the callback runs it always marks
   * the draft dirty and rebuilds, so callers' callbacks only write JSON.
   */
  private void pick(String title, List<EditorChoiceMenu.Option> options,
      Consumer<String> callback) {
    if (!sync()) return;
    minecraft.gui.setScreen(new AcquisitionCatalogScreen(this, text(title), options, id -> {
      callback.accept(id);
      dirty = true;
      rebuild();
    }));
  }

  /**
   * Draws the current value as text before a browse button. Width is the label width plus 12,
   * clamped to 96..240 and to cw()-54, and the return value is the x for the button 6 pixels to
   * its right.
   */
  private int pickerValue(String key, String value, int top) {
    Component label = value.isBlank() ? text("card_value_none") : Component.literal(value);
    int width = Math.min(cw() - 54, Math.max(96, Math.min(240, font.width(label) + 12)));
    form.draw(g -> {
      String hoverKey = "picker:" + key;
      long over = ControlText.hoverStart(itemHovers.getOrDefault(hoverKey, 0L),
          form.hovered(cx(), top, width, 20));
      itemHovers.put(hoverKey, over);
      ControlText.draw(g, font, label, cx(), top, width, 20, 0xffe4eaf4, false, over);
    });
    return cx() + width + 6;
  }

  /**
   * Value display plus browse button; the chosen id is written into o[key], and pick() handles
   * dirty and rebuild.
   */
  private void asset(JsonObject o, String key, String title,
      List<EditorChoiceMenu.Option> options) {
    int yy = row(title);
    String label = o.has(key) ? o.get(key).getAsString() : "";
    int findX = pickerValue(key, label, yy);
    control(new DrmEditorUi.SkinButton(findX, yy, 20,
        GameUiSkin.findLabel(text("browse")), b -> pick(title, options, id -> {
      o.addProperty(key, id);
    })));
  }

  /**
   * Builds the basic tab: name, the unit or item switch, faction, description, the original-card
   * link and tags.
   */
  private void basic() {
    heading("card_tab_basic");
    string(draft, "name");
    int yy = row("card_kind");
    boolean unit = card().unit();
    control(new DrmEditorUi.ChoiceButton(cx(), yy, Math.min(130, cw()),
        text(unit ? "card_unit" : "card_item"), b -> EditorChoiceMenu.open(this, font,
        List.of(new EditorChoiceMenu.Option("unit", text("card_unit").getString()),
            new EditorChoiceMenu.Option("item", text("card_item").getString())), unit ? "unit" : "item",
        logicalWidth, logicalHeight, scale, id -> {
          if (!sync()) return;
          // Changing kind resets fields to fit it: a unit gets a zombie entity, power 5 if it was
          // 0, advanced kind auto and no chapters; an item loses entity, machine, power and
          // template, and keeps only deploy rules.
          draft.addProperty("entity", id.equals("unit") ? "minecraft:zombie" : "");
          if (id.equals("unit") && draft.get("power").getAsInt() == 0)
            draft.addProperty("power", 5);
          if (id.equals("unit")) {
            var advanced = authored().getAsJsonObject("advanced");
            advanced.addProperty("kind", "auto");
            advanced.getAsJsonArray("chapters").asList().clear();
          }
          if (id.equals("item")) {
            appearance().addProperty("machine", "");
            draft.addProperty("power", 0);
            rules().asList().removeIf(e -> !e.getAsJsonObject().get("event").getAsString()
                .equals("deploy"));
            appearance().addProperty("dnpcTemplate", "");
          }
          dirty = true;
          rebuild();
        })));
    // Faction options use list positions as ids, so the stored faction is an index into
    // MobCards.FACTIONS.
    var factions = new ArrayList<EditorChoiceMenu.Option>();
    for (int f = 0; f < MobCards.FACTIONS.size(); f++)
      factions.add(new EditorChoiceMenu.Option(f + "", MobBattleRenderer.text("faction_"
          + MobCards.factionKey(f)).getString()));
    choose(draft, "faction", factions);
    description();
    int top = row("card_original");
    // The original card must be another card of the same kind, unit or item; the close button
    // removes the link.
    control(new DrmEditorUi.SkinButton(cx(), top, 20, GameUiSkin.findLabel(text("browse")),
        b -> pick("card_original", allCards().stream()
        .filter(c -> c.id() != selected && c.unit() == card().unit())
        .map(c -> new EditorChoiceMenu.Option(c.id() + "", label(c))).toList(), id -> {
          authored().addProperty("original", Integer.parseInt(id));
        })));
    control(new DrmEditorUi.RowCloseButton(cx() + 26, top, text("card_original"),
        b -> {
          authored().remove("original");
          dirty = true;
          rebuild();
        }));
    if (authored().has("original")) {
      int line = y;
      y += 28;
      form.draw(g -> g.text(font, "#" + authored().get("original").getAsString(), cx(), line + 6, 0xffbec9d6, false));
    }
    tagList();
  }

  /**
   * The description editor is 84 pixels tall, so y is pushed past it even when row() reserved
   * less. Its sync joins the bindings so description text is validated and stored like other
   * fields.
   */
  private void description() {
    int yy = row("card_description");
    int h = 84;
    y = Math.max(y, yy + h + 12);
    descriptionField = new CardDescriptionField(font, cx(), yy, cw(), h,
        text("card_description"), authored());
    control(descriptionField.widget);
    bindings.add(descriptionField::sync);
    // The client-side text field background is drawn only when the lorvifen_rpg_maker mod is
    // absent.
    if (!Minigames.loaded.test("lorvifen_rpg_maker")) {
      form.draw(g -> GameUiSkin.drawClientTextField(g, cx(), yy, cw(), h, descriptionField.widget.isFocused()));
    }
  }

  /**
   * Tag list plus an editor for the selected tag. A new tag is the first sorted tag not yet
   * present, or "construct" when all are used.
   */
  private void tagList() {
    JsonArray tags = draft.getAsJsonObject("mechanics").getAsJsonArray("tags");
    JsonElement entry = editEntries(tags, "card_tags", 3, () -> {
      for (String tag : MobCardMechanics.TAGS.stream().sorted().toList())
        if (tags.asList().stream().noneMatch(e -> e.getAsString().equals(tag)))
          return new JsonPrimitive(tag);
      return new JsonPrimitive("construct");
    }, e -> text("card_value_" + e.getAsString()));
    if (entry == null) return;
    heading("card_selected_tag");
    int yy = row("card_tags");
    var options = MobCardMechanics.TAGS.stream().sorted()
        .map(k -> new EditorChoiceMenu.Option(k, text("card_value_" + k).getString())).toList();
    int width = Math.min(cw(), Math.max(96, options.stream().mapToInt(o -> font.width(o.label()) + 30).max().orElse(96)));
    control(new DrmEditorUi.ChoiceButton(cx(), yy, width,
        text("card_value_" + entry.getAsString()),
        b -> {
          if (!sync()) return;
          EditorChoiceMenu.open(this, font, options, entry.getAsString(),
              this.logicalWidth, this.logicalHeight, this.scale, id -> {
                // The entry is replaced by a new primitive found by identity, so activeRows must
                // point at the new element or the selection would reset to the first row.
                int index = CardEditorListDrag.index(tags, entry);
                if (index >= 0) {
                  JsonPrimitive value = new JsonPrimitive(id);
                  tags.set(index, value);
                  activeRows.put(tags, value);
                  dirty = true;
                  rebuild();
                }
              });
        }));
  }

  /**
   * Picking a machine turns the unit into an armor stand and clears the prepared model and the
   * template fields. The palette choice appears only while a machine is set. The local selected
   * here is the machine id, not the card id.
   */
  private void machineForm(JsonObject appearance) {
    int yy = row("card_machine");
    var options = new ArrayList<EditorChoiceMenu.Option>();
    options.add(new EditorChoiceMenu.Option("", text("card_value_none").getString()));
    for (String id : MobMachineAppearance.MODELS)
      options.add(new EditorChoiceMenu.Option(id, text("card_value_" + id).getString()));
    String selected = appearance.get("machine").getAsString();
    int width = Math.min(cw(), Math.max(140, options.stream().mapToInt(o -> font.width(o.label()) + 30).max().orElse(140)));
    control(new DrmEditorUi.ChoiceButton(cx(), yy, width,
        text(selected.isBlank() ? "card_value_none" : "card_value_" + selected), b -> {
          if (!sync()) return;
          EditorChoiceMenu.open(this, font, options, selected,
              this.logicalWidth, this.logicalHeight, this.scale, picked -> {
                appearance.addProperty("machine", picked);
                if (!picked.isBlank()) {
                  draft.remove("model");
                  draft.addProperty("entity", "minecraft:armor_stand");
                  draft.addProperty("properties", "");
                  for (String key : List.of("dnpcTemplate", "dnpcName",
                      "dnpcSettings", "dnpcEquipment")) appearance.addProperty(key, "");
                }
                dirty = true;
                rebuild();
              });
        }));
    if (!selected.isBlank()) choice(appearance, "machinePalette",
        MobMachineAppearance.PALETTES);
  }

  /**
   * Builds the appearance tab. Units choose between a machine, an entity with optional prepared
   * model and template, and equipment, while items choose only an item; both end with framing
   * numbers.
   */
  private void appearanceForm() {
    heading("card_model_source");
    JsonObject appearanceObj = appearance();
    if (card().unit()) {
      machineForm(appearanceObj);
      // Machine units show only framing fields and return early, skipping entity, model, template
      // and equipment.
      if (!appearanceObj.get("machine").getAsString().isEmpty()) {
        heading("card_framing");
        for (String key : List.of("cardScale", "offset", "yaw", "fieldScale")) number(appearanceObj, key);
        return;
      }
      // Lists living entity types with default attributes, except the player. With a template set,
      // only the minecraft namespace is offered and the field becomes the fallback entity.
      asset(draft, "entity", appearanceObj.get("dnpcTemplate").getAsString().isBlank()
          ? "card_entity" : "card_fallback", BuiltInRegistries.ENTITY_TYPE.keySet().stream()
          .filter(id -> !id.toString().equals("minecraft:player")
          && DefaultAttributes.hasSupplier(BuiltInRegistries.ENTITY_TYPE.getValue(id)))
          .filter(id -> appearanceObj.get("dnpcTemplate").getAsString().isBlank()
          || id.getNamespace().equals("minecraft"))
          .sorted(Comparator.comparing(Object::toString))
          .map(id -> new EditorChoiceMenu.Option(id.toString(), Component.translatable("entity."
          + id.getNamespace() + "." + id.getPath()).getString() + " · " + id)).toList());
      int modelY = row("card_prepared_model");
      MobModelReference current = card().model();
      String modelName = current == null ? "" : current.preset().isBlank()
          ? current.model() : current.preset();
      int modelX = pickerValue("model", modelName, modelY);
      // Copies another card's prepared model and clears the template; it is enabled only when
      // DrmGeckoModels.available() is true.
      control(new DrmEditorUi.SkinButton(modelX, modelY, 20, GameUiSkin.findLabel(text("browse")),
          b -> pick("card_prepared_model", allCards().stream().filter(c -> c.model() != null)
          .map(c -> new EditorChoiceMenu.Option(c.id() + "", label(c))).toList(), id -> {
            var model = allCards().stream().filter(c -> c.id() == Integer.parseInt(id))
                .findFirst().orElseThrow();
            draft.add("model", GameDocument.JSON.toJsonTree(model.model()));
            for (String k : List.of("dnpcTemplate", "dnpcName", "dnpcSettings",
                "dnpcEquipment")) appearanceObj.addProperty(k, "");
          }))).active = DrmGeckoModels.available();
      control(new DrmEditorUi.RowCloseButton(modelX + 26, modelY, text("card_prepared_model"),
          b -> {
            if (!sync()) return;
            draft.remove("model");
            dirty = true;
            rebuild();
          }));
      string(draft, "properties");
      int yy = row("card_dnpcTemplate");
      String name = appearanceObj.get("dnpcName").getAsString();
      if (name.isBlank()) name = appearanceObj.get("dnpcTemplate").getAsString();
      int templateX = pickerValue("template", name, yy);
      // Only sends a request; the template fields arrive later through templateReceived.
      control(new DrmEditorUi.SkinButton(templateX, yy, 20,
          GameUiSkin.findLabel(text("browse")), b -> pick("card_dnpcTemplate",
          MwentCardClient.templates.stream().map(t -> new EditorChoiceMenu.Option(t.id(),
          t.name() + " · " + t.id())).toList(), id -> {
            var j = new JsonObject();
            j.addProperty("op", "card_design_template");
            j.addProperty("token", MwentCardClient.token);
            j.addProperty("id", id);
            MinigamesClient.send(j);
          }))).active = MwentCardClient.dnpc;
      control(new DrmEditorUi.RowCloseButton(templateX + 26, yy, text("card_dnpcTemplate"),
          b -> {
            if (!sync()) return;
            for (String templateKey : List.of("dnpcTemplate", "dnpcName",
                "dnpcSettings", "dnpcEquipment")) appearanceObj.addProperty(templateKey, "");
            dirty = true;
            rebuild();
          }));
      if (!appearanceObj.get("dnpcTemplate").getAsString().isBlank()) {
        int note = y;
        var message = text(DnpcCardModels.available(card()) ? "card_template_active"
            : "card_template_fallback");
        y += FullLabelRows.textHeight(font, message, formWidth()) + 12;
        form.draw(g -> FullLabelRows.text(g, font, message, formBox.x() + 8, note + 4,
            formWidth(), 0xffffc68a, false));
        toggle(appearanceObj, "templateEquipment");
      }
      // A throwaway entity is built only to learn which equipment slots the current setup
      // supports.
      LivingEntity entity = DnpcCardModels.create(card(), false);
      var slots = CardEquipment.slots(entity);
      JsonObject gear = appearanceObj.getAsJsonObject("equipment");
      // When the template supplies equipment, rows show the template's gear instead of the card's
      // own equipment object.
      boolean fromTemplate = !appearanceObj.get("dnpcTemplate").getAsString().isBlank()
          && appearanceObj.get("templateEquipment").getAsBoolean();
      var templateGear = fromTemplate ? CardEquipment.template(
          appearanceObj.get("dnpcEquipment").getAsString()) : Map.<String, MobAuthoredCard.Equipment>of();
      int left = formBox.x() + 8;
      // Slot column is at least 84 wide and actions at least 54, and the item column takes the
      // rest up to 260; a 420-wide form with those minimums gives 260 for items.
      int slotWidth = Math.max(84, slots.stream()
          .mapToInt(slot -> font.width(text("card_slot_" + slot)) + 16).max().orElse(84));
      int actionsWidth = Math.max(54, font.width(text("card_equipment_actions")) + 12);
      int itemWidth = Math.min(260, formWidth() - slotWidth - actionsWidth);
      int itemX = left + slotWidth;
      int actionsCell = itemX + itemWidth;
      int actionsX = actionsCell + 6;
      int right = actionsCell + actionsWidth;
      y += 12;
      heading("card_equipment", slots.isEmpty() ? formWidth() : right - left);
      if (slots.isEmpty()) {
        int note = y;
        var message = text("card_equipment_unavailable");
        y += FullLabelRows.textHeight(font, message, formWidth()) + 12;
        form.draw(g -> FullLabelRows.text(g, font, message, left, note + 4,
            formWidth(), 0xffadb9c3, false));
      } else {
        int header = y;
        y += 24;
        form.draw(g -> {
          g.text(font, text("card_equipment_slot"), left + 6, header + 6, 0xffbec9d6, false);
          g.text(font, text("card_equipment_item"), itemX + 6, header + 6, 0xffbec9d6, false);
          g.text(font, text("card_equipment_actions"), actionsX, header + 6, 0xffbec9d6, false);
          g.fill(left, header + 22, right, header + 23, 0xff3d4854);
        });
        for (String slot : slots) {
          int line = y;
          y += 30;
          var equipment = fromTemplate ? templateGear.getOrDefault(slot,
              new MobAuthoredCard.Equipment()) : gear.has(slot)
              ? GameDocument.JSON.fromJson(gear.get(slot), MobAuthoredCard.Equipment.class)
              : new MobAuthoredCard.Equipment();
          ItemStack stack = CardEquipment.read(equipment);
          var region = form;
          form.draw(g -> {
            GameUiSkin.drawClientListCard(g, left, line, right - left, 28, false,
                region.hovered(left, line, right - left, 28));
            g.fill(left, line + 28, right, line + 29, 0xff3d4854);
            g.fill(itemX - 1, line, itemX, line + 28, 0xff3d4854);
            g.fill(actionsCell, line, actionsCell + 1, line + 28, 0xff3d4854);
            FullLabelRows.cell(g, font, text("card_slot_" + slot), left + 6, line,
                slotWidth - 12, 28, 0xffe4eaf4, false);
            g.item(stack, itemX + 6, line + 6);
            long over = ControlText.hoverStart(itemHovers.getOrDefault(slot, 0L),
                region.hovered(itemX + 28, line, itemWidth - 34, 28));
            itemHovers.put(slot, over);
            ControlText.draw(g, font, stack.isEmpty() ? text("card_empty_equipment")
                : stack.getHoverName(), itemX + 28, line, itemWidth - 34, 28,
                0xffe4eaf4, false, over);
          });
          control(new DrmEditorUi.SkinButton(actionsX, line + 4, 20,
              GameUiSkin.findLabel(text("browse")), b -> {
                if (!sync()) return;
                GameItemPicker.openStack(this, stack, value ->
                    writeEquipment(appearanceObj, templateGear, fromTemplate,
                        slot, CardEquipment.save(value)));
              }));
          control(new DrmEditorUi.RowCloseButton(actionsX + 26, line + 4,
              text("card_slot_" + slot), b -> {
                if (sync()) writeEquipment(appearanceObj, templateGear, fromTemplate,
                    slot, new MobAuthoredCard.Equipment());
              }));
        }
      }
    } else {
      int yy = row("card_item");
      control(new DrmEditorUi.SkinButton(cx(), yy, 20, GameUiSkin.findLabel(text("browse")),
          b -> {
            if (!sync()) return;
            GameItemPicker.open(this, draft.get("item").getAsString(), id -> {
              draft.addProperty("item", id);
              dirty = true;
              rebuild();
            });
          }));
    }
    y += 12;
    heading("card_framing");
    for (String key : List.of("cardScale", "offset", "yaw")) number(appearanceObj, key);
    y += 8;
    number(appearanceObj, "fieldScale");
  }

  /**
   * Stores one slot. When gear is inherited, the template's items are first copied into the card's
   * own equipment object and templateEquipment is turned off, so changing one slot keeps the other
   * template slots.
   */
  private void writeEquipment(JsonObject appearance,
      Map<String, MobAuthoredCard.Equipment> template, boolean inherited,
      String slot, MobAuthoredCard.Equipment value) {
    JsonObject gear = appearance.getAsJsonObject("equipment");
    if (inherited) {
      gear.entrySet().clear();
      template.forEach((key, equipment) -> gear.add(key, GameDocument.JSON.toJsonTree(equipment)));
      appearance.addProperty("templateEquipment", false);
    }
    gear.add(slot, GameDocument.JSON.toJsonTree(value));
    dirty = true;
    rebuild();
  }

  /**
   * Builds the specs tab: advanced fields, base stats, flags, rarity, companion and a keyword list
   * of up to 3.
   */
  private void specs() {
    advancedForm();
    heading("card_tab_specs");
    for (String key : List.of("power", "armor", "provision")) number(draft, key);
    for (String key : List.of("gold", "shield", "zeal")) toggle(draft, key);
    choice(draft, "rarity", List.of("common", "rare", "epic", "legendary"));
    JsonObject mechanics = draft.getAsJsonObject("mechanics");
    asset(mechanics, "companion", "card_companion", allCards().stream()
        .filter(MobCards.Card::unit).map(c -> new EditorChoiceMenu.Option(c.id() + "",
        label(c))).toList());
    JsonObject kw = editList(mechanics.getAsJsonArray("keywords"), "keywords", 3,
        () -> {
          var value = new JsonObject();
          // A new keyword takes the first sorted id not already used, or "defender" when none
          // remain, with amount 1.
          value.addProperty("id", MobCardMechanics.KEYWORDS.stream().sorted()
              .filter(id -> mechanics.getAsJsonArray("keywords").asList().stream()
              .noneMatch(e -> e.getAsJsonObject().get("id").getAsString().equals(id)))
              .findFirst().orElse("defender"));
          value.addProperty("amount", 1);
          return value;
        });
    if (kw == null) return;
    heading("card_selected_keyword");
    // Ids used by other keyword entries are excluded, by identity against kw, so the selected
    // entry keeps its own id available but cannot take a duplicate.
    choice(kw, "id", MobCardMechanics.KEYWORDS.stream().sorted()
        .filter(id -> mechanics.getAsJsonArray("keywords").asList().stream()
        .noneMatch(e -> e != kw && e.getAsJsonObject().get("id").getAsString().equals(id)))
        .toList());
    number(kw, "amount");
  }

  /**
   * Builds the rule list in the middle panel: select-all, add, delete, copy, the rules or chapters
   * switch, the rows and the drag zone.
   */
  private void buildRuleList() {
    var p = panels.middle();
    int x = p.x() + 4;
    addRenderableWidget(new Check(x, 88, () -> !rules().isEmpty() && rules().asList().stream()
        .allMatch(checked::contains), () -> {
          if (!sync()) return;
          if (rules().asList().stream().allMatch(checked::contains))
            rules().forEach(checked::remove);
          else rules().forEach(checked::add);
          rebuild();
        }));
    button(x + 24, 88, 54, "add", () -> {
      // At most 4 chapters or 12 rules; a new rule is appended and selected.
      if (sync() && rules().size() < (chapterRules ? 4 : 12)) {
        rules().add(GameDocument.JSON.toJsonTree(new MobAuthoredCard.Rule()));
        ruleIndex = rules().size() - 1;
        dirty = true;
        rebuild();
      }
    });
    button(x + 84, 88, 64, "delete", () -> {
      if (!sync()) return;
      // Deletes from the end so later removals keep their indices, then finds the previously
      // active rule again by identity, giving -1 if it was deleted.
      var active = ruleIndex >= 0 && ruleIndex < rules().size() ? rules().get(ruleIndex) : null;
      for (int i = rules().size() - 1; i >= 0; i--)
        if (checked.remove(rules().get(i))) rules().remove(i);
      ruleIndex = CardEditorListDrag.index(rules(), active);
      dirty = true;
      rebuild();
    }).active = !busy && rules().asList().stream().anyMatch(checked::contains);
    button(x, 114, 54, "card_copy", () -> {
      if (!sync() || ruleIndex < 0 || rules().size() >= (chapterRules ? 4 : 12)) return;
      rules().add(rules().get(ruleIndex).deepCopy());
      ruleIndex = rules().size() - 1;
      dirty = true;
      rebuild();
    }).active = ruleIndex >= 0;
    // The rules or chapters switch appears only for scenario cards, and switching clears selection
    // and checks that belong to the other array.
    if (card().authored().advanced.kind.equals("scenario"))
      addRenderableWidget(new DrmEditorUi.ChoiceButton(x + 62, 114, p.w() - 74, text(chapterRules
          ? "card_chapters" : "card_rules"), b -> {
            if (!sync()) return;
            chapterRules = !chapterRules;
            ruleIndex = -1;
            checked.clear();
            rulesScroll.reset();
            rebuild();
          }));

    // Content height counts one extra 32-pixel row for the card-level entry at y 144; rules start
    // at 176 with a 32-pixel stride.
    rulesScroll.layout(new MobBattleControls.Box(x, 144, p.w() - 8, p.h() - 60),
        (rules().size() + 1) * 32);
    int yy = 144 - rulesScroll.offset();
    if (yy >= 144 && yy + 28 <= p.y() + p.h())
      addRenderableWidget(new DataRow(x, yy, p.w() - 40, text("card_existing_rules"),
          ruleIndex < 0, () -> {
            if (sync()) {
              ruleIndex = -1;
              formScroll.reset();
              rebuild();
            }
          }));
    for (int i = 0; i < rules().size(); i++) {
      int index = i;
      yy = 176 + i * 32 - rulesScroll.offset();
      if (yy < 144 || yy + 28 > p.y() + p.h()) continue;
      var r = rules().get(i).getAsJsonObject();
      String label = r.get("name").getAsString();
      if (label.isBlank()) label = text("card_value_" + r.get("event").getAsString()).getString();
      // A rule without a name is labelled by its event.
      addRenderableWidget(new CheckedRow(x, yy, p.w() - 40, Component.literal(label),
          checked.contains(r), ruleIndex == i, () -> {
            if (sync()) {
              ruleIndex = index;
              formScroll.reset();
              rebuild();
            }
          }));
      addRenderableWidget(new Check(x, yy, () -> checked.contains(r), () -> {
        if (!sync()) return;
        if (!checked.remove(r)) checked.add(r);
        rebuild();
      }));
    }
    // Captured before dragging so that after a drop ruleIndex follows the same rule object to its
    // new position.
    JsonElement selectedRule = ruleIndex >= 0 && ruleIndex < rules().size() ? rules().get(ruleIndex) : null;
    rowDrag.zone(rules(), rulesScroll, new MobBattleControls.Box(x, 144, p.w() - 40, p.h() - 60),
        176, 32, e -> {
          ruleIndex = CardEditorListDrag.index(rules(), e);
          formScroll.reset();
          listScroll.reset();
          rebuild();
        }, () -> {
          ruleIndex = CardEditorListDrag.index(rules(), selectedRule);
          dirty = true;
          rebuild();
        });
  }

  /**
   * Advanced fields shared by units and items. The kind choice appears only for items because
   * switching to a unit forces it to auto.
   */
  private void advancedForm() {
    JsonObject advanced = authored().getAsJsonObject("advanced");
    heading("card_advanced");
    if (!card().unit()) choice(advanced, "kind", MobAdvancedCard.KINDS);
    number(advanced, "counter");
    number(advanced, "timer");
    int evolveY = row("card_evolve"), evolve = advanced.get("evolve").getAsInt();
    String formName = allCards().stream().filter(c -> c.id() == evolve)
        .map(this::label).findFirst().orElse("");
    int evolveX = pickerValue("evolve", formName, evolveY);
    control(new DrmEditorUi.SkinButton(evolveX, evolveY, 20, GameUiSkin.findLabel(text("browse")),
        b -> pick("card_evolve", allCards().stream()
        .filter(c -> c.unit() == card().unit())
        .map(c -> new EditorChoiceMenu.Option(c.id() + "", label(c))).toList(), id -> {
      advanced.addProperty("evolve", Integer.parseInt(id));
    })));
    // Clearing the evolve target stores -1.
    control(new DrmEditorUi.RowCloseButton(evolveX + 26, evolveY, text("card_evolve"),
        b -> {
          if (!sync()) return;
          advanced.addProperty("evolve", -1);
          dirty = true;
          rebuild();
        }));
    if (advanced.get("kind").getAsString().equals("scenario")) {
      choice(advanced, "progressEvent", List.of("ally_played", "special_played", "enemy_played", "enemy_special_played"));
      var tags = new ArrayList<String>();
      tags.add("");
      tags.addAll(MobCardMechanics.TAGS.stream().sorted().toList());
      choice(advanced, "progressTag", tags);
    }
    if (advanced.get("kind").getAsString().equals("trap"))
      choice(advanced, "trapEvent", List.of("enemy_played", "enemy_special_played", "turn_end"));
    JsonArray statuses = advanced.getAsJsonArray("statuses");
    // Each status switch adds or removes that name in the statuses string array.
    for (String status : List.of("veil", "immunity", "resilience", "doomed")) {
      int yy = row("card_value_" + status);
      boolean on = statuses.asList().stream().anyMatch(e -> e.getAsString().equals(status));
      control(new DrmEditorUi.Switch(cx(), yy, text("card_value_" + status), on, () -> {
        if (!sync()) return;
        if (on) statuses.asList().removeIf(e -> e.getAsString().equals(status));
        else statuses.add(status);
        dirty = true;
        rebuild();
      }));
    }
  }

  /**
   * Lays out the five effect sub-tabs, wrapping to a new 26-pixel row when a button would pass the
   * right panel edge, and returns the form top 28 below the last row; one wrap from 88 gives 142.
   */
  private int effectTabs() {
    int x = panels.right().x() + 8;
    int top = 88;
    for (String key : List.of("general", "conditions", "target", "operations", "limits")) {
      int width = font.width(text("card_section_" + key)) + 20;
      if (x + width > panels.right().x() + panels.right().w() - 8) {
        x = panels.right().x() + 8;
        top += 26;
      }
      addRenderableWidget(new DrmEditorUi.PageButton(x, top, width,
          text("card_section_" + key), effectTab.equals(key), b -> {
            if (!sync()) return;
            // The outgoing sub-tab's scroll offset is saved and the incoming one's is restored.
            effectOffsets.put(effectTab, formScroll.offset());
            effectTab = key;
            listScroll.reset();
            rowDrag.cancel();
            formScroll.reset();
            formScroll.scrollTo(effectOffsets.getOrDefault(key, 0));
            rebuild();
          }));
      x += width + 6;
    }
    return top + 28;
  }

  /**
   * With no rule selected the form edits the card-level effect fields; otherwise it edits the
   * selected rule in the current sub-tab.
   */
  private void effects() {
    if (ruleIndex < 0 || ruleIndex >= rules().size()) {
      heading("card_existing_rules");
      choice(draft, "effect", MobCardCatalog.EFFECTS.stream().sorted().toList());
      number(draft, "amount");
      if (card().unit()) {
        choice(draft, "order", MobCardAuthoring.ORDERS);
        number(draft, "orderAmount");
      }
      return;
    }
    JsonObject r = rules().get(ruleIndex).getAsJsonObject();
    switch (effectTab) {
      case "general" -> {
        heading("card_rule");
        string(r, "name");
        toggle(r, "enabled");
        // Chapters, traps and items that are not persistent can only use the deploy event.
        choice(r, "event", chapterRules || card().authored().advanced.kind.equals("trap")
            || !card().unit() && !card().authored().advanced.persistent()
            ? List.of("deploy") : MobAuthoredCard.EVENTS);
      }
      case "conditions" -> {
        var c = editList(r.getAsJsonArray("conditions"), "conditions", 8,
            () -> GameDocument.JSON.toJsonTree(new MobAuthoredCard.Condition()));
        heading("card_selected_condition");
        // The condition mode is shown even when the list is empty, so it can be set before any
        // condition exists.
        choice(r, "conditionMode", List.of("all", "any"));
        if (c == null) break;
        choice(c, "subject", List.of("self", "event", "target"));
        choice(c, "kind", MobAuthoredCard.CONDITIONS);
        choice(c, "compare", List.of("ge", "le", "eq", "ne"));
        number(c, "amount");
        if (List.of("tag", "starting_tag").contains(c.get("kind").getAsString()))
          choice(c, "tag", MobCardMechanics.TAGS.stream().sorted().toList());
      }
      case "target" -> {
        heading("card_target");
        JsonObject t = r.getAsJsonObject("target");
        choice(t, "side", List.of("self", "ally", "enemy", "event", "grave", "hand", "deck", "enemy_hand", "enemy_deck", "enemy_grave"));
        choice(t, "kind", List.of("unit", "artifact", "any"));
        choice(t, "area", List.of("board", "row", "column", "adjacent", "near_column"));
        String event = r.get("event").getAsString();
        // Manual choice is only offered for deploy and order rules.
        if ((chapterRules || !List.of("deploy", "order").contains(event))
            && t.get("selection").getAsString().equals("choose"))
          t.addProperty("selection", "all");
        // "choose" is also left out when the side is the enemy hand or deck.
        choice(t, "selection", !chapterRules && List.of("deploy", "order").contains(event)
            && !List.of("enemy_hand", "enemy_deck").contains(t.get("side").getAsString())
            ? List.of("choose", "all", "random", "highest", "lowest")
            : List.of("all", "random", "highest", "lowest"));
        if (!t.get("selection").getAsString().equals("all")) number(t, "count");
        number(t, "maxPower");
        var tags = new ArrayList<String>();
        tags.add("");
        tags.addAll(MobCardMechanics.TAGS.stream().sorted().toList());
        choice(t, "tag", tags);
        for (String key : List.of("includeSelf", "includeTokens", "bronzeOnly", "woundedOnly")) toggle(t, key);
      }
      case "operations" -> {
        var op = editList(r.getAsJsonArray("operations"), "operations",
            8, () -> GameDocument.JSON.toJsonTree(new MobAuthoredCard.Operation()));
        if (op == null) break;
        heading("card_selected_operation");
        choice(op, "effect", MobAuthoredCard.OPERATIONS);
        choice(op, "subject", List.of("target", "self", "event"));
        choice(op, "when", List.of("always", "previous", "alive", "deathblow"));
        // summon_unit has no amount field; the effects listed next also need a unit card
        // reference.
        if (!op.get("effect").getAsString().equals("summon_unit")) number(op, "amount");
        if (List.of("summon", "summon_unit", "infuse", "transform", "generate", "clog")
            .contains(op.get("effect").getAsString())) {
          asset(op, "card", "card_reference", allCards().stream().filter(MobCards.Card::unit)
              .map(c -> new EditorChoiceMenu.Option(c.id() + "", label(c))).toList());
        }
      }
      case "limits" -> {
        heading("card_limits");
        toggle(r, "optional");
        choice(r, "cost", List.of("none", "armor", "supplies", "insanity"));
        if (!r.get("cost").getAsString().equals("none")) number(r, "costAmount");
        for (String key : List.of("cooldown", "turnLimit", "matchLimit")) number(r, key);
      }
    }
  }

  /**
   * Same as control() but for the list column, whose viewport and click gate are separate.
   */
  private <T extends AbstractWidget> T listControl(T widget) {
    addRenderableWidget(widget);
    inList.add(widget);
    listForm.add(widget);
    return widget;
  }

  /**
   * Draws a checkable entry list in the list column and returns its active entry, or null when it
   * is empty. An active entry no longer in the array, for example after delete, falls back to the
   * first element. Rows are 30 pixels apart, starting 30 below the action row.
   */
  private JsonElement editEntries(JsonArray array, String title, int limit,
      Supplier<JsonElement> factory, Function<JsonElement, Component> label) {
    if (CardEditorListDrag.index(array, activeRows.get(array)) < 0)
      activeRows.put(array, array.isEmpty() ? null : array.get(0));
    var region = listForm;
    int x = listBox.x() + 8;
    int w = listBox.w() - 48;
    int top = listBox.y() + 6;
    region.draw(g -> {
      g.text(font, text(title), x, top + 8, 0xffe5d3aa, false);
      g.fill(x, top + 23, x + w, top + 24, 0xff3d4854);
    });
    int actionsY = top + 28;
    int addWidth = Math.max(42, font.width(text("add")) + 16);
    int deleteWidth = Math.max(50, font.width(text("delete")) + 16);
    listControl(new Check(x, actionsY, () -> !array.isEmpty() && array.asList()
        .stream().allMatch(arrayChecked::contains), () -> {
          if (!sync()) return;
          if (array.asList().stream().allMatch(arrayChecked::contains))
            array.forEach(arrayChecked::remove);
          else array.forEach(arrayChecked::add);
          rebuild();
        }));
    listControl(new DrmEditorUi.SkinButton(x + 24, actionsY, addWidth, text("add"), b -> {
      if (!sync() || array.size() >= limit) return;
      var value = factory.get();
      array.add(value);
      activeRows.put(array, value);
      dirty = true;
      rebuild();
    })).active = array.size() < limit;
    listControl(new DrmEditorUi.SkinButton(x + 30 + addWidth, actionsY, deleteWidth, text("delete"), b -> {
      if (!sync()) return;
      // Removes from the end so indices stay valid; activeRows is corrected on the next build.
      for (int i = array.size() - 1; i >= 0; i--)
        if (arrayChecked.remove(array.get(i))) array.remove(i);
      dirty = true;
      rebuild();
    })).active = array.asList().stream().anyMatch(arrayChecked::contains);
    int rowsY = actionsY + 30;
    for (int i = 0; i < array.size(); i++) {
      var entry = array.get(i);
      int yy = rowsY + i * 30;
      listControl(new CheckedRow(x, yy, w, label.apply(entry), arrayChecked.contains(entry),
          activeRows.get(array) == entry, () -> {
            if (!sync()) return;
            activeRows.put(array, entry);
            formScroll.reset();
            rebuild();
          }));
      listControl(new Check(x, yy + 4, () -> arrayChecked.contains(entry), () -> {
        if (!sync()) return;
        if (!arrayChecked.remove(entry)) arrayChecked.add(entry);
        rebuild();
      }));
    }
    region.finish(rowsY + array.size() * 30 - listBox.y() + 8);
    // A drag only selects the dropped entry when picked up; the array order itself changes inside
    // CardEditorListDrag.
    rowDrag.zone(array, listScroll, new MobBattleControls.Box(x, listBox.y(), w, listBox.h()),
        rowsY, 30, entry -> {
          activeRows.put(array, entry);
          formScroll.reset();
          rebuild();
        }, () -> {
          dirty = true;
          rebuild();
        });
    return activeRows.get(array);
  }

  /**
   * Wraps editEntries for object entries and formats row labels: keywords as name and amount,
   * conditions as subject, kind, comparison and amount, and operations as when, subject, effect
   * and amount.
   */
  private JsonObject editList(JsonArray array, String kind, int limit, Supplier<JsonElement> factory) {
    var entry = editEntries(array, "card_" + kind, limit, factory, e -> {
      var o = e.getAsJsonObject();
      return kind.equals("keywords")
          ? text("mechanic_" + o.get("id").getAsString()).copy().append(" · " + o.get("amount").getAsString())
          : kind.equals("conditions")
          ? text("card_value_" + o.get("subject").getAsString()).copy().append(" · ")
          .append(text("card_value_" + o.get("kind").getAsString())).append(" ")
          .append(text("card_value_" + o.get("compare").getAsString())).append(" " + o.get("amount").getAsString())
          : text("card_value_" + o.get("when").getAsString()).copy().append(" → ")
          .append(text("card_value_" + o.get("subject").getAsString())).append(": ")
          .append(text("card_value_" + o.get("effect").getAsString())).append(" " + o.get("amount").getAsString());
    });
    return entry == null ? null : entry.getAsJsonObject();
  }

  @Override
  protected void drawBody(GuiGraphicsExtractor g, int mx, int my, float delta) {
    GameEditorTopbar.drawDivider(g, logicalWidth);
    panels.draw(g, mx, my);
    g.text(this.font, this.title, Math.min(420, this.logicalWidth - 200), 22, 0xffe5d3aa,
        false);
    cardsScroll.draw(g);
    if (tab.equals("effects")) rulesScroll.draw(g);
    if (listBox != null) g.fill(formBox.x() - 4, listBox.y(), formBox.x() - 3,
        listBox.y() + listBox.h(), 0xff505c69);
    // Syncs without reporting every frame so the preview follows typing; a failed parse keeps the
    // previous preview.
    sync(false);
    try {
      preview = card();
    } catch (RuntimeException ignored) {}
    if (preview != null) try {
      var c = preview;
      // The card is drawn through a mob_battle preset whose card list holds only this card.
      var d = GameDocument.preset("mob_battle");
      d.mobBattle.cards = List.of(c);
      var p = tab.equals("effects") ? panels.left() : panels.middle();
      // The preview is 74 wide on the effects tab, otherwise up to 150 at a 2:3 ratio, so 150 wide
      // gives 225 tall.
      int width = tab.equals("effects") ? 74 : Math.min(150, p.w() - 24);
      int height = width * 3 / 2;
      int xx = p.x() + (p.w() - width) / 2;
      int yy = tab.equals("effects") ? p.y() + p.h() - height - 8 : p.y() + 20;
      MobBattleRenderer.card(g, d, c.id(), c.power(), false, xx, yy, width, height, true);
      if (!tab.equals("effects"))
        FullLabelRows.text(g, font, MobCardText.name(c), p.x() + 8,
            yy + height + 12, p.w() - 16, 0xffe4eaf4, false);
    } catch (RuntimeException ignored) {}
    // A blank status shows unsaved or ready for writable cards and the copy hint for built-in
    // ones.
    FullLabelRows.text(g, font, text(status.isBlank()
        ? writable() ? dirty ? "card_unsaved" : "card_ready" : "card_builtin_copy" : status),
        16, this.logicalHeight - 22, this.logicalWidth - 32, 0xffffc68a, false);
  }

  @Override
  protected void beforeReinit() {
    // Skips work when no draft exists yet; otherwise it stores valid text before the widgets are
    // rebuilt and drops any drag.
    if (draft == null) return;
    sync(false);
    rowDrag.cancel();
  }

  @Override
  protected void renderWidgets(GuiGraphicsExtractor g, int mx, int my, float delta) {
    // Widgets are repositioned and those outside the viewports hidden before the default pass,
    // then each viewport draws its clipped content and scrollbar, with the drag ghost on top.
    form.position(0, busy || !writable(), formBox);
    form.hideControls();
    if (listForm != null) {
      listForm.position(0, busy || !writable(), listBox);
      listForm.hideControls();
    }
    super.renderWidgets(g, mx, my, delta);
    if (listForm != null) {
      listForm.extractRenderState(g, mx, my, delta, listBox);
      listForm.drawScrollbar(g, listBox);
    }
    form.extractRenderState(g, mx, my, delta, formBox);
    form.drawScrollbar(g, formBox);
    rowDrag.draw(g);
  }

  @Override
  protected boolean clickLogical(double x, double y, int button) {
    // An open description editor takes every click, and a right-click inside the form can open it.
    if (descriptionField != null) {
      if (descriptionField.open()) {
        descriptionField.click(x, y, button);
        return true;
      }
      if (button == 1 && form.contains(x, y, formBox)
          && descriptionField.open(x, y, logicalWidth, logicalHeight)) return true;
    }
    // Dividers and scrollbars come before widgets so dragging a scrollbar never presses a control
    // under it.
    if (button == 0 && (panels.click(x, y) || cardsScroll.click(x, y) || tab.equals("effects") && rulesScroll.click(x, y)
        || formScroll.click(x, y) || listForm != null && listScroll.click(x, y)))
      return true;
    // Reordering starts only on editable cards with no request pending, and only if sync succeeds.
    if (button == 0 && !busy && writable() && rowDrag.start(x, y, this::sync)) {
      setDragging(true);
      return true;
    }
    for (GuiEventListener child : children()) {
      // Form and list widgets get clicks only inside their viewports, so scrolled-away controls
      // cannot be hit.
      if (child instanceof AbstractWidget w && (!inForm.contains(w) || form.contains(x, y, formBox))
          && (!inList.contains(w) || listForm != null && listForm.contains(x, y, listBox))
          && PortInputs.click(w, x, y, button)) {
        // The press may have rebuilt the screen, so focus goes only to a widget that is still a
        // child.
        if (children().contains(w)) {
          this.setFocused(w);
          w.setFocused(true);
          if (button == 0) this.setDragging(true);
        }
        return true;
      }
    }
    this.setFocused(null);
    return false;
  }

  @Override
  protected boolean scrollLogical(double x, double y, double h, double v) {
    if (modal()) return true;
    if (rowDrag.active()) return true;
    if (descriptionField != null && descriptionField.widget.visible
        && form.contains(x, y, formBox) && descriptionField.widget.isMouseOver(x, y)
        && descriptionField.widget.mouseScrolled(x, y, h, v)) return true;
    // Form and list scrolling only reposition widgets; the library and rule lists need a rebuild
    // because they create only visible rows.
    if (listForm != null && listScroll.wheel(x, y, v)) {
      listForm.position(0, busy || !writable(), listBox);
      return true;
    }
    if (formScroll.wheel(x, y, v)) {
      form.position(0, busy || !writable(), formBox);
      return true;
    }
    if (!cardsScroll.wheel(x, y, v) && !(tab.equals("effects") && rulesScroll.wheel(x, y, v)))
      return super.scrollLogical(x, y, h, v);
    if (sync()) rebuild();
    return true;
  }

  @Override
  protected boolean dragLogical(double x, double y, int button, double dx, double dy) {
    // Checked in the same order as clicks: the description editor, row reordering, panel dividers,
    // then the scrollbars.
    if (descriptionField != null && descriptionField.open()) return descriptionField.drag(x, y, button);
    if (rowDrag.drag(x, y)) {
      rebuild();
      return true;
    }
    if (panels.drag(x)) {
      if (sync()) rebuild();
      return true;
    }
    if (listForm != null && listScroll.drag(y)) {
      listForm.position(0, busy || !writable(), listBox);
      return true;
    }
    if (formScroll.drag(y)) {
      form.position(0, busy || !writable(), formBox);
      return true;
    }
    if (cardsScroll.drag(y) || rulesScroll.drag(y)) {
      if (sync()) rebuild();
      return true;
    }
    return super.dragLogical(x, y, button, dx, dy);
  }

  @Override
  protected boolean releaseLogical(double x, double y, int button) {
    // Uses | rather than || so every scroll area and the panels all drop their drag state on
    // release.
    boolean had = (button == 0 && rowDrag.release(x, y)) | panels.release()
        | formScroll.release() | cardsScroll.release() | rulesScroll.release()
        | listScroll.release();
    return super.releaseLogical(x, y, button) || had;
  }

  @Override
  protected boolean modal() {
    return descriptionField != null && descriptionField.open();
  }

  @Override
  protected void drawOverlay(GuiGraphicsExtractor g, int mx, int my, float delta) {
    if (descriptionField != null) descriptionField.drawStyle(g, mx, my);
  }

  @Override
  public boolean charTyped(char c, int mods) {
    // Typing is swallowed while the description editor is open or a row is being dragged.
    return modal() || rowDrag.active() || super.charTyped(c, mods);
  }

  @Override
  public void onClose() {
    // The screen stays open while a request is pending or any field holds invalid text.
    if (busy || !sync()) return;
    minecraft.gui.setScreen(parent);
  }

  @Override
  public boolean keyPressed(int key, int scan, int mods) {
    if (rowDrag.active()) {
      if (key == SDLScancode.SDL_SCANCODE_ESCAPE) rowDrag.cancel();
      return true;
    }
    if (descriptionField != null && descriptionField.open()) {
      if (key == SDLScancode.SDL_SCANCODE_ESCAPE) descriptionField.close();
      return true;
    }
    // An open choice menu gets keys before the save shortcut.
    if (EditorChoiceMenu.active(this)) return super.keyPressed(key, scan, mods);
    // Ctrl+S saves; with Shift it saves a copy.
    if ((mods & SDLKeycode.SDL_KMOD_CTRL) != 0 && key == SDLScancode.SDL_SCANCODE_S) {
      // Read-only cards can use only the Shift variant, which saves a copy.
      if (!busy && (writable() || (mods & SDLKeycode.SDL_KMOD_SHIFT) != 0)) save((mods & SDLKeycode.SDL_KMOD_SHIFT) != 0);
      return true;
    }
    return super.keyPressed(key, scan, mods);
  }

  /**
   * Library or rule row, 24 tall, with a selected highlight and a label that scrolls on hover.
   */
  private final class DataRow extends PortButton {
    private final boolean selected;
    private long over;

    DataRow(int x, int y, int w, Component label, boolean selected, Runnable action) {
      super(x, y, w, 24, label, b -> action.run(), DEFAULT_NARRATION);
      this.selected = selected;
    }

    protected void extractContents(GuiGraphicsExtractor g, int mx, int my, float delta) {
      GameUiSkin.drawClientListCard(g, getX(), getY(), width, height,
          selected, isHoveredOrFocused());
      over = ControlText.hoverStart(over, isHoveredOrFocused());
      ControlText.draw(g, font, getMessage(), getX() + 6, getY(), width - 12,
          height, 0xffe4eaf4, false, over);
    }
  }

  /**
   * 20-pixel checkbox; its label is used only for narration, and onPress runs the action instead
   * of the button's own handler.
   */
  private final class Check extends PortButton {
    private final BooleanSupplier checked;
    private final Runnable action;

    Check(int x, int y, BooleanSupplier checked, Runnable action) {
      super(x, y, 20, 20, CardDesignerScreen.this.text("acq_select"), b -> {}, DEFAULT_NARRATION);
      this.checked = checked;
      this.action = action;
    }

    @Override
    public void onPress() {
      action.run();
    }

    protected void extractContents(GuiGraphicsExtractor g, int mx, int my, float delta) {
      GameUiSkin.drawClientCheckbox(g, getX() + 2, getY() + 3, 14, 14, checked.getAsBoolean());
    }
  }

  /**
   * List row that is highlighted when selected or checked; a Check is placed over its left edge.
   */
  private final class CheckedRow extends PortButton {
    private final boolean selected, checked;
    private long over;

    CheckedRow(int x, int y, int w, Component label, boolean checked, boolean selected,
        Runnable action) {
      this(x, y, w, 28, label, checked, selected, action);
    }

    CheckedRow(int x, int y, int w, int h, Component label, boolean checked, boolean selected,
        Runnable action) {
      super(x, y, w, h, label, b -> action.run(), DEFAULT_NARRATION);
      this.checked = checked;
      this.selected = selected;
    }

    // The leftmost 24 pixels belong to the checkbox drawn over the row.
    @Override
    public boolean mouseClicked(double x, double y, int button) {
      return x >= getX() + 24 && super.mouseClicked(x, y, button);
    }

    protected void extractContents(GuiGraphicsExtractor g, int mx, int my, float delta) {
      GameUiSkin.drawClientListCard(g, getX(), getY(), width, height,
          selected || checked, isHoveredOrFocused());
      // The label's hover timing ignores the checkbox strip, and the text starts 28 pixels in to
      // clear it.
      over = ControlText.hoverStart(over, mx >= getX() + 24 && mx < getX() + width
          && my >= getY() && my < getY() + height);
      ControlText.draw(g, font, getMessage(), getX() + 28, getY(), width - 36,
          height, 0xffe4eaf4, false, over);
    }
  }
}
