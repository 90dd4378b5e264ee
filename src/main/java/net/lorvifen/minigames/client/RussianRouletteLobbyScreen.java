/*
 * Shows the waiting room for one multiplayer roulette session, built from a JSON snapshot holding
 * the session id, the game document, the members and the local player's ready, host and seat
 * flags. receive swaps in later snapshots for the same session and ignores others, then rebuilds
 * the preview view and the button states. Buttons send op messages tagged with the session, and
 * either close path sends a single rr_leave.
 */
package net.lorvifen.minigames.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import net.lorvifen.minigames.engine.GameView;
import net.lorvifen.minigames.engine.RussianRouletteView;
import net.lorvifen.minigames.model.GameDocument;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

final class RussianRouletteLobbyScreen extends ScaledGameScreen {
    private JsonObject data;
    private final String session;
    private final GameDocument document;
    private int x;
    private int y;
    private int w;
    private int h;
    private DrmEditorUi.SkinButton solo;
    private DrmEditorUi.SkinButton ready;
    private DrmEditorUi.SkinButton start;
    private String status = "";
    private boolean closed;
    private GameView scene;

    RussianRouletteLobbyScreen(JsonObject data) {
        // The constructor must call super first, so the title reads the document straight from the
        // snapshot before the document field is set.
        super(GameText.title(GameDocument.read(data.get("document").toString())));
        this.data = data;
        this.session = data.get("session").getAsString();
        this.document = GameDocument.read(data.get("document").toString());
        scene();
    }

    @Override
    protected void build() {
        // The panel is capped at 860 by 440 and keeps at least 12 px margins at each side, so
        // logicalWidth 600 gives w 576 and x 12.
        w = Math.min(860, logicalWidth - 24);
        h = Math.min(440, logicalHeight - 56);
        x = (logicalWidth - w) / 2;
        y = (logicalHeight - h) / 2;
        int left = x + 14;
        int py = y + h - 30;
        // Bottom-row buttons are placed left to right, each as wide as its label plus 24 px, with
        // 6 px gaps between them.
        solo = button(left, py, font.width(text("rr_solo")) + 24, "rr_solo", () -> request("rr_solo"));
        left += solo.getWidth() + 6;
        // The width is measured on the rr_unready label, which refresh may swap in as this
        // button's message.
        ready = button(left, py, font.width(text("rr_unready")) + 24, "rr_ready", () -> request("rr_ready"));
        left += ready.getWidth() + 6;
        start = button(left, py, font.width(text("rr_start")) + 24, "rr_start", () -> request("rr_start"));
        left += start.getWidth() + 6;
        button(left, py, font.width(text("table_leave")) + 24, "table_leave", this::onClose);
        // refresh returns early while the buttons are null, so it only takes effect from here and
        // on later snapshots.
        refresh();
    }

    void receive(JsonObject next) {
        if (!session.equals(next.get("session").getAsString())) return;
        data = next;
        scene();
        refresh();
    }

    /**
     * Builds a lobby-phase view for the preview with at most six seats, all alive. No seat holds
     * the turn (seat -1), stakes and pulls stay zero, a missing id becomes an empty string, and
     * the local seat defaults to 0.
     */
    private void scene() {
        scene = new GameView();
        scene.phase = "rr_lobby";
        var s = new RussianRouletteView();
        scene.russianRoulette = s;
        JsonArray rows = data.getAsJsonArray("members");
        int n = Math.min(6, rows.size());
        s.multiplayer = true;
        s.turnSeat = -1;
        s.localSeat = data.has("localSeat") ? data.get("localSeat").getAsInt() : 0;
        s.names = new String[n];
        s.playerIds = new String[n];
        s.alive = new boolean[n];
        s.readySeats = new boolean[n];
        s.stakes = new int[n];
        s.safePulls = new int[n];
        for (int i = 0; i < n; i++) {
            JsonObject row = rows.get(i).getAsJsonObject();
            s.names[i] = row.get("name").getAsString();
            s.playerIds[i] = row.has("id") ? row.get("id").getAsString() : "";
            s.alive[i] = true;
            s.readySeats[i] = row.get("ready").getAsBoolean();
        }
    }

