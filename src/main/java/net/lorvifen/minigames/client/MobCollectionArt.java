/*
 * Supplies collection-screen card art: live card renders for cards with a machine appearance or
 * custom definition, and item-texture prints for the rest. Unowned prints are turned into darkened
 * grayscale textures, built once per texture name and kept in a 64-entry least-recently-used cache
 * that clear() empties. Item textures come either straight from the resource pack or by following
 * the item model's base texture, and spell cards get a spell icon stamped onto a dark panel.
 * PRINTS links a card's appearance to its item entry so some entities can be drawn from their
 * print instead of a model.
 */
package net.lorvifen.minigames.client;

import com.google.gson.JsonParser;
import com.mojang.blaze3d.platform.NativeImage;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.lorvifen.minigames.Minigames;
import net.lorvifen.minigames.engine.MobRowEffects;
import net.lorvifen.minigames.item.MinigameItems;
import net.lorvifen.minigames.model.GameDocument;
import net.lorvifen.minigames.model.MobCards;
import net.lorvifen.minigames.model.MobCustomCards;
import net.lorvifen.minigames.model.MobIronSpells;
import net.lorvifen.minigames.model.MobMachineAppearance;
import net.lorvifen.minigames.model.MobOptionalDecks;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ResourceManager;

final class MobCollectionArt {
    /**
     * Access-ordered, so the first key in iteration is the least recently used grayscale texture
     * and is the one evicted.
     */
    private static final Map<String, Identifier> GRAY = new LinkedHashMap<>(64, .75F, true);
    private static final Map<String, MinigameItems.Entry> PRINTS = new HashMap<>();
    static { for (MinigameItems.Entry e : MinigameItems.CARDS)
        PRINTS.put(appearance(e.card()), e); }
    private static String appearance(MobCards.Card c) {
        return c.entity() + "|" + c.properties() + "|" + c.faction();
    }
    // Entities drawn from their printed item art instead of a live model.
    private static final Set<String> PROCEDURAL = Set.of(
        "mowziesmobs:umvuthana", "mowziesmobs:umvuthana_raptor",
        "mowziesmobs:umvuthana_crane", "mowziesmobs:naga",
        "cataclysm:the_harbinger");
    /**
     * True only for cards without a model whose entity is in PROCEDURAL and that have a matching
     * print entry.
     */
    static boolean frozen(MobCards.Card c) {
        return c.model() == null && PROCEDURAL.contains(c.entity())
            && PRINTS.containsKey(appearance(c));
    }
    /**
     * Draws as owned so the print keeps its colors.
     */
    static void frozen(GuiGraphicsExtractor g, MobCards.Card c, int x, int y, int w, int h) {
        draw(g, PRINTS.get(appearance(c)), x, y, w, h, true);
    }
    /**
     * Releases every cached gray texture from the texture manager before forgetting it, so no GPU
     * texture is left registered.
     */
    static void clear() {
        TextureManager manager = Minecraft.getInstance().getTextureManager();
        GRAY.values().forEach(manager::release);
        GRAY.clear();
    }

    /**
     * Needs the card to be available as a custom card and, when the entry names a mod, that mod to
     * be loaded.
     */
    static boolean available(MinigameItems.Entry e) {
        return MobCustomCards.available(e.card().id()) && (
            e.mod().isEmpty() || Minigames.loaded.test(e.mod()));
    }

    // Cards of the optional deck that contains c, or just c.
    static List<MobCards.Card> definitions(MobCards.Card c) {
        return MobOptionalDecks.ALL.stream().filter(p -> p.cards().contains(c))
            .findFirst().map(MobOptionalDecks.Preset::cards).orElse(List.of(c));
    }

