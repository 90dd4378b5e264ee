/*
 * Shows a filterable list of mob-battle decks on the left and the cards of the selected deck on
 * the right. Deck ids come from three ranges: built-in recipes below 32 (faction id/4, variant
 * id%4), optional mod decks from 32 (index id-32 into view.optionalDecks), and saved player decks
 * from 10000 (index id-10000 into view.playerDecks). layout() must run before draw or any input
 * method, because it stores the field, document, view and callbacks and rebuilds the filtered id
 * list and the widgets. Filter changes, row presses and scroll input all end by running the
 * rebuild callback.
 */
package net.lorvifen.minigames.client;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import net.lorvifen.minigames.engine.MobBattleView;
import net.lorvifen.minigames.model.GameDocument;
import net.lorvifen.minigames.model.MobCardCatalog;
import net.lorvifen.minigames.model.MobCards;
import net.lorvifen.minigames.model.MobDeckRecipes;
import net.lorvifen.minigames.model.MobFactions;
import net.lorvifen.minigames.model.MobOptionalDecks;
import net.lorvifen.minigames.model.MobPlayerDeck;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.util.FormattedCharSequence;

final class MobDeckBrowser {
    /**
     * Index 0, "all", turns the trait filter off; the other entries are compared with the value
     * strategy() returns.
     */
    private static final String[] TRAITS = {"all", "support", "swarm", "damage", "control", "defense"};
    /**
     * Indexed directly by built-in recipe id; strategy() handles ids from 20 before it reaches
     * this lookup.
     */
    private static final String[] STRATEGIES = {
        "defense", "defense", "defense", "swarm", "support", "swarm",
        "support", "support", "damage", "control", "damage", "swarm",
        "control", "swarm", "control", "control"
    };
    private final List<AbstractWidget> widgets = new ArrayList<>();
    /**
     * Holds the ids that passed the filters, already sorted, from the last layout() call.
     */
    private List<Integer> filtered = List.of();
    private MobBattleRenderer.Layout field;
    private GameDocument document;
    private MobBattleView view;
    private Runnable rebuild;
    private BiConsumer<String, Integer> apply;
    /**
     * 0 shows every source, 1 only built-in recipes, 2 only optional mod decks, 3 only saved
     * decks, because source 3 fails every test in the recipe loop.
     */
    private int source;
    private int trait;
    /**
     * Starts on id 4, the first variant of faction 1; -1 means nothing is selected.
     */
    private int selected = 4;
    /**
     * Index in filtered of the first row shown in the list.
     */
    private int offset;
    /**
     * -1 means no faction filter.
     */
    private int factionFilter = -1;
    /**
     * Holds the mod keys whose optional decks stay visible; it starts with every preset, so
     * nothing is hidden at first.
     */
    private final Set<String> mods =
            new LinkedHashSet<>(MobOptionalDecks.ALL.stream()
                    .map(MobOptionalDecks.Preset::mod).toList());
    /**
     * Set when a click lands on the list scrollbar and cleared by release().
     */
    private boolean dragging;
    /**
     * Decides whether the Random button exists; use() and layout() both read it so the Use button
     * lands in the same place.
     */
    private boolean randomAllowed = true;

    void randomAllowed(boolean value) { randomAllowed = value; }

    /**
     * Saved ids start at 10000; savedDeck removes that base to index view.playerDecks.
     */
    private boolean saved(int id) { return id >= 10000; }
    private MobPlayerDeck.Resolved savedDeck(int id) {
        return view.playerDecks.get(id - 10000);
    }
    private final MobScrollArea cardsScroll = new MobScrollArea();

    List<AbstractWidget> widgets() { return this.widgets; }
    int selected() { return this.selected; }
    List<Integer> entries() { return this.filtered; }
    int first() { return this.offset; }

    /**
     * Counts the 34-pixel rows that fit below the filter area, with at least one. For a field
     * height of 400, (400 - 126) / 34 gives 8 rows.
     */
    int capacity() {
        return Math.max(1, (this.field.h() - 126) / 34);
    }

    MobBattleControls.Box list() {
        return new MobBattleControls.Box(this.field.x() + 10,
                this.field.y() + 116, 216, this.field.h() - 128);
    }

