/*
 * Provides the client editing screen for one minigame document. A column of game-type page buttons
 * sits on the left, a central board shows a live preview or a list, and a scrollable inspector of
 * fields sits on the right. Modal flyouts cover loading, presets, pickers, save-as and
 * confirmations. build regenerates every widget from the current GameDocument and tab, and each
 * field registers a setter in fieldSync. syncDraft runs those setters before any action that
 * switches view, and sync adds the type lock and document validation before saving, testing or
 * closing. Requests go out as JSON objects with an "op" key through MinigamesClient, and replies
 * come back through receive. While overlay is non-blank, clicks, keys, characters and drawing go
 * to modalWidgets instead of the screen's own children.
 */
package net.lorvifen.minigames.client;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.Consumer;
import java.util.function.DoubleSupplier;
import java.util.function.Function;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import net.lorvifen.minigames.Minigames;
import net.lorvifen.minigames.engine.GameEngine;
import net.lorvifen.minigames.engine.GameView;
import net.lorvifen.minigames.field.MobFieldMaps;
import net.lorvifen.minigames.model.GameAssets;
import net.lorvifen.minigames.model.GameDocument;
import net.lorvifen.minigames.model.GamePresets;
import net.lorvifen.minigames.model.MobAiProfiles;
import net.lorvifen.minigames.model.MobBattleConfig;
import net.lorvifen.minigames.model.MobBattlePresentationSettings;
import net.lorvifen.minigames.model.MobDeckRecipes;
import net.lorvifen.minigames.model.MobEffectStyle;
import net.lorvifen.minigames.model.MobFixedPlayerDeck;
import net.lorvifen.minigames.model.MobLeaders;
import net.lorvifen.minigames.model.PokemonReward;
import net.lorvifen.minigames.model.RewardConditions;
import net.lorvifen.minigames.model.RewardDefinition;
import net.lorvifen.minigames.model.RouletteConfig;
import net.lorvifen.minigames.runtime.RouletteItems;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import org.lwjgl.sdl.SDLKeycode;
import org.lwjgl.sdl.SDLScancode;

/**
 * Positions are logical units of the scaled screen. The games column starts at x 24, the board
 * spans x 180 to 600 from y 112, and the inspector begins at x 622 with content from y 82.
 * Anything at x 622 or more and y 82 or more, other than a modal widget, is treated as inspector
 * content, which is stacked, scrolled and clipped as one column.
 */
final class MinigameEditorScreen extends ScaledGameScreen {
   /**
    * Sent as "entityId" only with the "preview" request, and passed to the GUI maker integration.
    * It is -1 when the screen is built from a document and a return action.
    */
   private final int entity;
   /**
    * Read once, on the first build: "load_existing" opens the load flyout, "use_default" opens the
    * presets flyout, and "create_new" renames the document. Any other value, including the empty
    * string from the second constructor, opens nothing.
    */
   private final String source;
   /**
    * Run by onClose only after the screen has been closed with a successful sync. It stays null
    * for screens made with the entity constructor.
    */
   private Runnable returnToTable;
   /**
    * A blank value allows every game type. Otherwise only this type is offered as a page button,
    * and loads, presets, sync and incoming documents of any other type are refused with the
    * "table_locked_type" status.
    */
   private String lockedType = "";

   /**
    * Must be given one of GameDocument.TYPES, otherwise it throws before changing anything. In
    * creative mode the lock is cleared, so the current document is always kept. Otherwise the lock
    * is set, and a document of another type is swapped for that type's preset: with type "snake"
    * and a "monty" document, the screen ends up locked to "snake" and holds the snake preset. No
    * rebuild happens here, so the swap only shows on the next build.
    */
   void tableContext(String type, boolean creative) {
      if (!GameDocument.TYPES.contains(type)) {
         throw new IllegalArgumentException("table type");
      } else {
         this.lockedType = creative ? "" : type;
         if (!this.acceptsType(this.document.type)) {
            this.document = GameDocument.preset(type);
         }
      }
   }

   /**
    * An empty or whitespace-only lock accepts any type. A set lock accepts only an exact string
    * match.
    */
   private boolean acceptsType(String type) {
      return this.lockedType.isBlank() || this.lockedType.equals(type);
   }

   /**
    * Replaced as a whole by loads, presets, confirmations and the syncDraft rollback. Field
    * setters capture parts of the document object that exists while build runs, so widgets have to
    * be rebuilt after a swap before they can edit the new object.
    */
   private GameDocument document;
   /**
    * Holds one of the tab keys chosen in build, or the sub-page "conditions". build falls back to
    * "game" when the type does not offer the stored tab.
    */
   private String tab;
   /**
    * Empty when no modal is open. Otherwise it names the open flyout ("load", "presets",
    * "builtin_ai", "gui_load", "entity_browser", "asset_browser", "save_as") or a confirmation
    * operation such as "new" or "reset".
    */
   private String overlay;
   private String status;
   /**
    * Holds one runnable per text field, in creation order. Each one writes the trimmed box text
    * through that field's setter, and syncDraft runs them all and stops at the first exception.
    */
   private final List<Runnable> fieldSync;
   /**
    * Lists the edit boxes in creation order. A box's position here is the index used to match it
    * against retainedFields and retainedFocus.
    */
   private final List<EditBox> fields;
   /**
    * Texts captured by beforeReinit, matched to boxes by index in field. build empties it once the
    * fields exist, so the snapshot only affects the first build after it is taken.
    */
   private List<String> retainedFields;
   /**
    * Index of the box that had focus when the snapshot was taken, or -1 for none. retainedCursor
    * is applied only when this index matches a restored box.
    */
   private int retainedFocus;
   private int retainedCursor;
   /**
    * Overlay that was open when the snapshot was taken. build reopens it and then clears it.
    */
   private String retainedOverlay;
   private String retainedName;
   private final List<Label> labels;
   /**
    * Modal widgets are never added to the screen's children. drawOverlay draws them and
    * clickLogical, keyPressed and charTyped feed them directly, so the frozen main widgets cannot
    * steal input.
    */
   private final List<AbstractWidget> modalWidgets;
   /**
    * Candidate ids for the open list picker: server file ids, presets, AI profiles, or registry
    * ids. filtered narrows them by query and filters before display.
    */
   private List<String> files;
   private EditBox search;
   private EditBox name;
   /**
    * Receives the confirmed id from both the entity browser and the asset browser. build passes it
    * again when it reopens either one after a reinit.
    */
   private Consumer<String> entitySelection;
   private String selected;
   /**
    * Id of the document asked for by the load flyout. receive ignores any "document" reply whose
    * id differs, and clears this field once a reply is accepted or refused.
    */
   private String pending;
   private String query;
   /**
    * Pixel offset into the picker rows. It is clamped against the row heights each time the list
    * is drawn or scrolled.
    */
   private int scroll;
   /**
    * Zero-based page of the symbol list, with eight symbols per page.
    */
   private int symbolPage;
   private int rewardIndex;
   private int rewardScroll;
   private int assetScroll;
   private int assetIndex;
   /**
    * Membership goes by object identity rather than equals, so two rewards with the same content
    * can be checked separately. The rewards tab prunes entries that are no longer in the document
    * each time it is built.
    */
   private final Set<GameDocument.Reward> checkedRewards;
   private GameDocument.Reward activeReward;
   private int rouletteIndex;
   private int rouletteScroll;
   /**
    * The prize being edited. Its position in the list is looked up again on every build, so the
    * selection follows the object after a reorder or removal.
    */
   private RouletteConfig.Prize activePrize;
   private final Set<RouletteConfig.Prize> checkedPrizes;
   /**
    * The asset preview square is drawn at x 626 and is 80 units wide. Its y is set by assetFields
    * and then moved by flowInspector, which treats the square as an inspector row.
    */
   private int assetPreviewX;
   private int assetPreviewY;
   private int assetPreviewSize;
   /**
    * Faction filter for the AI picker. -1 shows every faction.
    */
   private int aiFaction;
   /**
    * Kind of registry the asset browser lists: "block", "texture" or "sound". Blocks and textures
    * use the image picker layout.
    */
   private String assetBrowseKind;
   /**
    * Set on the first build so the requested start action runs only once, even across later
    * rebuilds and reinits.
    */
   private boolean openedSource;
   private boolean draggingBar;
   /**
    * When true, the rewards or roulette prizes tab shows the detail fields of the selected
    * definition instead of the list. It is cleared by loads, presets, confirmations and the return
    * button.
    */
   private boolean pokemonDetails;
   /**
    * Either "entry", "payout" or "reward". For "reward", the conditions edited are those of
    * conditionReward, and conditionsReturn names the tab to go back to.
    */
   private String conditionScope;
   private String conditionsReturn;
   private RewardDefinition conditionReward;
   /**
    * Selects the presentation section of the mob battle game tab when true, and the rules section
    * when false.
    */
   private boolean battleAudio;
   /**
    * Volume and pitch copied from the field being browsed when the sound picker opens. The preview
    * button plays with them.
    */
   private float previewVolume;
   private float previewPitch;
   /**
    * The sound started by the preview button. It is stopped on a new preview, on stop, when a
    * modal is cancelled, and when the screen is removed.
    */
   private SoundInstance soundPreview;
   /**
    * Empty shows all sounds. Otherwise only ids whose namespace equals this value plus ":" are
    * listed.
    */
   private String soundNamespace;
   private int barGrab;
   /**
    * These four values are the cache key for pickerRowsCache. The rows are rebuilt when the id
    * list, the overlay and kind, the game language or the row width changes.
    */
   private List<String> pickerRowsKeys;
   private String pickerRowsKind;
   private String pickerRowsLocale;
   private int pickerRowsWidth;
   private FullLabelRows pickerRowsCache;
   /**
    * Running y cursor for inspector rows. Each field helper places its row here and then advances
    * it.
    */
   private int fieldY;
   private final int boardX;
   private final int boardY;
   private final int boardW;
   private final int boardH;
   /**
    * Pixel offset of the inspector column. It is always clamped between 0 and inspectorTotal minus
    * the visible height.
    */
   private int inspectorScroll;
   /**
    * Height of the stacked inspector content measured from y 82, computed by flowInspector.
    */
   private int inspectorTotal;
   private int statusScroll;
   private int inspectorGrab;
   private boolean draggingInspector;
   /**
    * Maps each inspector widget to its unscrolled y. Being present in this map is what makes a
    * widget scroll with the column, clip to its band and be ignored for input outside it.
    */
   private final Map<AbstractWidget, Integer> inspectorWidgets;
   /**
    * Tells the AI picker whether it edits the first AI profile (true) or the builtin AI profile
    * used for the second seat (false).
    */
   private boolean firstAiPicker;

   /**
    * Starts on the "monty" preset and the "general" tab. The id and title are changed only when
    * source is "create_new".
    */
   MinigameEditorScreen(int entity, String source) {
      super(Component.translatable("editor.lorvifen_minigames.title"));
      this.lockedType = "";
      this.document = GameDocument.preset("monty");
      this.tab = "general";
      this.overlay = "";
      this.status = "";
      this.fieldSync = new ArrayList();
      this.fields = new ArrayList();
      this.retainedFields = List.of();
      this.retainedFocus = -1;
      this.retainedOverlay = "";
      this.retainedName = "";
      this.labels = new ArrayList();
      this.modalWidgets = new ArrayList();
      this.files = new ArrayList();
      this.selected = "";
      this.pending = "";
      this.query = "";
      this.checkedRewards = Collections.newSetFromMap(new IdentityHashMap<>());
      this.checkedPrizes = Collections.newSetFromMap(new IdentityHashMap<>());
      this.assetPreviewX = 626;
      this.assetPreviewSize = 80;
      this.aiFaction = -1;
      this.assetBrowseKind = "block";
      this.conditionScope = "entry";
      this.conditionsReturn = "general";
      this.previewVolume = 0.5F;
      this.previewPitch = 1.0F;
      this.soundNamespace = "";
      this.pickerRowsKeys = List.of();
      this.pickerRowsKind = "";
      this.pickerRowsLocale = "";
      this.boardX = 180;
      this.boardY = 112;
      this.boardW = 420;
      this.boardH = 394;
      this.inspectorWidgets = new IdentityHashMap();
      this.firstAiPicker = false;
      this.entity = entity;
      this.source = source;
   }

   /**
    * Uses entity -1 and an empty source, so no flyout opens on the first build, and the given
    * document is edited as it is.
    */
   MinigameEditorScreen(GameDocument initial, Runnable returnToTable) {
      this(-1, "");
      this.document = initial;
      this.returnToTable = returnToTable;
   }

   /**
    * Saves the overlay, the save-as name, every box's text, and the focused box with its cursor,
    * so the next build can restore them. If more than one box reports focus, the last one wins.
    */
   protected void beforeReinit() {
      this.retainedOverlay = this.overlay;
      this.retainedName = this.name == null ? "" : this.name.getValue();
      this.retainedFields = this.fields.stream().map(EditBox::getValue).toList();
      this.retainedFocus = -1;

      for(int i = 0; i < this.fields.size(); ++i) {
         if (this.fields.get(i).isFocused()) {
            this.retainedFocus = i;
            this.retainedCursor = this.fields.get(i).getCursorPosition();
         }
      }

   }

   /**
    * The order of steps matters. Lists are cleared first, and flowInspector runs last because it
    * reads the final position of every widget and label. The flyout restore comes after the tab
    * fields because flyouts freeze the widgets that already exist.
    */
   protected void build() {
      this.fieldSync.clear();
      this.fields.clear();
      this.labels.clear();
      // The shared navigation bar calls back with a position and label. The button at x 16 gets
      // the back icon and every other one gets the forward icon.
      DrmEditorUi.addNavigation(this, (x, y, w, label, action) -> {
         return this.toolbar(x, y, w, Component.literal(label), action, x == 16 ? GameUiSkin.ToolbarIcon.BACK : GameUiSkin.ToolbarIcon.FORWARD);
      }, this::sync);
      this.toolbar(68, 16, 20, this.text("editors"), (button) -> {
         // Opens the other editors only when sync passes and the optional editor mod is loaded.
         if (this.sync() && Minigames.loaded.test("lorvifen_rpg_maker")) {
            EditorIntegration.editors();
         }

      }, GameUiSkin.ToolbarIcon.EDITORS);
      this.toolbar(94, 16, 20, this.text("new"), (button) -> {
         if (this.sync()) {
            this.confirm("new");
         }

      }, GameUiSkin.ToolbarIcon.CREATE_NEW);
      this.toolbar(120, 16, 20, this.text("load"), (button) -> {
         if (this.sync()) {
            this.loadFlyout();
         }

      }, GameUiSkin.ToolbarIcon.LOAD);
      // Unlike the other toolbar actions, this one calls save directly, and save runs sync itself.
      this.toolbar(146, 16, 20, this.text("save"), (button) -> {
         this.save();
      }, GameUiSkin.ToolbarIcon.SAVE);
      this.toolbar(172, 16, 20, this.text("save_as"), (button) -> {
         if (this.sync()) {
            this.saveAs();
         }

      }, GameUiSkin.ToolbarIcon.SAVE_AS);
      this.toolbar(198, 16, 20, this.text("reset"), (button) -> {
         if (this.sync()) {
            this.confirm("reset");
         }

      }, GameUiSkin.ToolbarIcon.RESET);
      this.button(228, 16, 96, "test", () -> {
         if (this.sync()) {
            this.sendDocument("preview");
         }

      });
      this.button(332, 16, 96, "presets", () -> {
         if (this.sync()) {
            this.presetFlyout();
         }

      });
      // Each type button is spaced by at least 24 units, or by its wrapped label height at width
      // 126 plus 8. A label 20 units tall therefore puts the next button 28 units lower.
      int ty = 94;

      // A locked screen lists only its own type.
      for(String kind : this.lockedType.isBlank() ? GameDocument.TYPES : List.of(this.lockedType)) {
         this.addRenderableWidget(new DrmEditorUi.PageButton(24, ty, 138, this.text(kind), this.document.type.equals(kind), (pressed) -> {
            if (!this.document.type.equals(kind)) {
               // The type switch only happens when the type is accepted and the pending edits
               // apply cleanly. Memory needs at least rows times columns over two symbols: a 4 by
               // 4 grid needs 8. A shorter list is replaced by the first 8 vanilla symbols rather
               // than extended.
               if (this.acceptsType(kind) && this.syncDraft()) {
                  this.document.setType(kind);
                  if (kind.equals("memory") && this.document.symbols.size() < this.document.rows * this.document.columns / 2) {
                     this.document.symbols = new ArrayList(GameDocument.VANILLA_SYMBOLS.subList(0, this.document.rows * this.document.columns / 2));
                  }

                  this.tab = "game";
                  this.rebuild();
               }
            }
         }));
         ty += Math.max(24, FullLabelRows.textHeight(this.font, this.text(kind), 126) + 8);
      }

      // Russian roulette has no assets or symbols tab. Roulette swaps symbols and rewards for
      // prizes. Mob battle and snake drop only the symbols tab, and every other type gets all five
      // tabs.
      List<String> tabs = this.document.type.equals("russian_roulette") ? List.of("general", "game", "rewards") : (this.document.type.equals("roulette") ? List.of("general", "game", "roulette_prizes", "assets") : (!this.document.type.equals("mob_battle") && !this.document.type.equals("snake") ? List.of("general", "game", "symbols", "rewards", "assets") : List.of("general", "game", "rewards", "assets")));
      // "conditions" is a sub-page reached from buttons rather than a listed tab, so it survives
      // this check.
      if (!tabs.contains(this.tab) && !this.tab.equals("conditions")) {
         this.tab = "game";
      }

      for(int i = 0; i < tabs.size(); ++i) {
         String t = tabs.get(i);
         // Tab buttons are 62 units apart from x 622. For whack and shooting the "symbols" tab is
         // labelled "models" because it holds the target, trap and model settings.
         this.addRenderableWidget(new DrmEditorUi.PageButton(622 + i * 62, 86, 58, this.text(t.equals("symbols") && (this.document.type.equals("whack") || this.document.type.equals("shooting")) ? "models" : t), this.tab.equals(t), (pressed) -> {
            if (this.syncDraft()) {
               this.tab = t;
               this.rebuild();
            }
         }));
      }

      // Inspector rows of every tab start at y 120. Some tabs move this cursor further down.
      this.fieldY = 120;
      switch(this.tab) {
      case "assets":
         this.assetFields();
         break;
      case "conditions":
         this.conditionFields();
         break;
      case "game":
         this.gameFields();
         break;
      case "general":
         this.generalFields();
         break;
      case "rewards":
         this.rewardFields();
         break;
      case "roulette_prizes":
         this.rouletteFields();
         break;
      case "symbols":
         this.symbolFields();
      }

      // The restored texts have been placed into the boxes by now, so later rebuilds read values
      // from the document again.
      this.retainedFields = List.of();
      String activeOverlay;
      // "create_new" triggers a nested rebuild. That inner build sees openedSource already set and
      // does not run this block again.
      if (!this.openedSource) {
         this.openedSource = true;
         if (this.source.equals("load_existing")) {
            this.loadFlyout();
         } else if (this.source.equals("use_default")) {
            this.presetFlyout();
         } else if (this.source.equals("create_new")) {
            this.document.id = "new_game";
            this.document.title = "New Game";
            this.rebuild();
         }
      }

      // Query, selection and scroll are saved first because each flyout method resets them when it
      // opens. They are put back after the search box is filled, because setValue fires the
      // responder, which clears them again.
      if (!this.retainedOverlay.isBlank()) {
         activeOverlay = this.retainedOverlay;
         String restoreQuery = this.query;
         String restoreSelection = this.selected;
         int restoreScroll = this.scroll;
         this.retainedOverlay = "";
         if (activeOverlay.equals("load")) {
            this.loadFlyout();
         } else if (activeOverlay.equals("presets")) {
            this.presetFlyout();
         } else if (activeOverlay.equals("builtin_ai")) {
            this.aiFlyout();
         } else if (activeOverlay.equals("gui_load")) {
            this.guiFlyout();
         } else if (activeOverlay.equals("entity_browser")) {
            this.entityFlyout(this.selected, this.entitySelection);
         } else if (activeOverlay.equals("asset_browser")) {
            this.assetFlyout(this.assetBrowseKind, this.selected, this.entitySelection);
         } else if (activeOverlay.equals("save_as")) {
            this.saveAs();
            // The name box is created by saveAs, so the typed name can only be put back after that
            // call.
            this.name.setValue(this.retainedName);
         } else {
            // Any other overlay value is a confirmation operation such as "new" or "reset".
            this.confirm(activeOverlay);
         }

         if (this.listPicker() && this.search != null) {
            this.search.setValue(restoreQuery);
            this.selected = restoreSelection;
            this.scroll = restoreScroll;
         }
      }

      // Without the optional editor mod, buttons are disabled when their caption matches the
      // "gui_maker" or "editors" text. Buttons are found by caption because no reference to them
      // is kept.
      if (!Minigames.loaded.test("lorvifen_rpg_maker")) {
         for(GuiEventListener child : this.children()) {
            if (child instanceof Button) {
               Button b = (Button)child;
               if (List.of(this.text("gui_maker").getString(), this.text("editors").getString()).contains(b.getMessage().getString())) {
                  b.active = false;
               }
            }
         }
      }

      // Runs after everything has been added, because stacking needs the final set of inspector
      // widgets and labels.
      this.flowInspector();
   }

