/*
 * Plays the intro scene: six faction cards fan out from a shared point above a stage, with
 * particles orbiting in front. draw clips to a centred 960 by 540 frame, draws the stage, and
 * eases each card from the centre to its spot according to the time since opened. It then draws
 * sixteen particles above the cards. opened is static and set when the class loads, so reset must
 * be called whenever the scene is shown again for the fan to replay.
 */
package net.lorvifen.minigames.client;

import java.util.List;

import net.lorvifen.minigames.model.ArcadeConfig;
import net.lorvifen.minigames.model.GameDocument;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.util.Util;

import org.joml.Quaternionf;

final class MobIntroScene {
    /**
     * The shorter constructor gives each card its own ArcadeConfig, which card() changes on every
     * frame.
     */
    private record FactionArt(int faction, String entity, int x, int y, int width, int height, float angle,
            double scale, ArcadeConfig model) {
        FactionArt(int faction, String entity, int x, int y, int width, int height, float angle, double scale) {
            this(faction, entity, x, y, width, height, angle, scale, new ArcadeConfig());
        }
    }

    /**
     * Listed left to right, 100 pixels apart, with tilt angles mirrored around the middle, so the
     * fan is symmetric.
     */
    private static final List<FactionArt> FACTIONS = List.of(
            new FactionArt(1, "minecraft:allay", 372, 300, 100, 158, -22f, .98),
            new FactionArt(0, "minecraft:iron_golem", 472, 264, 100, 158, -13f, .98),
            new FactionArt(3, "minecraft:enderman", 572, 246, 100, 158, -4f, .98),
            new FactionArt(5, "minecraft:drowned", 672, 246, 100, 158, 4f, .98),
            new FactionArt(2, "minecraft:wandering_trader", 772, 264, 100, 158, 13f, .98),
            new FactionArt(6, "minecraft:spider", 872, 300, 100, 158, 22f, .98));
    private static final GameDocument MATERIALS = GameDocument.preset("mob_battle");
    private static long opened = Util.getMillis();

    static void reset() {
        opened = Util.getMillis();
    }

    static void draw(GuiGraphicsExtractor g, int w, int h) {
        int left = (w - 960) / 2, top = (h - 540) / 2;
        double t = Util.getMillis() / 1000.0;
        // The clip rectangle is clamped to keep a 10 pixel margin from the screen edges.
        GameRenderer.scissor(g, Math.max(10, left + 12), top + 46, Math.min(w - 10, left + 948), top + 524);
        try {
            stage(g, left + 642, top + 425);
            int z = 800;
            long elapsed = Util.getMillis() - opened;
            // Outer cards are drawn first with lower z (800, then 860 and so on up to 1100), so
            // the middle pair ends up on top.
            for (int i : new int[] { 0, 5, 1, 4, 2, 3 }) {
                var art = FACTIONS.get(i);
                // Each card starts 45 ms after the previous one and takes 480 ms; for card 2 at
                // 285 ms, p = (285 - 90) / 480 ≈ 0.41.
                double p = Math.max(0, Math.min(1, (elapsed - i * 45) / 480.0));
                // Ease-out cubic, so motion slows near the end; p = 0.5 gives e = 0.875.
                double e = 1 - Math.pow(1 - p, 3);
                int x = left + (int) (642 + (art.x - 642) * e);
                // Cards move from (642, 348) toward their own spot, and a sine bob of at most 1.2
                // pixels keeps them drifting after they land.
                int y = top + (int) (348 + (art.y - 348) * e + Math.sin(t * .55 + i * .7) * 1.2);
                card(g, art, x, y, z, (float) (art.angle * e));
                z += 60;
            }
            g.pose().pushMatrix();
            // Particles sit at z 1600, above the highest card at 1100.
            PortGui.translate(g, 0, 0, 1600);
            for (int i = 0; i < 16; i++) {
                // Each particle walks an ellipse, with radii of 140 to 196 horizontally and 36 to
                // 57 vertically depending on its index.
                double a = t * .16 + i * 2.399, rx = 140 + i % 3 * 28, ry = 36 + i % 4 * 7;
                // Alpha pulses between 55 and 110 and is moved into the top byte of the ARGB
                // colour below.
                int alpha = 55 + (int) (55 * (.5 + .5 * Math.sin(t + i)));
                GuiParticles.sprite(g, i % 3 == 0 ? "particle/glitter_3" : "particle/spark_2",
                        left + 652 + Math.cos(a) * rx, top + 430 + Math.sin(a) * ry,
                        2 + i % 3, alpha << 24 | (i % 3 == 0 ? 0xD9BBF2 : 0xD9B777), 0);
            }
            g.nextStratum();
            g.pose().popMatrix();
        } finally {
            GameRenderer.endScissor(g);
        }
    }

    private static void stage(GuiGraphicsExtractor g, int x, int y) {
        PortIntroStage.draw(g, x, y);
    }

    /**
     * Each card is built in layers: an offset dark shadow pushed back, then the frame, the entity
     * preview and the seal, each a few z units further forward, with a new stratum between them.
     */
    private static void card(GuiGraphicsExtractor g, FactionArt a, int cx, int cy, int z, float angle) {
        int f = a.faction, w = a.width, h = a.height;
        g.pose().pushMatrix();
        PortGui.translate(g, cx, cy, z);
        PortGui.mulPose(g, new Quaternionf().rotationZ((float) Math.toRadians(angle)));
        int x = -w / 2, y = -h / 2;
        PortGui.translate(g, 0, 0, -6);
        g.fill(x + 4, y + 7, x + w + 4, y + h + 7, 0x99000000);
        g.nextStratum();
        PortGui.translate(g, 0, 0, 6);
        MobFactionStyle.sceneFrame(g, MATERIALS, f, x, y, w, h);
        PortGui.translate(g, 0, 0, 3);
        var m = a.model;
        m.modelScale = a.scale;
        // Faction 0 faces 162 degrees, faction 2 faces 170, and every other faction faces 178.
        m.modelYaw = f == 0 ? 162 : f == 2 ? 170 : 178;
        EntityModelPreview.drawCard(g, a.entity, "", x + 7, y + 14, w - 14, h - 36, m);
        g.nextStratum();
        PortGui.translate(g, 0, 0, 4);
        MobFactionStyle.seal(g, f, x, y, w, h);
        g.nextStratum();
        g.pose().popMatrix();
    }

    private MobIntroScene() {
    }
}
