/*
 * Draws translucent ground tiles and floating particles for every active row field in a battle
 * view. extractRenderState reads view.rowEffects and spreads each field over the slots within its
 * radius, clamped to 0..8. For each slot it lays one tinted block texture just above the field and
 * sends three animated particles through particle. A particle uses animated spell frames from
 * nativeParticles when the card's spell is known and the irons_spellbooks mod is loaded.
 * nativeParticles is the only state kept between frames, and clear empties it.
 */
package net.lorvifen.minigames.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.List;

import net.lorvifen.minigames.Minigames;
import net.lorvifen.minigames.engine.MobBattleView;
import net.lorvifen.minigames.engine.MobRowEffects;
import net.lorvifen.minigames.field.MobFieldLayout;
import net.lorvifen.minigames.model.MobIronSpells;
import net.minecraft.client.Camera;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Util;

import org.joml.Matrix4f;

final class MobRowEffectRenderer {
        /**
         * Owned by this renderer and emptied only through clear(); particle asks it for the
         * animation frames of a spell.
         */
        private final MobIronSpellVisuals nativeParticles = new MobIronSpellVisuals();

        void clear() {
                nativeParticles.clear();
        }

        void extractRenderState(MobBattleView view, PoseStack pose, PortBuffers buffers, Camera camera) {
                // Wall-clock seconds drive every phase, sway and fade below, so the animation
                // moves at the same speed whatever the frame rate.
                double clock = Util.getMillis() / 1000.0;
                for (MobRowEffects.Field f : view.rowEffects) {
                        int radius = MobRowEffects.radius(f.kind);
                        // The span is clamped to slots 0..8; for example slot 7 with radius 2
                        // covers slots 5 to 8.
                        int first = Math.max(0, f.slot - radius);
                        int last = Math.min(8, f.slot + radius);
                        String s;
                        // Each known kind picks a block texture, and any other kind falls through
                        // to blue_ice.
                        switch (f.kind) {
                                case "rain_field" -> s = "dark_prismarine";
                                case "gravity_field" -> s = "crying_obsidian";
                                case "frost_field" -> s = "frosted_ice_2";
                                case "ember_field" -> s = "magma";
                                case "miasma_field" -> s = "slime_block";
                                case "renewal_field" -> s = "moss_block";
                                default -> s = "blue_ice";
                        };
                        String texture = s;
                        int tint = color(f.kind);
                        // One z value per row and side is shared by every slot of this field.
                        float z = MobFieldLayout.rowZ(f.row, f.enemy);
                        for (int slot = first; slot <= last; slot++) {
                                float x = MobFieldLayout.slotX(slot);
                                float y = 0.265f;
                                VertexConsumer out = buffers.getBuffer(RenderTypes.entityTranslucent(
                                                Identifier.withDefaultNamespace("textures/block/" + texture + ".png")));
                                Matrix4f m = pose.last().pose();
                                // Half-width and half-depth of the tile around the slot centre;
                                // the particle sway below reuses them so particles stay over the
                                // tile.
                                float hw = 0.884f,
                                                hd = 1.5900002f;
                                // color returns plain 24-bit RGB, so ORing in 0x99 gives a fixed
                                // translucent alpha; the four corners map the texture's UV 0..1
                                // square.
                                vertex(out, m, x - hw, y, z - hd, 0, 0, 0x99000000 | tint);
                                vertex(out, m, x - hw, y, z + hd, 0, 1, 0x99000000 | tint);
                                vertex(out, m, x + hw, y, z + hd, 1, 1, 0x99000000 | tint);
                                vertex(out, m, x + hw, y, z - hd, 1, 0, 0x99000000 | tint);
                                for (int n = 0; n < 3; n++) {
                                        // The phase p in [0,1) sets rise, size and fade, and the
                                        // index and slot offsets keep particles from moving
                                        // together; at clock 10, n 1 and slot 2 it is 3.5 + 0.31 +
                                        // 0.34 = 4.15, so p is 0.15.
                                        double p = (clock * .35 + n * .31 + slot * .17) % 1.0;
                                        float px = x + (float) Math.sin(slot * 13 + n * 2.4 + clock) * hw;
                                        // Particles rise 0.7 blocks over one phase, or 1.6 for
                                        // storm_field.
                                        float py = y + .15f + (float) p * (f.kind.equals("storm_field") ? 1.6f : .7f);
                                        float pz = z + (float) Math.cos(slot * 7 + n * 2.4 + clock) * hd;
                                        // Size is 0.12 at both ends of the phase and peaks at 0.22
                                        // at p = 0.5, while alpha falls from 180 at p = 0 to 0 as
                                        // p reaches 1.
                                        particle(pose, buffers, camera, f, MobIronSpells.find(view.card(f.card).spell()), px,
                                                        py, pz,
                                                        (float) (.12 + .10 * Math.sin(p * Math.PI)),
                                                        (int) ((1 - p) * 180) << 24 | tint, n);
                                }
                        }
                }
        }