   // Stacks the inspector rows so that labels and widgets sharing a row never overlap.
   private void flowInspector() {
      this.inspectorWidgets.clear();
      TreeSet<Integer> anchors = new TreeSet<>();

      for(GuiEventListener child : this.children()) {
         if (child instanceof AbstractWidget) {
            AbstractWidget w = (AbstractWidget)child;
            if (w.getX() >= 622 && w.getY() >= 82 && !this.modalWidgets.contains(w)) {
               anchors.add(w.getY());
            }
         }
      }

      if (this.tab.equals("assets")) {
         anchors.add(this.assetPreviewY);
      }

      for(Label label : this.labels) {
         if (label.x >= 622 && label.y >= 82) {
            // Field labels are drawn 5 below their widget's top, so taking 5 off puts a lone
            // label's row where its widget would be.
            int anchor = label.y - 5;
            Integer near = anchors.floor(label.y);
            anchors.add(near != null && label.y - near <= 8 ? near : anchor);
         }
      }

      TreeMap<Integer, Integer> positions = new TreeMap<>();
      int bottom = 82;

      for(int anchor : anchors) {
         // The preview row is as tall as the preview square plus 8. Every other row starts at 20
         // and grows to fit its labels and widgets.
         int h = this.tab.equals("assets") && anchor == this.assetPreviewY ? this.assetPreviewSize + 8 : 20;

         for(Label label : this.labels) {
            if (label.x >= 622 && label.y >= anchor && label.y - anchor <= 8) {
               h = Math.max(h, label.y - anchor + FullLabelRows.textHeight(this.font, label.value, label.width) + 4);
            }
         }

         for(GuiEventListener child : this.children()) {
            if (child instanceof AbstractWidget) {
               AbstractWidget w = (AbstractWidget)child;
               if (w.getX() >= 622 && w.getY() == anchor && !this.modalWidgets.contains(w)) {
                  h = Math.max(h, w.getHeight());
               }
            }
         }

         // A row stays at its own y unless the previous row's bottom has passed it, so rows never
         // overlap and never move up.
         int next = Math.max(anchor, bottom);
         positions.put(anchor, next);
         bottom = next + h + 4;
      }

      ArrayList<Label> copy = new ArrayList<>(this.labels);
      this.labels.clear();

      for(Label label : copy) {
         // Labels keep their offset within the row. A label 3 below anchor 146, when that row
         // moves to 163, is redrawn at 166.
         Integer anchor = positions.floorKey(label.y);
         if (label.x >= 622 && anchor != null && label.y - anchor <= 8) {
            this.labels.add(new Label(label.x, positions.get(anchor) + label.y - anchor, label.value, label.width));
         } else {
            this.labels.add(label);
         }
      }

      for(GuiEventListener child : this.children()) {
         if (child instanceof AbstractWidget) {
            AbstractWidget w = (AbstractWidget)child;
            if (w.getX() >= 622 && w.getY() >= 82 && !this.modalWidgets.contains(w)) {
               Integer target = positions.get(w.getY());
               if (target != null) {
                  this.inspectorWidgets.put(w, target);
               }
            }
         }
      }

      if (this.tab.equals("assets")) {
         // The preview square follows its row, just like the widgets do.
         this.assetPreviewY = positions.getOrDefault(this.assetPreviewY, this.assetPreviewY);
      }

      // Content height is counted from y 82. The scroll is clamped again because the content may
      // have shrunk since the last layout.
      this.inspectorTotal = Math.max(0, bottom - 82);
      this.inspectorScroll = Math.max(0, Math.min(Math.max(0, this.inspectorTotal - this.inspectorHeight()), this.inspectorScroll));
      this.moveInspectorWidgets();
   }

   /**
    * Returns 0 when there is no status. Otherwise it is the status text height at the panel's
    * inner width plus 12 of padding, capped at 96, so a long message scrolls inside the panel
    * rather than pushing the layout.
    */
   private int statusHeight() {
      return this.status.isBlank() ? 0 : Math.min(96, FullLabelRows.textHeight(this.font, Component.literal(this.status), this.logicalWidth - 64) + 12);
   }

   /**
    * The visible band runs from y 82 down to 38 units above the bottom edge, less the status
    * panel. It never goes below 40 units.
    */
   private int inspectorHeight() {
      return Math.max(40, this.logicalHeight - 120 - this.statusHeight());
   }

   /**
    * Moves each inspector widget to its stored y minus the scroll, then rebuilds every hover
    * region so that hints match what is visible. Clipped widgets only get a region for the part
    * inside the band, and unclipped widgets get their full bounds. Search action buttons and the
    * two list panels get no region here.
    */
   private void moveInspectorWidgets() {
      this.inspectorWidgets.forEach((widget, y) -> {
         widget.setY(y - this.inspectorScroll);
      });
      this.hover.clearRegions();

      for(GuiEventListener child : this.children()) {
         if (child instanceof AbstractWidget) {
            AbstractWidget w = (AbstractWidget)child;
            if (!(w instanceof DrmEditorUi.SkinButton) || !((DrmEditorUi.SkinButton)w).findAction) {
               if (!(w instanceof AssetRoleListPanel) && !(w instanceof RewardListPanel)) {
                  boolean clipped = this.inspectorWidgets.containsKey(w);
                  if (!clipped || w.getY() + w.getHeight() > 82 && w.getY() < 82 + this.inspectorHeight()) {
                     int top = Math.max(clipped ? 82 : w.getY(), w.getY());
                     int bottom = Math.min(w.getY() + w.getHeight(), clipped ? 82 + this.inspectorHeight() : this.logicalHeight);
                     this.hover.addRegion(w.getX(), top, w.getWidth(), Math.max(1, bottom - top), () -> {
                        return w.getMessage().getString();
                     }, () -> {
                        return "";
                     });
                  }
               }
            }
         }
      }

      for(Label label : this.labels) {
         if (label.x >= 622) {
            int y = label.y - this.inspectorScroll;
            int h = FullLabelRows.textHeight(this.font, label.value, label.width);
            if (y + h > 82 && y < 82 + this.inspectorHeight()) {
               // Help text is looked up by swapping the "ui." prefix of a label's translation key
               // for "help.". A label keyed "ui.lorvifen_minigames.title" looks up
               // "help.lorvifen_minigames.title" and shows it only if the language defines it.
               String key = label.value.getContents() instanceof TranslatableContents t ? t.getKey().replace("ui.lorvifen_minigames.", "help.lorvifen_minigames.") : "";
               this.hover.addRegion(label.x, Math.max(82, y), label.width, Math.max(1, Math.min(y + h, 82 + this.inspectorHeight()) - Math.max(82, y)), () -> {
                  return label.value.getString();
               }, () -> {
                  return Language.getInstance().has(key) ? I18n.get(key, new Object[0]) : "";
               });
            }
         }
      }

   }

   /**
    * The thumb length is proportional to the visible share of the content, and never less than 16.
    * A 300 unit band over 600 units of content gives a 150 unit thumb.
    */
   private int inspectorThumb() {
      int h = this.inspectorHeight();
      return Math.max(16, h * h / Math.max(1, this.inspectorTotal));
   }

   /**
    * Maps the scroll onto the thumb's free travel. With a 300 band, 600 total, a 150 thumb and
    * scroll 150, the thumb top sits at 82 plus 150 times 150 over 300, which is 157.
    */
   private int inspectorThumbY() {
      int h = this.inspectorHeight();
      return 82 + (h - this.inspectorThumb()) * this.inspectorScroll / Math.max(1, this.inspectorTotal - h);
   }

   /**
    * The inverse of inspectorThumbY. The pointer y, less the grab offset, is scaled from thumb
    * travel to scroll range. With the numbers above and a pointer 75 units down the track, the
    * scroll becomes 75 times 300 over 150, which is 150.
    */
   private void dragInspector(double y) {
      int h = this.inspectorHeight();
      int max = Math.max(0, this.inspectorTotal - h);
      this.inspectorScroll = Math.max(0, Math.min(max, (int)Math.round((y - 82.0 - (double)this.inspectorGrab) * (double)max / (double)Math.max(1, h - this.inspectorThumb()))));
      this.moveInspectorWidgets();
   }

   /**
    * Widgets outside the inspector always count as visible. Inspector widgets only take input
    * inside the band from x 620 to 18 short of the right edge, so rows scrolled out of view cannot
    * be clicked.
    */
   private boolean widgetVisibleAt(AbstractWidget widget, double x, double y) {
      return !this.inspectorWidgets.containsKey(widget) || x >= 620.0 && x < (double)(this.logicalWidth - 18) && y >= 82.0 && y < (double)(82 + this.inspectorHeight());
   }

   /**
    * The first child in children order that is visible at the point and accepts the click gets
    * focus. A left click also starts dragging, so later drag events go to that widget.
    */
   private boolean clickMainWidget(double x, double y, int button) {
      for(GuiEventListener child : this.children()) {
         if (child instanceof AbstractWidget) {
            AbstractWidget w = (AbstractWidget)child;
            if (this.widgetVisibleAt(w, x, y) && PortInputs.click(w, x, y, button)) {
               this.setFocused((GuiEventListener)w);
               if (button == 0) {
                  this.setDragging(true);
               }

               return true;
            }
         }
      }

      return false;
   }

   /**
    * Gives the wheel to the first visible widget that uses it. The caller only scrolls the
    * inspector itself when no widget does.
    */
   private boolean wheelMainWidget(double x, double y, double h, double v) {
      for(GuiEventListener child : this.children()) {
         if (child instanceof AbstractWidget) {
            AbstractWidget w = (AbstractWidget)child;
            if (this.widgetVisibleAt(w, x, y) && w.mouseScrolled(x, y, h, v)) {
               return true;
            }
         }
      }

      return false;
   }

   /**
    * Each inspector widget is drawn inside its own scissor so that partly scrolled rows are cut at
    * the band edges. The scrollbar is drawn only when the content is taller than the band.
    */
   protected void renderWidgets(GuiGraphicsExtractor g, int mx, int my, float delta) {
      for(GuiEventListener child : this.children()) {
         if (child instanceof AbstractWidget) {
            AbstractWidget w = (AbstractWidget)child;
            boolean clipped = this.inspectorWidgets.containsKey(w);
            if (clipped) {
               GameRenderer.scissor(g, 620, 82, this.logicalWidth - 18, 82 + this.inspectorHeight());
            }

            w.extractRenderState(g, mx, my, delta);
            if (clipped) {
               GameRenderer.endScissor(g);
            }
         }
      }

      if (this.inspectorTotal > this.inspectorHeight()) {
         int h = this.inspectorHeight();
         int thumb = Math.max(16, h * h / this.inspectorTotal);
         int y = 82 + (h - thumb) * this.inspectorScroll / Math.max(1, this.inspectorTotal - h);
         GameUiSkin.drawClientScrollbar(g, this.logicalWidth - 22, 82, 4, h, y, thumb, true, false);
      }

   }

   /**
    * Also adds a hover region showing the title. The region has no help line.
    */
   private Button toolbar(int x, int y, int w, Component title, Button.OnPress press, GameUiSkin.ToolbarIcon icon) {
      DrmEditorUi.SkinButton b = this.addRenderableWidget(new DrmEditorUi.SkinButton(x, y, w, title, press, icon));
      this.hover.addRegion(x, y, w, 20, () -> {
         return title.getString();
      }, () -> {
         return "";
      });
      return b;
   }

   /**
    * The id is shown as a plain label and cannot be edited here, since it only changes through
    * save-as or a load. Its row grows with the id wrapped at 180 units. Numeric setters use
    * parseInt or parseLong, so non-numeric text throws and makes syncDraft roll back.
    */
   private void generalFields() {
      this.labels.add(new Label(626, this.fieldY + 5, this.text("id")));
      this.labels.add(new Label(744, this.fieldY + 5, Component.literal(this.document.id)));
      this.fieldY += Math.max(26, FullLabelRows.textHeight(this.font, Component.literal(this.document.id), 180) + 12);
      this.field("title", this.document.title, (s) -> {
         this.document.title = s;
      });
      int guiY = this.fieldY;
      this.field("gui_layout", this.document.guiLayout, (s) -> {
         this.document.guiLayout = s;
      });
      // Reads the box field just added, so it must directly follow that field call. Narrowing the
      // box to 124 leaves room for the browse button at x 876.
      this.fields.get(this.fields.size() - 1).setWidth(124);
      DrmEditorUi.SkinButton guiFind = this.button(876, guiY, 24, "browse", () -> {
         if (this.syncDraft()) {
            this.guiFlyout();
         }

      });
      guiFind.narrationLabel = this.text("search_json");
      this.toggle("enabled", this.document.enabled, () -> {
         this.document.enabled = !this.document.enabled;
      });
      if (!this.document.type.equals("mob_battle") && !this.document.type.equals("roulette")) {
         this.cycle("theme", this.document.theme, List.of("arcade", "cobblemon"), (s) -> {
            this.document.theme = s;
         });
      }

      if (!this.document.type.equals("roulette")) {
         this.field("seconds", this.document.seconds, (s) -> {
            this.document.seconds = Integer.parseInt(s);
         });
      }

      // Roulette payments can only be item-based. Other types can also pick the two other
      // providers.
      List<String> providers = this.document.type.equals("roulette") ? List.of("item") : List.of("item", "drm", "cobbledollars");
      this.cycle("payment_provider", this.document.payment.provider, providers, (s) -> {
         this.document.payment.provider = s;
      });
      // Only the item provider gets the item picker. Other providers take a free-text id.
      if (this.document.payment.provider.equals("item")) {
         this.itemField("payment_id", this.document.payment.id, (s) -> {
            this.document.payment.id = s;
         });
      } else {
         this.field("payment_id", this.document.payment.id, (s) -> {
            this.document.payment.id = s;
         });
      }

      this.field("amount", this.document.payment.amount, (s) -> {
         this.document.payment.amount = Long.parseLong(s);
      });
      if (!this.document.type.equals("roulette")) {
         this.cycle("reward_policy", this.document.rewardPolicy, List.of("highest", "cumulative", "random"), (s) -> {
            this.document.rewardPolicy = s;
         });
      }

      // Both condition buttons open the shared conditions sub-page, with scope "entry" or "payout"
      // and no reward. Each step of 28 keeps the buttons apart.
      this.button(626, this.fieldY, Math.min(290, this.font.width(this.text("entry_conditions")) + 20), "entry_conditions", () -> {
         if (this.syncDraft()) {
            this.openConditions("entry", (RewardDefinition)null);
         }

      });
      this.fieldY += 28;
      this.button(626, this.fieldY, Math.min(290, this.font.width(this.text("payout_conditions")) + 20), "payout_conditions", () -> {
         if (this.syncDraft()) {
            this.openConditions("payout", (RewardDefinition)null);
         }

      });
      this.fieldY += 28;
      this.button(626, this.fieldY + 8, 180, "gui_maker", () -> {
         if (this.sync()) {
            EditorIntegration.gui(this, this.entity, this.document.guiLayout);
         }

      });
      // The help text depends on the type: roulette and mob battle have their own, and every other
      // type shows the theme help.
      this.labels.add(new Label(626, this.fieldY + 38, this.text(this.document.type.equals("roulette") ? "roulette_help" : (this.document.type.equals("mob_battle") ? "battle_profile_help" : "theme_help"))));
   }