    /**
     * Each row is 32 tall, and a 34 step leaves a 2-pixel gap. The row leaves the list's right 32
     * pixels free for the scrollbar.
     */
    MobBattleControls.Box row(int visible) {
        MobBattleControls.Box area = list();
        return new MobBattleControls.Box(area.x(), area.y() + visible * 34,
                area.w() - 32, 32);
    }

    /**
     * Repeats the left-to-right button arithmetic in layout() so callers can find the Use button;
     * both must change together.
     */
    MobBattleControls.Box use() {
        int x = 84;
        if (randomAllowed) x += actionWidth("deck_random") + 8;
        x += actionWidth("deck_library") + 8;
        return new MobBattleControls.Box(x, 16, actionWidth("battle_use_deck"), 20);
    }

    /**
     * Width of a translated label plus 24 pixels of padding.
     */
    private int actionWidth(String key) {
        return Minecraft.getInstance().font.width(MobBattleRenderer.text(key)) + 24;
    }

    /**
     * Ids from 32 up to 9999 are optional decks, indexed from 32 into view.optionalDecks.
     */
    private boolean optional(int id) { return id >= 32 && id < 10000; }
    private MobOptionalDecks.Choice choice(int id) {
        return this.view.optionalDecks.get(id - 32);
    }

    /**
     * Saved decks show their stored name, optional decks their availability title, and built-in
     * decks the label for their faction and variant.
     */
    private Component title(int id) {
        if (saved(id)) return Component.literal(savedDeck(id).name());
        return optional(id)
                ? MobDeckAvailability.title(choice(id))
                : MobDeckSelection.label(id / 4, id % 4);
    }

    private Component description(int id) {
        if (saved(id)) return MobBattleRenderer.text("deck_library_help");
        if (!optional(id))
            return MobBattleRenderer.text("battle_recipe_" + id / 4 + "_" + id % 4 + "_help");
        if (MobDeckAvailability.spellFocus(choice(id)))
            return MobBattleRenderer.text("battle_spell_focus_help");
        if (MobDeckAvailability.spellCoven(choice(id)))
            return MobBattleRenderer.text("battle_spell_coven_help");
        if (MobDeckAvailability.mage(choice(id)))
            return MobBattleRenderer.text("battle_mage_coven_help");
        return MobBattleRenderer.text("battle_reinforcement_help", choice(id).modName());
    }

    /**
     * The origin is part of each row's button label: the library for saved decks, the mod name for
     * optional ones and the faction for built-in ones.
     */
    private Component origin(int id) {
        if (saved(id)) return MobBattleRenderer.text("deck_library");
        return optional(id) ? Component.literal(choice(id).modName())
                : MobBattleRenderer.faction(id / 4);
    }

    /**
     * Saved decks report "all". Optional decks map their faction through a four-entry table, so
     * faction 2 gives "damage". Built-in ids 24 and up are swarm, 20 to 23 are damage, and the
     * rest use STRATEGIES.
     */
    private String strategy(int id) {
        if (saved(id)) return "all";
        if (optional(id))
            return new String[] {"defense", "support", "damage", "control"}[
                    choice(id).faction()];
        if (id >= 24) return "swarm";
        if (id >= 20) return "damage";
        return STRATEGIES[id];
    }

    /**
     * The first variant of a built-in faction reads the document's own mob-battle deck, and the
     * other variants use fixed recipes. For example, id 9 gives MobDeckRecipes.deck(2, 1).
     */
    private List<Integer> deck(int id) {
        if (saved(id)) return savedDeck(id).cards();
        return optional(id) ? choice(id).deck() : id % 4 == 0
                ? document.mobBattle.deck(id / 4)
                : MobDeckRecipes.deck(id / 4, id % 4);
    }

    /**
     * A built-in deck is ready only when nothing it needs is missing and the catalog accepts its
     * cards for that faction.
     */
    private boolean ready(int id) {
        if (saved(id)) return savedDeck(id).available();
        if (optional(id))
            return MobDeckAvailability.status(choice(id))
                    .equals("ready");
        return MobDeckAvailability.missing(document, view, id / 4, id % 4).isEmpty()
                && view.catalog().validDeck(id / 4, deck(id));
    }

