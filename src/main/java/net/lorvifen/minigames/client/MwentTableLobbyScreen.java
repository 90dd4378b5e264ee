/*
 * Client screen for a two-seat table lobby that renders a JSON state object pushed by the server
 * and turns button presses into JSON requests. The state arrives through the constructor and
 * receive(), which refresh the AI copy, feed the portrait renderers and rebuild the widgets.
 * build() lays out the buttons from the mode and flags, and drawBody() draws both participant
 * panels, the optional betting panel and a help line each frame. Every outgoing request starts
 * from request(), which adds the op name and the table session.
 */
package net.lorvifen.minigames.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;

import net.lorvifen.minigames.model.MobAiProfiles;
import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.LivingEntity;

final class MwentTableLobbyScreen extends ScaledGameScreen {
    /**
     * seat is the index into the state's seats array, or -1 for the slots shown in
     * player-versus-AI mode.
     */
    private record Slot(Component name, Component status, int color, int seat, boolean occupied) {}

    private JsonObject state;
    private String notice = "";
    private boolean aiMode;
    private JsonObject practiceAi;
    /**
     * Indexed by seat number, so portraits[1] always shows the seats[1] entry even when that seat
     * is drawn on the left.
     */
    private final MobBattleParticipants[] portraits = {new MobBattleParticipants(), new MobBattleParticipants()};
    private final MobBattleParticipants self = new MobBattleParticipants();
    private final MobBattleParticipants aiPortrait = new MobBattleParticipants();
    private int x;
    private int y;
    /**
     * Set to 528 when betting is on and 450 otherwise, which leaves room for the betting panel
     * above the actions strip.
     */
    private int shellHeight = 450;
    /**
     * Holds the typed bet amount across rebuilds, because build() replaces the edit box each time.
     */
    private String betDraft = "";
    private EditBox betAmount;
    private AbstractWidget cardEditor;
    private final MobBattleControls.Box[] participantBoxes = new MobBattleControls.Box[2];
    private MobBattleControls.Box actionsBox;

    MwentTableLobbyScreen(JsonObject state) {
        super(Component.translatable("ui.lorvifen_minigames.table_lobby"));
        this.state = state;
        // A missing "ai" object gives an empty id, so the first registered profile is chosen
        // instead.
        JsonObject assigned = state.has("ai") ? state.getAsJsonObject("ai") : new JsonObject();
        String id = assigned.has("id") ? assigned.get("id").getAsString() : "";
        selectAi(MobAiProfiles.contains(id) ? id : MobAiProfiles.entries().get(0).id());
        aiMode = mode().equals("player_ai");
        // font is still null here, so the rebuild inside selectAi() skips build() and only the
        // portraits are prepared.
        portraits();
    }

    void receive(JsonObject next) {
        // assignedAi() must run before portraits(), which writes the fresh "available" flag into
        // the copy that assignedAi() creates.
        state = next;
        assignedAi();
        portraits();
        rebuild();
    }

    private void portraits() {
        for (int i = 0; i < 2; i++) portraits[i].receive(seat(i));
        JsonObject appearance = new JsonObject();
        JsonObject ai = state.getAsJsonObject("ai");
        // Falls back to a villager model when the table has no AI entity.
        appearance.addProperty("entity", ai != null && ai.has("entity")
                ? ai.get("entity").getAsString() : "minecraft:villager");
        aiPortrait.receive(appearance);
        // Copies the availability into practiceAi so the button checks in build() can read
        // ai().get("available") directly.
        if (practiceAi != null) practiceAi.addProperty("available", aiAvailable());
    }

    private void rebuild() {
        clearWidgets();
        hover.clearRegions();
        // Before the screen is set up no font exists, so only the old widgets and hover regions
        // are cleared.
        if (font != null) build();
    }

    /**
     * A state without a "mode" key is treated as "pvp".
     */
    String mode() { return state.has("mode") ? state.get("mode").getAsString() : "pvp"; }
    JsonObject betting() { return state.has("betting") ? state.getAsJsonObject("betting") : new JsonObject(); }
    boolean hasBetting() { return betting().has("enabled") && betting().get("enabled").getAsBoolean(); }
    boolean automatic() { return mode().equals("ai_ai"); }
    Component modeTitle() { return text("table_mode_" + mode()); }
    boolean flag(String key) { return state.has(key) && state.get(key).getAsBoolean(); }
    /**
     * A negative side means the local player holds no seat; 0 or 1 is the seat index.
     */
    int side() { return state.get("side").getAsInt(); }
    /**
     * True only when the table is neither playing nor holding the local player in a match; most
     * buttons require it.
     */
    boolean idle() { return !flag("playing") && !flag("inMatch"); }
    String session() { return state.get("session").getAsString(); }
    String aiId() { return ai().get("id").getAsString(); }
    JsonObject ai() { return practiceAi; }
    boolean fixedAiOnly() { return true; }