   /**
    * Builds the game tab for the current type. Each case writes its parsed values straight into
    * the document section that belongs to that type.
    */
   private void gameFields() {
      switch(this.document.type) {
      case "highlow":
         this.field("highlow_goal", this.document.arcade.highlowGoal, (v) -> {
            this.document.arcade.highlowGoal = Integer.parseInt(v);
         });
         this.labels.add(new Label(626, this.fieldY + 12, this.text("highlow_help")));
         break;
      case "memory":
         this.field("rows", this.document.rows, (s) -> {
            this.document.rows = Integer.parseInt(s);
         });
         this.field("columns", this.document.columns, (s) -> {
            this.document.columns = Integer.parseInt(s);
         });
         this.field("reveal_ticks", this.document.revealTicks, (s) -> {
            this.document.revealTicks = Integer.parseInt(s);
         });
         this.field("mismatch_ticks", this.document.mismatchTicks, (s) -> {
            this.document.mismatchTicks = Integer.parseInt(s);
         });

         // The easy, normal and hard buttons set a square grid, the time limit, the reveal ticks
         // and a fresh symbol list together. Hard gives a 10 by 10 grid, 35 seconds and 10 reveal
         // ticks, and takes the first 50 vanilla symbols.
         for(int i = 0; i < 3; ++i) {
            int level = i;
            this.button(626 + i * 98, this.fieldY + 10, 90, List.of("easy", "normal", "hard").get(i), () -> {
               if (this.syncDraft()) {
                  this.document.rows = this.document.columns = (new int[]{2, 6, 10})[level];
                  this.document.seconds = (new int[]{60, 45, 35})[level];
                  this.document.revealTicks = (new int[]{20, 16, 10})[level];
                  this.document.symbols = new ArrayList(GameDocument.VANILLA_SYMBOLS.subList(0, this.document.rows * this.document.columns / 2));
                  this.rebuild();
               }

            });
         }

         this.labels.add(new Label(626, this.fieldY + 42, this.text("card_size_help")));
         this.button(626, this.fieldY + 64, 150, "gui_maker", () -> {
            if (this.sync()) {
               EditorIntegration.gui(this, this.entity, this.document.guiLayout);
            }

         });
         break;
      case "monty":
         this.field("doors", this.document.doors, (s) -> {
            this.document.doors = Integer.parseInt(s);
         });
         this.labels.add(new Label(626, this.fieldY + 12, this.text("monty_help")));
         break;
      case "mob_battle":
         int x = 626;

         // Two page buttons pick the rules section or the presentation section. Each is sized to
         // its caption plus 20 and placed 6 after the previous one.
         for(boolean presentation : new boolean[]{false, true}) {
            String key = presentation ? "battle_presentation_section" : "battle_rules_section";
            int w = this.font.width(this.text(key)) + 20;
            this.addRenderableWidget(new DrmEditorUi.PageButton(x, this.fieldY, w, this.text(key), this.battleAudio == presentation, (b) -> {
               if (this.syncDraft()) {
                  this.battleAudio = presentation;
                  this.rebuild();
               }
            }));
            x += w + 6;
         }

         this.fieldY += 30;
         if (this.battleAudio) {
            this.battleAudioFields();
         } else {
            // Changing the table mode always clears fixedAiOnly as well, so that flag never
            // carries over from an earlier mode.
            this.cycle("table_mode", this.document.mobBattle.tableMode(), MobBattleConfig.TABLE_MODES, (mode) -> {
               this.document.mobBattle.tableMode = mode;
               this.document.mobBattle.fixedAiOnly = false;
            }, (mode) -> {
               return this.text("table_mode_" + mode);
            });
            this.toggle("table_show_hands", this.document.mobBattle.spectatorHandsVisible, () -> {
               this.document.mobBattle.spectatorHandsVisible = !this.document.mobBattle.spectatorHandsVisible;
            });
            // Only "ai_ai" tables show the first AI seat, its entity, betting and the AI action
            // delay. Betting limits appear only while betting is on.
            if (this.document.mobBattle.tableMode().equals("ai_ai")) {
               this.aiProfileField("table_first_ai", true);
               this.entityField("table_first_entity", this.document.mobBattle.aiFirstEntity, (value) -> {
                  this.document.mobBattle.aiFirstEntity = value;
               });
               this.toggle("table_betting_enabled", this.document.mobBattle.bettingEnabled, () -> {
                  this.document.mobBattle.bettingEnabled = !this.document.mobBattle.bettingEnabled;
               });
               if (this.document.mobBattle.bettingEnabled) {
                  this.itemField("table_betting_item", this.document.mobBattle.bettingItem, (value) -> {
                     this.document.mobBattle.bettingItem = value;
                  });
                  this.field("table_betting_min", this.document.mobBattle.bettingMin, (value) -> {
                     this.document.mobBattle.bettingMin = Integer.parseInt(value);
                  });
                  this.field("table_betting_max", this.document.mobBattle.bettingMax, (value) -> {
                     this.document.mobBattle.bettingMax = Integer.parseInt(value);
                  });
                  this.paragraph("table_betting_help");
               }

               this.field("table_ai_ticks", this.document.mobBattle.aiActionTicks, (value) -> {
                  this.document.mobBattle.aiActionTicks = Integer.parseInt(value);
               });
            }

            // The second AI row is labelled as the second seat in "ai_ai" mode, and as the builtin
            // AI in every other mode.
            this.aiProfileField(this.document.mobBattle.tableMode().equals("ai_ai") ? "table_second_ai" : "builtin_ai", false);
            this.entityField("battle_ai_entity", this.document.mobBattle.opponentEntity, (value) -> {
               this.document.mobBattle.opponentEntity = value;
            });
            this.cycle("npc_deck_policy", this.document.mobBattle.playerDeckPolicy, MobBattleConfig.PLAYER_DECK_POLICIES, (value) -> {
               this.document.mobBattle.playerDeckPolicy = value;
               // The fixed policy needs a deck object, so one is created the first time it is
               // chosen. An existing deck is kept.
               if (value.equals("fixed") && this.document.mobBattle.fixedPlayerDeck == null) {
                  this.document.mobBattle.fixedPlayerDeck = new MobFixedPlayerDeck();
               }

            }, (value) -> {
               return this.text("npc_policy_" + value);
            });
            if (this.document.mobBattle.playerDeckPolicy.equals("fixed")) {
               MobFixedPlayerDeck fixed = this.document.mobBattle.fixedPlayerDeck;
               String preset = "custom";

               // Recipe indices pack faction and variant four to a faction: index 9 means faction
               // 2, recipe 1. The cycle shows "custom" unless the deck's faction and card list
               // match a recipe exactly, and the last match wins.
               for(int index : MobDeckRecipes.indices()) {
                  if (fixed.faction == index / 4 && fixed.cards.equals(MobDeckRecipes.deck(fixed.faction, index % 4))) {
                     preset = "" + index;
                  }
               }

               this.cycle("npc_fixed_recipe", preset, MobDeckRecipes.indices().stream().map(String::valueOf).toList(), (value) -> {
                  int recipeIndex = Integer.parseInt(value);
                  // Choosing a recipe overwrites the faction, the leader and a copy of the card
                  // list, but keeps the deck name.
                  fixed.faction = recipeIndex / 4;
                  fixed.leader = MobDeckRecipes.leader(fixed.faction, recipeIndex % 4);
                  fixed.cards = new ArrayList(MobDeckRecipes.deck(fixed.faction, recipeIndex % 4));
               }, (value) -> {
                  return value.equals("custom") ? this.text("npc_fixed_custom") : MobDeckSelection.label(Integer.parseInt(value) / 4, Integer.parseInt(value) % 4);
               });
               this.field("npc_fixed_name", fixed.name, (value) -> {
                  fixed.name = value;
               });
               this.cycle("npc_fixed_leader", "" + fixed.leader, IntStream.range(0, MobLeaders.choices(fixed.faction).size()).mapToObj(String::valueOf).toList(), (value) -> {
                  fixed.leader = Integer.parseInt(value);
               }, (value) -> {
                  return this.text("leader_" + MobLeaders.choices(fixed.faction).get(Integer.parseInt(value)).id());
               });
            }

            // Theme ids are given a "field_" prefix so they match their translation keys. The
            // setter strips the six prefix characters again.
            List<String> themes = MobFieldMaps.themes().stream().map((t) -> {
               return "field_" + t.id();
            }).toList();
            this.cycle("battle_field_theme", "field_" + this.document.mobBattle.field.theme, themes, (s) -> {
               this.document.mobBattle.field.theme = s.substring(6);
            });
            this.toggle("battle_random_field", this.document.mobBattle.field.randomized, () -> {
               this.document.mobBattle.field.randomized = !this.document.mobBattle.field.randomized;
            });
            this.button(626, this.fieldY + 2, this.font.width(this.text("battle_start_conditions")) + 20, "battle_start_conditions", () -> {
               if (this.syncDraft()) {
                  this.openConditions("entry", (RewardDefinition)null);
               }

            });
            this.fieldY += 34;
            this.paragraph("table_mode_help");
            this.paragraph("table_show_hands_help");
            this.paragraph("battle_ai_entity_help");
            this.paragraph("builtin_ai_help");
            this.paragraph("battle_rules_1");
            this.paragraph("battle_rules_2");
         }
         break;
      case "russian_roulette":
         this.field("rr_chambers", this.document.russianRoulette.chambers, (v) -> {
            this.document.russianRoulette.chambers = Integer.parseInt(v);
         });
         this.field("rr_capsules", this.document.russianRoulette.capsules, (v) -> {
            this.document.russianRoulette.capsules = Integer.parseInt(v);
         });
         this.field("rr_max_safe", this.document.russianRoulette.maxSafePulls, (v) -> {
            this.document.russianRoulette.maxSafePulls = Integer.parseInt(v);
         });
         this.field("rr_base_score", this.document.russianRoulette.baseScore, (v) -> {
            this.document.russianRoulette.baseScore = Integer.parseInt(v);
         });
         this.field("rr_growth", this.document.russianRoulette.growthPercent, (v) -> {
            this.document.russianRoulette.growthPercent = Integer.parseInt(v);
         });
         this.field("rr_turn_seconds", this.document.russianRoulette.turnSeconds, (v) -> {
            this.document.russianRoulette.turnSeconds = Integer.parseInt(v);
         });
         this.field("rr_spin_ticks", this.document.russianRoulette.spinTicks, (v) -> {
            this.document.russianRoulette.spinTicks = Integer.parseInt(v);
         });
         this.field("rr_suspense_ticks", this.document.russianRoulette.suspenseTicks, (v) -> {
            this.document.russianRoulette.suspenseTicks = Integer.parseInt(v);
         });
         this.field("rr_result_ticks", this.document.russianRoulette.resultTicks, (v) -> {
            this.document.russianRoulette.resultTicks = Integer.parseInt(v);
         });
         this.paragraph("rr_rules_help");
         break;
      case "roulette":
         this.cycle("roulette_presentation", this.document.roulette.presentation, List.of("gui", "block"), (value) -> {
            this.document.roulette.presentation = value;
         }, (value) -> {
            return this.text("roulette_mode_" + value);
         });
         // Duration is shown in seconds and stored in ticks: "5" is saved as 100 ticks.
         // multiplyExact throws on overflow, which the sync treats like any other parse error.
         this.field("roulette_duration", this.document.roulette.durationTicks / 20, (s) -> {
            this.document.roulette.durationTicks = Math.multiplyExact(Integer.parseInt(s), 20);
         });
         this.toggle("roulette_weighted", this.document.roulette.weighted, () -> {
            this.document.roulette.weighted = !this.document.roulette.weighted;
         });
         this.paragraph("roulette_help");
         break;
      case "shooting":
      case "whack":
         this.field("holes", this.document.arcade.holes, (v) -> {
            this.document.arcade.holes = Integer.parseInt(v);
         });
         this.field("waves", this.document.arcade.waves, (v) -> {
            this.document.arcade.waves = Integer.parseInt(v);
         });
         this.field("interval", this.document.arcade.interval, (v) -> {
            this.document.arcade.interval = Integer.parseInt(v);
         });
         this.field("exposure", this.document.arcade.exposure, (v) -> {
            this.document.arcade.exposure = Integer.parseInt(v);
         });
         this.field("trap_chance", this.document.arcade.trapChance, (v) -> {
            this.document.arcade.trapChance = Integer.parseInt(v);
         });
         if (this.document.type.equals("shooting")) {
            this.field("magazine", this.document.arcade.magazine, (v) -> {
               this.document.arcade.magazine = Integer.parseInt(v);
            });
            this.field("reload_ticks", this.document.arcade.reloadTicks, (v) -> {
               this.document.arcade.reloadTicks = Integer.parseInt(v);
            });
            this.field("shot_cooldown", this.document.arcade.shotCooldown, (v) -> {
               this.document.arcade.shotCooldown = Integer.parseInt(v);
            });
         }

         this.labels.add(new Label(626, this.fieldY + 12, this.text(this.document.type.equals("shooting") ? "shooting_help" : "whack_help")));
         break;
      case "slots":
         this.toggle("automatic", this.document.automatic, () -> {
            this.document.automatic = !this.document.automatic;
         });
         this.field("spin_ticks", this.document.spinTicks, (s) -> {
            this.document.spinTicks = Integer.parseInt(s);
         });

         // The three reel stop fields write into stopTicks indices 0 to 2. The label keys are
         // "stop_0" to "stop_2".
         for(int i = 0; i < 3; ++i) {
            int k = i;
            this.field("stop_" + i, this.document.stopTicks[i], (s) -> {
               this.document.stopTicks[k] = Integer.parseInt(s);
            });
         }
         break;
      case "snake":
         this.field("snake_columns", this.document.snake.columns, (v) -> {
            this.document.snake.columns = Integer.parseInt(v);
         });
         this.field("snake_rows", this.document.snake.rows, (v) -> {
            this.document.snake.rows = Integer.parseInt(v);
         });
         this.field("snake_start_length", this.document.snake.startLength, (v) -> {
            this.document.snake.startLength = Integer.parseInt(v);
         });
         this.field("snake_move_ticks", this.document.snake.moveTicks, (v) -> {
            this.document.snake.moveTicks = Integer.parseInt(v);
         });
         this.field("snake_min_move_ticks", this.document.snake.minMoveTicks, (v) -> {
            this.document.snake.minMoveTicks = Integer.parseInt(v);
         });
         this.field("snake_speed_every", this.document.snake.speedEvery, (v) -> {
            this.document.snake.speedEvery = Integer.parseInt(v);
         });
         this.field("snake_points", this.document.snake.pointsPerFood, (v) -> {
            this.document.snake.pointsPerFood = Integer.parseInt(v);
         });
         this.paragraph("snake_rules_help");
         break;
      case "timing":
         this.field("timing_rounds", this.document.arcade.timingRounds, (v) -> {
            this.document.arcade.timingRounds = Integer.parseInt(v);
         });
         this.field("cycle_ticks", this.document.arcade.cycleTicks, (v) -> {
            this.document.arcade.cycleTicks = Integer.parseInt(v);
         });
         this.field("zone_width", this.document.arcade.zoneWidth, (v) -> {
            this.document.arcade.zoneWidth = Integer.parseInt(v);
         });
         this.field("zone_shrink", this.document.arcade.zoneShrink, (v) -> {
            this.document.arcade.zoneShrink = Integer.parseInt(v);
         });
         this.labels.add(new Label(626, this.fieldY + 12, this.text("timing_help")));
      }

   }