    /**
     * For a built-in deck with nothing missing, the failed check must be the catalog's deck check,
     * so it reports an invalid profile; otherwise it asks the player to install what is missing.
     */
    private Component reason(int id) {
        if (saved(id)) return MobBattleRenderer.text("deck_unavailable");
        if (optional(id))
            return MobDeckAvailability.reason(choice(id));
        List<String> missing =
                MobDeckAvailability.missing(document, view, id / 4, id % 4);
        return missing.isEmpty() ? MobBattleRenderer.text("battle_optional_status_profile_invalid")
                : MobDeckAvailability.install(missing);
    }

    private int color(int id) { return MobBattleRenderer.color(faction(id)); }
    private int faction(int id) {
        return saved(id) ? savedDeck(id).faction() : optional(id) ? choice(id).faction() : id / 4;
    }

    /**
     * Rebuilds filtered, the selection, the list offset and every widget from the current filter
     * fields. Each call clears the previous widgets first.
     */
    void layout(MobBattleRenderer.Layout field, GameDocument document,
            MobBattleView view, Runnable rebuild,
            BiConsumer<String, Integer> apply) {
        this.field = field;
        this.document = document;
        this.view = view;
        this.rebuild = rebuild;
        this.apply = apply;
        widgets.clear();
        ArrayList<Integer> items = new ArrayList<>();
        // Candidate ids are the recipe indices followed by 32 + i for each optional deck.
        ArrayList<Integer> indices = new ArrayList<>(MobDeckRecipes.indices());
        for (int i = 0; i < view.optionalDecks.size(); i++) indices.add(32 + i);
        // Every test must hold: source, trait, faction, and for optional decks only, membership of
        // their mod in mods.
        for (int id : indices)
            if ((source == 0 || source == 1 && !optional(id) || source == 2 && optional(id))
                    && (trait == 0 || strategy(id).equals(TRAITS[trait]))
                    && (factionFilter < 0 || faction(id) == factionFilter)
                    && (!optional(id) || mods.contains(choice(id).mod())))
                items.add(id);
        // Saved decks appear only for sources 0 and 3 and are filtered by faction alone, so the
        // trait and mod filters never hide them.
        if (source == 0 || source == 3) {
            for (int i = 0; i < view.playerDecks.size(); i++) {
                int id = 10000 + i;
                if (factionFilter < 0 || faction(id) == factionFilter) items.add(id);
            }
        }
        // List.sort is stable, so entries with the same faction rank keep the order they were
        // added in.
        items.sort(Comparator.comparingInt(id ->
                MobFactions.displayRank(faction(id))));
        filtered = List.copyOf(items);
        // When the filters remove the selected deck, the first entry becomes selected (or -1 when
        // the list is empty) and the card grid scrolls back to the top.
        if (!filtered.contains(selected)) {
            selected = filtered.isEmpty() ? -1 : filtered.get(0);
            cardsScroll.reset();
        }
        // Clamps offset to the range 0 to size minus capacity. With 12 entries, capacity 8 and
        // offset 10, offset becomes 4.
        offset = Math.max(0, Math.min(offset, Math.max(0, filtered.size() - capacity())));
        int x = field.x() + 10;
        int y = field.y() + 8;
        ArrayList<EditorChoiceMenu.Option> sources = new ArrayList<>();
        // Option keys are the source numbers as strings, so the handler parses them back into
        // source.
        for (int i = 0; i < 4; i++) sources.add(new EditorChoiceMenu.Option("" + i,
                MobBattleRenderer.text(new String[] {"battle_filter_all",
                "battle_vanilla_tab", "battle_modded_tab", "deck_library"}[i]).getString()));
        choice(x, y, sources.get(source).label(), sources, "" + source, value -> {
            source = Integer.parseInt(value); changed();
        });
        ArrayList<EditorChoiceMenu.Option> factions = new ArrayList<>();
        // Faction options follow a fixed display order, with -1 meaning all; the chosen key is
        // parsed into factionFilter.
        for (int f : List.of(-1, 1, 0, 3, 5, 2, 6)) factions.add(new EditorChoiceMenu.Option("" + f,
                (f < 0 ? MobBattleRenderer.text("battle_faction_all")
                : MobBattleRenderer.faction(f)).getString()));
        choice(x, y + 26, (factionFilter < 0 ? MobBattleRenderer.text("battle_faction_all")
                : MobBattleRenderer.faction(factionFilter)).getString(), factions, "" + factionFilter, value -> {
            factionFilter = Integer.parseInt(value); changed();
        });
        ArrayList<EditorChoiceMenu.Option> traits = new ArrayList<>();
        for (int i = 0; i < TRAITS.length; i++)
            traits.add(new EditorChoiceMenu.Option("" + i, MobBattleRenderer.text("battle_trait_" + TRAITS[i]).getString()));
        choice(x, y + 52, traits.get(trait).label(), traits, "" + trait, value -> {
            trait = Integer.parseInt(value); changed();
        });
        // The label shows a count only when some mods are excluded.
        Component modLabel = MobBattleRenderer.text(mods.size()
                == MobOptionalDecks.ALL.size() ? "battle_filter_mod"
                : "battle_filter_mod_count", mods.size());
        widgets.add(new DrmEditorUi.ChoiceButton(x, y + 78, 196, modLabel,
                EditorChoiceMenu.action(button -> {
                    ScaledGameScreen owner =
                            (ScaledGameScreen) Minecraft.getInstance().gui.screen();
                    ArrayList<EditorChoiceMenu.Option> options =
                            new ArrayList<>();
                    options.add(new EditorChoiceMenu.Option("*",
                            MobBattleRenderer.text("battle_filter_mod")
                                    .getString()));
                    for (MobOptionalDecks.Preset pool : MobOptionalDecks.ALL)
                        options.add(new EditorChoiceMenu.Option(pool.mod(),
                                pool.modName()));
                    // The check menu asks the first function whether an option is ticked and calls
                    // the second when it is toggled; "*" counts as ticked only when every mod is
                    // enabled.
                    EditorChoiceMenu.openChecks(owner,
                            Minecraft.getInstance().font, options,
                            owner.logicalWidth, owner.logicalHeight, owner.scale,
                            id -> id.equals("*")
                                    ? mods.size() == MobOptionalDecks.ALL.size()
                                    : mods.contains(id), id -> {
                                if (id.equals("*")) {
                                    // Toggling "*" clears the set when every mod is present;
                                    // otherwise it adds every mod back.
                                    if (mods.size() == MobOptionalDecks.ALL.size())
                                        mods.clear();
                                    else for (MobOptionalDecks.Preset pool :
                                            MobOptionalDecks.ALL)
                                        mods.add(pool.mod());
                                } else if (!mods.remove(id))
                                    mods.add(id);
                                changed();
                            });
                })));
        // Builds one button per visible row, starting at offset, until capacity is reached or the
        // list ends.
        for (int i = 0; i < capacity() && offset + i < filtered.size(); i++) {
            int id = filtered.get(offset + i); MobBattleControls.Box b = row(i);
            MutableComponent label = title(id).copy().append(". ").append(origin(id))
                    .append(". ").append(MobBattleRenderer.text("battle_trait_" + strategy(id)));
            // Rows for unusable decks add the reason to the button label, although drawRow paints
            // only the title.
            if (!ready(id)) label.append(". ").append(reason(id));
            // Pressing a row selects it, scrolls the card grid back to the top and runs rebuild.
            widgets.add(new Button(b.x(), b.y(), b.w(), b.h(),
                    label, pressed -> { selected = id; cardsScroll.reset(); rebuild.run(); },
                    supplier -> supplier.get()) {
                @Override protected void extractContents(GuiGraphicsExtractor g,
                        int mx, int my, float delta) {
                    drawRow(g, id, b, isHoveredOrFocused());
                }
            });
        }
        // Action buttons run left to right from x 84 with 8-pixel gaps; use() recomputes the same
        // position.
        int actionX = 84;
        if (randomAllowed) {
            int rw = actionWidth("deck_random");
            widgets.add(new DrmEditorUi.SkinButton(actionX, 16, rw,
                    MobBattleRenderer.text("deck_random"),
                    pressed -> apply.accept("deck_random", 0)));
            actionX += rw + 8;
        }
        int libraryWidth = actionWidth("deck_library");
        widgets.add(new DrmEditorUi.SkinButton(actionX, 16, libraryWidth,
                MobBattleRenderer.text("deck_library"),
                pressed -> apply.accept("deck_library", 0)));
        actionX += libraryWidth + 8;
        // Maps the selected id back to the index its kind expects. Id 10002 becomes ("deck_saved",
        // 2), id 35 becomes ("deck_optional", 3), and built-in ids pass through unchanged.
        if (selected >= 0) {
            MobBattleControls.Box b = use();
            DrmEditorUi.SkinButton button = new DrmEditorUi.SkinButton(actionX, 16, b.w(),
                    MobBattleRenderer.text("battle_use_deck"), pressed -> {
                // Checks again at press time because the button can exist while the deck is
                // unavailable.
                if (!ready(selected)) return;
                apply.accept(saved(selected) ? "deck_saved" : optional(selected)
                        ? "deck_optional" : "deck_select",
                        saved(selected) ? selected - 10000 : optional(selected)
                                ? selected - 32 : selected);
            });
            button.active = ready(selected);
            widgets.add(button);
        }
        MobBattleControls.Box box = cardsViewport();
        // The content height is the number of card rows times 130. For example, 7 unique cards in
        // 3 columns give 3 rows, or 390 pixels.
        cardsScroll.layout(box,
                ((unique().size() + columns() - 1) / columns()) * 130);
    }