    private void assignedAi() {
        JsonObject ai = state.getAsJsonObject("ai");
        // Takes a deep copy, so flags written into practiceAi never change the received state.
        practiceAi = ai == null ? new JsonObject() : ai.deepCopy();
        aiMode = mode().equals("player_ai");
    }

    private boolean aiAvailable() {
        JsonObject ai = state.getAsJsonObject("ai");
        // Counts as available when the AI object or its "available" key is absent.
        return ai == null || !ai.has("available") || ai.get("available").getAsBoolean();
    }

    // The practice AI is always taken from the current table state, not from the given id.
    void selectAi(String id) {
        assignedAi();
        rebuild();
    }

    JsonObject seat(int i) { return state.getAsJsonArray("seats").get(i).getAsJsonObject(); }
    JsonArray audience() { return state.getAsJsonArray("spectators"); }

    Component aiTitle() {
        JsonObject ai = ai();
        // A blank id shows the "empty" text, and an id without a title shows the "invalid" text.
        return !aiId().isBlank() && ai.has("title")
                ? Component.literal(ai.get("title").getAsString())
                : text(aiId().isBlank() ? "table_ai_empty" : "table_ai_invalid");
    }

    Component difficulty() {
        return ai().has("difficulty")
                ? Component.translatable("ui.lorvifen_minigames.table_ai_difficulty", text(ai().get("difficulty").getAsString()))
                : Component.empty();
    }

    @Override
    protected void build() {
        // Reads the old edit box before its widgets are cleared, so a rebuild keeps what the
        // player typed.
        if (betAmount != null) betDraft = betAmount.getValue();
        shellHeight = hasBetting() ? 528 : 450;
        // Centres the fixed 760-wide shell; with logicalWidth 960, x = (960 - 760) / 2 = 100.
        x = (logicalWidth - 760) / 2;
        y = (logicalHeight - shellHeight) / 2;
        participantBoxes[0] = new MobBattleControls.Box(x + 20, y + 60, 318, hasBetting() ? 260 : 282);
        participantBoxes[1] = new MobBattleControls.Box(x + 422, y + 60, 318, hasBetting() ? 260 : 282);
        // The actions strip ends 20 below the boxes' bottom edge either way: 356 + 74 = 430 of
        // 450, or 434 + 74 = 508 of 528.
        actionsBox = new MobBattleControls.Box(x + 20, y + (hasBetting() ? 434 : 356), 720, 74);
        int menuWidth = font.width(text("table_menu")) + 24;
        // Right-aligns the menu button 56 inside the shell edge, and the card editor button sits 8
        // to its left.
        int menuX = x + 760 - 56 - menuWidth;
        button(menuX, y + 16, menuWidth, "table_menu", () ->
                minecraft.gui.setScreen(new MwentTableMenuScreen(this)));
        int cardWidth = font.width(text("card_authoring_title")) + 24;
        cardEditor = button(menuX - cardWidth - 8, y + 16, cardWidth, "card_authoring_title", MwentCardClient::open);
        cardEditor.active = MwentCardClient.canOpen();
        if (hasBetting()) buildBetting();

        ArrayList<String> actions = new ArrayList<>();
        // All-AI tables offer cancel only while playing and startable, watch while playing or
        // finished, and start when not playing.
        if (automatic()) {
            if (flag("playing") && flag("canStart")) actions.add("table_auto_cancel");
            if (flag("playing") || flag("finished")) actions.add("table_watch");
            if (!flag("playing")) actions.add("table_auto_start");
        } else if (aiMode) {
            actions.add("table_edit_deck");
            actions.add("table_ai_start");
        } else if (flag("inMatch")) {
            actions.add("table_return_match");
        } else if (side() >= 0) {
            actions.add("table_edit_deck");
            actions.add(flag("ready") ? "table_unready" : "table_ready");
        } else {
            actions.add("table_take_seat");
        }
        if (!automatic() && !aiMode && !flag("inMatch")
                && (flag("playing") || flag("finished"))) actions.add("table_watch");
        // Sums each label width plus 28 padding, plus 8 between buttons; widths 80 and 100 give 80
        // + 100 + 8 = 188, so ax = x + (760 - 188) / 2 = x + 286.
        int total = actions.stream().mapToInt(key -> font.width(text(key)) + 28).sum() + 8 * (actions.size() - 1);
        int ax = x + (760 - total) / 2;
        for (String key : actions) {
            int width = font.width(text(key)) + 28;
            // Button label key -> operation sent to the server
            String op = switch (key) {
                case "table_ready", "table_unready" -> "table_ready";
                // The same button asks for the AI deck editor in player-versus-AI mode and the
                // table deck editor otherwise.
                case "table_edit_deck" -> aiMode ? "table_ai_edit" : "table_edit";
                case "table_take_seat" -> "table_seat";
                case "battle_tutorial" -> "table_tutorial";
                case "table_watch", "table_return_match" -> "table_watch";
                case "table_auto_start" -> "table_auto_start";
                case "table_auto_cancel" -> "table_auto_cancel";
                // Any key not listed here, in practice "table_ai_start", maps to the AI start
                // operation.
                default -> "table_ai_start";
            };
            DrmEditorUi.SkinButton b = button(ax, actionsBox.y() + 8, width, key, () -> send(op));
            b.active = switch (key) {
                case "table_auto_start" -> !flag("playing") && flag("canStart");
                case "table_auto_cancel" -> flag("playing") && flag("canStart");
                case "table_ai_start" -> idle() && ai().get("available").getAsBoolean();
                case "table_edit_deck" -> idle() && (!aiMode || ai().get("available").getAsBoolean());
                case "table_ready", "table_unready", "battle_tutorial" -> idle();
                // Taking a seat stays active while at least one of the two seats is free.
                case "table_take_seat" -> idle() && (!seat(0).get("occupied").getAsBoolean()
                        || !seat(1).get("occupied").getAsBoolean());
                default -> true;
            };
            ax += width + 8;
        }
    }