   /**
    * Builds the assets tab. The role list fills the board, and the inspector edits the selected
    * role's value. The preview square, caption and reset button are laid out by hand, and the
    * fields below start at y 244.
    */
   private void assetFields() {
      List<GameAssets.Role> roles = GameAssets.roles(this.document.type);
      // Keeps the index within the type's role list, for example after switching to a type with
      // fewer roles.
      this.assetIndex = Math.min(this.assetIndex, roles.size() - 1);
      this.addRenderableWidget(new AssetRoleListPanel(180, 112, 420, Math.max(100, this.logicalHeight - 112 - 28 - this.statusHeight()), this.document, this.assetIndex, this.assetScroll, (index) -> {
         if (this.syncDraft()) {
            this.assetIndex = index;
            this.rebuild();
         }

      }, (offset) -> {
         this.assetScroll = offset;
      }));
      GameAssets.Role role = roles.get(this.assetIndex);
      this.assetPreviewY = 120;
      // The caption sits to the right of the preview square, at 626 plus 80 plus 12, which is 718,
      // and wraps at 206 units.
      this.labels.add(new Label(this.assetPreviewX + this.assetPreviewSize + 12, this.assetPreviewY + 5, this.text("asset_role_" + role.key()), 206));
      this.button(626, 212, Math.max(108, this.font.width(this.text("asset_reset")) + 16), "asset_reset", () -> {
         if (this.syncDraft()) {
            this.document.assets.reset(this.document.type, role.key());
            this.rebuild();
         }

      });
      this.fieldY = 244;
      // Returns the role's value inside the document, so the setters below write straight into the
      // document.
      GameAssets.Value value = this.document.assets.edit(this.document.type, role.key());
      if (!role.item()) {
         this.cycle("asset_kind", value.kind, List.of("block", "texture"), (kind) -> {
            value.kind = kind;
            // Switching kind also replaces the id, because an id of one kind means nothing to the
            // other. Block picks stone bricks, and texture picks the role's fallback id.
            value.id = kind.equals("block") ? "minecraft:stone_bricks" : role.fallback().id;
         });
      } else {
         this.labels.add(new Label(626, this.fieldY + 5, this.text("asset_item_help")));
         this.fieldY += 26;
      }

      if (role.item()) {
         this.itemField("asset_id", value.id, (v) -> {
            value.id = v;
         });
      } else {
         int y = this.fieldY;
         this.field("asset_id", value.id, (v) -> {
            value.id = v;
         });
         EditBox box = this.fields.get(this.fields.size() - 1);
         box.setWidth(124);
         this.button(876, y, 48, "browse", () -> {
            if (this.syncDraft()) {
               this.query = "";
               // The browse callback updates both the value and the visible box, so the choice
               // shows even before the rebuild done by cancelModal.
               this.assetFlyout(value.kind, value.id, (id) -> {
                  value.id = id;
                  box.setValue(id);
                  this.retainedFields = List.of();
               });
            }

         });
      }

      if (value.kind.equals("block")) {
         this.cycle("asset_face", value.face, List.of("north", "south", "east", "west", "up", "down"), (face) -> {
            value.face = face;
         });
      }

      // Mallet anchors are stored as fractions and edited as percentages: 0.25 shows as 25.0, and
      // typing "40" stores 0.4.
      if (role.key().equals("mallet")) {
         this.field("asset_anchor_x", value.anchorU * 100.0, (v) -> {
            value.anchorU = Double.parseDouble(v) / 100.0;
         });
         this.field("asset_anchor_y", value.anchorV * 100.0, (v) -> {
            value.anchorV = Double.parseDouble(v) / 100.0;
         });
      }

      this.labels.add(new Label(626, this.fieldY + 12, this.text(role.item() ? "asset_item_hint" : "asset_surface_hint")));
   }

   private void symbolFields() {
      if (this.document.type.equals("mob_battle")) {
         // Mob battle documents reuse the game tab fields here. build gives that type no symbols
         // tab.
         this.gameFields();
      } else {
         if (this.document.type.equals("shooting")) {
            this.itemField("target_item", this.document.arcade.targetItem, (v) -> {
               this.document.arcade.targetItem = v;
            });
            this.itemField("trap_item", this.document.arcade.trapItem, (v) -> {
               this.document.arcade.trapItem = v;
            });
            this.itemField("weapon_item", this.document.arcade.weaponItem, (v) -> {
               this.document.arcade.weaponItem = v;
            });
            this.field("small_target_size", this.document.arcade.smallTargetSize, (v) -> {
               this.document.arcade.smallTargetSize = Integer.parseInt(v);
            });
            this.field("small_target_points", this.document.arcade.smallTargetPoints, (v) -> {
               this.document.arcade.smallTargetPoints = Integer.parseInt(v);
            });
            this.field("medium_target_size", this.document.arcade.mediumTargetSize, (v) -> {
               this.document.arcade.mediumTargetSize = Integer.parseInt(v);
            });
            this.field("medium_target_points", this.document.arcade.mediumTargetPoints, (v) -> {
               this.document.arcade.mediumTargetPoints = Integer.parseInt(v);
            });
            this.field("large_target_size", this.document.arcade.largeTargetSize, (v) -> {
               this.document.arcade.largeTargetSize = Integer.parseInt(v);
            });
            this.field("large_target_points", this.document.arcade.largeTargetPoints, (v) -> {
               this.document.arcade.largeTargetPoints = Integer.parseInt(v);
            });
            this.labels.add(new Label(626, this.fieldY + 12, this.text("shooting_models_help")));
         } else if (this.document.type.equals("whack")) {
            this.entityField("target_entity", this.document.arcade.targetEntity, (v) -> {
               this.document.arcade.targetEntity = v;
            });
            this.entityField("trap_entity", this.document.arcade.trapEntity, (v) -> {
               this.document.arcade.trapEntity = v;
            });
            this.field("model_scale", this.document.arcade.modelScale, (v) -> {
               this.document.arcade.modelScale = Double.parseDouble(v);
            });
            this.field("model_yaw", this.document.arcade.modelYaw, (v) -> {
               this.document.arcade.modelYaw = Double.parseDouble(v);
            });
            this.field("model_offset", this.document.arcade.modelOffset, (v) -> {
               this.document.arcade.modelOffset = Double.parseDouble(v);
            });
            this.labels.add(new Label(626, this.fieldY + 12, this.text("models_help")));
         } else {
            // Shows eight symbols per page. Page 1 covers indices 8 to 15, and the last page may
            // hold fewer.
            int from = this.symbolPage * 8;

            for(int i = from; i < Math.min(from + 8, this.document.symbols.size()); ++i) {
               int k = i;
               this.itemField("symbol", this.document.symbols.get(i), (s) -> {
                  this.document.symbols.set(k, s);
               });
            }

            this.button(626, this.fieldY + 8, 70, "previous", () -> {
               if (this.syncDraft()) {
                  this.symbolPage = Math.max(0, this.symbolPage - 1);
                  this.rebuild();
               }

            });
            this.button(704, this.fieldY + 8, 70, "next", () -> {
               if (this.syncDraft()) {
                  // The last page is (size minus 1) divided by 8. With 20 symbols, the next button
                  // stops at page 2.
                  this.symbolPage = Math.min((this.document.symbols.size() - 1) / 8, this.symbolPage + 1);
                  this.rebuild();
               }

            });
            this.button(782, this.fieldY + 8, 64, "add", () -> {
               // New symbols default to an apple, and the list is capped at 100 entries.
               if (this.syncDraft() && this.document.symbols.size() < 100) {
                  this.document.symbols.add("minecraft:apple");
                  this.rebuild();
               }

            });
            this.button(854, this.fieldY + 8, 70, "remove", () -> {
               // Removes from the end, but never below one symbol, and for memory never below half
               // the grid. A 4 by 4 memory game keeps at least 8.
               if (this.syncDraft() && this.document.symbols.size() > 1 && (!this.document.type.equals("memory") || this.document.symbols.size() > this.document.rows * this.document.columns / 2)) {
                  this.document.symbols.remove(this.document.symbols.size() - 1);
                  this.symbolPage = Math.min(this.symbolPage, (this.document.symbols.size() - 1) / 8);
                  this.rebuild();
               }

            });
            this.labels.add(new Label(626, this.fieldY + 40, Component.translatable("ui.lorvifen_minigames.symbol_count", this.document.symbols.size())));
         }
      }
   }

   /**
    * Builds the prize list and the editor for the active prize. The active prize is tracked by
    * object, so it stays selected when its index changes, and the index is clamped otherwise.
    */
   private void rouletteFields() {
      RouletteConfig config = this.document.roulette;
      if (this.pokemonDetails && !config.prizes.isEmpty()) {
         this.pokemonFields();
      } else {
         this.checkedPrizes.retainAll(config.prizes);
         if (this.activePrize != null && config.prizes.contains(this.activePrize)) {
            this.rouletteIndex = config.prizes.indexOf(this.activePrize);
         } else {
            this.rouletteIndex = Math.max(0, Math.min(this.rouletteIndex, config.prizes.size() - 1));
         }

         this.activePrize = config.prizes.get(this.rouletteIndex);
         this.button(180, 112, Math.max(64, this.font.width(this.text("add")) + 16), "add", () -> {
            if (this.syncDraft() && config.prizes.size() < 12) {
               this.activePrize = new RouletteConfig.Prize();
               config.prizes.add(this.activePrize);
               this.rouletteIndex = config.prizes.size() - 1;
               // Given an offset far past the end, for the newly added last row.
               this.rouletteScroll = 100000;
               this.rebuild();
            }

         }).active = config.prizes.size() < 12;
         this.button(262, 112, Math.max(70, this.font.width(this.text("delete")) + 16), "delete", () -> {
            // Deleting is refused unless at least two prizes remain. With five prizes, three
            // checked ones can be deleted but four cannot. The button state repeats the same test.
            if (this.syncDraft() && !this.checkedPrizes.isEmpty() && config.prizes.size() - this.checkedPrizes.size() >= 2) {
               config.prizes.removeIf(this.checkedPrizes::contains);
               this.checkedPrizes.clear();
               this.rouletteIndex = Math.min(this.rouletteIndex, config.prizes.size() - 1);
               this.rebuild();
            }

         }).active = !this.checkedPrizes.isEmpty() && config.prizes.size() - this.checkedPrizes.size() >= 2;
         this.addRenderableWidget(new RoulettePrizeListPanel(180, 140, 420, Math.max(120, this.logicalHeight - 112 - 56 - this.statusHeight()), config, this.rouletteIndex, this.rouletteScroll, this.checkedPrizes, (i) -> {
            if (this.syncDraft()) {
               this.rouletteIndex = i;
               this.activePrize = config.prizes.get(i);
               this.rebuild();
            }

         }, (i) -> {
            if (this.syncDraft()) {
               RouletteConfig.Prize prize = config.prizes.get(i);
               if (!this.checkedPrizes.remove(prize)) {
                  this.checkedPrizes.add(prize);
               }

               this.rebuild();
            }

         }, () -> {
            if (this.syncDraft()) {
               if (this.checkedPrizes.containsAll(config.prizes)) {
                  this.checkedPrizes.clear();
               } else {
                  this.checkedPrizes.addAll(config.prizes);
               }

               this.rebuild();
            }

         }, (offset) -> {
            this.rouletteScroll = offset;
         }));
         RouletteConfig.Prize p = this.activePrize;
         this.fieldY = 120;
         this.rewardDefinitionFields(p, true);
         this.field("roulette_weight", p.weight, (value) -> {
            p.weight = Integer.parseInt(value);
         });
         // Shows the active prize's chance from config.probability as a percentage with one
         // decimal, in the root locale: 0.125 becomes "12.5".
         this.labels.add(new Label(626, this.fieldY + 4, Component.translatable("ui.lorvifen_minigames.roulette_chance", String.format(Locale.ROOT, "%.1f", config.probability(this.rouletteIndex) * 100.0))));
         this.fieldY += 28;
         if (p.type.equals("item")) {
            this.labels.add(new Label(626, this.fieldY + 4, Component.translatable("ui.lorvifen_minigames.roulette_components", p.components.size())));
         }

      }
   }

   /**
    * True only for mob battle documents where neither the payout conditions nor any reward's
    * conditions ask for the "lose" outcome. In that case every reward can only pay on a win.
    */
   private boolean battleVictoryOnly() {
      return this.document.type.equals("mob_battle") && !this.document.rewardConditions.outcome.equals("lose") && this.document.rewards.stream().noneMatch((r) -> {
         return r.conditions.outcome.equals("lose");
      });
   }

   /**
    * Builds the reward list and the editor for the active reward. It works like the prize tab, but
    * allows 32 entries, allows an empty list and allows deleting every reward.
    */
   private void rewardFields() {
      if (this.pokemonDetails && !this.document.rewards.isEmpty()) {
         this.pokemonFields();
      } else {
         this.checkedRewards.retainAll(this.document.rewards);
         if (this.activeReward != null && this.document.rewards.contains(this.activeReward)) {
            this.rewardIndex = this.document.rewards.indexOf(this.activeReward);
         } else if (!this.document.rewards.isEmpty()) {
            this.rewardIndex = Math.max(0, Math.min(this.rewardIndex, this.document.rewards.size() - 1));
            this.activeReward = this.document.rewards.get(this.rewardIndex);
         } else {
            this.activeReward = null;
         }

         this.button(180, 112, 64, "add", () -> {
            if (this.syncDraft() && this.document.rewards.size() < 32) {
               this.activeReward = new GameDocument.Reward();
               this.document.rewards.add(this.activeReward);
               this.rewardIndex = this.document.rewards.size() - 1;
               this.rewardScroll = 100000;
               this.rebuild();
            }

         }).active = this.document.rewards.size() < 32;
         this.button(252, 112, Math.max(70, this.font.width(this.text("delete")) + 16), "delete", () -> {
            if (this.syncDraft() && !this.checkedRewards.isEmpty()) {
               this.document.rewards.removeIf(this.checkedRewards::contains);
               this.checkedRewards.clear();
               this.rewardIndex = Math.max(0, Math.min(this.rewardIndex, this.document.rewards.size() - 1));
               this.rebuild();
            }

         }).active = !this.checkedRewards.isEmpty();
         int listY = 140;
         int listHeight = Math.max(120, this.logicalHeight - listY - 28 - this.statusHeight());
         this.addRenderableWidget(new RewardListPanel(180, listY, 420, listHeight, this.document.rewards, this.battleVictoryOnly(), this.rewardIndex, this.rewardScroll, this.checkedRewards, (index) -> {
            if (this.syncDraft()) {
               this.rewardIndex = index;
               this.activeReward = this.document.rewards.get(index);
               this.rebuild();
            }

         }, (index) -> {
            if (this.syncDraft()) {
               GameDocument.Reward reward = this.document.rewards.get(index);
               if (!this.checkedRewards.remove(reward)) {
                  this.checkedRewards.add(reward);
               }

               this.rebuild();
            }

         }, () -> {
            if (this.syncDraft()) {
               if (!this.document.rewards.isEmpty() && this.checkedRewards.containsAll(this.document.rewards)) {
                  this.checkedRewards.clear();
               } else {
                  this.checkedRewards.addAll(this.document.rewards);
               }

               this.rebuild();
            }

         }, (offset) -> {
            this.rewardScroll = offset;
         }));
         this.fieldY = 120;
         if (!this.document.rewards.isEmpty()) {
            this.rewardIndex = Math.min(this.rewardIndex, this.document.rewards.size() - 1);
            GameDocument.Reward r = this.document.rewards.get(this.rewardIndex);
            this.labels.add(new Label(626, this.fieldY, Component.translatable("ui.lorvifen_minigames.reward_index", this.rewardIndex + 1, this.document.rewards.size())));
            this.fieldY += 22;
            // When every reward can only pay on a win, the threshold field is hidden and each
            // reward shown here is set to 100.
            if (this.battleVictoryOnly()) {
               r.threshold = 100;
               this.labels.add(new Label(626, this.fieldY + 5, this.text("battle_win_only")));
               this.fieldY += 26;
            } else {
               this.field("threshold", r.threshold, (s) -> {
                  // Looks the reward up by rewardIndex when it runs, rather than using the reward
                  // captured during build.
                  this.document.rewards.get(this.rewardIndex).threshold = Integer.parseInt(s);
               });
            }

            this.rewardDefinitionFields(r, false);
         }

         if (!this.document.rewards.isEmpty() && this.document.rewards.get(this.rewardIndex).type.equals("pokemon")) {
            this.labels.add(new Label(626, this.fieldY + 12, this.text(Minigames.loaded.test("cobblemon") ? "pokemon_help" : "pokemon_missing")));
         }

      }
   }

