/*
 * Draws a modal overlay on top of the table lobby, with table settings on the left and the two
 * seats plus a scrolling audience list on the right. Each new server state arrives through
 * receive, which passes it to the owner and then rebuilds widgets and layout. The layout fields
 * that build computes are read later by drawBody, row and clickLogical. Left clicks go first to
 * the scrollbar, then to seat kick buttons, then to the kick button of the audience row under the
 * cursor. Closing returns to the owner screen.
 */
package net.lorvifen.minigames.client;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

final class MwentTableMenuScreen extends ScaledGameScreen {
    /**
     * Holds the seat, audience, flag and notice data this screen shows, and receives kick and
     * settings requests.
     */
    final MwentTableLobbyScreen owner;
    private final MobScrollArea scroll = new MobScrollArea();
    /**
     * Layout coordinates inside the 640x360 logical panel; build sets all of them, so they are
     * only valid once build has run.
     */
    private int x;
    private int y;
    private int listY;
    private int aiWidth;
    private int rowX;
    private int rowW;
    private int nameW;
    private int statusX;
    private int statusW;
    private int kickX;
    private int kickW;
    private int audienceY;
    /**
     * Wrapped name labels whose tops, heights and lines give each row's vertical offset and
     * height, in the same order as the seats or the audience array.
     */
    private FullLabelRows players;
    private FullLabelRows audience;
    private MobBattleControls.Box settingsBox;
    private MobBattleControls.Box membersBox;

    MwentTableMenuScreen(MwentTableLobbyScreen owner) {
        super(Component.translatable("ui.lorvifen_minigames.table_menu"));
        this.owner = owner;
    }

    /**
     * The owner must take the state before build runs, because build reads seats, audience and
     * flags from it; clearing widgets and hover regions first stops buttons from piling up across
     * updates.
     */
    void receive(JsonObject state) {
        owner.receive(state);
        clearWidgets();
        hover.clearRegions();
        build();
    }

    /**
     * Always returns two entries, seat 0 then seat 1, so label index i matches seat i; an empty
     * seat gets the translated empty-seat text.
     */
    private List<String> playerNames() {
        ArrayList<String> names = new ArrayList<>();
        for (int i = 0; i < 2; i++) {
            JsonObject row = owner.seat(i);
            names.add(row.get("occupied").getAsBoolean()
                    ? row.get("name").getAsString() : text("table_empty_seat").getString());
        }
        return names;
    }

    /**
     * One name per audience entry, in owner order, so label index i lines up with
     * owner.audience().get(i).
     */
    private List<String> audienceNames() {
        ArrayList<String> names = new ArrayList<>();
        for (JsonElement row : owner.audience())
            names.add(row.getAsJsonObject().get("name").getAsString());
        return names;
    }

    @Override protected void build() {
        // Centres the fixed 640x360 panel; for example a logical width of 800 gives x = 80.
        x = (logicalWidth - 640) / 2;
        y = (logicalHeight - 360) / 2;
        settingsBox = new MobBattleControls.Box(x + 20, y + 54, 224, 282);
        membersBox = new MobBattleControls.Box(x + 260, y + 54, 360, 282);
        // Text width plus 4, clamped to 56..160: a title 200 px wide gives 160, one 30 px wide
        // gives 56.
        aiWidth = Math.max(56, Math.min(160, font.width(owner.aiTitle()) + 4));
        // The settings button exists only when the table allows configuring, and it is clickable
        // only while the owner is idle.
        if (owner.flag("canConfigure")) button(x + 32, y + 248,
                font.width(text("table_battle_settings")) + 24,
                "table_battle_settings", () -> owner.send("table_settings")).active = owner.idle();
        // Columns are laid out right to left: the kick button ends 36 px before the row's right
        // edge, the status column sits 8 px left of it, and the name gets the remainder minus 16.
        // With kickW 40: kickX = x + 272 + 336 - 36 - 40 = x + 568.
        rowX = x + 272;
        rowW = 336;
        kickW = font.width(text("table_kick")) + 16;
        kickX = rowX + rowW - 36 - kickW;
        // The status column fits the widest of the three status strings, so the column does not
        // shift when a seat toggles ready.
        statusW = Math.max(font.width(text("table_is_ready")),
                Math.max(font.width(text("table_not_ready")), font.width(text("table_audience")))) + 4;
        statusX = kickX - 8 - statusW;
        nameW = statusX - rowX - 16;
        players = new FullLabelRows(font, playerNames(), nameW, 30);
        audience = new FullLabelRows(font, audienceNames(), nameW, 30);
        // The audience header sits 16 px below the seat rows, which start at y + 94, and the list
        // begins 26 px below the header.
        audienceY = y + 94 + players.total + 16;
        listY = audienceY + 26;
        // The viewport runs from listY down to y + 324 but is never shorter than 38 px; the scroll
        // range comes from the total audience label height.
        scroll.layout(new MobBattleControls.Box(rowX, listY, rowW,
                Math.max(38, y + 324 - listY)), audience.total);
    }