    /**
     * Prefers the direct item texture; if absent, reads textures.base from the item model JSON and
     * loads that texture instead.
     */
    private static NativeImage image(MinigameItems.Entry entry, String base, Identifier resource)
        throws IOException {
        ResourceManager manager = Minecraft.getInstance().getResourceManager();
        if (manager.getResource(resource).isPresent())
            try (InputStream input = manager.open(resource)) { return NativeImage.read(input); }
        Identifier model = Identifier.parse("lorvifen_minigames:models/item/" + base + ".json");
        String texture;
        try (InputStream input = manager.open(model);
             InputStreamReader reader = new InputStreamReader(input, StandardCharsets.UTF_8)) {
            texture = JsonParser.parseReader(reader).getAsJsonObject()
                .getAsJsonObject("textures").get("base").getAsString();
        }
        Identifier id = Identifier.parse(texture);
        NativeImage result;
        try (InputStream input = manager.open(Identifier.fromNamespaceAndPath(
            id.getNamespace(), "textures/" + id.getPath() + ".png"))) {
            result = NativeImage.read(input);
        }
        // Non-spell cards return the texture untouched.
        MobIronSpells.Spell spell = MobIronSpells.find(entry.card().spell());
        if (spell == null) return result;
        Identifier icon = Identifier.parse("irons_spellbooks:textures/gui/spell_icons/"
            + spell.id() + ".png");
        // When the spell's own icon is missing, a vanilla item texture chosen by the spell school
        // stands in, with a default for unknown schools.
        if (manager.getResource(icon).isEmpty())
            icon = Identifier.parse("minecraft:textures/item/" + switch (spell.school()) {
                case "fire" -> "fire_charge";
                case "blood" -> "redstone";
                case "ice" -> "snowball";
                case "lightning" -> "amethyst_shard";
                case "arcane" -> "ender_pearl";
                case "holy" -> "glowstone_dust";
                case "nature" -> "slime_ball";
                case "evocation" -> "totem_of_undying";
                default -> "ender_eye";
            } + ".png");
        // Blanks a 37x41 area (x 13..49, y 14..54) in dark gray as the backdrop for the icon.
        for (int y = 14; y < 55; y++)
            for (int x = 13; x < 50; x++) result.setPixelABGR(x, y, 0xff242424);
        try (InputStream input = manager.open(icon); NativeImage art = NativeImage.read(input)) {
            // Samples the icon by nearest neighbor into 24x24 pixels at offset (20, 23), whatever
            // its source size.
            for (int y = 0; y < 24; y++) for (int x = 0; x < 24; x++) {
                int rgba = PortImages.abgr(art, x * art.getWidth() / 24, y * art.getHeight() / 24);
                // Only pixels with alpha above 128 are copied, so transparent icon edges keep the
                // dark backdrop.
                if (rgba >>> 24 > 128) result.setPixelABGR(20 + x, 23 + y, rgba);
            }
        }
        return result;
    }
    static void draw(GuiGraphicsExtractor g, MinigameItems.Entry entry,
        int x, int y, int w, int h, boolean owned) {
        // Cards with a machine appearance or custom definition skip print art and are rendered
        // live below.
        if (!MobMachineAppearance.has(entry.card())
            && !MobCustomCards.custom(entry.card().id())) {
            // Owned spell cards, field-effect cards and clear_field cards are rendered live with
            // their deck group and power 0.
            if (owned && (!entry.card().spell().isEmpty() || MobRowEffects.field(
                entry.card().effect()) || entry.card().effect().equals("clear_field"))) {
                GameDocument d = GameDocument.preset("mob_battle");
                d.mobBattle.cards = definitions(entry.card());
                MobBattleRenderer.card(g, d, entry.card().id(), 0, false, x, y, w, h, entry.animated());
                return;
            }
            // Animated entries share the texture of their base key.
            String base = entry.key().replaceFirst("_animated$", "");
            Identifier resource = Identifier.parse("lorvifen_minigames:textures/item/" + base + ".png");
            if (!owned) try {
                Identifier gray = GRAY.get(base);
                if (gray == null) {
                    Minecraft mc = Minecraft.getInstance(); NativeImage image = image(entry, base, resource);
                    for (int py = 0; py < image.getHeight(); py++) for (int px = 0; px < image.getWidth(); px++) {
                        int rgba = PortImages.abgr(image, px, py);
                        // Luma with weights 77/150/29 (sum 256) shifted down by 8, then scaled by
                        // 3/4; white 255 becomes 255, then 191, so unowned art looks dimmed.
                        int value = ((rgba & 255) * 77 + ((rgba >>> 8) & 255) * 150
                            + ((rgba >>> 16) & 255) * 29 >>> 8) * 3 / 4;
                        // Alpha is kept and the same value goes to all three color channels.
                        image.setPixelABGR(px, py, rgba & 0xff000000 | value | value << 8 | value << 16);
                    }
                    // At 64 cached textures the least recently used one is released before the new
                    // one is registered, capping the cache size.
                    if (GRAY.size() >= 64) {
                        g.nextStratum();
                        String first = GRAY.keySet().iterator().next();
                        mc.getTextureManager().release(GRAY.remove(first));
                    } gray = PortImages.register("mwent_collection",
                        new DynamicTexture(() -> "lorvifen_minigames", image));
                    GRAY.put(base, gray);
                }
                resource = gray;
            } catch (IOException | RuntimeException ex) {
                Minigames.LOG.debug("Missing collection art {}", base, ex);
            }
            // Blits the 41x60 card region at (11, 2) of the 64x64 item texture, stretched to the
            // target box.
            g.nextStratum(); PortGui.blit(g, resource, x, y, w, h, 11, 2, 41, 60, 64, 64); g.nextStratum(); return;
        }
        MobCards.Card c = entry.card();
        GameDocument d = GameDocument.preset("mob_battle");
        d.mobBattle.cards = List.of(c);
        MobBattleRenderer.card(g, d, c.id(), c.power(), false, x, y, w, h, entry.animated());
        // Unowned live-rendered cards are covered with a translucent dark layer instead of being
        // grayed.
        if (!owned) g.fill(x, y, x + w, y + h, 0x990c1018);
    }
    private MobCollectionArt() {}
}