   /**
    * Builds the fields shared by rewards and roulette prizes. wheel is true for prizes, which
    * cannot use the "symbol" type.
    */
   private void rewardDefinitionFields(RewardDefinition reward, boolean wheel) {
      ArrayList<String> types = new ArrayList(wheel ? List.of("item", "drm") : List.of("item", "symbol", "drm"));
      // The extra type is offered when its mod is loaded, or when the definition already uses it,
      // so an existing value can still be shown and changed.
      if (Minigames.loaded.test("cobblemon") || reward.type.equals("pokemon")) {
         types.add("pokemon");
      }

      this.cycle("reward_type", reward.type, types, (value) -> {
         reward.type = value;
         // Choosing a type that needs a sub-object creates it with defaults when it is missing.
         // Existing data is kept when the type is chosen again.
         if (value.equals("pokemon") && reward.pokemon == null) {
            reward.pokemon = new PokemonReward();
         }

         if (value.equals("drm") && reward.action == null) {
            reward.action = DrmRewardActions.defaults("item");
         }

      }, (value) -> {
         return this.text(value.equals("drm") ? "reward_drm" : value);
      });
      this.button(626, this.fieldY, Math.min(290, this.font.width(this.text("reward_conditions")) + 20), "reward_conditions", () -> {
         if (this.syncDraft()) {
            this.openConditions("reward", reward);
         }

      });
      this.fieldY += 28;
      if (reward.type.equals("drm")) {
         this.drmRewardFields(reward);
      } else {
         if (reward.type.equals("pokemon")) {
            this.button(744, this.fieldY, Math.min(180, this.font.width(this.text("pokemon_settings")) + 20), "pokemon_settings", () -> {
               if (this.syncDraft()) {
                  if (reward.pokemon == null) {
                     reward.pokemon = PokemonReward.fromProperties(reward.id);
                  }

                  this.pokemonDetails = true;
                  this.rebuild();
               }

            }).active = Minigames.loaded.test("cobblemon");
            this.fieldY += 26;
         } else if (reward.type.equals("item")) {
            this.field("reward_id", reward.id, (id) -> {
               // Item components belong to the old item, so they are reset only when the id
               // actually changes. Saving the same id keeps them.
               if (!reward.id.equals(id)) {
                  reward.id = id;
                  reward.components = new JsonObject();
               }

            });
            this.fields.get(this.fields.size() - 1).setWidth(124);
            // The row top of the field just added, where its browse button goes.
            int itemY = this.fieldY - 26;
            DrmEditorUi.SkinButton find = this.button(876, itemY, 24, "browse", () -> {
               if (this.syncDraft() && this.minecraft.level != null) {
                  ItemStack initial = RouletteItems.stack(reward, this.minecraft.level.registryAccess());
                  // The stack picker writes both id and components into the definition through
                  // RouletteItems. If it cannot open, the reason is shown as the status.
                  if (!GameItemPicker.openStack(this, initial, (stack) -> {
                     RouletteItems.select(reward, stack, this.minecraft.level.registryAccess());
                     this.retainedFields = List.of();
                     this.rebuild();
                  })) {
                     this.status = this.text("picker_unavailable").getString();
                  }

               }
            });
            find.narrationLabel = this.text("item_picker");
         } else {
            this.field("reward_id", reward.id, (value) -> {
               reward.id = value;
            });
         }

         this.field("count", reward.count, (value) -> {
            reward.count = Integer.parseInt(value);
         });
      }
   }

   /**
    * Remembers the tab to return to, the scope, and the reward whose conditions are edited. The
    * retained texts are dropped because the sub-page has different fields.
    */
   private void openConditions(String scope, RewardDefinition reward) {
      this.conditionsReturn = this.tab;
      this.conditionScope = scope;
      this.conditionReward = reward;
      this.tab = "conditions";
      this.retainedFields = List.of();
      this.rebuild();
   }

   private void conditionFields() {
      // Entry and payout scopes edit document-wide conditions. Any other scope edits the
      // conditions of conditionReward.
      RewardConditions conditions = this.conditionScope.equals("entry") ? this.document.entryConditions : (this.conditionScope.equals("payout") ? this.document.rewardConditions : this.conditionReward.conditions);
      this.button(626, this.fieldY, Math.min(290, this.font.width(this.text("conditions_return")) + 20), "conditions_return", () -> {
         if (this.syncDraft()) {
            this.tab = this.conditionsReturn;
            this.retainedFields = List.of();
            this.rebuild();
         }

      });
      this.fieldY += 28;
      this.paragraph("conditions_help");
      this.field("condition_level", conditions.minLevel, (value) -> {
         conditions.minLevel = Integer.parseInt(value);
      });
      this.field("condition_tag", conditions.tag, (value) -> {
         conditions.tag = value;
      });
      this.field("condition_forbidden_tag", conditions.forbiddenTag, (value) -> {
         conditions.forbiddenTag = value;
      });
      this.itemField("condition_item", conditions.item, (value) -> {
         conditions.item = value;
      });
      this.field("condition_item_count", conditions.itemCount, (value) -> {
         conditions.itemCount = Integer.parseInt(value);
      });
      this.field("condition_dimension", conditions.dimension, (value) -> {
         conditions.dimension = value;
      });
      // Score and outcome are only checked after a game, so the entry scope leaves them out.
      if (!this.conditionScope.equals("entry")) {
         this.field("condition_score", conditions.minScore, (value) -> {
            conditions.minScore = Integer.parseInt(value);
         });
         this.cycle("condition_outcome", conditions.outcome, List.of("any", "win", "lose"), (value) -> {
            conditions.outcome = value;
         }, (value) -> {
            return this.text("condition_" + value);
         });
      }

      DrmEditorUi.SkinButton drmButton = this.button(626, this.fieldY, Math.min(290, this.font.width(this.text("condition_drm")) + 20), "condition_drm", () -> {
         if (this.syncDraft()) {
            // The entry scope edits the document's startConditions, while other scopes edit the
            // conditions' own DRM JSON. The result is deep-copied, so later edits by the
            // integration do not reach the document.
            EditorIntegration.conditions(this, this.conditionScope.equals("entry") ? this.document.startConditions : conditions.drm, "condition_drm", (result) -> {
               if (this.conditionScope.equals("entry")) {
                  this.document.startConditions = result.deepCopy();
               } else {
                  conditions.drm = result.deepCopy();
               }

               this.retainedFields = List.of();
               this.rebuild();
            });
         }

      });
      drmButton.active = Minigames.loaded.test("lorvifen_rpg_maker");
   }

   /**
    * Adds a wrapped 298 unit help text and advances by its height plus 8.
    */
   private void paragraph(String key) {
      this.labels.add(new Label(626, this.fieldY, this.text(key), 298));
      this.fieldY += FullLabelRows.textHeight(this.font, this.text(key), 298) + 8;
   }

   /**
    * Builds the fields for a DRM reward action, stored as a JSON object. Known action types get
    * typed fields. Any other type is edited as raw JSON, and text that does not parse to an object
    * throws, which makes syncDraft roll back.
    */
   private void drmRewardFields(RewardDefinition reward) {
      if (reward.action == null) {
         reward.action = DrmRewardActions.defaults("item");
      }

      JsonObject action = reward.action;
      String type = DrmRewardActions.string(action, "type", "item");
      // Changing the action type replaces the whole object with that type's defaults, so keys from
      // the old type are not carried over.
      this.cycle("drm_action_type", type, DrmRewardActions.types(), (selected) -> {
         reward.action = DrmRewardActions.defaults(selected);
      }, DrmRewardActions::label);
      switch(type) {
      case "advancement":
         this.field("drm_advancement", DrmRewardActions.string(action, "advancement", ""), (s) -> {
            action.addProperty("advancement", s);
         });
         break;
      case "command":
         this.field("drm_command", DrmRewardActions.string(action, "command", ""), (s) -> {
            action.addProperty("command", s);
         });
         // Commands and raw JSON get longer limits than the usual 256 characters: 1024 and 4096.
         this.fields.get(this.fields.size() - 1).setMaxLength(1024);
         break;
      case "faction_score":
         this.field("drm_faction", DrmRewardActions.string(action, "faction", ""), (s) -> {
            action.addProperty("faction", s);
         });
         this.field("amount", DrmRewardActions.number(action, "amount", 1), (s) -> {
            action.addProperty("amount", Integer.parseInt(s));
         });
         break;
      case "ftb_complete":
      case "ftb_task":
         this.field("drm_quest", DrmRewardActions.string(action, "quest", ""), (s) -> {
            action.addProperty("quest", s);
         });
         if (type.equals("ftb_task")) {
            this.field("drm_task", DrmRewardActions.number(action, "task", 0), (s) -> {
               action.addProperty("task", Integer.parseInt(s));
            });
         }
         break;
      case "item":
         this.itemField("reward_id", DrmRewardActions.string(action, "itemId", "minecraft:diamond"), (s) -> {
            action.addProperty("itemId", s);
         });
         this.field("count", DrmRewardActions.number(action, "count", 1), (s) -> {
            action.addProperty("count", Integer.parseInt(s));
         });
         break;
      case "tag":
         this.field("drm_tag", DrmRewardActions.string(action, "key", ""), (s) -> {
            action.addProperty("key", s);
         });
         this.cycle("drm_action_op", DrmRewardActions.string(action, "op", "add"), List.of("add", "remove", "toggle"), (s) -> {
            action.addProperty("op", s);
         });
         break;
      default:
         this.field("drm_action_json", action.toString(), (s) -> {
            reward.action = JsonParser.parseString(s).getAsJsonObject();
         });
         this.fields.get(this.fields.size() - 1).setMaxLength(4096);
      }

      this.labels.add(new Label(626, this.fieldY + 12, this.text("drm_reward_help")));
   }

   /**
    * The prize tab edits the active prize, and every other tab edits the active reward.
    */
   private RewardDefinition selectedDefinition() {
      return this.tab.equals("roulette_prizes") ? this.activePrize : this.activeReward;
   }

   private PokemonReward pokemon() {
      return this.selectedDefinition().pokemon;
   }

   /**
    * Each setter looks up the selected definition when it runs. The return button's label and key
    * follow the tab that opened these fields.
    */
   private void pokemonFields() {
      this.field("species", this.pokemon().species, (s) -> {
         this.pokemon().species = s;
      });
      this.field("level", this.pokemon().level, (s) -> {
         this.pokemon().level = Integer.parseInt(s);
      });
      this.toggle("shiny", this.pokemon().shiny, () -> {
         this.pokemon().shiny = !this.pokemon().shiny;
      });
      this.cycle("gender", this.pokemon().gender, List.of("random", "male", "female", "genderless"), (s) -> {
         this.pokemon().gender = s;
      });
      this.field("form", this.pokemon().form, (s) -> {
         this.pokemon().form = s;
      });
      this.field("nature", this.pokemon().nature, (s) -> {
         this.pokemon().nature = s;
      });
      this.field("ability", this.pokemon().ability, (s) -> {
         this.pokemon().ability = s;
      });
      this.field("pokeball", this.pokemon().pokeball, (s) -> {
         this.pokemon().pokeball = s;
      });
      this.itemField("held_item", this.pokemon().heldItem, (s) -> {
         this.pokemon().heldItem = s;
      });
      this.field("properties", this.pokemon().extra, (s) -> {
         this.pokemon().extra = s;
      });
      this.button(626, this.fieldY + 8, Math.min(290, this.font.width(this.text(this.tab.equals("roulette_prizes") ? "roulette_prizes" : "rewards")) + 20), this.tab.equals("roulette_prizes") ? "roulette_prizes" : "rewards", () -> {
         if (this.syncDraft()) {
            this.pokemonDetails = false;
            this.rebuild();
         }

      });
   }

   /**
    * Lays out the music row, its volume, pitch and loop, then the default entrance settings and
    * the effect style, in that order.
    */
   private void battleAudioFields() {
      MobBattlePresentationSettings settings = this.document.mobBattle.presentation;
      this.soundField("battle_music", settings.music.id, (s) -> {
         settings.music.id = s;
      }, () -> {
         return settings.music.volume;
      }, () -> {
         return settings.music.pitch;
      });
      this.field("sound_volume", settings.music.volume, (s) -> {
         settings.music.volume = Float.parseFloat(s);
      });
      this.field("sound_pitch", settings.music.pitch, (s) -> {
         settings.music.pitch = Float.parseFloat(s);
      });
      this.toggle("battle_music_loop", settings.music.loop, () -> {
         settings.music.loop = !settings.music.loop;
      });
      this.labels.add(new Label(626, this.fieldY + 5, this.text("battle_default_entrance")));
      this.fieldY += 28;
      this.entranceFields(settings.entrance);
      this.effectFields(settings.effect);
   }

   private void effectFields(MobBattlePresentationSettings.Effect settings) {
      List<String> values = MobEffectStyle.STYLES.stream().map((s) -> {
         return "battle_fx_" + s;
      }).toList();
      // Style ids are given a "battle_fx_" prefix to match their translation keys, and the setter
      // strips it again.
      this.cycle("battle_fx_style", "battle_fx_" + settings.style, values, (s) -> {
         settings.style = s.substring("battle_fx_".length());
      });
      this.field("battle_fx_duration", settings.duration, (s) -> {
         settings.duration = Integer.parseInt(s);
      });
      this.field("battle_fx_scale", settings.scale, (s) -> {
         settings.scale = Float.parseFloat(s);
      });
   }

   private void entranceFields(MobBattlePresentationSettings.Entrance settings) {
      List<String> modes = List.of("sound_auto", "sound_custom", "sound_none");
      // Voice modes are shown as "sound_" plus the mode, and substring(6) strips those six
      // characters. Only "custom" shows a sound id, and "none" also hides volume and pitch.
      this.cycle("battle_entrance_voice", "sound_" + settings.voice, modes, (s) -> {
         settings.voice = s.substring(6);
      });
      if (settings.voice.equals("custom")) {
         this.soundField("battle_entrance_sound", settings.sound, (s) -> {
            settings.sound = s;
         }, () -> {
            return settings.volume;
         }, () -> {
            return settings.pitch;
         });
      }

      if (!settings.voice.equals("none")) {
         this.field("sound_volume", settings.volume, (s) -> {
            settings.volume = Float.parseFloat(s);
         });
         this.field("sound_pitch", settings.pitch, (s) -> {
            settings.pitch = Float.parseFloat(s);
         });
      }

      this.toggle("battle_entrance_particles", settings.particles, () -> {
         settings.particles = !settings.particles;
      });
      this.toggle("battle_entrance_impact", settings.impact, () -> {
         settings.impact = !settings.impact;
      });
      this.field("battle_entrance_duration", settings.duration, (s) -> {
         settings.duration = Integer.parseInt(s);
      });
   }

   /**
    * Adds a text field with a 24 unit browse button and a 20 unit clear button, ending at x 924,
    * the inspector's right edge. The volume and pitch are read when browse is pressed, so the
    * preview uses the current values.
    */
   private void soundField(String key, String value, Consumer<String> setter, DoubleSupplier volume, DoubleSupplier pitch) {
      int y = this.fieldY;
      this.field(key, value, setter);
      EditBox box = this.fields.get(this.fields.size() - 1);
      box.setWidth(124);
      this.button(876, y, 24, "browse", () -> {
         if (this.syncDraft()) {
            this.previewVolume = (float)volume.getAsDouble();
            this.previewPitch = (float)pitch.getAsDouble();
            this.soundNamespace = "";
            this.query = "";
            this.assetFlyout("sound", box.getValue(), (id) -> {
               setter.accept(id);
               // Cleared so the rebuild done by cancelModal shows the chosen id from the document
               // rather than older typed text.
               this.retainedFields = List.of();
            });
         }

      });
      DrmEditorUi.SkinButton clear = this.button(904, y, 20, "sound_clear", () -> {
         if (this.syncDraft()) {
            setter.accept("");
            this.rebuild();
         }

      });
      clear.narrationLabel = this.text("sound_clear_narration");
   }

   /**
    * Adds a text field with an entity browse button. The browser only lists entities supported by
    * MobAiPortraits.
    */
   private void entityField(String key, String value, Consumer<String> setter) {
      int y = this.fieldY;
      this.field(key, value, setter);
      EditBox box = this.fields.get(this.fields.size() - 1);
      box.setWidth(124);
      this.button(876, y, 48, "browse", () -> {
         if (this.syncDraft()) {
            this.query = "";
            this.entityFlyout(box.getValue(), (id) -> {
               setter.accept(id);
               this.retainedFields = List.of();
            });
         }

      });
   }

   /**
    * Adds a text field with an item picker button. If the picker cannot open, the reason is shown
    * as the status.
    */
   private void itemField(String key, String value, Consumer<String> setter) {
      int y = this.fieldY;
      this.field(key, value, setter);
      EditBox box = this.fields.get(this.fields.size() - 1);
      box.setWidth(124);
      this.button(876, y, 48, "browse", () -> {
         if (this.syncDraft()) {
            if (!GameItemPicker.open(this, box.getValue(), (id) -> {
               setter.accept(id);
               box.setValue(id);
               this.retainedFields = List.of();
            })) {
               this.status = this.text("picker_unavailable").getString();
            }
         }
      });
   }

   /**
    * Adds a label at x 626 and an edit box at x 744, plus a hover region. It then advances the row
    * by at least 26, or by the wrapped label height at 110 units plus 10.
    */
   private void field(String key, Object value, Consumer<String> setter) {
      this.labels.add(new Label(626, this.fieldY + 5, this.text(key), 110));
      EditBox box = (EditBox)this.addRenderableWidget(new DrmEditorUi.SkinEditBox(this.font, 744, this.fieldY, this.fieldWidth(key, value), 18, this.text(key)));
      box.setMaxLength(256);
      int index = this.fields.size();
      // After a reinit, the box gets the text typed before it, matched by creation order.
      // Otherwise it gets the document value.
      box.setValue(index < this.retainedFields.size() ? this.retainedFields.get(index) : String.valueOf(value));
      if (index == this.retainedFocus && index < this.retainedFields.size()) {
         this.setFocused(box);
         box.setFocused(true);
         box.setCursorPosition(this.retainedCursor);
      }

      // Added after the restore check, so this box's index is the one that retainedFields and
      // retainedFocus were matched against.
      this.fields.add(box);
      // Live edits are applied leniently; invalid input is reported on the next sync.
      box.setResponder((raw) -> {
         // Registered after setValue, so filling the box does not call the setter.
         try {
            setter.accept(raw.trim());
         } catch (RuntimeException e) {
         }

      });
      // The same setter runs again on sync, and this time an exception is allowed to propagate so
      // syncDraft can report it.
      this.fieldSync.add(() -> {
         setter.accept(box.getValue().trim());
      });
      this.hover.addRegion(626, this.fieldY, 298, 18, () -> {
         return this.text(key).getString();
      }, () -> {
         return Component.translatable("help.lorvifen_minigames." + key).getString();
      });
      this.fieldY += Math.max(26, FullLabelRows.textHeight(this.font, this.text(key), 110) + 10);
   }

