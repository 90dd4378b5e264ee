/*
 * Shows each side's stratagem installation in a mob battle in three ways: as a flat 2D card in the
 * field layout, as a small 3D structure built from scaled blocks, and as a floating name label.
 * Every drawing path first asks visible, which needs the game not done, the phase to be mulligan
 * or battle, and MobStratagems to report a stratagem for that side. position and flatBox both find
 * the installation unit through MobStratagems.installation. scene builds on position, and labels
 * projects a point above that position through the battle scene into screen space. The 3D shape
 * comes from MobStratagems.choice: cases 0 to 4 each add their own model, and any other value
 * leaves only the shared pedestal.
 */
package net.lorvifen.minigames.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.lorvifen.minigames.engine.GameView;
import net.lorvifen.minigames.engine.MobBattleView;
import net.lorvifen.minigames.engine.MobStratagems;
import net.lorvifen.minigames.field.MobFieldLayout;
import net.lorvifen.minigames.model.GameDocument;
import net.lorvifen.minigames.model.MobCards;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Util;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

import org.joml.Vector3f;

final class MobStratagemDisplay {
    /**
     * Each side is tested on its own, so one side's installation can show while the other's does
     * not.
     */
    static boolean visible(GameView game, boolean enemy) {
        return !game.done
                && (game.phase.equals("mulligan") || game.phase.equals("battle"))
                && MobStratagems.available(game.battle, enemy);
    }

    /**
     * Returns null when the side has no installation unit. Otherwise it returns a fresh world
     * point at the unit's slot X and at a fixed height of 0.24, with Z taken from the unit's row
     * and side.
     */
    static Vector3f position(MobBattleView view, boolean enemy) {
        MobBattleView.Unit target = MobStratagems.installation(view, enemy);
        return target == null
                ? null
                : new Vector3f(
                MobFieldLayout.slotX(target.slot),
                0.24f,
                MobFieldLayout.rowZ(target.row, enemy));
    }

    static MobBattleControls.Box flatBox(MobBattleRenderer.Layout layout, MobBattleView view, boolean enemy) {
        MobBattleView.Unit target = MobStratagems.installation(view, enemy);
        // With no installation, the box is placed off-screen at (-100, -100) with zero size.
        if (target == null) return new MobBattleControls.Box(-100, -100, 0, 0);
        // Maps battle rows to layout rows. Enemy rows are flipped, so row 0 goes to layout row 1
        // and row 1 to layout row 0. Player rows are shifted down two, so row 0 goes to 2 and row
        // 1 to 3.
        int row = enemy ? 1 - target.row : 2 + target.row;
        return new MobBattleControls.Box(
                layout.unitX(9, target.slot),
                layout.rowY(row) + 1,
                layout.cardWidth(),
                layout.cardHeight());
    }

    static void flat(
            GuiGraphicsExtractor graphics,
            GameDocument doc,
            GameView game,
            MobBattleRenderer.Layout layout,
            int mouseX,
            int mouseY
    ) {
        Font font = Minecraft.getInstance().font;
        // Draws the enemy card first, then the player's, and skips any side that visible rejects.
        for (boolean enemy : new boolean[]{true, false}) {
            if (!visible(game, enemy)) continue;
            MobBattleControls.Box card = flatBox(layout, game.battle, enemy);
            boolean hover = MobBattleRenderer.hit(
                    mouseX, mouseY, card.x(), card.y(), card.w(), card.h());
            // The border turns lighter when the mouse is inside the card box.
            int border = hover ? 0xffffe7aa : 0xffb3945f;
            // Rounded frame: two overlapping rectangles for the rim, two for the inner panel
            graphics.fill(card.x() + 5, card.y(), card.x() + card.w() - 5, card.y() + card.h(), border);
            graphics.fill(card.x(), card.y() + 5, card.x() + card.w(), card.y() + card.h() - 5, border);
            graphics.fill(card.x() + 5, card.y() + 3, card.x() + card.w() - 5, card.y() + card.h() - 3, 0xff17272d);
            graphics.fill(card.x() + 3, card.y() + 5, card.x() + card.w() - 3, card.y() + card.h() - 5, 0xff17272d);
            // A one-pixel divider sits under the title, at y+14.
            graphics.fill(card.x() + 5, card.y() + 14, card.x() + card.w() - 5, card.y() + 15, 0xff5d7879);
            GameText.centered(graphics, font, MobBattleRenderer.text("battle_stratagem_card"),
                    card.cx(), card.y() + 4, 0xfff2d495);
            int iconTop = card.y() + 15;
            // The icon fills the band between the top divider (y+15) and the bottom divider
            // (y+h-16), and is kept square by taking the smaller of that band and the card width
            // minus 10. For example, with w=40 and h=60 the band is 29 tall and iconSize is
            // min(30, 29) = 29, so the vertical offset is 0.
            int iconHeight = card.h() - 31;
            int iconSize = Math.min(card.w() - 10, iconHeight);
            int iconX = card.cx() - iconSize / 2;
            int iconY = iconTop + (iconHeight - iconSize) / 2;
            GameRenderer.item(graphics, MobStratagems.icon(game.battle, enemy),
                    iconX, iconY, iconSize);
            // The bottom divider frames the charge text drawn 12 pixels above the card's bottom
            // edge.
            graphics.fill(card.x() + 5, card.y() + card.h() - 16,
                    card.x() + card.w() - 5, card.y() + card.h() - 15, 0xff5d7879);
            GameText.centered(graphics, font, MobBattleRenderer.text("battle_stratagem_charge"),
                    card.cx(), card.y() + card.h() - 12, 0xff9de3dc);
        }
    }

