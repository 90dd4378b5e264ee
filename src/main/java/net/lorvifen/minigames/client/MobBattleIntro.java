/*
 * Draws the pre-battle screen on a 960 by 540 stage centred in the window: a scene, a title scaled
 * to fit, cost and status lines placed under the start button box, and for NPC battles a
 * right-hand panel with the opponent's name, portrait and play style. play computes the button box
 * that draw uses to place the cost and status lines.
 */
package net.lorvifen.minigames.client;

import java.util.Arrays;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

final class MobBattleIntro {
    static MobBattleControls.Box play(int width, int height) { return play(width, height, "pay_start"); }

    /**
     * Width fits the label plus 14 pixels on each side, at least 140; in a 1280 by 720 window the
     * stage starts at (160, 90), so the button sits at (224, 466).
     */
    static MobBattleControls.Box play(int width, int height, String labelKey) {
        Font font = Minecraft.getInstance().font;
        int stageX = (width - 960) / 2, stageY = (height - 540) / 2;
        int buttonWidth = Math.max(140, font.width(MobBattleRenderer.text(labelKey)) + 28);
        return new MobBattleControls.Box(stageX + 64, stageY + 376, buttonWidth, 20);
    }

    static void draw(GuiGraphicsExtractor graphics, int width, int height,
                     Component title, Component cost, boolean paid, String status) {
        Font font = Minecraft.getInstance().font;
        int stageX = (width - 960) / 2, stageY = (height - 540) / 2;
        int panelX = stageX + 64;
        MobIntroScene.draw(graphics, width, height);
        graphics.pose().pushMatrix();
        // Depth 1800 lifts the title above the scene drawn just before it.
        PortGui.translate(graphics, panelX, stageY + 172, 1800.0);
        List<String> lines = Arrays.asList(title.getString().split("\n"));
        int maxWidth = lines.stream().mapToInt(font::width).max().orElse(1);
        // The widest line is scaled to fill 228 pixels, capped at 5: a 76-pixel line gives 3.0,
        // while a 30-pixel line would give 7.6 and is held at 5.
        float scale = Math.min(5.0f, 228.0f / Math.max(1, maxWidth));
        PortGui.scale(graphics, scale, scale);
        int textY = 0;
        for (String line : lines) {
            graphics.text(font, line, 0, textY, 0xfff0e5c9, true);
            textY += 13;
        }
        graphics.nextStratum();
        graphics.pose().popMatrix();

        // Only the box's y is read, so using the default label key here does not shift the lines
        // below.
        MobBattleControls.Box play = play(width, height);
        if (paid) graphics.text(font, cost, panelX, play.y() + 31, 0xfff0d49a, false);
        // Status wraps at 252 pixels, 11 pixels per line, starting 55 below the button top.
        if (!status.isBlank()) {
            int lineY = play.y() + 55;
            for (FormattedCharSequence line : font.split(Component.literal(status), 252)) {
                graphics.text(font, line, panelX, lineY, 0xffffb080, false);
                lineY += 11;
            }
        }
    }

    static void drawNpc(GuiGraphicsExtractor graphics, int width, int height,
                        Component title, Component cost, boolean paid, String status,
                        MobBattleParticipants opponent, Component aiStyle) {
        draw(graphics, width, height, title, cost, paid, status);
        Font font = Minecraft.getInstance().font;
        int stageX = (width - 960) / 2, stageY = (height - 540) / 2;
        int panelWidth = 326, panelHeight = 324;
        int panelX = stageX + 538, panelY = stageY + 112;
        // Name and style heights are measured first so the portrait can take the space left
        // between them.
        int nameHeight = FullLabelRows.textHeight(font, opponent.name(true), panelWidth - 28);
        int styleHeight = FullLabelRows.textHeight(font, aiStyle, panelWidth - 28);
        graphics.pose().pushMatrix();
        PortGui.translate(graphics, 0.0, 0.0, 1800.0);
        GameUiSkin.drawClientPanel(
            graphics, panelX, panelY, panelWidth, panelHeight, 0xff1b252e, 0xff71808a);
        FullLabelRows.text(graphics, font, opponent.name(true), panelX + 14,
            panelY + 14, panelWidth - 28, 0xfff0e5c9, true);
        graphics.fill(
            panelX + 14, panelY + nameHeight + 25, panelX + panelWidth - 14,
            panelY + nameHeight + 26, 0xff6e7880);
        int portraitY = panelY + nameHeight + 34;
        // With a 10-pixel name and a 20-pixel style, the portrait gets 324 - 10 - 20 - 66 = 228
        // pixels; it never drops below 80.
        int portraitHeight = Math.max(80, panelHeight - nameHeight - styleHeight - 66);
        opponent.draw(graphics, true, panelX + (panelWidth - 154) / 2, portraitY,
            154, portraitHeight, true);
        // Style text is pinned 20 pixels above the panel bottom, with its divider 9 pixels above
        // it.
        int styleY = panelY + panelHeight - styleHeight - 20;
        graphics.fill(
            panelX + 14, styleY - 9, panelX + panelWidth - 14, styleY - 8, 0xff6e7880);
        FullLabelRows.text(graphics, font, aiStyle, panelX + 14, styleY,
            panelWidth - 28, 0xffb7c6d0, true);
        graphics.nextStratum();
        graphics.pose().popMatrix();
    }

    private MobBattleIntro() {}
}