   /**
    * Numbers get 76 units. gui_layout gets 180, which the caller narrows. Other text gets its own
    * width plus 16, between 112 and 180.
    */
   private int fieldWidth(String key, Object value) {
      if (value instanceof Number) {
         return 76;
      } else {
         return key.equals("gui_layout") ? 180 : Math.max(112, Math.min(180, this.font.width(String.valueOf(value)) + 16));
      }
   }

   private void cycle(String key, String value, List<String> values, Consumer<String> setter) {
      this.cycle(key, value, values, setter, (v) -> {
         // "random" is a common word, so the gender cycle uses its own translation key for that
         // one value.
         return this.text(key.equals("gender") && v.equals("random") ? "gender_random" : v);
      });
   }

   /**
    * The button is at least as wide as the widest one-word caption plus 28, so no single word is
    * cut. Otherwise the current caption plus 28 is used, between 76 and 180. With captions 24 and
    * 36 wide and the first one current, the width is 76.
    */
   private void cycle(String key, String value, List<String> values, Consumer<String> setter, Function<String, Component> caption) {
      this.labels.add(new Label(626, this.fieldY + 5, this.text(key), 110));
      String captured = value;
      int singleWord = values.stream().map((v) -> {
         return caption.apply(v).getString();
      }).filter((s) -> {
         return s.codePoints().noneMatch(Character::isWhitespace);
      }).mapToInt((s) -> {
         return this.font.width(s) + 28;
      }).max().orElse(0);
      int choiceWidth = Math.max(singleWord, Math.max(76, Math.min(180, this.font.width(caption.apply(value)) + 28)));
      this.addRenderableWidget(new DrmEditorUi.ChoiceButton(744, this.fieldY, choiceWidth, caption.apply(value), (pressed) -> {
         if (this.syncDraft()) {
            // Pending edits are applied before the menu opens. A choice goes through the setter
            // and then a rebuild, so dependent rows appear or disappear at once.
            EditorChoiceMenu.open(this, this.font, values.stream().map((v) -> {
               return new EditorChoiceMenu.Option(v, caption.apply(v).getString());
            }).toList(), captured, this.logicalWidth, this.logicalHeight, this.scale, (id) -> {
               setter.accept(id);
               this.rebuild();
            });
         }

      }));
      this.hover.addRegion(626, this.fieldY, 298, 20, () -> {
         return this.text(key).getString();
      }, () -> {
         return !Language.getInstance().has("help.lorvifen_minigames." + key) ? "" : Component.translatable("help.lorvifen_minigames." + key).getString();
      });
      this.fieldY += 26;
   }

   /**
    * The switch applies pending edits first, then flips the value and rebuilds, so rows that
    * depend on it are shown or hidden at once.
    */
   private void toggle(String key, boolean value, Runnable change) {
      this.labels.add(new Label(626, this.fieldY + 5, this.text(key), 110));
      this.addRenderableWidget(new DrmEditorUi.Switch(744, this.fieldY, this.text(key), value, () -> {
         if (this.syncDraft()) {
            change.run();
            this.rebuild();
         }

      }));
      this.hover.addRegion(626, this.fieldY, 298, 20, () -> {
         return this.text(key).getString();
      }, () -> {
         return !Language.getInstance().has("help.lorvifen_minigames." + key) ? "" : Component.translatable("help.lorvifen_minigames." + key).getString();
      });
      this.fieldY += 26;
   }

   private void save() {
      if (this.sync()) {
         this.sendDocument("save");
      }

   }

   /**
    * Checks run in order: the type lock first, then the field setters, then document validation.
    * Only when all pass may save, test, the editors button or closing go ahead.
    */
   private boolean sync() {
      if (!this.acceptsType(this.document.type)) {
         this.status = this.text("table_locked_type").getString();
         return false;
      } else if (!this.syncDraft()) {
         return false;
      } else {
         try {
            this.document.validate();
            return true;
         } catch (RuntimeException ex) {
            this.invalid(ex);
            return false;
         }
      }
   }

   // Applies all field values; on failure the document is restored from the snapshot taken before.
   private boolean syncDraft() {
      // The document is snapshotted before any setter runs, because setters change it in place.
      // The setters that ran before a failure are undone as well.
      String before = GameDocument.JSON.toJson(this.document);

      try {
         for(Runnable update : this.fieldSync) {
            update.run();
         }

         this.status = "";
         return true;
      } catch (RuntimeException ex) {
         GameDocument old = this.document;
         this.document = GameDocument.JSON.fromJson(before, GameDocument.class);
         // Deserializing creates new objects, so the selected reward, the prize and the conditions
         // owner are mapped by their list index into the restored copy.
         this.activeReward = same(old.rewards, this.document.rewards, this.activeReward);
         this.activePrize = same(old.roulette.prizes, this.document.roulette.prizes, this.activePrize);
         this.conditionReward = same(old.roulette.prizes, this.document.roulette.prizes, same(old.rewards, this.document.rewards, this.conditionReward));
         this.invalid(ex);
         // The typed text, focus and cursor are kept while the widgets are rebound to the
         // restored document.
         this.beforeReinit();
         // The widgets still point into the discarded document, so the rebuild rebinds them to the
         // restored copy.
         this.rebuild();
         return false;
      }
   }

   /**
    * Finds item by equals in before and returns the element at the same index in after. If item is
    * at index 2 and after has 4 elements, after.get(2) is returned. If item is absent or the index
    * is out of range, item is returned unchanged.
    */
   private static <T> T same(List<? extends T> before, List<? extends T> after, T item) {
      int i = before.indexOf(item);
      return i >= 0 && i < after.size() ? after.get(i) : item;
   }

   /**
    * Puts the exception's message into the translated invalid-input status.
    */
   private void invalid(RuntimeException ex) {
      this.status = Component.translatable("message.lorvifen_minigames.invalid", ex.getMessage()).getString();
   }

   /**
    * Drops every child and hover region before building again, so no stale widget or region
    * outlives the rebuild.
    */
   private void rebuild() {
      this.clearWidgets();
      this.hover.clearRegions();
      this.build();
   }

   /**
    * For a mob battle with a loaded level, the request is refused when an entity without a
    * portrait is used. The status names the opponent entity if that one fails, and otherwise names
    * the first AI entity. Only "preview" requests carry the entity id.
    */
   private void sendDocument(String op) {
      if (this.document.type.equals("mob_battle") && this.minecraft.level != null && (!MobAiPortraits.supported(this.document.mobBattle.opponentEntity) || this.document.mobBattle.tableMode().equals("ai_ai") && !MobAiPortraits.supported(this.document.mobBattle.aiFirstEntity))) {
         this.status = Component.translatable("ui.lorvifen_minigames.battle_ai_entity_invalid", MobAiPortraits.supported(this.document.mobBattle.opponentEntity) ? this.document.mobBattle.aiFirstEntity : this.document.mobBattle.opponentEntity).getString();
      } else {
         JsonObject j = new JsonObject();
         j.addProperty("op", op);
         j.add("document", GameDocument.JSON.toJsonTree(this.document));
         if (op.equals("preview")) {
            j.addProperty("entityId", this.entity);
         }

         MinigamesClient.send(j);
      }
   }

   /**
    * Draws the frame, the headers, and a preview of the game for non-list tabs. It then draws the
    * asset preview and labels clipped to the inspector band, and finally the status panel with its
    * own scroll.
    */
   protected void drawBody(GuiGraphicsExtractor g, int mx, int my, float delta) {
      GameEditorTopbar.drawDivider(g, this.logicalWidth);
      GameUiSkin.drawClientPanel(g, 12, 50, this.logicalWidth - 24, this.logicalHeight - 62, -15657183, -12892584);
      GameUiSkin.drawClientVerticalDivider(g, 172, 62, this.logicalHeight - 88, -12892584);
      GameUiSkin.drawClientVerticalDivider(g, 612, 62, this.logicalHeight - 88, -12892584);
      g.text(this.font, this.text("games"), 24, 66, -5322792, false);
      g.text(this.font, this.text("inspector"), 626, 66, -5322792, false);
      g.text(this.font, GameText.title(this.document), 180, 72, -1774860, false);
      g.text(this.font, this.text(this.tab.equals("conditions") ? (this.conditionScope.equals("entry") ? "entry_conditions" : (this.conditionScope.equals("payout") ? "payout_conditions" : "reward_conditions")) : (this.tab.equals("assets") ? "assets" : (this.tab.equals("rewards") ? "rewards" : (this.tab.equals("roulette_prizes") ? "roulette_prizes" : "design_preview")))), 180, 90, -7890004, false);
      if (this.tab.equals("conditions")) {
         FullLabelRows.text(g, this.font, this.text("conditions_shared_help"), 180, 112, 420, -3943454, false);
      }

      try {
         if (!this.tab.equals("assets") && !this.tab.equals("rewards") && !this.tab.equals("roulette_prizes") && !this.tab.equals("conditions")) {
            // A fresh engine with the fixed seed 42 is built each frame, so the same document
            // always previews the same layout.
            GameView view = (new GameEngine(this.document, 42L)).view();
            if (view.snake != null) {
               view.snake.countdown = 0;
            }

            if (this.document.type.equals("memory")) {
               // Memory cards are shown face up in pairs: cell i shows symbol i divided by 2,
               // giving 0, 0, 1, 1 and so on.
               view.visible = new int[this.document.rows * this.document.columns];

               for(int i = 0; i < view.visible.length; ++i) {
                  view.visible[i] = i / 2;
               }
            }

            if (this.document.type.equals("whack") || this.document.type.equals("shooting")) {
               view.roundTicks = 8;
            }

            GameRenderer.extractRenderState(g, this.document, view, 180, 112, 420, Math.max(80, 394 - this.statusHeight()));
         }
      } catch (RuntimeException e) {
      }

      GameRenderer.scissor(g, 620, 82, this.logicalWidth - 18, 82 + this.inspectorHeight());
      if (this.tab.equals("assets")) {
         List<GameAssets.Role> roles = GameAssets.roles(this.document.type);
         int py = this.assetPreviewY - this.inspectorScroll;
         GameUiSkin.drawClientInnerPanel(g, this.assetPreviewX, py, this.assetPreviewSize, this.assetPreviewSize, -15657183, -12892584);
         GameAssetArt.preview(g, this.document, roles.get(Math.min(this.assetIndex, roles.size() - 1)).key(), this.assetPreviewX + 4, py + 4, this.assetPreviewSize - 8);
      }

      for(Label label : this.labels) {
         // Inspector labels scroll with the column. Other labels stay where they are.
         int y = label.y - (label.x >= 622 ? this.inspectorScroll : 0);

         for(FormattedCharSequence line : this.font.split(label.value, label.width)) {
            g.text(this.font, line, label.x, y, -3943454, false);
            y += this.font.lineHeight;
         }
      }

      GameRenderer.endScissor(g);
      if (!this.status.isBlank()) {
         int h = this.statusHeight();
         int y = this.logicalHeight - 28 - h;
         int total = FullLabelRows.textHeight(this.font, Component.literal(this.status), this.logicalWidth - 64);
         // Status scroll is clamped to the text height minus the panel height plus 12 of padding.
         // A 150 unit message in a 96 unit panel can scroll 66.
         this.statusScroll = Math.max(0, Math.min(Math.max(0, total - h + 12), this.statusScroll));
         GameUiSkin.drawClientInnerPanel(g, 18, y, this.logicalWidth - 36, h, -15657183, -12892584);
         GameRenderer.scissor(g, 24, y + 6, this.logicalWidth - 40, y + h - 6);
         FullLabelRows.text(g, this.font, Component.literal(this.status), 24, y + 6 - this.statusScroll, this.logicalWidth - 64, -12406, false);
         GameRenderer.endScissor(g);
         if (total > h - 12) {
            int thumb = Math.max(12, (h - 12) * (h - 12) / total);
            int ty = y + 6 + (h - 12 - thumb) * this.statusScroll / Math.max(1, total - h + 12);
            GameUiSkin.drawClientScrollbar(g, this.logicalWidth - 30, y + 6, 4, h - 12, ty, thumb, true, false);
         }
      }

   }

   /**
    * Handles server replies. File lists are only accepted for the flyout that asked for them. A
    * document is only accepted if it is the one pending and its type is allowed, and accepting it
    * resets the view to its first tab and first entries.
    */
   void receive(JsonObject j) {
      switch(j.get("op").getAsString()) {
      case "list":
         if (this.overlay.equals("load")) {
            this.appendFiles(j);
         }
         break;
      case "gui_list":
         if (this.overlay.equals("gui_load") && j.has("type") && j.get("type").getAsString().equals(this.document.type)) {
            this.appendFiles(j);
         }
         break;
      case "document":
         GameDocument received = GameDocument.read(j.get("document").toString());
         if (!received.id.equals(this.pending)) {
            return;
         }

         if (!this.acceptsType(received.type)) {
            this.status = this.text("table_locked_type").getString();
            this.pending = "";
            return;
         }

         this.document = received;
         this.overlay = "";
         this.pending = "";
         this.tab = "general";
         this.assetIndex = 0;
         this.assetScroll = 0;
         this.rewardScroll = 0;
         this.rewardIndex = 0;
         this.symbolPage = 0;
         this.checkedRewards.clear();
         this.pokemonDetails = false;
         this.rebuild();
         break;
      case "notice":
         // The key selects a translated message, and the detail is put into it.
         this.status = Component.translatable("message.lorvifen_minigames." + j.get("key").getAsString(), j.get("detail").getAsString()).getString();
         break;
      default:
         break;
      }

   }

   /**
    * A reply marked "append" merges its ids into the current list. Any other reply replaces the
    * list and resets the scroll and selection, except in the GUI picker, which keeps its
    * preselected layout. The TreeSet removes duplicates and sorts the ids.
    */
   private void appendFiles(JsonObject packet) {
      boolean append = packet.has("append") && packet.get("append").getAsBoolean();
      TreeSet<String> ids = new TreeSet();
      if (append) {
         ids.addAll(this.files);
      }

      for(JsonElement value : packet.getAsJsonArray("ids")) {
         ids.add(value.getAsString());
      }

      this.files = new ArrayList(ids);
      if (!append) {
         this.scroll = 0;
         if (!this.overlay.equals("gui_load")) {
            this.selected = "";
         }
      }

   }

   /**
    * Disables every main widget while a modal is open. The rebuild in cancelModal creates them
    * again, active.
    */
   private void freeze() {
      for(GuiEventListener w : this.children()) {
         if (w instanceof AbstractWidget) {
            AbstractWidget widget = (AbstractWidget)w;
            widget.active = false;
         }
      }

   }

   /**
    * The query is only kept when the load flyout is reopened, for example after a reinit. The file
    * list starts empty and is filled by "list" replies, limited to the locked type when there is
    * one.
    */
   private void loadFlyout() {
      if (!this.overlay.equals("load")) {
         this.query = "";
      }

      this.overlay = "load";
      this.files = new ArrayList();
      this.modalWidgets.clear();
      this.freeze();
      GameFlyoutUi.LoadLayout l = GameFlyoutUi.jsonLoadLayout(this.logicalWidth, this.logicalHeight);
      this.search = new DrmEditorUi.SkinEditBox(this.font, l.searchX(), l.searchY(), l.searchWidth(), l.searchHeight(), this.text("search"));
      this.search.setMaxLength(64);
      this.search.setHint(this.text("search_json"));
      this.search.setValue(this.query);
      this.search.setResponder((s) -> {
         this.query = s;
         this.scroll = 0;
         this.selected = "";
      });
      this.modalWidgets.add(this.search);
      this.modalButton(l.primaryX(), l.footerY(), l.primaryWidth(), "load", () -> {
         if (!this.selected.isBlank()) {
            // Remembering the requested id makes receive ignore any other document that arrives.
            this.pending = this.selected;
            JsonObject j = new JsonObject();
            j.addProperty("op", "load");
            j.addProperty("id", this.selected);
            MinigamesClient.send(j);
         }
      });
      this.modalButton(l.cancelX(), l.footerY(), l.cancelWidth(), "cancel", this::cancelModal);
      JsonObject request = new JsonObject();
      request.addProperty("op", "list");
      if (!this.lockedType.isBlank()) {
         request.addProperty("type", this.lockedType);
      }

      MinigamesClient.send(request);
   }

