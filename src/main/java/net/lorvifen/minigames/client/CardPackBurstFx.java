/*
 * Draws one frame of a pack opening for a skin numbered 1 to 8, from the age in milliseconds. Each
 * frame starts with three stacked glow sprites tinted by the skin color, whose alpha rises until
 * IMPACT and fades after it. Before IMPACT the whole pack item is drawn and grows slightly.
 * Afterwards the pack texture is cut into a grid of shards, shaped per skin, that fly apart along
 * eased paths for 940 ms, after which only the glow is drawn. progress, ease and lift are static
 * helpers for per-shred motion.
 */
package net.lorvifen.minigames.client;

import com.mojang.math.Axis;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.resources.Identifier;

/** Skin-specific pack opening motions and glow. */
final class CardPackBurstFx {
    static final int DURATION = 1_580;
    static final int IMPACT = 360;
    private static final int[] COLORS = {
        0xE7BE68, 0xD77C72, 0x9FCDEB, 0xCCD4DB,
        0x8D83CD, 0xF3A35B, 0xD3A1F1, 0xA8D47A
    };

    /**
     * skin is 1-based and must lie in 1..8 to index COLORS.
     */
    static int color(int skin) { return COLORS[skin - 1]; }

    static String sprite(int skin) {
        return switch (skin) {
            case 5, 7 -> "particle/sga_a";
            case 6 -> "particle/flame";
            case 3 -> "particle/glitter_3";
            case 8 -> "particle/glitter_0";
            default -> "particle/critical_hit";
        };
    }

    private static double clamp(double v) {
        return Math.max(0, Math.min(1, v));
    }

    /** Per-shred envelope, staggered by index. */
    static double progress(long age, int index) {
        // Example: shred 2 starts at 520 + 116 = 636 ms and reaches 1 at 1326 ms.
        return clamp((age - 520L - index * 58L) / 690.0);
    }

    static double ease(double v) {
        // Cubic ease-out that moves fast at first and settles at 1, so 0.5 maps to 0.875.
        return 1 - Math.pow(1 - clamp(v), 3);
    }

    /** Arc-shaped vertical offset, scaled per skin. */
    static double lift(int skin, int index, double p) {
        // The arc is zero at both ends and peaks at p = 0.5; skin 5 alone gives a negative offset.
        double arc = Math.sin(p * Math.PI);
        return switch (skin) {
            case 3 -> arc * (75 + index * 5);
            case 5 -> -arc * 45;
            case 7 -> arc * 95;
            case 8 -> arc * 60;
            case 6 -> arc * (120 - index * 5);
            case 4 -> arc * 35;
            default -> arc * 85;
        };
    }