    private void buildBetting() {
        JsonObject b = betting();
        // Places the betting rows just under the shorter participant boxes, which end at y + 60 +
        // 260 = 320.
        int top = y + 334;
        boolean open = b.get("open").getAsBoolean();
        boolean placed = b.get("placed").getAsBoolean();
        // An empty draft starts at the table minimum.
        if (betDraft.isBlank()) betDraft = Integer.toString(b.get("minimum").getAsInt());
        // Sizes the box to the widest allowed amount plus 16, but never below 40.
        int amountWidth = Math.max(40, font.width(Integer.toString(b.get("maximum").getAsInt())) + 16);
        betAmount = (EditBox) addRenderableWidget(new DrmEditorUi.SkinEditBox(
                font, x + 380 - amountWidth / 2, top + 24, amountWidth, 20, text("table_bet_amount")));
        // Caps input at four characters, whatever the server maximum is.
        betAmount.setMaxLength(4);
        betAmount.setValue(betDraft);
        betAmount.active = open && !placed;
        int aw = Math.max(104, font.width(text("table_bet_a")) + 24);
        int bw = Math.max(104, font.width(text("table_bet_b")) + 24);
        // Both side buttons are off when betting is closed, a bet is already placed, or a payout
        // is pending.
        button(x + 32, top + 24, aw, "table_bet_a", () -> bet(0)).active = open && !placed && !b.get("pending").getAsBoolean();
        button(x + 728 - bw, top + 24, bw, "table_bet_b", () -> bet(1)).active = open && !placed && !b.get("pending").getAsBoolean();
        if (placed) {
            int w = font.width(text("table_bet_cancel")) + 24;
            // Cancelling is offered only after a bet is placed and works only while betting is
            // open.
            button(x + 32, top + 54, w, "table_bet_cancel", () -> send("table_bet_cancel")).active = open;
        }
        if (b.get("pending").getAsBoolean()) {
            int w = font.width(text("table_bet_claim")) + 24;
            // The claim button appears whenever a payout is pending, whatever the open state.
            button(x + 728 - w, top + 54, w, "table_bet_claim", () -> send("table_bet_claim"));
        }
    }

    private void bet(int side) {
        try {
            // Empty or non-numeric text throws here, and the notice key is set instead of sending
            // anything.
            int amount = Integer.parseInt(betAmount.getValue());
            JsonObject j = request("table_bet");
            j.addProperty("side", side);
            j.addProperty("amount", amount);
            MinigamesClient.send(j);
            // Clears any earlier failure notice once the request has been sent.
            notice = "";
        } catch (NumberFormatException ex) { notice = "table_bet_failed"; }
    }