   /**
    * Preselects the current layout. Confirm only accepts an id that the server actually listed for
    * this game type.
    */
   private void guiFlyout() {
      this.overlay = "gui_load";
      this.files = new ArrayList();
      this.selected = this.document.guiLayout;
      this.query = "";
      this.scroll = 0;
      this.modalWidgets.clear();
      this.freeze();
      GameFlyoutUi.LoadLayout l = GameFlyoutUi.jsonLoadLayout(this.logicalWidth, this.logicalHeight);
      this.search = new DrmEditorUi.SkinEditBox(this.font, l.searchX(), l.searchY(), l.searchWidth(), l.searchHeight(), this.text("search_json"));
      this.search.setMaxLength(128);
      this.search.setHint(this.text("search_json"));
      this.search.setResponder((v) -> {
         this.query = v;
         this.scroll = 0;
      });
      this.modalWidgets.add(this.search);
      this.modalButton(l.primaryX(), l.footerY(), l.primaryWidth(), "confirm", () -> {
         if (this.files.contains(this.selected)) {
            this.document.guiLayout = this.selected;
            this.retainedFields = List.of();
            this.cancelModal();
         }

      });
      this.modalButton(l.cancelX(), l.footerY(), l.cancelWidth(), "cancel", this::cancelModal);
      JsonObject request = new JsonObject();
      request.addProperty("op", "gui_list");
      request.addProperty("type", this.document.type);
      MinigamesClient.send(request);
   }

   /**
    * These overlays all share the searchable list layout. "save_as" and confirmations have their
    * own panels.
    */
   private boolean listPicker() {
      return this.overlay.equals("presets") || this.overlay.equals("builtin_ai") || this.overlay.equals("gui_load") || this.overlay.equals("load") || this.overlay.equals("entity_browser") || this.overlay.equals("asset_browser");
   }

   /**
    * Lists every registered entity type that has a portrait, sorted by id. A starting id that is
    * not in the list leaves nothing selected.
    */
   private void entityFlyout(String initial, Consumer<String> select) {
      this.overlay = "entity_browser";
      this.entitySelection = select;
      this.selected = initial;
      this.scroll = 0;
      this.modalWidgets.clear();
      this.freeze();
      this.files = BuiltInRegistries.ENTITY_TYPE.stream().map((t) -> {
         return BuiltInRegistries.ENTITY_TYPE.getKey(t).toString();
      }).filter(MobAiPortraits::supported).sorted().toList();
      if (!this.files.contains(this.selected)) {
         this.selected = "";
      }

      GameFlyoutUi.LoadLayout l = GameFlyoutUi.jsonLoadLayout(this.logicalWidth, this.logicalHeight);
      this.search = new DrmEditorUi.SkinEditBox(this.font, l.searchX(), l.searchY(), l.searchWidth(), l.searchHeight(), this.text("search"));
      this.search.setMaxLength(128);
      this.search.setHint(this.text("search"));
      this.search.setValue(this.query);
      this.search.setResponder((v) -> {
         this.query = v;
         this.scroll = 0;
         this.selected = "";
      });
      this.modalWidgets.add(this.search);
      this.modalButton(l.primaryX(), l.footerY(), l.primaryWidth(), "confirm", () -> {
         if (this.files.contains(this.selected) && MobAiPortraits.supported(this.selected)) {
            this.entitySelection.accept(this.selected);
            this.cancelModal();
         }

      });
      this.modalButton(l.cancelX(), l.footerY(), l.cancelWidth(), "cancel", this::cancelModal);
   }

   private String presetLabel(String id) {
      GamePresets.Entry e = GamePresets.entry(id);
      return this.text(e.type()).getString() + " / " + this.text("preset_" + e.variant()).getString();
   }

   private String aiLabel(String id) {
      return BuiltinAiPickerUi.name(id);
   }

   /**
    * The button shows the profile's character name. first decides whether the AI picker writes the
    * first seat's profile or the builtin profile.
    */
   private void aiProfileField(String key, boolean first) {
      this.labels.add(new Label(626, this.fieldY + 5, this.text(key), 110));
      String id = first ? this.document.mobBattle.aiFirstProfile : this.document.mobBattle.builtinAiProfile;
      MobAiProfiles.Entry entry = MobAiProfiles.entry(id);
      DrmEditorUi.SkinButton choose = this.addRenderableWidget(new DrmEditorUi.SkinButton(744, this.fieldY, Math.max(76, this.font.width(entry.character()) + 20), Component.literal(entry.character()), (b) -> {
         if (this.syncDraft()) {
            this.firstAiPicker = first;
            this.aiFlyout();
         }

      }));
      choose.narrationLabel = this.text(key);
      this.fieldY += 28;
   }

   /**
    * The faction filter is only reset when the picker is opened fresh, so a reopen after a reinit
    * keeps it. Searching or changing faction moves the selection to the first visible profile when
    * the current one is hidden.
    */
   private void aiFlyout() {
      if (!this.overlay.equals("builtin_ai")) {
         this.aiFaction = -1;
      }

      this.overlay = "builtin_ai";
      this.selected = this.firstAiPicker ? this.document.mobBattle.aiFirstProfile : this.document.mobBattle.builtinAiProfile;
      this.query = "";
      this.scroll = 0;
      this.modalWidgets.clear();
      this.freeze();
      this.files = MobAiProfiles.entries().stream().map(MobAiProfiles.Entry::id).toList();
      GameFlyoutUi.LoadLayout l = GameFlyoutUi.jsonLoadLayout(this.logicalWidth, this.logicalHeight);
      this.search = new DrmEditorUi.SkinEditBox(this.font, l.searchX(), l.searchY(), l.searchWidth(), l.searchHeight(), this.text("search"));
      this.search.setMaxLength(128);
      this.search.setHint(this.text("search"));
      this.search.setResponder((v) -> {
         this.query = v;
         this.scroll = 0;
         this.selectVisibleAi();
      });
      this.modalWidgets.add(this.search);
      this.modalWidgets.add(BuiltinAiPickerUi.factionControl(this, this.font, l, () -> {
         return this.aiFaction;
      }, (value) -> {
         this.aiFaction = value;
         this.scroll = 0;
         this.selectVisibleAi();
      }));
      this.modalButton(l.primaryX(), l.footerY(), l.primaryWidth(), "confirm", () -> {
         if (MobAiProfiles.contains(this.selected)) {
            if (this.firstAiPicker) {
               this.document.mobBattle.aiFirstProfile = this.selected;
            } else {
               this.document.mobBattle.builtinAiProfile = this.selected;
            }

            this.cancelModal();
         }

      });
      this.modalButton(l.cancelX(), l.footerY(), l.cancelWidth(), "cancel", this::cancelModal);
   }

   /**
    * Keeps the selection on a listed profile, and leaves it empty only when nothing matches.
    */
   private void selectVisibleAi() {
      List<String> visible = this.filtered();
      if (!visible.contains(this.selected)) {
         this.selected = visible.isEmpty() ? "" : visible.get(0);
      }

   }

   /**
    * Lists only the presets for the current type. Loading one replaces the document, resets list
    * positions and returns to the general tab, unless the type lock refuses it.
    */
   private void presetFlyout() {
      this.overlay = "presets";
      this.selected = "";
      this.query = "";
      this.scroll = 0;
      this.modalWidgets.clear();
      this.freeze();
      this.files = GamePresets.entries().stream().filter((e) -> {
         return e.type().equals(this.document.type);
      }).map(GamePresets.Entry::id).toList();
      GameFlyoutUi.LoadLayout l = GameFlyoutUi.jsonLoadLayout(this.logicalWidth, this.logicalHeight);
      this.search = new DrmEditorUi.SkinEditBox(this.font, l.searchX(), l.searchY(), l.searchWidth(), l.searchHeight(), this.text("search"));
      this.search.setMaxLength(128);
      this.search.setHint(this.text("search"));
      this.search.setResponder((v) -> {
         this.query = v;
         this.scroll = 0;
         this.selected = "";
      });
      this.modalWidgets.add(this.search);
      this.modalButton(l.primaryX(), l.footerY(), l.primaryWidth(), "load", () -> {
         if (!this.selected.isBlank()) {
            GameDocument preset = GamePresets.load(this.selected);
            if (!this.acceptsType(preset.type)) {
               this.status = this.text("table_locked_type").getString();
               return;
            }

            this.document = preset;
            this.retainedFields = List.of();
            this.assetIndex = 0;
            this.assetScroll = 0;
            this.rewardScroll = 0;
            this.rewardIndex = 0;
            this.symbolPage = 0;
            this.pokemonDetails = false;
            this.tab = "general";
            this.cancelModal();
         }

      });
      this.modalButton(l.cancelX(), l.footerY(), l.cancelWidth(), "cancel", this::cancelModal);
   }

   /**
    * The block list is every block id except air. The sound list merges registered sound events
    * with sounds known to the sound manager, without duplicates and sorted. Textures are listed by
    * filtered from a separate source, so the list here stays empty for them.
    */
   private void assetFlyout(String kind, String initial, Consumer<String> select) {
      this.overlay = "asset_browser";
      this.assetBrowseKind = kind;
      this.entitySelection = select;
      this.selected = initial;
      this.scroll = 0;
      this.modalWidgets.clear();
      this.freeze();
      this.files = kind.equals("block") ? BuiltInRegistries.BLOCK.keySet().stream().filter((id) -> {
         return !id.toString().equals("minecraft:air");
      }).map(Object::toString).sorted().toList() : (kind.equals("sound") ? Stream.concat(BuiltInRegistries.SOUND_EVENT.keySet().stream(), this.minecraft.getSoundManager().getAvailableSounds().stream()).map(Object::toString).distinct().sorted().toList() : List.of());
      GameFlyoutUi.LoadLayout l = GameFlyoutUi.jsonLoadLayout(this.logicalWidth, this.logicalHeight);
      this.search = new DrmEditorUi.SkinEditBox(this.font, l.searchX(), l.searchY(), l.searchWidth(), l.searchHeight(), this.text("asset_search"));
      this.search.setMaxLength(128);
      this.search.setHint(this.text("asset_search"));
      this.search.setValue(this.query);
      this.search.setResponder((v) -> {
         this.query = v;
         this.scroll = 0;
         this.selected = "";
      });
      this.modalWidgets.add(this.search);
      this.modalButton(l.primaryX(), l.footerY(), l.primaryWidth(), "confirm", () -> {
         if (!this.selected.isBlank()) {
            this.entitySelection.accept(this.selected);
            this.cancelModal();
         }

      });
      this.modalButton(l.cancelX(), l.footerY(), l.cancelWidth(), "cancel", this::cancelModal);
      if (kind.equals("sound")) {
         this.modalButton(l.listX(), l.footerY(), 90, "sound_preview", () -> {
            MobBattleSounds.stop(this.soundPreview);
            this.soundPreview = MobBattleSounds.play(this.selected, this.previewVolume, this.previewPitch, false, SoundSource.MASTER);
         });
         this.modalButton(l.listX() + 98, l.footerY(), 70, "sound_stop", () -> {
            MobBattleSounds.stop(this.soundPreview);
            this.soundPreview = null;
         });
         ArrayList<String> namespaces = new ArrayList();
         namespaces.add("");
         this.files.stream().map((id) -> {
            // The namespace is the text before the first ':', character code 58. The empty first
            // entry means every namespace.
            return id.substring(0, id.indexOf(58));
         }).distinct().forEach(namespaces::add);
         int modWidth = Math.max(80, Math.max(this.font.width(this.text("battle_filter_mod")), namespaces.stream().mapToInt(this.font::width).max().orElse(0)) + 24);
         DrmEditorUi.SkinButton mod = new DrmEditorUi.SkinButton(l.extensionX() + 350, l.extensionY() - 4, modWidth, Component.literal(this.soundNamespace.isEmpty() ? this.text("battle_filter_mod").getString() : this.soundNamespace), (b) -> {
            // Each press moves to the next namespace and wraps around: "" then "minecraft", then
            // the next namespace, then back to "".
            this.soundNamespace = namespaces.get((namespaces.indexOf(this.soundNamespace) + 1) % namespaces.size());
            b.setMessage(Component.literal(this.soundNamespace.isEmpty() ? this.text("battle_filter_mod").getString() : this.soundNamespace));
            this.scroll = 0;
         });
         this.modalWidgets.add(mod);
      }

   }

   /**
    * The typed id must be 1 to 64 characters, start with a lowercase letter or digit, and
    * otherwise use only lowercase letters, digits, '_' and '-'. "my_game-2" passes and "My Game"
    * fails. A valid id is sent with the "save" operation and the modal closes.
    */
   private void saveAs() {
      this.overlay = "save_as";
      this.modalWidgets.clear();
      this.freeze();
      GameFlyoutUi.SaveAsLayout l = GameFlyoutUi.jsonSaveAsLayout(this.logicalWidth, this.logicalHeight);
      this.name = new DrmEditorUi.SkinEditBox(this.font, l.nameX(), l.nameY(), l.nameWidth(), l.nameHeight(), this.text("id"));
      this.name.setMaxLength(64);
      this.name.setValue(this.document.id);
      this.modalWidgets.add(this.name);
      this.modalButton(l.primaryX(), l.footerY(), l.primaryWidth(), "save", () -> {
         String id = this.name.getValue().trim();
         if (!id.matches("[a-z0-9][a-z0-9_-]{0,63}")) {
            this.status = I18n.get("message.lorvifen_minigames.invalid", "id");
         } else {
            this.document.id = id;
            this.sendDocument("save");
            this.cancelModal();
         }

      });
      this.modalButton(l.cancelX(), l.footerY(), l.cancelWidth(), "cancel", this::cancelModal);
   }

   /**
    * Both operations replace the document with the preset of its current type. "new" also sets the
    * default id and title, and "reset" keeps the preset's own.
    */
   private void confirm(String operation) {
      this.overlay = operation;
      this.modalWidgets.clear();
      this.freeze();
      GameFlyoutUi.ConfirmLayout l = this.confirmationLayout();
      this.modalButton(l.primaryX(), l.footerY(), l.primaryWidth(), "confirm", () -> {
         this.document = GameDocument.preset(this.document.type);
         if (operation.equals("new")) {
            this.document.id = "new_game";
            this.document.title = "New Game";
         }

         this.assetIndex = 0;
         this.assetScroll = 0;
         this.rewardScroll = 0;
         this.rewardIndex = 0;
         this.symbolPage = 0;
         this.checkedRewards.clear();
         this.pokemonDetails = false;
         this.cancelModal();
      });
      this.modalButton(l.cancelX(), l.footerY(), l.cancelWidth(), "cancel", this::cancelModal);
   }

   private GameFlyoutUi.ConfirmLayout confirmationLayout() {
      return GameFlyoutUi.confirmLayout(this.font, this.logicalWidth, this.logicalHeight, this.text(this.overlay), this.text(this.overlay.equals("new") ? "new_confirm" : "reset_confirm"), this.text("confirm"), this.text("cancel"));
   }

   /**
    * Modal buttons go only into modalWidgets, never into the screen's children.
    */
   private void modalButton(int x, int y, int width, String label, Runnable action) {
      this.modalWidgets.add(new DrmEditorUi.SkinButton(x, y, width, this.text(label), (b) -> {
         action.run();
      }));
   }

   /**
    * Stops any sound preview, ends drag state and rebuilds, which brings back the widgets frozen
    * by the flyout.
    */
   private void cancelModal() {
      MobBattleSounds.stop(this.soundPreview);
      this.soundPreview = null;
      this.overlay = "";
      this.modalWidgets.clear();
      this.draggingBar = false;
      this.rebuild();
   }

   public void removed() {
      MobBattleSounds.stop(this.soundPreview);
      this.soundPreview = null;
      super.removed();
   }

   protected boolean modal() {
      return !this.overlay.isBlank();
   }

   /**
    * Textures are searched by their own source. Other lists apply the faction or namespace filter
    * first, then a case-insensitive substring test on searchable text. An empty query matches
    * every entry.
    */
   private List<String> filtered() {
      if (this.overlay.equals("asset_browser") && this.assetBrowseKind.equals("texture")) {
         return DrmEditorTextures.textures().matching(this.query);
      } else {
         return this.files.stream().filter((id) -> {
            if (this.overlay.equals("builtin_ai") && this.aiFaction >= 0 && MobAiProfiles.entry(id).faction() != this.aiFaction) {
               return false;
            } else if (this.overlay.equals("asset_browser") && this.assetBrowseKind.equals("sound") && !this.soundNamespace.isEmpty() && !id.startsWith(this.soundNamespace + ":")) {
               return false;
            } else {
               return this.searchable(id).toLowerCase(Locale.ROOT).contains(this.query.toLowerCase(Locale.ROOT));
            }
         }).toList();
      }
   }

   /**
    * Adds display names to the id, so a search can match either. Loaded files add the ".json"
    * label, presets their type and variant, AI profiles their character, faction and style, and
    * blocks and entities their translated name.
    */
   private String searchable(String id) {
      if (this.overlay.equals("load")) {
         return id + " " + this.fileLabel(id);
      } else if (this.overlay.equals("presets")) {
         return id + " " + this.presetLabel(id);
      } else if (this.overlay.equals("builtin_ai")) {
         MobAiProfiles.Entry e = MobAiProfiles.entry(id);
         return id + " " + e.character() + " " + MobBattleRenderer.faction(e.faction()).getString() + " " + e.style();
      } else if (this.overlay.equals("asset_browser") && this.assetBrowseKind.equals("block")) {
         Block block = BuiltInRegistries.BLOCK.getValue(Identifier.parse(id));
         return id + " " + block.getName().getString();
      } else if (!this.overlay.equals("entity_browser")) {
         return id;
      } else {
         EntityType<?> type = (EntityType)BuiltInRegistries.ENTITY_TYPE.getValue(Identifier.parse(id));
         return id + " " + type.getDescription().getString();
      }
   }

