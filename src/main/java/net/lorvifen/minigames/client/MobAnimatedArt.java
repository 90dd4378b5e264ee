/*
 * Keeps a set of animated card numbers for each GameDocument: bind fills it from JSON and animated
 * queries it. Because the keys are weak, an entry can be dropped once nothing else references its
 * document. shine draws two drifting glitter particles over a card area.
 */
package net.lorvifen.minigames.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.lorvifen.minigames.model.GameDocument;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.util.Util;

/** Tracks which card prints are animated per document and draws their shine. */
final class MobAnimatedArt {
    private static final Map<GameDocument, Set<Integer>> PRINTS = new WeakHashMap<>();

    /**
     * Replaces any earlier set for the document, and duplicate ids collapse. Null ids store an
     * empty set; an element that is not a number makes getAsInt throw.
     */
    static void bind(GameDocument document, JsonArray ids) {
        HashSet<Integer> cards = new HashSet<>();
        if (ids != null) for (JsonElement id : ids) cards.add(id.getAsInt());
        PRINTS.put(document, Set.copyOf(cards));
    }

    static boolean animated(GameDocument document, int card) {
        // A document that was never bound counts as having no animated cards.
        return PRINTS.getOrDefault(document, Set.of()).contains(card);
    }

    static void clear() { PRINTS.clear(); }

    static void shine(GuiGraphicsExtractor g, int x, int y, int w, int h) {
        double age = Util.getMillis() / 1000.0;
        for (int i = 0; i < 2; i++) {
            // Each particle loops every 1/0.16 = 6.25 seconds, and the second one runs half a
            // cycle behind.
            double p = (age * 0.16 + i * 0.5) % 1.0;
            float alpha = (float) Math.sin(p * Math.PI);
            // Moves from (x+3, y+h-5) at p=0 to (x+w-3, y+5) at p=1. Its alpha, sin(p*pi)*130,
            // peaks at p=0.5 and is packed into the top byte of the colour.
            GuiParticles.sprite(g, "particle/glitter_3", x + 3 + p * (w - 6), y + h - 5 - p * (h - 10),
                    Math.max(2f, w * 0.04f), ((int) (alpha * 130f) << 24) | 0xd4f3f4, 0f);
        }
    }

    private MobAnimatedArt() {}
}