    private void drawBetting(GuiGraphicsExtractor g) {
        JsonObject b = betting();
        int top = y + 334;
        GameUiSkin.drawClientPanel(g, x + 20, top - 6, 720, 94, 0xFF19232D, 0xFF71808A);
        FullLabelRows.text(g, font, MobBattleRenderer.text("table_bet_terms", b.get("item").getAsString(),
                b.get("minimum").getAsInt(), b.get("maximum").getAsInt()), x + 32, top + 4, 696, 0xFFE5D3AA, true);
        Component status = b.get("placed").getAsBoolean()
                ? MobBattleRenderer.text("table_bet_placed", b.get("side").getAsInt() == 0 ? "A" : "B",
                b.get("amount").getAsInt())
                : text(b.get("open").getAsBoolean() ? "table_bet_open" : "table_bet_locked");
        FullLabelRows.text(g, font, status, x + 230, top + 60, 300, 0xFFBEC8CF, true);
    }

    JsonObject request(String op) {
        JsonObject j = new JsonObject();
        j.addProperty("op", op);
        j.addProperty("session", session());
        return j;
    }

    void send(String op) {
        JsonObject j = request(op);
        // Only these two operations carry the id of the current practice AI.
        if (op.equals("table_ai_start") || op.equals("table_ai_edit")) j.addProperty("id", aiId());
        MinigamesClient.send(j);
    }

    void kick(JsonObject row) {
        JsonObject j = request("table_kick");
        // The row must carry a "uuid" key, which becomes the kick target.
        j.addProperty("target", row.get("uuid").getAsString());
        MinigamesClient.send(j);
    }

    void bindAi(String id) {
        // Returns at once while fixedAiOnly() reports true; otherwise it selects the AI locally
        // and asks the server to bind it.
        if (fixedAiOnly()) return;
        selectAi(id);
        JsonObject j = request("table_ai_bind");
        j.addProperty("id", id);
        MinigamesClient.send(j);
    }

    void profiles(JsonObject response) {
        if (!fixedAiOnly()) {
            // Passes the current screen so the picker can return to it.
            minecraft.gui.setScreen(new TableAiPickerScreen(this,
                    response.getAsJsonArray("profiles"), aiId(), minecraft.gui.screen()));
        }
    }

    void notice(String key) { notice = key; }
    /**
     * Stored keys are resolved under the "message.lorvifen_minigames." prefix.
     */
    Component notice() { return notice.isBlank() ? Component.empty()
            : Component.translatable("message.lorvifen_minigames." + notice); }

    @Override protected void drawFrame(GuiGraphicsExtractor g) {
        g.fill(0, 0, logicalWidth, logicalHeight, 0xD0080B10);
        GameUiSkin.drawClientMainPanel(g, x, y, 760, shellHeight, 0xFF131820, 0xFF74858C);
    }

    private Slot slot(int i) {
        if (automatic()) {
            JsonObject seat = seat(i);
            return new Slot(Component.literal((i == 0 ? "A · " : "B · ") + seat.get("name").getAsString()),
                    text("table_actor_ai"), 0xFFBCC8D0, i, true);
        }
        if (aiMode) {
            // In player-versus-AI mode the local player always fills the left slot.
            if (i == 0) return new Slot(minecraft.player == null ? Component.empty() : minecraft.player.getName(),
                    text("battle_player"), 0xFFBCC8D0, -1, true);
            Component title = aiTitle();
            Component warning = aiPortrait.warning();
            if (!warning.getString().isBlank()) {
                // Appends any portrait warning on its own line in red under the AI title.
                title = title.copy().append("\n").append(warning.copy().withStyle(ChatFormatting.RED));
            }
            return new Slot(title, difficulty(), 0xFFBCC8D0, -1, false);
        }
        // Seated players always see their own seat on the left; a player without a seat sees seat
        // 0 on the left, so side 1 shows seats 1 and 0.
        int own = side() < 0 ? 0 : side();
        int index = i == 0 ? own : 1 - own;
        JsonObject seat = seat(index);
        boolean occupied = seat.get("occupied").getAsBoolean();
        boolean ready = occupied && seat.get("ready").getAsBoolean();
        return new Slot(occupied ? Component.literal(seat.get("name").getAsString()) : text("table_empty_seat"),
                occupied ? text(ready ? "table_is_ready" : "table_not_ready") : Component.empty(),
                ready ? 0xFFA6D8B3 : 0xFFBCC8D0, index, occupied);
    }

    private MobBattleParticipants portrait(int i, Slot slot) {
        if (automatic()) return portraits[i];
        // The left panel uses the local player's own renderer whenever the player is playing
        // against the AI or holds a seat.
        if (i == 0 && (aiMode || side() >= 0)) return self;
        if (aiMode) return aiPortrait;
        // An empty seat has no renderer, so drawBody() skips its portrait.
        return slot.occupied ? portraits[slot.seat] : null;
    }