   /**
    * Adds ".json" only when the id does not already end with it.
    */
   private String fileLabel(String id) {
      return id.endsWith(".json") ? id : id + ".json";
   }

   private boolean imagePicker() {
      return this.overlay.equals("asset_browser") && !this.assetBrowseKind.equals("sound");
   }

   /**
    * The AI picker uses its own narrower list. Image pickers use at most 400 units, and always
    * leave 190 units for the preview.
    */
   private PickerBounds pickerBounds() {
      GameFlyoutUi.LoadLayout l = GameFlyoutUi.jsonLoadLayout(this.logicalWidth, this.logicalHeight);
      BuiltinAiPickerUi.Parts ai = BuiltinAiPickerUi.parts(l);
      return new PickerBounds(l.listX(), l.listY(), this.overlay.equals("builtin_ai") ? ai.listWidth() : (this.imagePicker() ? Math.min(400, l.listWidth() - 190) : l.listWidth()), l.listHeight());
   }

   private GameFlyoutUi.Scrollbar pickerScrollbar() {
      PickerBounds b = this.pickerBounds();
      return GameFlyoutUi.scrollbar(b.x, b.y, b.width, b.height, this.pickerRows().total, this.scroll);
   }

   /**
    * Row layout is cached because every draw, click and scroll asks for it. It is rebuilt when the
    * filtered ids, the overlay and kind, the language or the width changes. Ids are compared by
    * reference first, and by equals only when the reference differs.
    */
   private FullLabelRows pickerRows() {
      PickerBounds b = this.pickerBounds();
      List<String> ids = this.filtered();
      String kind = this.overlay + ":" + this.assetBrowseKind;
      String locale = this.minecraft.getLanguageManager().getSelected();
      // Image rows take 74 units off the width for the thumbnail and padding. Other rows take off
      // 26.
      int width = b.width - (this.imagePicker() ? 74 : 26);
      if (this.pickerRowsCache == null || width != this.pickerRowsWidth || !kind.equals(this.pickerRowsKind) || !locale.equals(this.pickerRowsLocale) || ids != this.pickerRowsKeys && !ids.equals(this.pickerRowsKeys)) {
         this.pickerRowsKeys = ids;
         this.pickerRowsKind = kind;
         this.pickerRowsLocale = locale;
         this.pickerRowsWidth = width;
         this.pickerRowsCache = new FullLabelRows(this.font, ids.stream().map((id) -> {
            return this.overlay.equals("presets") ? this.presetLabel(id) : (this.overlay.equals("builtin_ai") ? this.aiLabel(id) : (this.overlay.equals("load") ? this.fileLabel(id) : id));
         }).toList(), width, this.imagePicker() ? 56 : (this.overlay.equals("builtin_ai") ? 26 : 22));
      }

      return this.pickerRowsCache;
   }

   private void drawAiDetails(GuiGraphicsExtractor g) {
      BuiltinAiPickerUi.details(g, this.font, GameFlyoutUi.jsonLoadLayout(this.logicalWidth, this.logicalHeight), this.selected);
   }

   /**
    * Centres a square preview in the space right of the list, at most 160 units and at least 32
    * shorter than the list. With 184 units of space and a 300 unit list, the square is 160 and is
    * indented 12.
    */
   private AssetBrowserPreview assetBrowserPreview() {
      PickerBounds b = this.pickerBounds();
      GameFlyoutUi.LoadLayout l = GameFlyoutUi.jsonLoadLayout(this.logicalWidth, this.logicalHeight);
      int width = l.listWidth() - b.width - 16;
      int size = Math.min(160, Math.min(width, b.height - 32));
      return new AssetBrowserPreview(b.x + b.width + 16 + (width - size) / 2, b.y + 4, size);
   }

   /**
    * Shows a prompt until something is selected, then the sample and, when the sample reports
    * positive width and height, its dimensions.
    */
   private void drawAssetDetails(GuiGraphicsExtractor g) {
      PickerBounds b = this.pickerBounds();
      AssetBrowserPreview p = this.assetBrowserPreview();
      GameUiSkin.drawClientVerticalDivider(g, b.x + b.width + 8, b.y, b.height, -12892584);
      if (this.selected.isBlank()) {
         FullLabelRows.text(g, this.font, this.text("asset_choose_preview"), p.x, p.y, p.size, -4732969, false);
      } else {
         GameAssets.Value value = new GameAssets.Value(this.assetBrowseKind, this.selected);
         GameAssetArt.sampleFit(g, value, p.x, p.y, p.size);
         int[] size = GameAssetArt.dimensions(value);
         if (size[0] > 0 && size[1] > 0) {
            FullLabelRows.text(g, this.font, Component.translatable("ui.lorvifen_minigames.asset_dimensions", size[0], size[1]), p.x, p.y + p.size + 10, p.size, -1774860, true);
         }
      }

   }

   /**
    * Draws the open modal over the screen and always closes the flyout drawing state in finally.
    * While the choice menu is open, the pointer is moved far off-screen so no row or button shows
    * hover.
    */
   protected void drawOverlay(GuiGraphicsExtractor g, int mx, int my, float delta) {
      if (this.modal()) {
         GameFlyoutUi.begin(g, this.logicalWidth, this.logicalHeight);

         try {
            if (EditorChoiceMenu.active(this)) {
               my = -10000;
               mx = -10000;
            }

            if (this.listPicker()) {
               GameFlyoutUi.LoadLayout l = GameFlyoutUi.jsonLoadLayout(this.logicalWidth, this.logicalHeight);
               GameFlyoutUi.drawPanel(g, l.x(), l.y(), l.width(), l.height());
               g.text(this.font, this.text(this.overlay), l.titleX(), l.titleY(), -1379585, false);
               g.text(this.font, this.text(this.overlay.equals("builtin_ai") ? "battle_filter_faction" : (this.overlay.equals("gui_load") ? "gui_load_help" : (this.overlay.equals("asset_browser") && this.assetBrowseKind.equals("sound") ? "sound_picker_help" : (this.overlay.equals("presets") ? "presets_help" : (this.overlay.equals("load") ? "storage_help" : (this.overlay.equals("asset_browser") ? "asset_browser_help" : "models_help")))))), l.extensionX(), l.extensionY(), -7296837, false);
               PickerBounds b = this.pickerBounds();
               List<String> results = this.filtered();
               FullLabelRows rows = this.pickerRows();
               // Scroll is clamped here as well, since the list can shrink while the flyout is
               // open.
               this.scroll = rows.clamp(this.scroll, b.height);
               GameRenderer.scissor(g, b.x, b.y, b.x + b.width, b.y + b.height);

               for(int i = 0; i < results.size(); ++i) {
                  int y = b.y + rows.tops.get(i) - this.scroll;
                  int h = rows.heights.get(i);
                  // Only rows that overlap the list area are drawn. Hover counts only the part of
                  // a row inside the area.
                  if (y + h > b.y && y < b.y + b.height) {
                     String id = results.get(i);
                     GameUiSkin.drawClientListCard(g, b.x, y, b.width - 10, h, id.equals(this.selected), mx >= b.x && mx < b.x + b.width - 10 && my >= Math.max(y, b.y) && my < Math.min(y + h, b.y + b.height));
                     if (this.imagePicker()) {
                        GameAssetArt.sampleFit(g, new GameAssets.Value(this.assetBrowseKind, id), b.x + 6, y + (h - 44) / 2, 44);
                     }

                     rows.text(g, this.font, i, b.x + (this.imagePicker() ? 58 : 6), y + 6, -1774860);
                  }
               }

               if (results.isEmpty()) {
                  g.text(this.font, this.text("empty"), b.x + 6, b.y + 6, -7296837, false);
               }

               GameRenderer.endScissor(g);
               GameFlyoutUi.Scrollbar bar = this.pickerScrollbar();
               if (bar.visible()) {
                  GameUiSkin.drawClientScrollbar(g, bar.x(), bar.y(), bar.width(), bar.height(), bar.thumbY(), bar.thumbHeight(), true, this.draggingBar);
               }

               if (this.overlay.equals("builtin_ai")) {
                  this.drawAiDetails(g);
               } else if (this.imagePicker()) {
                  this.drawAssetDetails(g);
               }
            } else if (this.overlay.equals("save_as")) {
               GameFlyoutUi.SaveAsLayout l = GameFlyoutUi.jsonSaveAsLayout(this.logicalWidth, this.logicalHeight);
               GameFlyoutUi.drawPanel(g, l.x(), l.y(), l.width(), l.height());
               g.text(this.font, this.text(this.overlay), l.titleX(), l.titleY(), -1379585, false);
               g.text(this.font, this.text("id"), l.nameLabelX(), l.nameLabelY(), -3811867, false);
            } else {
               GameFlyoutUi.ConfirmLayout l = this.confirmationLayout();
               GameFlyoutUi.drawPanel(g, l.x(), l.y(), l.width(), l.height());
               g.text(this.font, this.text(this.overlay), l.titleX(), l.titleY(), -1379585, false);
               FullLabelRows.text(g, this.font, this.text(this.overlay.equals("new") ? "new_confirm" : "reset_confirm"), l.bodyX(), l.bodyY(), l.bodyWidth(), -3811867, false);
            }

            for(AbstractWidget widget : this.modalWidgets) {
               widget.extractRenderState(g, mx, my, delta);
            }
         } finally {
            GameFlyoutUi.end(g);
         }

      }
   }

   /**
    * While a modal is open, edit boxes take focus from the click position, modal widgets get the
    * click first, then the scrollbar and list rows, and every click is consumed. Otherwise, a left
    * click on the inspector's 10 unit scrollbar strip starts a drag. A click on the thumb keeps
    * its grab point, and a click elsewhere centres the thumb on the pointer.
    */
   protected boolean clickLogical(double x, double y, int button) {
      if (this.modal()) {
         for(AbstractWidget widget : this.modalWidgets) {
            if (widget instanceof EditBox) {
               widget.setFocused(widget.isMouseOver(x, y));
            }

            if (PortInputs.click(widget, x, y, button)) {
               return true;
            }
         }

         if (this.listPicker()) {
            PickerBounds b = this.pickerBounds();
            List<String> list = this.filtered();
            FullLabelRows rows = this.pickerRows();
            GameFlyoutUi.Scrollbar bar = this.pickerScrollbar();
            if (bar.contains(x, y)) {
               this.draggingBar = true;
               this.barGrab = bar.grabOffset(y);
               return true;
            }

            if (b.contains(x, y)) {
               // The row is found in content coordinates, so the scroll is added back to the
               // pointer's offset.
               int i = rows.at(y - b.y + this.scroll);
               if (i >= 0) {
                  this.selected = list.get(i);
               }
            }
         }

         return true;
      } else if (button == 0 && this.inspectorTotal > this.inspectorHeight() && x >= (double)(this.logicalWidth - 28) && x < (double)(this.logicalWidth - 18) && y >= 82.0 && y < (double)(82 + this.inspectorHeight())) {
         this.draggingInspector = true;
         this.inspectorGrab = y >= (double)this.inspectorThumbY() && y < (double)(this.inspectorThumbY() + this.inspectorThumb()) ? (int)y - this.inspectorThumbY() : this.inspectorThumb() / 2;
         this.dragInspector(y);
         return true;
      } else {
         return this.clickMainWidget(x, y, button) ? true : false;
      }
   }

   /**
    * While a modal is open, only the picker scrollbar drag moves anything, and other drags are
    * swallowed. An inspector drag follows the pointer.
    */
   protected boolean dragLogical(double x, double y, int button, double dx, double dy) {
      if (this.modal()) {
         if (this.draggingBar && this.listPicker()) {
            PickerBounds b = this.pickerBounds();
            this.scroll = GameFlyoutUi.scrollFromMouse(this.pickerScrollbar(), Math.max(0, this.pickerRows().total - b.height), y, this.barGrab);
         }

         return true;
      } else if (this.draggingInspector) {
         this.dragInspector(y);
         return true;
      } else {
         return super.dragLogical(x, y, button, dx, dy);
      }
   }

   /**
    * Always ends both scrollbar drags. The release is consumed if it ended an inspector drag or a
    * modal is open.
    */
   protected boolean releaseLogical(double x, double y, int button) {
      this.draggingBar = false;
      boolean inspector = this.draggingInspector;
      this.draggingInspector = false;
      return inspector || this.modal() || super.releaseLogical(x, y, button);
   }

   /**
    * Each wheel notch moves 24 units. Priority goes to the status panel, then the open modal's
    * list, then a widget under the pointer, then the inspector band.
    */
   protected boolean scrollLogical(double x, double y, double h, double v) {
      if (!this.modal() && !this.status.isBlank() && x >= 18.0 && x < (double)(this.logicalWidth - 18) && y >= (double)(this.logicalHeight - 28 - this.statusHeight()) && y < (double)(this.logicalHeight - 28)) {
         int total = FullLabelRows.textHeight(this.font, Component.literal(this.status), this.logicalWidth - 64);
         this.statusScroll = Math.max(0, Math.min(Math.max(0, total - this.statusHeight() + 12), this.statusScroll - (int)Math.round(v * 24.0)));
         return true;
      } else {
         if (this.modal()) {
            if (this.listPicker()) {
               PickerBounds b = this.pickerBounds();
               if (b.contains(x, y)) {
                  this.scroll = this.pickerRows().clamp(this.scroll - (int)Math.round(v * 24.0), b.height);
               }
            }

            return true;
         } else if (this.wheelMainWidget(x, y, h, v)) {
            return true;
         } else if (x >= 620.0 && x < (double)(this.logicalWidth - 18) && y >= 82.0 && y < (double)(82 + this.inspectorHeight())) {
            this.inspectorScroll = Math.max(0, Math.min(Math.max(0, this.inspectorTotal - this.inspectorHeight()), this.inspectorScroll - (int)Math.round(v * 24.0)));
            this.moveInspectorWidgets();
            return true;
         } else {
            return false;
         }
      }
   }

   /**
    * The choice menu gets keys first. A modal closes on escape and otherwise swallows every key.
    * Ctrl+S saves. After normal handling, a focused inspector widget is scrolled into view: one
    * stored at y 500, 18 tall, under a 300 unit band with scroll 0, sets the scroll to 136, within
    * its maximum.
    */
   public boolean keyPressed(int key, int scan, int mods) {
      if (EditorChoiceMenu.key(this, key)) {
         return true;
      } else if (this.modal()) {
         if (key == SDLScancode.SDL_SCANCODE_ESCAPE) {
            this.cancelModal();
            return true;
         } else {
            for(AbstractWidget widget : this.modalWidgets) {
               if (widget.keyPressed(new KeyEvent(key, scan, mods))) {
                  return true;
               }
            }

            return true;
         }
      } else if (key == SDLScancode.SDL_SCANCODE_S && (mods & SDLKeycode.SDL_KMOD_CTRL) != 0) {
         this.save();
         return true;
      } else {
         boolean handled = super.keyPressed(key, scan, mods);
         GuiEventListener focused = this.getFocused();
         if (focused instanceof AbstractWidget) {
            AbstractWidget w = (AbstractWidget)focused;
            if (this.inspectorWidgets.containsKey(w)) {
               int y = this.inspectorWidgets.get(w);
               if (y - this.inspectorScroll < 82) {
                  this.inspectorScroll = Math.max(0, y - 82);
               } else if (y - this.inspectorScroll + w.getHeight() > 82 + this.inspectorHeight()) {
                  this.inspectorScroll = Math.max(0, Math.min(Math.max(0, this.inspectorTotal - this.inspectorHeight()), y + w.getHeight() - 82 - this.inspectorHeight()));
               }

               this.moveInspectorWidgets();
            }
         }

         return handled;
      }
   }

   /**
    * Characters go to the choice menu first, then to modal widgets while a modal is open. A modal
    * swallows every character.
    */
   public boolean charTyped(char character, int mods) {
      if (EditorChoiceMenu.character(this)) {
         return true;
      } else if (this.modal()) {
         for(AbstractWidget widget : this.modalWidgets) {
            if (widget.charTyped(new CharacterEvent(character))) {
               return true;
            }
         }

         return true;
      } else {
         return super.charTyped(character, mods);
      }
   }

   /**
    * Escape or close first dismisses an open modal. The screen only closes when sync passes, so
    * invalid input keeps it open with the error shown.
    */
   public void onClose() {
      if (this.modal()) {
         this.cancelModal();
      } else if (this.sync()) {
         this.minecraft.gui.setScreen(null);
         if (this.returnToTable != null) {
            this.returnToTable.run();
         }
      }

   }

   /**
    * The default width follows the column: 180 at x 744 or more, 298 at x 626 or more, and 420
    * otherwise.
    */
   private record Label(int x, int y, Component value, int width) {
      Label(int x, int y, Component value) {
         this(x, y, value, x >= 744 ? 180 : (x >= 626 ? 298 : 420));
      }
   }

   /**
    * The bounds include the left and top edges but not the right and bottom.
    */
   private record PickerBounds(int x, int y, int width, int height) {
      boolean contains(double mx, double my) {
         return mx >= (double)this.x && mx < (double)(this.x + this.width) && my >= (double)this.y && my < (double)(this.y + this.height);
      }
   }

   /**
    * A square preview area with its top-left corner and edge length.
    */
   private record AssetBrowserPreview(int x, int y, int size) {
   }
}
