/*
 * Builds the static table and chair from solid textured boxes in fixed coordinates that never
 * depend on game state. All wood pieces go to the wood-textured buffer first. The buffer is then
 * switched once for the felt top.
 */
package net.lorvifen.minigames.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.resources.Identifier;

/** Renders the fixed stage: the felt table and the chair. */
final class RussianRouletteSceneStage {
    private static final Identifier WOOD = Identifier.parse(
            "lorvifen_minigames:textures/block/workstations/wood_boards.png");
    private static final Identifier FELT = Identifier.parse(
            "lorvifen_minigames:textures/gui/russian_roulette/table_felt.png");

    static void draw(PoseStack pose, PortBuffers buffers) {
        VertexConsumer out = buffers.getBuffer(RenderTypes.entityCutout(WOOD));
        // Tabletop slab, 36 wide and 22 deep, with its top face at y = 6.
        RussianRouletteSceneMesh.solid(out, pose, -18, 5, 2, 18, 6, 24, 16);
        // Four corner legs running from the floor at y = −6 up to the slab.
        for (float x : new float[] { -18, 16 }) for (float z : new float[] { 2, 22 }) {
            RussianRouletteSceneMesh.solid(out, pose, x, -6, z, x + 2, 5, z + 2, 16);
        }
        // Raised rim strips along the four edges frame the felt.
        RussianRouletteSceneMesh.solid(out, pose, -18, 6, 2, 18, 6.3f, 3, 16);
        RussianRouletteSceneMesh.solid(out, pose, -18, 6, 23, 18, 6.3f, 24, 16);
        RussianRouletteSceneMesh.solid(out, pose, -18, 6, 3, -17, 6.3f, 23, 16);
        RussianRouletteSceneMesh.solid(out, pose, 17, 6, 3, 18, 6.3f, 23, 16);
        // Chair seat, followed by its four legs, two back posts and three back slats.
        RussianRouletteSceneMesh.solid(out, pose, -6, 0, -8, 6, 1, 3, 16);
        for (float x : new float[] { -6, 4 }) for (float z : new float[] { -8, 1 }) {
            RussianRouletteSceneMesh.solid(out, pose, x, -6, z, x + 2, 0, z + 2, 16);
        }
        for (float x : new float[] { -6, 4 }) RussianRouletteSceneMesh.solid(out, pose, x, 1, -8, x + 2, 17, -6.5f, 16);
        for (float y : new float[] { 7, 12, 16 }) RussianRouletteSceneMesh.solid(out, pose, -4, y, -8, 4, y + 1, -6.5f, 16);
        out = buffers.getBuffer(RenderTypes.entityCutout(FELT));
        // The felt lies just above the wood top, starting at 6.005 to avoid z-fighting, and sits
        // inside the one-unit rim.
        RussianRouletteSceneMesh.solid(out, pose, -17, 6.005f, 3, 17, 6.025f, 23, 64);
    }

    private RussianRouletteSceneStage() {}
}