    /**
     * Any filter change returns the list and the card grid to their tops before the rebuild.
     */
    private void changed() { offset = 0; cardsScroll.reset(); rebuild.run(); }

    /**
     * Here selected is the key of the current option, passed to the menu so it can mark it; it
     * hides the field of the same name.
     */
    private void choice(int x, int y, String label,
            List<EditorChoiceMenu.Option> options, String selected, Consumer<String> apply) {
        widgets.add(new DrmEditorUi.ChoiceButton(x, y, 196, Component.literal(label),
                EditorChoiceMenu.action(button -> {
                    ScaledGameScreen owner = (ScaledGameScreen) Minecraft.getInstance().gui.screen();
                    EditorChoiceMenu.open(owner, Minecraft.getInstance().font, options,
                            selected, owner.logicalWidth, owner.logicalHeight, owner.scale, apply);
                })));
    }

    private void drawRow(GuiGraphicsExtractor g, int id,
            MobBattleControls.Box b, boolean hovered) {
        Font font = Minecraft.getInstance().font; boolean usable = ready(id);
        // The fill is a fallback used only when the skin reports it drew nothing and the row is
        // selected or hovered.
        if (!GameUiSkin.drawClientListCard(g, b.x(), b.y(), b.w(), b.h(),
                selected == id, hovered) && (selected == id || hovered))
            g.fill(b.x(), b.y(), b.x() + b.w(), b.y() + b.h(),
                    selected == id ? 0xFF243C46 : 0xFF1B2B36);
        // Usable optional decks show their own icon and unusable ones a tripwire hook; built-in
        // and saved decks show their faction emblem.
        String icon = optional(id) ? usable ? choice(id).icon()
                : "minecraft:tripwire_hook" : MobFactionStyle.emblem(faction(id));
        GameRenderer.item(g, icon, b.x() + 9, b.y() + 12, 16);
        List<FormattedCharSequence> lines = font.split(title(id), b.w() - 46);
        // Centres the wrapped title vertically. Two lines in a 32-pixel row start (32 - 20) / 2 =
        // 6 pixels down.
        int y = b.y() + (b.h() - lines.size() * 10) / 2;
        for (FormattedCharSequence line : lines) {
            g.text(font, line, b.x() + 34, y, usable ? 0xFFE4EAF1 : 0xFF939EA9, false);
            y += 10;
        }
    }

