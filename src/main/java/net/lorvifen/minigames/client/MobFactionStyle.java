/*
 * Draws faction-specific card styling: an emblem item per faction, a layered frame and a small
 * seal icon. The frame draws the faction's frame art, an inset face and a dark tint, each on its
 * own stratum.
 */
package net.lorvifen.minigames.client;

import net.lorvifen.minigames.model.GameDocument;
import net.lorvifen.minigames.model.MobCards;
import net.minecraft.client.gui.GuiGraphicsExtractor;

final class MobFactionStyle {
    static String emblem(int faction) {
        String[] icons = {
                "minecraft:iron_ingot",
                "minecraft:pink_petals",
                "minecraft:feather",
                "minecraft:ender_pearl",
                "minecraft:paper",
                "minecraft:trident",
                "minecraft:spider_eye",
        };
        // Out-of-range factions are clamped, so -1 uses the first icon and 9 uses the last.
        return icons[Math.max(0, Math.min(icons.length - 1, faction))];
    }

    static void frame(GuiGraphicsExtractor graphics, GameDocument d, int faction, int x, int y, int w, int h) {
        frame(graphics, d, faction, x, y, w, h, 0);
    }

    static void sceneFrame(GuiGraphicsExtractor graphics, GameDocument d, int faction, int x, int y, int w, int h) {
        frame(graphics, d, faction, x, y, w, h, 1);
    }

    private static void frame(
            GuiGraphicsExtractor graphics,
            GameDocument d,
            int faction,
            int x,
            int y,
            int w,
            int h,
            int stratum
    ) {
        String name = MobCards.factionKey(faction);
        // The face is inset by a twentieth of the width and by at least 2 pixels: a 68-pixel card
        // gets 3.
        int inset = Math.max(2, w / 20);
        GameAssetArt.surface(graphics, d, name + "_frame", x, y, w, h);
        graphics.nextStratum();
        graphics.pose().pushMatrix();
        // The stratum is 0 for frame and 1 for sceneFrame and shifts the face and tint layers in
        // depth. The push and pop keep those shifts off later drawing.
        PortGui.translate(graphics, 0.0, 0.0, stratum);
        // If an override for the shared card face exists, every faction uses it instead of its own
        // face art.
        String face = d.assets.overrides.containsKey("mob_battle.card_face") ? "card_face" : name + "_face";
        GameAssetArt.surface(graphics, d, face, x + inset, y + inset, w - inset * 2, h - inset * 2);
        graphics.nextStratum();
        PortGui.translate(graphics, 0.0, 0.0, stratum);
        graphics.fill(
                x + inset,
                y + inset,
                x + w - inset,
                y + h - inset,
                faction == 3 ? 0x22101820 : 0x66101820);
        graphics.nextStratum();
        graphics.pose().popMatrix();
    }

    static void seal(GuiGraphicsExtractor graphics, int faction, int x, int y, int w, int h) {
        // Icon size is a fifth of the width, kept between 8 and 16: a 68-pixel card gets 13,
        // centred horizontally and 2 pixels above the bottom edge.
        int icon = Math.max(8, Math.min(16, w / 5));
        GameRenderer.item(graphics, emblem(faction), x + (w - icon) / 2, y + h - icon - 2, icon);
    }

    private MobFactionStyle() {
    }
}