        /**
         * Gives the RGB tint for a field kind with no alpha bits, so callers can OR in their own
         * alpha; unknown kinds get the default.
         */
        private static int color(String kind) {
                int i;
                switch (kind) {
                        case "rain_field" -> i = 0x72BADC;
                        case "gravity_field" -> i = 0xB481EF;
                        case "frost_field" -> i = 0xB5ECFF;
                        case "ember_field" -> i = 0xFFAB52;
                        case "miasma_field" -> i = 0xA5C45C;
                        case "renewal_field" -> i = 0x9BE5AF;
                        default -> i = 0xC4B5FF;
                }
                return i;
        }

        /**
         * Picks a particle texture for the field kind and draws one quad at the given point,
         * turned to face the camera.
         */
        private void particle(PoseStack pose, PortBuffers buffers, Camera camera, MobRowEffects.Field field,
                        MobIronSpells.Spell spell, float x, float y, float z, float size, int color, int n) {
                String s;
                switch (field.kind) {
                        case "rain_field" -> s = "bubble";
                        case "gravity_field" -> s = "spell_0";
                        case "ember_field" -> s = "flame";
                        case "frost_field" -> s = "generic_7";
                        case "miasma_field" -> s = "spell_0";
                        case "renewal_field" -> s = "glitter_3";
                        default -> s = "spark_2";
                }
                String name = s;
                Identifier texture = Identifier.withDefaultNamespace("textures/particle/" + name + ".png");
                // Spell frames replace the vanilla texture only when both checks pass and the list
                // is not empty; the frame advances every 80 ms, and n staggers the three
                // particles, so with 5 frames at 800 ms particle 2 shows frame (10 + 2) mod 5 = 2.
                if (spell != null && Minigames.loaded.test("irons_spellbooks")) {
                        List<Identifier> frames = nativeParticles.frames(spell);
                        if (!frames.isEmpty())
                                texture = frames.get(Math.floorMod((int) (Util.getMillis() / 80) + n, frames.size()));
                }
                VertexConsumer out = buffers.getBuffer(RenderTypes.entityTranslucent(texture));
                // Push and pop keep the translation and camera rotation local to this quad,
                // leaving the shared pose unchanged for the next tile.
                pose.pushPose();
                pose.translate(x, y, z);
                pose.rotate(camera.rotation());
                Matrix4f m = pose.last().pose();
                // v runs from 1 at the bottom to 0 at the top, so the texture appears upright on
                // the billboard.
                vertex(out, m, -size, -size, 0, 0, 1, color);
                vertex(out, m, size, -size, 0, 1, 1, color);
                vertex(out, m, size, size, 0, 1, 0, color);
                vertex(out, m, -size, size, 0, 0, 0, color);
                pose.popPose();
        }

        /**
         * Writes one vertex with a fixed full-bright packed light, no overlay and an upward
         * normal, so field effects ignore the world's lighting.
         */
        private static void vertex(VertexConsumer out, Matrix4f m, float x, float y, float z, float u, float v,
                        int color) {
                out.addVertex(m, x, y, z).setColor(color).setUv(u, v).setOverlay(OverlayTexture.NO_OVERLAY)
                                .setLight(0xF000F0).setNormal(0, 1, 0);
        }
}