    /**
     * The detail pane starts 250 pixels into the field and stops 12 pixels short of its right
     * edge.
     */
    private int detailX() { return this.field.x() + 250; }
    private int detailW() { return this.field.w() - 262; }
    /**
     * Keeps each card id once, in order of first appearance; draw counts the copies separately.
     */
    private List<Integer> unique() {
        if (selected < 0) return List.of();
        return new ArrayList<>(new LinkedHashSet<>(deck(selected)));
    }
    MobBattleControls.Box cardsViewport() {
        return new MobBattleControls.Box(detailX(), field.y() + 50,
                detailW(), field.h() - 58);
    }

    /**
     * Allows about 90 pixels per column after keeping 32 for the scrollbar. A detail width of 400
     * gives 368 / 90 = 4 columns.
     */
    private int columns() {
        return Math.max(1, (detailW() - 32) / 90);
    }

    /**
     * Spreads the usable width evenly across the columns, shifts each 130-pixel row up by the
     * scroll offset, and gives every card a fixed 82 by 118 box.
     */
    private MobBattleControls.Box cardBox(int slot) {
        int step = (detailW() - 32) / columns();
        return new MobBattleControls.Box(detailX() + slot % columns() * step,
                cardsViewport().y() + slot / columns() * 130 - cardsScroll.offset(), 82, 118);
    }