    /**
     * Every block offset below is local to the installation center, given as corner x, y, z plus
     * width, height and depth.
     */
    static void scene(PoseStack stack, PortBuffers buffers, GameView game) {
        for (boolean enemy : new boolean[]{true, false}) {
            if (!visible(game, enemy)) continue;
            Vector3f center = position(game.battle, enemy);
            int choice = MobStratagems.choice(game.battle, enemy);
            // Pushing in try and popping in finally keeps the pose stack balanced even if drawing
            // throws.
            stack.pushPose();
            try {
                stack.translate(center.x, center.y, center.z);
                // This three-tier pedestal is drawn under every choice, including unknown ones.
                block(stack, buffers, Blocks.POLISHED_BLACKSTONE,
                        -0.94f, 0.02f, -0.94f, 1.88f, 0.18f, 1.88f);
                block(stack, buffers, Blocks.GOLD_BLOCK,
                        -0.82f, 0.2f, -0.82f, 1.64f, 0.08f, 1.64f);
                block(stack, buffers, Blocks.CHISELED_STONE_BRICKS,
                        -0.72f, 0.28f, -0.72f, 1.44f, 0.1f, 1.44f);
                switch (choice) {
                    case 0 -> {
                        block(stack, buffers, Blocks.CHISELED_STONE_BRICKS,
                                -0.7f, 0.32f, -0.6f, 1.4f, 0.4f, 1.2f);
                        block(stack, buffers, Blocks.GOLD_BLOCK,
                                -0.53f, 0.72f, -0.43f, 0.26f, 0.75f, 0.26f);
                        block(stack, buffers, Blocks.GOLD_BLOCK,
                                0.27f, 0.72f, 0.17f, 0.26f, 0.75f, 0.26f);
                        block(stack, buffers, Blocks.QUARTZ_BLOCK,
                                -0.78f, 1.47f, -0.65f, 1.56f, 0.22f, 1.3f);
                        item(stack, buffers, "minecraft:golden_apple", 1.3f, 1.1f);
                    }
                    case 1 -> {
                        block(stack, buffers, Blocks.CHISELED_STONE_BRICKS,
                                -0.65f, 0.32f, -0.55f, 1.3f, 0.4f, 1.1f);
                        block(stack, buffers, Blocks.POLISHED_ANDESITE,
                                -0.3f, 0.72f, -0.25f, 0.6f, 1.2f, 0.5f);
                        item(stack, buffers, "minecraft:shield", 0.78f, 1.75f);
                    }
                    case 2 -> {
                        block(stack, buffers, Blocks.IRON_BLOCK,
                                -0.68f, 0.32f, -0.65f, 1.36f, 0.62f, 1.3f);
                        block(stack, buffers, Blocks.ANVIL,
                                -0.55f, 0.94f, -0.5f, 1.1f, 1.1f, 1.0f);
                    }
                    case 3 -> {
                        block(stack, buffers, Blocks.BARREL,
                                -0.72f, 0.32f, -0.72f, 1.05f, 1.1f, 1.1f);
                        block(stack, buffers, Blocks.BARREL,
                                0.12f, 0.32f, 0.12f, 0.68f, 0.72f, 0.72f);
                        item(stack, buffers, "minecraft:emerald", 0.95f, 1.1f);
                    }
                    case 4 -> {
                        block(stack, buffers, Blocks.CHISELED_STONE_BRICKS,
                                -0.68f, 0.38f, -0.68f, 1.36f, 0.32f, 1.36f);
                        block(stack, buffers, Blocks.SEA_LANTERN,
                                -0.48f, 0.7f, -0.48f, 0.96f, 0.13f, 0.96f);
                        // Places four copper posts at the corners (-0.7, -0.7), (-0.7, 0.52),
                        // (0.52, -0.7) and (0.52, 0.52). With a width of 0.18, their outer faces
                        // reach 0.7 on each side.
                        for (float x : new float[]{-0.7f, 0.52f})
                            for (float z : new float[]{-0.7f, 0.52f})
                                block(stack, buffers, BuiltInRegistries.BLOCK.getValue(
                                                Identifier.parse(
                                                        "minecraft:exposed_cut_copper")),
                                        x, 0.7f, z, 0.18f, 1.72f, 0.18f);
                        block(stack, buffers, BuiltInRegistries.BLOCK.getValue(
                                        Identifier.parse(
                                                "minecraft:exposed_cut_copper")),
                                -0.78f, 2.42f, -0.78f, 1.56f, 0.18f, 1.56f);
                        block(stack, buffers, Blocks.CHISELED_STONE_BRICKS,
                                -0.42f, 2.6f, -0.42f, 0.84f, 0.24f, 0.84f);
                        // This nested pose keeps the spin and tilt on the amethyst cube alone.
                        stack.pushPose();
                        try {
                            stack.translate(0f, 1.6f, 0f);
                            // Spins once every 36 seconds: the milliseconds modulo 36000, divided
                            // by 100, give 0 to 360 degrees. For example, 12,345 ms gives 123.45
                            // degrees.
                            stack.rotate(Axis.YP.rotationDegrees(
                                    Util.getMillis() % 36_000L / 100f));
                            // The cube runs from -0.31 to 0.31, so it is centered on the pivot. It
                            // is tilted 45 degrees about Z and then spun about the vertical axis.
                            stack.rotate(Axis.ZP.rotationDegrees(45f));
                            block(stack, buffers, Blocks.AMETHYST_BLOCK,
                                    -0.31f, -0.31f, -0.31f, 0.62f, 0.62f, 0.62f);
                        } finally {
                            stack.popPose();
                        }
                    }
                    default -> {
                    }
                }
            } finally {
                stack.popPose();
            }
        }
    }