    @Override protected void drawFrame(GuiGraphicsExtractor g) {
        g.pose().pushMatrix();
        // Undoes this screen's scale so the owner draws at its own size; the mouse at -1000 keeps
        // its hover highlights off.
        PortGui.scale(g, (float) (1.0 / scale), (float) (1.0 / scale));
        owner.extractRenderState(g, -1000, -1000, 0);
        g.pose().popMatrix();
        MobBattleLayers.finishDepth(g);
        // A positive z only starts a new stratum, so the dim fill and the panel draw above the
        // lobby underneath.
        PortGui.translate(g, 0, 0, 900);
        g.fill(0, 0, logicalWidth, logicalHeight, 0xB5090C12);
        GameFlyoutUi.drawPanel(g, x, y, 640, 360);
    }

    private void section(GuiGraphicsExtractor g, MobBattleControls.Box box, Component title) {
        // Draws the panel with a 28 px title band and a 1 px divider at its bottom, inset 12 px on
        // each side.
        GameUiSkin.drawClientPanel(g, box.x(), box.y(), box.w(), box.h(), 0xFF1B252E, 0xFF71808A);
        g.fill(box.x() + 1, box.y() + 1, box.x() + box.w() - 1, box.y() + 28, 0xA0101820);
        g.fill(box.x() + 12, box.y() + 28, box.x() + box.w() - 12, box.y() + 29, 0xFF6E7880);
        g.text(font, title, box.x() + 12, box.y() + 11, 0xFFE5D1A3, false);
    }

    @Override protected void drawBody(GuiGraphicsExtractor g, int mx, int my, float delta) {
        g.text(font, getTitle(), x + 20, y + 22, 0xFFF0D39A, false);
        section(g, settingsBox, text("table_settings_title"));
        // Counts occupied seats, giving a value from 0 to 2.
        section(g, membersBox, MobBattleRenderer.text("table_player_count",
                (owner.seat(0).get("occupied").getAsBoolean() ? 1 : 0)
                        + (owner.seat(1).get("occupied").getAsBoolean() ? 1 : 0)));
        FullLabelRows.text(g, font, owner.modeTitle(), x + 32, y + 98, 200, 0xFFE5D1A3, false);
        FullLabelRows.text(g, font,
                text(owner.flag("spectatorHandsVisible") ? "table_hands_open" : "table_hands_hidden"),
                x + 32, y + 142, 200, 0xFFC6CFD6, false);
        FullLabelRows.text(g, font, text("table_mode_menu_help"), x + 32, y + 180, 200,
                0xFFADB9C3, false);
        for (int i = 0; i < 2; i++)
            row(g, owner.seat(i), players, i, y + 94 + players.tops.get(i), false, mx, my);
        g.fill(rowX, audienceY - 6, rowX + rowW, audienceY - 5, 0xFF6E7880);
        g.text(font, MobBattleRenderer.text("table_audience_count", owner.audience().size()),
                rowX, audienceY + 3, 0xFFE5D1A3, false);
        MobBattleControls.Box box = scroll.box();
        // The clip ends 28 px short of the right edge, which keeps rows out of the scrollbar lane.
        GameRenderer.scissor(g, box.x(), box.y(), box.x() + box.w() - 28, box.y() + box.h());
        // finally ends the scissor even if drawing a row throws, so later drawing is not clipped.
        try {
            if (owner.audience().isEmpty())
                g.text(font, text("table_no_audience"), rowX + 8, listY + 10, 0xFF9CA9B2, false);
            for (int i = 0; i < owner.audience().size(); i++) {
                // Rows are positioned in content space minus the scroll offset, and only rows
                // overlapping the viewport are drawn; a row with top = listY - 40 and height 30 is
                // skipped.
                int top = listY + audience.tops.get(i) - scroll.offset();
                if (top + audience.heights.get(i) > listY && top < listY + box.h())
                    row(g, owner.audience().get(i).getAsJsonObject(), audience, i, top, true, mx, my);
            }
        } finally { GameRenderer.endScissor(g); }
        scroll.draw(g);
        FullLabelRows.text(g, font, owner.notice(), x + 20, y + 338, 600, 0xFFFFBB94, false);
    }