    /**
     * Returns -1 when no ready deck is selected, when the point is outside the card area, or when
     * it falls in the 32-pixel scrollbar strip; otherwise it checks the card boxes one by one.
     */
    int cardAt(double x, double y) {
        if (!(selected >= 0 && ready(selected)) || !cardsScroll.contains(x, y)
                || x >= cardsViewport().x() + cardsViewport().w() - 32) return -1;
        List<Integer> cards = unique();
        for (int i = 0; i < cards.size(); i++) {
            MobBattleControls.Box b = cardBox(i);
            if (MobBattleRenderer.hit(x, y, b.x(), b.y(), b.w(), b.h())) return cards.get(i);
        }
        return -1;
    }

    void draw(GuiGraphicsExtractor g, int mx, int my) {
        Font font = Minecraft.getInstance().font;
        MobUiSurfaces.region(g, this.field.x(), this.field.y(), 236, this.field.h());
        MobUiSurfaces.region(g, this.field.x() + 242, this.field.y(),
                this.field.w() - 242, this.field.h());
        MobBattleControls.Box l = list();
        // The thumb's size matches the visible share, with at least 24 pixels. For a list 272 tall
        // with capacity 8 and 16 entries, the thumb is 136; offset 4 of a maximum 8 places it 68
        // pixels down. The division cannot be by zero because size exceeds capacity here.
        if (filtered.size() > capacity()) {
            int sh = Math.max(24, l.h() * capacity() / filtered.size());
            int sy = l.y() + (l.h() - sh) * offset
                    / (filtered.size() - capacity());
            if (!GameUiSkin.drawClientScrollbar(g, l.x() + l.w() - 8, l.y(), 8, l.h(), sy, sh, dragging, false)) {
                g.fill(l.x() + l.w() - 7, l.y(), l.x() + l.w() - 3, l.y() + l.h(), 0xFF24323D);
                g.fill(l.x() + l.w() - 7, sy, l.x() + l.w() - 3, sy + sh, 0xFF879DA8);
            }
        }
        int x = detailX(), w = detailW(), y = field.y() + 10;
        // With nothing selected, only the empty-filter message is drawn.
        if (selected < 0) {
            GameText.centered(g, font, MobBattleRenderer.text("battle_filter_empty"),
                    x + w / 2, y + 90, 0xFF9AAAB5);
            return;
        }
        for (FormattedCharSequence line : font.split(title(selected), w - 12)) {
            g.text(font, line, x, y, color(selected), false); y += 12;
        }
        // An unavailable deck shows a hook icon and its reason in place of cards and totals.
        if (!ready(selected)) {
            GameRenderer.item(g, "minecraft:tripwire_hook", x,
                    Math.max(y + 18, field.y() + 194), 24);
            y = Math.max(y + 20, field.y() + 196);
            for (FormattedCharSequence line : font.split(reason(selected), w - 46)) {
                g.text(font, line, x + 34, y, 0xFFFFBB99, false); y += 12;
            }
            return;
        }
        List<Integer> deck = deck(selected);
        MobCardCatalog catalog = view.catalog();
        // The provision cap takes a leader only from saved decks; other decks pass 0.
        g.text(font, MobBattleRenderer.text("battle_deck_totals", deck.size(),
                catalog.units(deck), catalog.provisions(deck),
                MobCards.provisionCap(faction(selected),
                        saved(selected) ? savedDeck(selected).leader() : 0)),
                x, field.y() + 29, 0xFF9DCAC3, false);
        List<Integer> cards = unique(); MobBattleControls.Box area = cardsViewport();
        // Clips drawing to the card viewport minus the scrollbar strip; the finally block ends the
        // clip even if a card fails to draw.
        GameRenderer.scissor(g, area.x(), area.y(),
                area.x() + area.w() - 32, area.y() + area.h());
        try {
            for (int i = 0; i < cards.size(); i++) {
                int id = cards.get(i); MobBattleControls.Box b = cardBox(i);
                // Skips cells that lie wholly above or below the viewport.
                if (b.y() + b.h() <= area.y() || b.y() >= area.y() + area.h()) continue;
                MobCardCells.draw(g, b.x() - 3, b.y() - 3, (detailW() - 32) / columns(), 130, false);
                MobBattleRenderer.card(g, document, id, view.card(id).power(), false, b.x(), b.y(), b.w(), b.h());
                // Raises the depth so the copy-count badge is drawn over the card art.
                g.pose().pushMatrix(); PortGui.translate(g, 0, 0, 350);
                g.fill(b.x() + b.w() - 18, b.y() + b.h() - 14, b.x() + b.w(), b.y() + b.h(), 0xF0081017);
                g.text(font, Component.literal("x" + Collections.frequency(deck, id)),
                        b.x() + b.w() - 16, b.y() + b.h() - 11, 0xFFE7D49F, false);
                g.nextStratum(); g.pose().popMatrix();
            }
        } finally { GameRenderer.endScissor(g); }
        cardsScroll.draw(g);
    }