    private void refresh() {
        if (solo == null) return;
        int size = data.getAsJsonArray("members").size();
        // Solo play is offered only while the local player is the sole member.
        solo.active = size == 1;
        // The ready button shows the opposite of the local flag, so a player who is ready sees
        // rr_unready.
        ready.setMessage(text(data.get("ready").getAsBoolean() ? "rr_unready" : "rr_ready"));
        boolean all = true;
        for (JsonElement row : data.getAsJsonArray("members")) {
            all &= row.getAsJsonObject().get("ready").getAsBoolean();
        }
        start.visible = data.get("host").getAsBoolean();
        // Start is shown only to the host. It is enabled only with two or more members, all of
        // them ready, and a document payment of zero, so three members with one not ready leave it
        // disabled.
        start.active = start.visible && size >= 2 && all && document.payment.amount == 0;
    }

    void notice(String key) {
        // The translated text stays until it is replaced, and it is drawn above the button row
        // whenever it is not empty.
        status = Component.translatable("message.lorvifen_minigames." + key).getString();
    }

    String session() {
        return session;
    }

    private void request(String op) {
        JsonObject j = new JsonObject();
        j.addProperty("op", op);
        j.addProperty("session", session);
        MinigamesClient.send(j);
    }

    @Override
    protected void drawBody(GuiGraphicsExtractor g, int mx, int my, float delta) {
        FullLabelRows.text(g, font, GameText.title(document), x + 14, y + 13, w - 28, 0xFFE6EBEF, false);
        // The sidebar starts 205 px from the panel's right edge and is 185 px wide, with a divider
        // 12 px to its left; the preview fills the rest of the width.
        int split = x + w - 205;
        int sw = 185;
        GameUiSkin.drawClientVerticalDivider(g, split - 12, y + 37, h - 78, 0xFF657781);
        RussianRouletteRenderer.preview(g, scene, x + 14, y + 37, w - 235, h - 94);
        int py = y + 39;
        FullLabelRows.text(g, font, text("rr_lobby_help"), split, py, sw, 0xFFA8B5BF, false);
        py += FullLabelRows.textHeight(font, text("rr_lobby_help"), sw) + 12;
        for (JsonElement value : data.getAsJsonArray("members")) {
            JsonObject row = value.getAsJsonObject();
            MutableComponent name = Component.literal(row.get("name").getAsString());
            FullLabelRows.text(g, font, name, split, py, sw, 0xFFE6EBEF, false);
            py += FullLabelRows.textHeight(font, name, sw) + 2;
            // Each member gets its wrapped name and then a ready or waiting line in the ready or
            // muted colour; the 17 px step below clears that line.
            g.text(font, text(row.get("ready").getAsBoolean() ? "rr_ready_state" : "rr_waiting_state"), split, py,
                    row.get("ready").getAsBoolean() ? 0xFFACD5BC : 0xFFA8B5BF, false);
            py += 17;
        }
        if (!status.isEmpty()) {
            FullLabelRows.text(g, font, Component.literal(status), x + 14, y + h - 52, w - 28, 0xFFFFBA94, false);
        }
    }

    @Override
    protected double computeScale() {
        return RussianRouletteUi.scale(this);
    }
    @Override
    protected void drawFrame(GuiGraphicsExtractor g) {
        g.fill(0, 0, logicalWidth, logicalHeight, 0xFF101820);
        GameUiSkin.drawClientMainPanel(g, x, y, w, h, 0xFF18212A, 0xFF657781);
    }

    @Override
    public void onClose() {
        // The closed flag makes rr_leave go out once, whichever of onClose and removed runs first.
        if (!closed) {
            closed = true;
            request("rr_leave");
        }
        minecraft.gui.setScreen(null);
    }

    @Override
    public void removed() {
        if (!closed) {
            closed = true;
            request("rr_leave");
        }
        super.removed();
    }
}
