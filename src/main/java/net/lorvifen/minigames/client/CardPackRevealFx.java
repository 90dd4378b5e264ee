/*
 * Draws the timed light effect played while a card from a pack is revealed, scaled by the card's
 * rarity. `duration` gives each rarity's effect length in milliseconds, and `light` is called with
 * the time elapsed since the reveal began. `light` draws a top bar for COMMON, outlines and a
 * sparkle ring for RARE, and hands EPIC and LEGENDARY to `aura` for rotating rays, rings and a
 * crown.
 */
package net.lorvifen.minigames.client;

import net.lorvifen.minigames.model.MobCardRarity;
import net.minecraft.client.gui.GuiGraphicsExtractor;

final class CardPackRevealFx {
    /**
     * Each rarity's effect length in milliseconds; `light` uses it as the end of the effect and as
     * the anchor for the fade-out.
     */
    static int duration(MobCardRarity rarity) {
        return switch (rarity) {
            case COMMON -> 320;
            case RARE -> 700;
            case EPIC -> 1150;
            case LEGENDARY -> 1700;
        };
    }

    void light(GuiGraphicsExtractor g, MobBattleControls.Box art, MobCardRarity rarity, long elapsed) {
        // Nothing is drawn in the first 160 ms or after the effect ends, so every later step can
        // assume `elapsed - 160` is non-negative.
        if (elapsed < 160 || elapsed > duration(rarity)) return;
        MobCardRarity p = rarity;
        // Effects grow over 420 ms after the start delay; COMMON ends at 320 ms, so its bar
        // reaches only 160/420 ≈ 38% of the art width.
        float growth = Math.min(1f, (elapsed - 160) / 420f);
        // Full strength until the last 220 ms, then falls linearly to 0 at `duration`; for RARE at
        // 600 ms fade = 100/220 ≈ 0.45.
        float fade = Math.min(1f, (duration(rarity) - elapsed) / 220f);
        int color = (int)(240 * fade) << 24 | rarity.color();
        if (p == MobCardRarity.COMMON) {
            int width = (int)(art.w() * growth);
            g.fill(art.cx() - width / 2, art.y() - 3, art.cx() + width / 2, art.y() - 1, color);
            return;
        }
        // RARE gets 2 outline layers and EPIC/LEGENDARY 4, each 2 px further out with base alpha
        // 80, 65, 50, 35 scaled by fade.
        for (int i = 0, layers = p == MobCardRarity.RARE ? 2 : 4; i < layers; i++) {
            int inset = 2 + i * 2;
            g.outline(art.x() - inset, art.y() - inset, art.w() + inset * 2, art.h() + inset * 2,
                    (int)(fade * (80 - i * 15)) << 24 | rarity.color());
        }
        if (p == MobCardRarity.RARE) {
            for (int i = 0; i < 12; i++) {
                // Twelve sprites 30° apart on a ring that widens from 50% to 74% of the art width,
                // stretched 1.4× vertically.
                double a = i * Math.PI / 6, r = art.w() * (.5 + growth * .24);
                GuiParticles.sprite(g, "particle/critical_hit", art.cx() + Math.cos(a) * r,
                        art.cy() + Math.sin(a) * r * 1.4, 4, color, 0);
            }
        } else aura(g, art, rarity, elapsed - 160, fade);
        g.nextStratum();
    }

    private void aura(GuiGraphicsExtractor g, MobBattleControls.Box area, MobCardRarity rarity, long time, float fade) {
        boolean legend = rarity == MobCardRarity.LEGENDARY;
        int color = (int)(220 * fade) << 24 | rarity.color();
        // LEGENDARY uses 20 fixed rays; EPIC uses 8 that rotate by `time / 2100` radians, about
        // one radian every 2.1 s.
        int rays = legend ? 20 : 8;
        double turn = legend ? 0 : time / 2100.0;
        for (int i = 0; i < rays; i++) {
            double a = i * Math.PI * 2 / rays + turn;
            GuiParticles.sprite(g, "particle/generic_0", area.cx() + Math.cos(a) * area.w() * .42,
                    area.cy() + Math.sin(a) * area.h() * .42, (float)(area.h() * (legend ? .95 : .62)),
                    (int)((legend ? 42 : 26) * fade) << 24 | rarity.color(), (float)(a * 180 / Math.PI));
        }
        int points = legend ? 24 : 12;
        double growth = Math.min(1, time / (legend ? 650.0 : 450.0));
        // LEGENDARY draws two rings, the outer one offset by 0.13 rad and wider; EPIC draws one
        // ring that turns with the rays.
        for (int r = 0; r < (legend ? 2 : 1); r++) {
            for (int i = 0; i < points; i++) {
                double a = i * Math.PI * 2 / points + (legend ? r * .13 : turn);
                double xr = area.w() * (.62 + growth * .2 + r * .12), yr = area.h() * (.55 + growth * .12 + r * .08);
                GuiParticles.sprite(g, legend ? "particle/spark_0" : "particle/enchanted_hit", area.cx() + Math.cos(a) * xr,
                        area.cy() + Math.sin(a) * yr, legend ? 6 : 5, color, legend ? 0 : (float)(a * 180 / Math.PI));
            }
        }
        if (legend) {
            int baseY = area.y() - 10;
            // Five crown spikes 7 px apart with heights 4, 6, 8, 6, 4 above a 33 px base bar.
            for (int i = -2; i <= 2; i++) {
                int height = 8 - Math.abs(i) * 2;
                g.fill(area.cx() + i * 7 - 2, baseY - height, area.cx() + i * 7 + 2, baseY, color);
            }
            g.fill(area.cx() - 16, baseY, area.cx() + 17, baseY + 3, color);
        }
    }
}