    static void labels(
            GuiGraphicsExtractor graphics,
            GameView game,
            MobBattleScene scene,
            MobBattleRenderer.Layout layout
    ) {
        Font font = Minecraft.getInstance().font;
        // Starts a new stratum before the labels and another after them, so the labels are layered
        // apart from what is drawn before and after.
        graphics.nextStratum();
        for (boolean enemy : new boolean[]{true, false}) {
            if (!visible(game, enemy)) continue;
            // The label anchor is 3.3 units above the installation center. If projection returns
            // null, that label is skipped.
            var at = scene.project(new Vector3f(position(game.battle, enemy)).add(0f, 3.3f, 0f));
            if (at == null) continue;
            // The localization key ends in the numeric choice, so each model has its own name
            // text.
            var name = MobBattleRenderer.text(
                    "stratagem_name_" + MobStratagems.choice(game.battle, enemy));
            // Adds 6 pixels of padding on each side, matching the text drawn at x+6.
            int width = font.width(name) + 12;
            // Keeps the label 2 pixels inside the field on both sides. For example, with
            // fieldX=10, fieldW=200, width=50 and a projected x of 20, the start of 20-25 = -5 is
            // raised to 12.
            int x = Math.max(layout.fieldX() + 2, Math.min((int) at.x() - width / 2,
                    layout.fieldX() + layout.fieldW() - width - 2));
            // The label sits 15 pixels above the projected point, but never above the top of row 0
            // plus 2.
            int y = Math.max(layout.rowY(0) + 2, (int) at.y() - 15);
            graphics.fill(x, y, x + width, y + 14, 0xf017202a);
            graphics.outline(x, y, width, 14, 0xffc9a457);
            graphics.text(font, name, x + 6, y + 3, 0xfff2d495, false);
        }
        graphics.nextStratum();
    }

    /**
     * Wraps the item id in a card whose other fields are fixed, so MobPersistentModels.draw can
     * render it at height y above the center and at the given size.
     */
    private static void item(PoseStack stack, PortBuffers buffers, String id, float y, float size) {
        var card = new MobCards.Card(0, 4, "", 0, "none", 0, id, 1, false,
                "none", 0, false, 0, false);
        MobPersistentModels.draw(stack, buffers, card, false, new Vector3f(0f, y, 0f), size);
    }

    /**
     * A block model spans one unit, so translating to (x, y, z) and then scaling makes the drawn
     * block cover x..x+width, y..y+height and z..z+depth.
     */
    private static void block(
            PoseStack stack,
            PortBuffers buffers,
            Block block,
            float x,
            float y,
            float z,
            float width,
            float height,
            float depth
    ) {
        // Full block and sky light
        int light = 15728880;
        stack.pushPose();
        try {
            stack.translate(x, y, z);
            stack.scale(width, height, depth);
            buffers.block(block.defaultBlockState(), stack, light, OverlayTexture.NO_OVERLAY);
        } finally {
            stack.popPose();
        }
    }

    private MobStratagemDisplay() {
    }
}