    /**
     * The card grid gets the wheel first. Over the list, each notch moves one row against the sign
     * of the amount, clamped to the valid range.
     */
    boolean wheel(double x, double y, double amount) {
        if (cardsScroll.wheel(x, y, amount)) { rebuild.run(); return true; }
        if (!MobBattleRenderer.hit(x, y, list().x(), list().y(), list().w(), list().h())) return false;
        offset = Math.max(0, Math.min(Math.max(0, filtered.size() - capacity()), offset - (int) Math.signum(amount)));
        rebuild.run(); return true;
    }

    /**
     * The card scrollbar gets the click first. The list's drag zone is its right 24 pixels and is
     * active only when the list can scroll; a hit there starts dragging and jumps straight to the
     * pointer.
     */
    boolean click(double x, double y) {
        if (cardsScroll.click(x, y)) { rebuild.run(); return true; }
        MobBattleControls.Box l = list();
        if (filtered.size() <= capacity() || x < l.x() + l.w() - 24 || x > l.x() + l.w()
                || y < l.y() || y > l.y() + l.h()) return false;
        dragging = true; return drag(y);
    }

    /**
     * Keeps the thumb's centre under the pointer. The fraction is clamped to 0 through 1, scaled
     * by the maximum offset and rounded. With a list 272 tall and a 136 thumb, a pointer 136
     * pixels down gives (136 - 68) / 136 = 0.5, so offset 4 of 8.
     */
    boolean drag(double y) {
        if (cardsScroll.drag(y)) { rebuild.run(); return true; }
        if (!dragging) return false; MobBattleControls.Box l = list();
        int thumb = Math.max(24, l.h() * capacity() / filtered.size());
        offset = (int) Math.round(Math.max(0, Math.min(1,
                (y - l.y() - thumb / 2.0) / (l.h() - thumb))) * (filtered.size() - capacity()));
        rebuild.run(); return true;
    }

    /**
     * cardsScroll.release() always runs because it sits on the left of ||; the result is true if
     * either scrollbar was being dragged.
     */
    boolean release() { boolean had = dragging; dragging = false;
            return cardsScroll.release() || had; }

    /** Draws a throwaway browser with no-op callbacks, for previews. */
    static void preview(GuiGraphicsExtractor g, GameDocument d,
            MobBattleView view, MobBattleRenderer.Layout field, int mx, int my) {
        // A fresh instance means every filter is at its default. The widgets are drawn after
        // draw() so the buttons sit over the panels.
        MobDeckBrowser browser = new MobDeckBrowser();
        browser.layout(field, d, view, () -> { }, (action, index) -> { });
        browser.draw(g, mx, my);
        browser.widgets.forEach(widget ->
                widget.extractRenderState(g, mx, my, 0f));
    }
}
