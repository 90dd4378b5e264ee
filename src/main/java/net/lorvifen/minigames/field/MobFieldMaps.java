/*
 * Loads ten themes from a bundled JSON resource once, at class initialisation, and builds a Field
 * as a flat list of block boxes: ground tiles, a centre divider, unit pads for both sides,
 * landmarks at fixed sites and edge posts. Every random value comes from one Random seeded in
 * create and drawn in a fixed order, so the same seed and mode give the same field; fixed mode
 * draws nothing. A nested Builder shapes each landmark in local coordinates, then rotates and
 * scales it into place and drops pieces that overlap a deployment area.
 */
package net.lorvifen.minigames.field;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/** Built-in battlefield themes and deterministic partition-aware field placement. */
public final class MobFieldMaps {
    /**
     * ground needs at least three entries and components at least one, since create indexes them;
     * every component id must be a case in Builder.component or building throws.
     */
    public record Theme(String id, List<String> ground, String foundation, String surface, String edge,
        String path, String accent, String wood, String leaves, String fluid, List<String> components) {}
    /**
     * x, y, z is the minimum corner and sx, sy, sz the size; rotation counts quarter turns.
     */
    public record Piece(String block, float x, float y, float z, float sx, float sy, float sz, int rotation, boolean fluid) {}
    /**
     * x and z place the component's local origin; rotation is 0 to 3 quarter turns.
     */
    public record Landmark(String component, float x, float z, int rotation, float scale) {}
    public record Field(String theme, long seed, boolean randomized, List<Piece> pieces, List<Landmark> landmarks) {}

    private record Catalog(List<Theme> themes) {}
    /**
     * Loaded during class initialisation; a load failure surfaces as ExceptionInInitializerError
     * and leaves the class unusable.
     */
    private static final List<Theme> THEMES = load();
    public static List<Theme> themes() { return THEMES; }
    public static Theme theme(String id) {
        // An unknown id silently falls back to the first theme; valid tells the two cases apart.
        return THEMES.stream().filter(t -> t.id.equals(id)).findFirst().orElse(THEMES.get(0));
    }
    public static boolean valid(String id) { return THEMES.stream().anyMatch(t -> t.id.equals(id)); }

    private static List<Theme> load() {
        try (InputStream in = MobFieldMaps.class.getResourceAsStream("/lorvifen_minigames/fields/themes.json")) {
            if (in == null) throw new IOException("Missing battlefield themes");
            List<Theme> themes = new Gson().fromJson(new InputStreamReader(in, StandardCharsets.UTF_8), Catalog.class).themes;
            if (themes.size() != 10 || themes.stream().map(Theme::id).distinct().count() != 10)
                throw new IOException("Expected ten distinct battlefield themes");
            return List.copyOf(themes);
        } catch (IOException e) { throw new ExceptionInInitializerError(e); }
    }