    void draw(GuiGraphicsExtractor g, int skin, int cx, int cy, long age) {
        int color = color(skin);
        // Alpha factor climbs from 0.16 at age 0 to about 0.32 just before impact, then restarts
        // at 0.65 and reaches zero 975 ms after impact.
        float light = (float) (age < IMPACT ? 0.16 + age / 2_200.0
            : Math.max(0, 0.65 - (age - IMPACT) / 1_500.0));
        for (int i = 0; i < 3; i++) {
            // Each layer is 48 px larger and fainter: layer 0 uses light*20 and layer 2 uses
            // light*10 as the alpha byte over the RGB color.
            GuiParticles.sprite(g, "particle/generic_0", cx, cy, 220 + i * 48,
                ((int) (light * (20 - i * 5)) << 24) | color, 0);
        }
        g.nextStratum();
        if (age < IMPACT) {
            // Scale grows cubically from 1 to 1.06, so the 168 px pack reaches about 177 px just
            // before the split.
            float fill = 1f + 0.06f * (float) Math.pow(age / (double) IMPACT, 3);
            int size = (int) (168 * fill);
            GameRenderer.item(g, "lorvifen_minigames:pack_" + skin, cx - size / 2, cy - size / 2, size);
            return;
        }
        double p = clamp((age - IMPACT) / 940.0);
        double e = ease(p);
        if (p >= 1) return;
        // Grid per skin: skin 2 is 6 columns by 1 row, skin 4 is 1 column by 6 rows, skins 3 and 5
        // are 3 by 3, and the rest are 2 by 2.
        int cols = switch (skin) {
            case 4 -> 1;
            case 2 -> 6;
            case 3, 5 -> 3;
            default -> 2;
        };
        int rows = switch (skin) {
            case 2 -> 1;
            case 4 -> 6;
            case 3, 5 -> 3;
            default -> 2;
        };
        var texture = Identifier.parse("lorvifen_minigames:textures/item/pack_" + skin + ".png");
        for (int row = 0; row < rows; row++) for (int col = 0; col < cols; col++) {
            // Source region in the 16 by 16 texture: with 3 columns, column 1 starts at u = 5.33
            // and is 5.33 wide.
            float sx = 16f * col / cols, sy = 16f * row / rows;
            float sw = 16f / cols, sh = 16f / rows;
            // nx and ny are cell-center offsets in -0.5..0.5; with 2 columns they are ±0.25, so a
            // shard starts 42 px from the center.
            double nx = (col + 0.5) / cols - 0.5;
            double ny = (row + 0.5) / rows - 0.5;
            double x = nx * 168, y = ny * 168, rot = 0;
            switch (skin) {
                case 1 -> {
                    x += Math.signum(nx) * e * 92;
                    y += ny * e * 125 + e * e * 45;
                    rot = nx * e * 85;
                }
                case 2 -> {
                    x += nx * e * 165;
                    y -= e * (70 + (col % 2) * 48);
                    rot = nx * e * 35;
                }
                case 3 -> {
                    x += nx * e * 285;
                    y += ny * e * 230;
                    rot = (col - row) * e * 80;
                }
                case 4 -> {
                    // Rows alternate direction: even rows move left and tilt negative, odd rows
                    // move right and tilt positive.
                    x += (row % 2 * 2 - 1) * e * 115;
                    y += ny * e * 100;
                    rot = (row % 2 * 2 - 1) * e * 12;
                }
                case 5 -> {
                    // The shard's polar angle turns by up to 2.6 radians while its distance grows,
                    // and y is squashed to 70 percent, giving an elliptical swirl.
                    double angle = Math.atan2(ny, nx) + e * 2.6;
                    double dist = Math.hypot(nx, ny) * (168 + e * 220);
                    x = Math.cos(angle) * dist;
                    y = Math.sin(angle) * dist * 0.70;
                    rot = e * 160;
                }
                case 6 -> {
                    x += nx * e * 320;
                    y += ny * e * 280 + e * e * 100;
                    rot = (col + row * 2 - 1.5) * e * 110;
                }
                case 7 -> {
                    x += Math.signum(nx) * e * 130;
                    y -= e * 70;
                    rot = Math.signum(nx) * e * 72;
                }
                case 8 -> {
                    x += nx * e * 215;
                    y += ny * e * 180 - e * 65;
                    rot = (nx - ny) * e * 120;
                }
                default -> {}
            }
            g.pose().pushMatrix();
            PortGui.translate(g, cx + x, cy + y, 5);
            PortGui.mulPose(g, Axis.ZP.rotationDegrees((float) rot));
            /* A non-divisible skin dimension must not leave an unbacked
             * transparent slice at the original object's center. */
            int shardWidth = (int) Math.ceil(168 / (double) cols);
            int shardHeight = (int) Math.ceil(168 / (double) rows);
            // The source size is rounded up too, so a 5.33-texel slice samples 6 texels.
            PortGui.blit(g, texture, -shardWidth / 2, -shardHeight / 2,
                shardWidth, shardHeight,
                sx, sy, (int) Math.ceil(sw), (int) Math.ceil(sh), 16, 16);
            g.nextStratum();
            g.pose().popMatrix();
        }
    }
}
