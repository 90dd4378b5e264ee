/*
 * Reads NPC card templates from the optional lorvifen_npc mod, entirely through reflection, and
 * turns each one into a display-only projection. available() probes for that mod and the two entry
 * points. list() fetches every template id and reads each one, quietly dropping any that fail.
 * read() loads one blueprint, keeps only its appearance settings, forces a fixed, passive and
 * unnamed stance, and copies the equipment slots that are filled. It then rejects results that are
 * too large and returns the id, display name, settings JSON and equipment text together.
 */
package net.lorvifen.minigames.runtime;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.lorvifen.minigames.Minigames;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.EquipmentSlot;

/** Cross-authority DNPC boundary; DNPC owns template parsing. */
public final class DnpcCardTemplates {
    /**
     * Whitelist of settings keys carried into a projection. Any other key in the source template
     * is dropped, so behaviour settings cannot leak into a card.
     */
    private static final Set<String> VISUAL = Set.of("modelKind", "modelProfile", "nativeEntityModel", "entityVisualNbt", "nativeAppearance",
            "entityType", "species", "texture", "slim", "scale", "partScales", "customHitbox", "hitboxWidth", "hitboxHeight", "hitboxDepth",
            "hitboxEye", "useDefaultPoses", "motionBindings", "geometry", "animation", "idleClip", "walkClip", "attackClip", "hurtClip",
            "deathClip", "sleepClip", "sprintClip", "workClip", "restClip", "interactClip");

    /**
     * settings holds a JSON object string, and equipment holds the text form of a CompoundTag
     * keyed by slot name.
     */
    public record Projection(String id, String name, String settings, String equipment) {
    }

    /**
     * Checks both reflective methods up front, so later reflective calls fail only on per-template
     * problems. LinkageError is caught as well, because the classes may exist but fail to link.
     */
    public static boolean available() {
        if (!Minigames.loaded.test("lorvifen_npc")) return false;
        try {
            Class.forName("net.lorvifen.npc.NpcTemplates").getMethod("loadBlueprint", MinecraftServer.class, String.class);
            Class.forName("net.lorvifen.npc.NpcSettings").getMethod("fromJson", String.class);
            return true;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError missing) {
            return false;
        }
    }

    @SuppressWarnings("unchecked")
    public static List<Projection> list(MinecraftServer server) {
        if (!available()) return List.of();
        ArrayList<Projection> out = new ArrayList<>();
        try {
            // The cast is unchecked and elements are used only through toString(), so each id is
            // converted to text before read() is called.
            List<String> ids = (List<String>) Class.forName("net.lorvifen.npc.NpcTemplates").getMethod("list", MinecraftServer.class).invoke(null, server);
            for (Object id : ids) {
                try {
                    // One bad template is logged at debug level and skipped, so the remaining
                    // templates are still listed.
                    out.add(read(server, id.toString()));
                } catch (ReflectiveOperationException | RuntimeException | LinkageError invalid) {
                    Minigames.LOG.debug("Skipping unavailable DNPC card template {}", id);
                }
            }
        } catch (ReflectiveOperationException | RuntimeException | LinkageError unavailable) {
            return List.of();
        }
        // Returns an immutable copy, and an empty list whenever the template listing itself fails.
        return List.copyOf(out);
    }

    public static Projection read(MinecraftServer server, String id) throws ReflectiveOperationException {
        // The id must be 1 to 64 letters, digits, underscores or hyphens. Every rejection in this
        // method throws the same "card_template_unavailable" message.
        if (!available() || id == null || !id.matches("[a-zA-Z0-9_-]{1,64}")) {
            throw new IllegalArgumentException("card_template_unavailable");
        }
        Object blueprint = Class.forName("net.lorvifen.npc.NpcTemplates").getMethod("loadBlueprint", MinecraftServer.class, String.class)
                .invoke(null, server, id);
        // The blueprint is usable only when its complete() method returns true.
        if (!(boolean) blueprint.getClass().getMethod("complete").invoke(blueprint)) {
            throw new IllegalArgumentException("card_template_unavailable");
        }
        Object settings = blueprint.getClass().getMethod("settings").invoke(blueprint);
        String json = (String) settings.getClass().getMethod("toJson").invoke(settings);
        JsonObject source = JsonParser.parseString(json).getAsJsonObject();
        JsonObject visual = new JsonObject();
        // Values are deep-copied, so the projection shares no JSON nodes with the parsed source.
        for (String key : VISUAL) if (source.has(key)) visual.add(key, source.get(key).deepCopy());
        // These keys are not in VISUAL, so they never clash with copied values. They always
        // override the template with a hidden name, a fixed standing pose and passive behaviour.
        visual.addProperty("name", "");
        visual.addProperty("showName", false);
        visual.addProperty("fixedPosition", true);
        visual.addProperty("mode", "STAND");
        visual.addProperty("aggression", "PASSIVE");
        visual.addProperty("lookAtPlayers", false);

        CompoundTag equipment = (CompoundTag) blueprint.getClass().getMethod("equipment").invoke(blueprint);
        CompoundTag slots = new CompoundTag();
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            // getCompoundOrEmpty yields an empty tag for an absent slot, so only slots that hold
            // data are copied.
            CompoundTag data = equipment.getCompoundOrEmpty(slot.getName());
            if (!data.isEmpty()) slots.put(slot.getName(), data.copy());
        }
        String body = visual.toString();
        String gear = slots.toString();
        // Caps the settings text at 30,000 characters and the equipment text at 12,000.
        if (body.length() > 30_000 || gear.length() > 12_000) {
            throw new IllegalArgumentException("card_template_unavailable");
        }
        // The display name comes from the template's "name" setting, and falls back to the id when
        // that setting is missing.
        return new Projection(id, source.has("name") ? source.get("name").getAsString() : id, body, gear);
    }

    private DnpcCardTemplates() {
    }
}