    private boolean portraitEnemy(int i) {
        // Only the local player's own left-hand portrait is drawn as non-enemy; AI matches, the
        // right side and spectator views are all enemies.
        return automatic() || i != 0 || (!aiMode && side() < 0);
    }

    LivingEntity portraitEntity(int i) {
        MobBattleParticipants renderer = portrait(i, slot(i));
        return renderer == null ? null : renderer.entity(portraitEnemy(i));
    }

    @Override protected void drawBody(GuiGraphicsExtractor g, int mx, int my, float delta) {
        // Rechecked each frame so the card editor button follows changes made after the last
        // build.
        if (cardEditor != null) cardEditor.active = MwentCardClient.canOpen();
        g.text(font, modeTitle(), x + 20, y + 22, 0xFFE5D3AA, false);
        g.fill(x + 20, y + 45, x + 740, y + 46, 0xFF606D78);
        Slot[] slots = {slot(0), slot(1)};
        // Both headings share one height, the taller name plus 16 but at least 40; names 9 and 18
        // high give 34, raised to 40.
        int heading = Math.max(40, Math.max(FullLabelRows.textHeight(font, slots[0].name, 294),
                FullLabelRows.textHeight(font, slots[1].name, 294)) + 16);
        for (int i = 0; i < 2; i++) {
            MobBattleControls.Box box = participantBoxes[i];
            Slot slot = slots[i];
            GameUiSkin.drawClientPanel(g, box.x(), box.y(), box.w(), box.h(), 0xFF1B252E, 0xFF71808A);
            g.fill(box.x() + 1, box.y() + 1, box.x() + box.w() - 1, box.y() + heading, 0xA0101820);
            FullLabelRows.text(g, font, slot.name, box.x() + 12,
                    box.y() + (heading - FullLabelRows.textHeight(font, slot.name, box.w() - 24)) / 2,
                    box.w() - 24, slot.occupied || aiMode ? 0xFFE7ECEF : 0xFFADB9C3, true);
            g.fill(box.x() + 12, box.y() + heading, box.x() + box.w() - 12, box.y() + heading + 1, 0xFF6E7880);
            // With a 282 box and a 40 heading, 282 - 40 - 46 = 196 is capped to 180; a 260 box
            // gives 174.
            int portraitH = Math.min(180, box.h() - heading - 46);
            // Centres the portrait between the heading and the 32-high status strip; 282, 40 and
            // 180 give an offset of (282 - 40 - 32 - 180) / 2 = 15.
            int portraitY = box.y() + heading + (box.h() - heading - 32 - portraitH) / 2;
            MobBattleParticipants portrait = portrait(i, slot);
            if (portrait != null) {
                portrait.draw(g, portraitEnemy(i), box.x() + (box.w() - 148) / 2, portraitY, 148, portraitH);
            }
            int statusY = box.y() + box.h() - 32;
            g.fill(box.x() + 12, statusY, box.x() + box.w() - 12, statusY + 1, 0xFF6E7880);
            FullLabelRows.text(g, font, slot.status, box.x() + 12, statusY + 12,
                    box.w() - 24, slot.color, true);
        }
        // x + 380 is the horizontal centre of the 760-wide shell.
        GameText.centered(g, font, Component.literal("VS"), x + 380, y + 197, 0xFFE5D3AA);
        if (hasBetting()) drawBetting(g);
        GameUiSkin.drawClientPanel(g, actionsBox.x(), actionsBox.y(), actionsBox.w(), actionsBox.h(),
                0xFF19232D, 0xFF71808A);
        // A pending notice wins over the mode help text and is drawn in orange rather than grey.
        Component help = !notice.isBlank() ? notice()
                : automatic() ? text("table_auto_help")
                : aiMode ? text(aiId().isBlank() ? "table_ai_assign_help" : "table_ai_help")
                : text(flag("playing") ? "table_match_running" : "table_ready_help");
        FullLabelRows.text(g, font, help, x + 100, actionsBox.y() + 48, 560,
                notice.isBlank() ? 0xFFBEC8CF : 0xFFFFBB94, true);
    }

    @Override public void onClose() {
        Runnable leave = () -> {
            send("table_leave");
            minecraft.gui.setScreen(null);
        };
        // Leaving during a live match while seated asks for confirmation first; otherwise the
        // leave request is sent and the screen closes at once.
        if (flag("inMatch") && flag("playing") && side() >= 0) {
            minecraft.gui.setScreen(new GameExitScreen(this, leave));
        } else {
            leave.run();
        }
    }
}