    public static Field create(String id, boolean randomized, long seed) {
        Theme theme = theme(id);
        // Fixed mode always uses seed 0 so every fixed field is identical.
        long effective = randomized ? seed : 0L;
        Random random = new Random(effective);
        List<Piece> pieces = new ArrayList<>();
        List<Landmark> landmarks = new ArrayList<>();
        Builder b = new Builder(theme, pieces);
        // Noise offsets; fixed mode uses 3 and 7 and consumes no random values, while randomized
        // mode draws these two first, before any landmark draws.
        double ox = randomized ? random.nextDouble() * 24 : 3;
        double oz = randomized ? random.nextDouble() * 24 : 7;

        for (int x = -12; x < 12; x++) for (int z = -11; z < 11; z++) {
            // Cuts the corners: x in -12, -11, 10, 11 together with z in -11, -10, 9, 10 skips a 2
            // by 2 block of cells at each corner, 16 in all.
            if (Math.abs(x + .5) > 10 && Math.abs(z + .5) > 9) continue;
            boolean border = x == -12 || x == 11 || z == -11 || z == 10;
            // Three waves sum to between -3 and 3; above 0.7 picks ground 0, below -0.7 ground 2,
            // otherwise ground 1.
            double n = Math.sin((x + ox) * .43) + Math.cos((z + oz) * .39) + Math.sin((x + z) * .21);
            String ground = theme.ground.get(n > .7 ? 0 : n < -.7 ? 2 : 1);
            // Path rows at z -4, -1, 0 and 4 override the noise, though border cells still take
            // the edge block below.
            if (Math.abs(x) < 10 && (Math.abs(z) == 4 || z == -1 || z == 0)) ground = theme.path;
            b.box(theme.foundation, x, -1.65f, z, 1, .8f, 1);
            b.box(border ? theme.edge : ground, x, -1f, z, 1, 1, 1);
        }

        // Centre divider: a fluid channel when the theme has a fluid, otherwise a flat accent strip.
        for (int x = -9; x < 9; x++) {
            // A blank fluid name counts as none; the fluid piece has zero height and is flagged as
            // fluid.
            if (theme.fluid != null && !theme.fluid.isBlank()) {
                b.box(theme.edge, x, -.03f, -.65f, 1, .1f, 1.3f);
                pieces.add(new Piece(theme.fluid, x, .08f, -.55f, 1, 0, 1.1f, 0, true));
            } else b.box(theme.accent, x, 0, -.45f, 1, .08f, .9f);
        }
        for (int x : new int[]{-7, -1, 5}) b.box(theme.path, x, .1f, -.75f, 1.6f, .12f, 1.5f);

        // Unit pads for both sides, two rows each.
        for (boolean far : new boolean[]{false, true}) for (int y = 0; y < 2; y++)
            for (int x = 0; x < MobFieldLayout.SLOTS; x++) {
            float cx = MobFieldLayout.slotX(x), cz = MobFieldLayout.rowZ(y, far);
            float w = MobFieldLayout.PAD_WIDTH, d = MobFieldLayout.PAD_DEPTH;
            b.box(theme.edge, cx - w / 2, .015f, cz - d / 2, w, .16f, d);
            b.box(theme.surface, cx - w / 2 + .1f, .175f, cz - d / 2 + .1f, w - .2f, .065f, d - .2f);
            // Small marker strip on the pad edge facing the centre line.
            b.box(far ? theme.accent : theme.path, cx - .25f, .241f, cz + (far ? 1 : -1) * (d / 2 - .23f) - .05f, .5f, .025f, .1f);
        }

        // Nine sites outside the pad area: beyond x ±9.25, or at z -9.3 behind the far rows.
        float[][] sites = {{-10.8f,-7.5f},{10.8f,-7.5f},{-10.8f,0},{10.8f,0},{-7.7f,-9.3f},{0,-9.3f},{7.7f,-9.3f},{-10.8f,7.7f},{10.8f,7.7f}};
        for (int i = 0; i < sites.length; i++) {
            // Fixed mode cycles components and rotations by site index; randomized mode draws
            // component, x jitter, z jitter, rotation and scale in that order, so reordering these
            // calls changes every seeded field.
            String component = theme.components.get(randomized ? random.nextInt(theme.components.size()) : i % theme.components.size());
            float x = sites[i][0] + (randomized ? (random.nextFloat() - .5f) * .35f : 0);
            float z = sites[i][1] + (randomized ? (random.nextFloat() - .5f) * .35f : 0);
            int rot = randomized ? random.nextInt(4) : i % 4;
            float scale = randomized ? .8f + random.nextFloat() * .35f : 1;
            Landmark landmark = new Landmark(component, x, z, rot, scale);
            landmarks.add(landmark);
            // The landmark is listed even if every one of its pieces is dropped below.
            b.landmark(landmark);
        }

        // Posts along the near edge of the field.
        for (int x = -8; x <= 8; x += 4) {
            b.box(theme.edge, x - .7f, 0, 9, .9f, .3f, .9f);
            b.box(theme.accent, x - .5f, .3f, 9.2f, .5f, .15f, .5f);
        }
        return new Field(theme.id, effective, randomized, List.copyOf(pieces), List.copyOf(landmarks));
    }

