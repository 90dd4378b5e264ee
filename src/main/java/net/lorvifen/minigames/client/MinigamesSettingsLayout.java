/*
 * Computes the shared row geometry used by both the standalone config screen and the config tab:
 * one label column sized to the widest translated label within a limit, a control column after it,
 * and a y position and height for each key in `KEYS`. The row list is built once in the
 * constructor and cannot be changed afterwards.
 */
package net.lorvifen.minigames.client;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.Component;

final class MinigamesSettingsLayout {
    record Row(String key, int y, int height) {}
    /**
     * The list order sets the row order. Both consumers handle the atlas, rules and cards keys
     * specially and treat every other key as a switch.
     */
    static final List<String> KEYS = List.of("config_entity_models", "config_ui_sprites", "config_ui_atlas", "config_whack_diglett", "config_mwent_rules", "config_custom_cards");
    final int x, labelWidth, controlX, controlWidth, height;
    final List<Row> rows;
    MinigamesSettingsLayout(Font font, int x, int top, int width) {
        this.x = x;
        // The width of the widest label. The fallback of 120 applies only if `KEYS` were empty.
        int measured = KEYS.stream().mapToInt(key -> font.width(text(key))).max().orElse(120);
        // The width is kept between 120 and the space left after 170 pixels are reserved for
        // controls, and never drops below 100. For example, labels measuring 150 in a width of 620
        // give 150; in a width of 200 the limit is 100, so the labels wrap.
        labelWidth = Math.min(Math.max(120, measured), Math.max(100, width - 170));
        controlX = x + labelWidth + 16;
        controlWidth = width - labelWidth - 16;
        ArrayList<Row> rows = new ArrayList<>();
        int y = top;
        for (String key : KEYS) {
            // Each row is at least 28 tall, or the wrapped label height plus 12 when the label
            // wraps.
            int h = Math.max(28, FullLabelRows.textHeight(font, text(key), labelWidth)+12);
            rows.add(new Row(key, y, h)); y += h;
        }
        this.rows = List.copyOf(rows); height = y - top;
    }
    static Component text(String key) { return Component.translatable("ui.lorvifen_minigames." + key); }
}
