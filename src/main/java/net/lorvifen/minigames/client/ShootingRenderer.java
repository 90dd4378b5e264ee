/*
 * Draws one frame of the shooting-gallery game: the board and a tiled aim area split into four
 * lanes, a target and shelf for each hole, the round sign and ammunition readout, then the weapon
 * posed toward the clamped cursor and, while aiming, a crosshair. Target positions come from
 * ShootingGeometry in thousandths of the aimRect rectangle. Drawing runs back to front, with
 * nextStratum calls and z translations of 320 for labels, 250 for the weapon and 400 for the
 * crosshair keeping later groups above earlier ones.
 */
package net.lorvifen.minigames.client;

import net.lorvifen.minigames.engine.GameView;
import net.lorvifen.minigames.model.GameDocument;
import net.lorvifen.minigames.model.ShootingGeometry;
import net.lorvifen.minigames.model.WeaponAim;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.resources.language.I18n;

import org.joml.Quaternionf;

final class ShootingRenderer {
    /**
     * Insets the aim area 24 px on each side and 44 px from the top, and its height of h minus 136
     * leaves 92 px below it for the ammo readout; a 400 by 300 board at 0,0 gives x 24, y 44, 352
     * wide, 164 tall.
     */
    static ShootingGeometry.Rect aimRect(int x, int y, int w, int h) {
        return new ShootingGeometry.Rect(x + 24, y + 44, w - 48, h - 136);
    }