    private void row(GuiGraphicsExtractor g, JsonObject data, FullLabelRows labels,
            int index, int top, boolean spectator, int mx, int my) {
        int h = labels.heights.get(index);
        // Audience rows always count as occupied; only seats can be empty, and empty seats get a
        // dimmer fill and grey text.
        boolean occupied = spectator || data.get("occupied").getAsBoolean();
        g.fill(rowX, top, rowX + rowW - 28, top + h, occupied ? 0x80101820 : 0x48101820);
        g.fill(rowX, top + h - 1, rowX + rowW - 28, top + h, 0xFF535E67);
        labels.text(g, font, index, rowX + 8,
                top + (h - labels.lines.get(index).size() * font.lineHeight) / 2,
                occupied ? 0xFFE6EBEF : 0xFF9DA9B1);
        if (occupied) {
            // Status priority: AI first, then audience, then the seat's ready flag.
            Component status = text(data.has("ai") ? "table_actor_ai"
                    : spectator ? "table_audience"
                    : data.get("ready").getAsBoolean() ? "table_is_ready" : "table_not_ready");
            g.text(font, status, statusX, top + (h - font.lineHeight) / 2,
                    spectator ? 0xFFB4BFC8 : data.get("ready").getAsBoolean()
                            ? 0xFFACE0B9 : 0xFFB4BFC8, false);
        }
        // The 20 px kick button is centred vertically, and it highlights while the mouse is over
        // it.
        if (occupied && canKick(data)) {
            int by = top + (h - 20) / 2;
            GameUiSkin.drawClientControl(g, kickX, by, kickW, 20, true,
                    MobBattleRenderer.hit(mx, my, kickX, by, kickW, 20));
            GameText.centered(g, font, text("table_kick"), kickX + kickW / 2, by + 6, 0xFFE5EAF1);
        }
    }

    /**
     * Kicking needs a host, a non-AI row with a uuid, and a local player, and the row must not be
     * the local player.
     */
    private boolean canKick(JsonObject row) {
        return !row.has("ai") && owner.flag("host") && row.has("uuid") && minecraft.player != null
                && !row.get("uuid").getAsString().equals(minecraft.player.getUUID().toString());
    }

    private boolean kick(JsonObject row, FullLabelRows labels, int i, int top,
            double mx, double my) {
        // Rebuilds the same button rectangle that row drew, so the click area matches the drawn
        // button.
        if (canKick(row) && MobBattleRenderer.hit(mx, my, kickX,
                top + (labels.heights.get(i) - 20) / 2, kickW, 20)) {
            owner.kick(row);
            return true;
        }
        return false;
    }

    @Override protected boolean clickLogical(double mx, double my, int button) {
        if (button == 0) {
            // The scrollbar is tried first, so grabbing the thumb never also hits a kick button.
            if (scroll.click(mx, my)) return true;
            for (int i = 0; i < 2; i++)
                if (owner.seat(i).get("occupied").getAsBoolean()
                        && kick(owner.seat(i), players, i, y + 94 + players.tops.get(i), mx, my))
                    return true;
            if (scroll.contains(mx, my)) {
                // Converts the screen y into list content y: with my = listY + 50 and offset 20
                // the lookup uses 70.
                int i = audience.at(my - listY + scroll.offset());
                if (i >= 0 && kick(owner.audience().get(i).getAsJsonObject(), audience, i,
                        listY + audience.tops.get(i) - scroll.offset(), mx, my)) return true;
            }
        }
        return super.clickLogical(mx, my, button);
    }

    @Override protected boolean scrollLogical(double x, double y, double h, double v) {
        // Only the vertical wheel amount moves the list; anything the list does not use goes to
        // the base screen.
        return scroll.wheel(x, y, v) || super.scrollLogical(x, y, h, v);
    }

    @Override protected boolean dragLogical(double x, double y, int button,
            double dx, double dy) {
        return scroll.drag(y) || super.dragLogical(x, y, button, dx, dy);
    }

    @Override protected boolean releaseLogical(double x, double y, int button) {
        return scroll.release() || super.releaseLogical(x, y, button);
    }

    /**
     * Returns to the lobby screen instead of closing every screen.
     */
    @Override public void onClose() { minecraft.gui.setScreen(owner); }
}
