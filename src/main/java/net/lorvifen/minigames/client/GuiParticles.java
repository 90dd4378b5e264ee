/*
 * Keeps a capped list of screen-space particles and draws each one as a rotated, textured quad.
 * burst adds a seeded random spray from one point and can start it later. draw works out each
 * particle's position, fade, size and frame from the time elapsed since its birth, and drops
 * particles whose life has run out. Time is counted in 50 ms steps taken from System.nanoTime.
 */
package net.lorvifen.minigames.client;

import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.Random;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.resources.Identifier;

import org.joml.Matrix4f;

final class GuiParticles {
    private record Particle(String sprite, double x, double y, double vx, double vy, double gravity, float size, int rgb,
                            long birth, int life, float spin) {}

    private final ArrayList<Particle> particles = new ArrayList<>();
    private int sequence;

    void burst(String sprite, double x, double y, int count, float spread, float gravity, float size, int rgb) {
        burst(sprite, x, y, count, spread, gravity, size, rgb, 0);
    }

    void burst(String sprite, double x, double y, int count, float spread, float gravity, float size, int rgb, int delay) {
        // A delay of 3 sets birth 150 ms ahead, and draw skips the particle until its age is no
        // longer negative.
        long now = System.nanoTime() + delay * 50_000_000L;
        Random random = new Random(++sequence * 7919L);
        // The list is capped at 240, so any rest of a burst that would pass the cap is dropped.
        for (int i = 0; i < count && particles.size() < 240; i++) {
            double angle = random.nextDouble() * Math.PI * 2;
            double speed = spread * (0.4 + random.nextDouble() * 0.6);
            particles.add(new Particle(sprite, x, y, Math.cos(angle) * speed, Math.sin(angle) * speed - spread * 0.45,
                    gravity, size * (0.6F + random.nextFloat() * 0.7F), rgb, now, 12 + random.nextInt(10),
                    (random.nextFloat() - 0.5F) * 0.18F));
        }
    }

    void draw(GuiGraphicsExtractor g) {
        long now = System.nanoTime();
        particles.removeIf(particle -> (now - particle.birth) / 50_000_000D >= particle.life);
        for (Particle p : particles) {
            double age = (now - p.birth) / 50_000_000D;
            if (age < 0) {
                continue;
            }
            // Sums a velocity that decays by 6% per step: age 1 gives 1, age 10 gives about 7.7,
            // and the value never goes above about 16.7.
            double travel = (1 - Math.pow(0.94, age)) / 0.06;
            float remaining = (float) (1 - age / p.life);
            // The particle stays opaque for two thirds of its life and then fades in a straight
            // line to zero.
            float alpha = Math.min(1F, remaining * 3F);
            sprite(g, frame(p.sprite, age / p.life), p.x + p.vx * travel,
                    p.y + p.vy * travel + p.gravity * age * age * 0.5, p.size * 1.8F * (0.6F + 0.4F * remaining),
                    (int) (alpha * 255) << 24 | p.rgb, (float) age * p.spin);
        }
        g.nextStratum();
    }

    int count() {
        return particles.size();
    }

    private static String frame(String sprite, double progress) {
        if (sprite.matches("particle/(effect|spell|glitter|spark|generic)_[0-7]")) {
            // Sprites that end in a digit pick one of eight frames by life fraction, so progress
            // 0.5 gives frame 4 and the last frame stays at 7.
            return sprite.substring(0, sprite.length() - 1) + Math.min(7, (int) (progress * 8));
        }
        return sprite;
    }

    void clear() {
        particles.clear();
    }

    static void sprite(GuiGraphicsExtractor g, String name, double x, double y, float size, int color, float rotation) {
        Matrix4f matrix = new Matrix4f(PortGui.matrix(g)).translate((float) x, (float) y, 0).rotateZ(rotation);
        VertexConsumer out = PortGui.vertices(g, Identifier.withDefaultNamespace("textures/" + name + ".png"));
        float half = size / 2F;
        vertex(out, matrix, -half, -half, 0, 0, color);
        vertex(out, matrix, -half, half, 0, 1, color);
        vertex(out, matrix, half, half, 1, 1, color);
        vertex(out, matrix, half, -half, 1, 0, color);
    }

    private static void vertex(VertexConsumer out, Matrix4f m, float x, float y, float u, float v, int color) {
        out.addVertex(m, x, y, 0).setUv(u, v).setColor(color);
    }
}