    static void extractRenderState(GuiGraphicsExtractor g, GameDocument d, GameView v, int x, int y, int w, int h, int mx, int my, float recoil, boolean aiming) {
        var font = Minecraft.getInstance().font;
        GameAssetArt.board(g, d, x, y, w, h);
        var area = aimRect(x, y, w, h);
        GameAssetArt.tile(g, d, "wall", area.x(), area.y(), area.w(), area.h(), 32);
        g.nextStratum();
        g.fill(area.x(), area.y(), area.x() + area.w(), area.y() + area.h(), 0x65070603);
        // Three one-pixel dividers at quarter widths, inset 5 px top and bottom, mark four lanes.
        for (var lane = 1; lane < 4; ++lane) {
            var lx = area.x() + area.w() * lane / 4;
            g.fill(lx, area.y() + 5, lx + 1, area.y() + area.h() - 5, 0x334F392B);
        }
        g.nextStratum();
        // Target geometry is expressed in thousandths of the aim area.
        for (var i = 0; i < d.arcade.holes; ++i) {
            // Missing entries in the view arrays fall back to a 100 percent size and state 0, so a
            // view shorter than the hole count still draws every shelf.
            var percent = i < v.targetSizes.length ? v.targetSizes[i] : 100;
            var full = ShootingGeometry.fullTarget(d.arcade.holes, i, percent);
            // Example: full.x of 250 in a 352 px wide area gives an 88 px offset; base is the
            // bottom of the fully raised target, where the shelf sits.
            var tx = area.x() + full.x() * area.w() / 1000;
            var base = area.y() + (full.y() + full.h()) * area.h() / 1000;
            var tw = Math.max(1, full.w() * area.w() / 1000);
            var th = Math.max(1, full.h() * area.h() / 1000);
            var state = i < v.visible.length ? v.visible[i] : 0;
            if (state == 1 || state == 2) {
                var raised = ShootingGeometry.target(d.arcade.holes, i, v.roundTicks, d.arcade.exposure, percent);
                var top = area.y() + raised.y() * area.h() / 1000;
                // The clip runs from the area top down to base, so while the raised target's top
                // is still low its lower part is hidden and it appears to rise from behind the
                // shelf.
                GameRenderer.scissor(g, tx, area.y(), tx + tw, base);
                GameAssetArt.surface(g, d, "target_back", tx, top, tw, th);
                var size = Math.min(tw, th);
                GameRenderer.item(g, state == 1 ? d.arcade.targetItem : d.arcade.trapItem, tx + (tw - size) / 2, top, size);
                GameRenderer.endScissor(g);
            }
            GameAssetArt.surface(g, d, "shelf", tx - 2, base, tw + 4, 5);
            g.nextStratum();
            if (state == 1 || state == 2) {
                // The outline and point label use the fully raised position, not the animated one,
                // so they stay still while the target rises.
                var top = area.y() + full.y() * area.h() / 1000;
                g.pose().pushMatrix();
                PortGui.translate(g, 0.0, 0.0, 320.0);
                var color = state == 1 ? 0xAAFFD069 : 0xAAFF6B61;
                g.outline(tx - 2, top - 2, tw + 4, th + 4, color);
                GameText.centered(g, font, (state == 1 || state == 3 ? "+" : "-") + d.arcade.targetPoints(percent),
                        tx + tw / 2, top - 10, state == 1 || state == 3 ? 0xFFB3FF85 : 0xFFFFA19B);
                g.nextStratum();
                g.pose().popMatrix();
            }
        }
        GameAssetArt.sign(g, d, x + w / 2 - 72, y + 12, 144, 22);
        g.pose().pushMatrix();
        PortGui.translate(g, 0.0, 0.0, 320.0);
        var roundText = I18n.get("ui.lorvifen_minigames.round_value", v.round, d.arcade.waves);
        var labelX = x + (w - font.width(roundText)) / 2;
        // The round label is drawn one glyph per stratum.
        for (var i = 0; i < roundText.length(); ++i) {
            var glyph = roundText.substring(i, i + 1);
            g.text(font, glyph, labelX, y + 19, 0xFFFFE6BC, false);
            g.nextStratum();
            labelX += font.width(glyph);
        }
        g.text(font, I18n.get("ui.lorvifen_minigames.ammo_value", v.ammo, d.arcade.magazine), x + 16, y + h - 62, 0xFFFFE6BC, false);
        if (v.reloadTicks > 0) {
            g.text(font, net.lorvifen.minigames.client.GameRenderer.ComponentText("reloading"), x + 16, y + h - 47, 0xFFFFC36B, false);
        }
        var bulletX = x + 16;
        // One pip per magazine slot, 8 px apart; magazine 6 with ammo 4 shows four lit and two
        // dark.
        for (var i = 0; i < d.arcade.magazine; ++i) {
            var color = i < v.ammo ? 0xFFFFC56D : 0xFF3B4147;
            g.fill(bulletX + i * 8, y + h - 36, bulletX + i * 8 + 4, y + h - 24, color);
            g.fill(bulletX + i * 8 - 1, y + h - 25, bulletX + i * 8 + 5, y + h - 22, color);
        }
        g.nextStratum();
        g.pose().popMatrix();
        // Clamping keeps the weapon aimed inside the area; a pointer left of it aims at the left
        // edge.
        var cx = Math.max(area.x(), Math.min(area.x() + area.w() - 1, mx));
        var cy = Math.max(area.y(), Math.min(area.y() + area.h() - 1, my));
        var weapon = WeaponAim.solve(x, y, w, h, cx, cy, recoil);
        g.pose().pushMatrix();
        PortGui.translate(g, weapon.x(), weapon.y(), 250.0);
        PortGui.mulPose(g, new Quaternionf().rotateZ((float) weapon.angle()));
        PortGui.scale(g, (float) weapon.scale(), (float) weapon.scale());
        if (d.arcade.weaponItem.equals("minecraft:crossbow")) {
            // The crossbow item sprite is diagonal, so it is turned upright.
            g.pose().pushMatrix();
            PortGui.mulPose(g, new Quaternionf().rotateZ(0.7853982f));
            GameRenderer.item(g, d.arcade.weaponItem, -44, -44, 64);
            g.nextStratum();
            g.pose().popMatrix();
        } else
            GameRenderer.item(g, d.arcade.weaponItem, -24, -44, 48);
        GameAssetArt.surface(g, d, "barrel", -3, -54, 6, 18);
        GameAssetArt.surface(g, d, "muzzle", -2, -54, 4, 3);
        // The flash shows only for recoil above 0.55 and is sized 13 times the recoil, so recoil 1
        // gives a 13 unit flash just above the muzzle.
        if (recoil > 0.55f)
            net.lorvifen.minigames.client.GuiParticles.sprite(g, "particle/flash", 0.0, -57.0, 13.0f * recoil, 0xEFFFF0B0, 0.0f);
        g.nextStratum();
        g.pose().popMatrix();
        // The unclamped pointer is tested here, so the crosshair vanishes when the mouse leaves
        // the area while the weapon keeps aiming at the edge.
        if (aiming && area.contains(mx, my)) {
            g.pose().pushMatrix();
            PortGui.translate(g, 0.0, 0.0, 400.0);
            MinecraftBoardArt.texture(g, "gui/sprites/hud/crosshair", mx - 7, my - 7, 15, 15, 15);
            g.nextStratum();
            g.pose().popMatrix();
        }
    }
}
