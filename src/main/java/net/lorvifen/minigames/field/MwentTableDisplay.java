/*
 * Builds a Field for the table view from a theme's block names alone: a base slab, a path-topped
 * surface, a centre accent line, twenty card pads and two corner blocks. Nothing is random; the
 * seed is only recorded, as 0 when not randomized, and no landmarks are produced.
 */
package net.lorvifen.minigames.field;

import java.util.ArrayList;
import java.util.List;

/** Mwent table field layout. */
public final class MwentTableDisplay {
    public record CardPlace(float x, float z, boolean opposing) {}
    /**
     * Each place lies on a pad centre from the grid built in create.
     */
    public static final List<CardPlace> CARDS = List.of(
        new CardPlace(-6, 4.8f, false), new CardPlace(0, 1.6f, false), new CardPlace(3, -4.8f, true));

    public static MobFieldMaps.Field create(String themeId, boolean randomized, long seed) {
        MobFieldMaps.Theme t = MobFieldMaps.theme(themeId);
        List<MobFieldMaps.Piece> pieces = new ArrayList<>();
        box(pieces, t.foundation(), -9, -.65f, -7, 18, .55f, 14);
        box(pieces, t.path(), -8.7f, -.1f, -6.7f, 17.4f, .12f, 13.4f);
        box(pieces, t.accent(), -8.7f, .025f, -.18f, 17.4f, .04f, .36f);
        // Four rows by five columns, 3 apart, so the 2.56-wide frames leave a 0.44 gap.
        for (float z : new float[]{-4.8f, -1.6f, 1.6f, 4.8f}) for (int col = 0; col < 5; col++) {
            float x = -6 + col * 3;
            box(pieces, t.edge(), x - 1.28f, .025f, z - 1.2f, 2.56f, .1f, 2.4f);
            box(pieces, t.surface(), x - 1.12f, .125f, z - 1.04f, 2.24f, .075f, 2.08f);
        }
        for (int side : new int[]{-1, 1}) box(pieces, t.accent(), side < 0 ? -8.2f : 7.2f, .025f, side < 0 ? -6.3f : 5.3f, 1, .45f, 1);
        return new MobFieldMaps.Field(t.id(), randomized ? seed : 0L, randomized, List.copyOf(pieces), List.of());
    }
    private static void box(List<MobFieldMaps.Piece> pieces, String block, float x, float y, float z, float w, float h, float d) {
        pieces.add(new MobFieldMaps.Piece(block, x, y, z, w, h, d, 0, false));
    }
    private MwentTableDisplay() {}
}