    /**
     * Appends boxes to the caller's list; landmark uses a throwaway Builder to collect a
     * component's local pieces before placing them.
     */
    private static final class Builder {
        final Theme theme; final List<Piece> pieces;
        Builder(Theme theme, List<Piece> pieces) { this.theme = theme; this.pieces = pieces; }
        void box(String block, float x, float y, float z, float sx, float sy, float sz) {
            pieces.add(new Piece(block, x, y, z, sx, sy, sz, 0, false));
        }
        void landmark(Landmark m) {
            List<Piece> local = new ArrayList<>();
            new Builder(theme, local).component(m.component);
            for (Piece p : local) {
                float cx = p.x + p.sx / 2, cz = p.z + p.sz / 2;
                // Each quarter turn maps the piece centre (cx, cz) to (-cz, cx); centre (0.5, 0)
                // with rotation 1 becomes (0, 0.5).
                for (int i = 0; i < m.rotation; i++) { float t = cx; cx = -cz; cz = t; }
                // Odd rotations swap the footprint's x and z sizes; scale then applies both to
                // sizes and to the centre's offset from the landmark origin.
                float sx = (m.rotation % 2 == 0 ? p.sx : p.sz) * m.scale;
                float sz = (m.rotation % 2 == 0 ? p.sz : p.sx) * m.scale;
                float x = m.x + cx * m.scale - sx / 2, z = m.z + cz * m.scale - sz / 2;
                // Skip pieces that would overlap either deployment area.
                if (x < 9.25f && x + sx > -9.25f
                    && ((z < 7.35f && z + sz > .65f) || (z < -.65f && z + sz > -7.35f))) continue;
                pieces.add(new Piece(p.block, x, p.y * m.scale, z, sx, p.sy * m.scale, sz, m.rotation, false));
            }
        }
        /**
         * Shapes sit near the local origin with y 0 at the base; ids sharing a case share a shape
         * and differ only through theme blocks, except tower, which gets a taller shaft.
         */
        void component(String id) {
            switch (id) {
                case "oak", "cherry" -> {
                    box(theme.wood, -.3f, 0, -.3f, .6f, 2.5f, .6f);
                    box(theme.leaves, -1.05f, 2, -.9f, 2.1f, 1.1f, 1.8f);
                    box(theme.leaves, -.7f, 3, -.65f, 1.4f, .65f, 1.3f);
                    box("minecraft:lantern", .35f, .1f, .3f, .6f, .6f, .6f);
                }
                case "pine" -> { box(theme.wood, -.25f, 0, -.25f, .5f, 3, .5f);
                    for (int i = 0; i < 3; i++) { float w = 1.9f - i * .45f; box(theme.leaves, -w / 2, 1.1f + i * .8f, -w / 2, w, .9f, w); }}
                case "palm" -> { box(theme.wood, -.2f, 0, -.2f, .4f, 2.8f, .4f);
                    box(theme.leaves, -1.15f, 2.7f, -.35f, 2.3f, .45f, .7f); box(theme.leaves, -.35f, 2.65f, -1.15f, .7f, .45f, 2.3f); }
                case "boulder", "snowbank" -> { box(theme.edge, -.8f, 0, -.65f, 1.6f, .8f, 1.3f);
                    box(theme.ground.get(0), -.55f, .8f, -.45f, 1.1f, .55f, .9f); box(theme.accent, .3f, 0, .4f, .55f, .35f, .55f); }
                case "arch" -> { box(theme.edge, -1.05f, 0, -.35f, .55f, 2.6f, .7f); box(theme.edge, .5f, 0, -.35f, .55f, 2.6f, .7f);
                    box(theme.accent, -1.1f, 2.6f, -.4f, 2.2f, .6f, .8f); }
                case "pillar", "tower" -> { box(theme.edge, -.7f, 0, -.7f, 1.4f, .4f, 1.4f);
                    box(theme.foundation, -.45f, .4f, -.45f, .9f, id.equals("tower") ? 2.7f : 1.9f, .9f);
                    box(theme.accent, -.6f, 2.3f, -.6f, 1.2f, .35f, 1.2f); box("minecraft:lantern", -.3f, 2.65f, -.3f, .6f, .6f, .6f); }
                case "crystal", "ice_spire" -> { box(theme.edge, -.65f, 0, -.65f, 1.3f, .5f, 1.3f); box(theme.accent, -.3f, .5f, -.35f, .6f, 2.5f, .7f);
                    box(theme.accent, .35f, .3f, .05f, .5f, 1.4f, .55f); }
                case "vent" -> { box(theme.edge, -.8f, 0, -.8f, 1.6f, .6f, 1.6f); box("minecraft:magma_block", -.45f, .6f, -.45f, .9f, .3f, .9f);
                    box(theme.foundation, -.7f, .6f, -.7f, .4f, 1.5f, .4f); }
                case "sculk" -> { box("minecraft:sculk", -.9f, 0, -.7f, 1.8f, .4f, 1.4f); box("minecraft:sculk_catalyst", -.4f, .4f, -.4f, .8f, .8f, .8f);
                    box("minecraft:sculk_sensor", .45f, .4f, -.2f, .7f, .6f, .7f); }
                case "cargo" -> { box("minecraft:barrel", -.8f, 0, -.6f, .8f, .8f, .8f); box(theme.wood, .05f, 0, -.6f, 1, 1, 1);
                    box("minecraft:barrel", -.6f, .8f, -.5f, .7f, .7f, .7f); box("minecraft:lantern", .25f, 1, -.4f, .6f, .6f, .6f); }
                case "garden" -> { box(theme.edge, -.9f, 0, -.55f, 1.8f, .3f, 1.1f); box(theme.leaves, -.7f, .3f, -.4f, 1.4f, .6f, .8f);
                    box("minecraft:flowering_azalea", -.4f, .7f, -.3f, .8f, .7f, .6f); }
                default -> throw new IllegalArgumentException("Unknown field component: " + id);
            }
        }
    }

    private MobFieldMaps() {}
}
