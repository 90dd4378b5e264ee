// Stand-in for Minecraft (net.minecraft): a discovered pack: location, metadata from pack.mcmeta, selection settings, opener.
package net.minecraft.server.packs.repository;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.minecraft.network.chat.Component;
import net.minecraft.server.packs.PackLocationInfo;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackSelectionConfig;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.IoSupplier;

public class Pack {
    public enum Position { TOP, BOTTOM }
    public interface ResourcesSupplier {
        PackResources openPrimary(PackLocationInfo location);
        PackResources openFull(PackLocationInfo location, Metadata metadata);
    }
    /**
     * Only the description and format are kept, while Minecraft's metadata also holds feature
     * flags and overlays, so openFull here applies no overlays.
     */
    public record Metadata(Component description, int packFormat) {}
    private final PackLocationInfo location;
    private final ResourcesSupplier resources;
    private final Metadata metadata;
    private final PackSelectionConfig selectionConfig;
    public Pack(PackLocationInfo location, ResourcesSupplier resources, Metadata metadata, PackSelectionConfig selectionConfig) { this.location = location; this.resources = resources; this.metadata = metadata; this.selectionConfig = selectionConfig; }
    /** The pack, or null when its pack.mcmeta is missing or unreadable. */
    public static Pack readMetaAndCreate(PackLocationInfo location, ResourcesSupplier resources, PackType type, PackSelectionConfig config) {
        // The type argument is ignored and the pack format is not checked, unlike Minecraft, which
        // uses the type to judge whether the pack fits the game version.
        Metadata metadata = readPackMetadata(location, resources);
        return metadata == null ? null : new Pack(location, resources, metadata, config);
    }
    public static Metadata readPackMetadata(PackLocationInfo location, ResourcesSupplier resources) {
        try (PackResources pack = resources.openPrimary(location)) {
            IoSupplier<java.io.InputStream> meta = pack.getRootResource("pack.mcmeta");
            if (meta == null) return null;
            JsonObject root;
            try (var in = new InputStreamReader(meta.get(), StandardCharsets.UTF_8)) { root = JsonParser.parseReader(in).getAsJsonObject().getAsJsonObject("pack"); }
            return new Metadata(root.has("description") ? Component.fromJson(root.get("description")) : Component.empty(), root.get("pack_format").getAsInt());
        } catch (Exception e) {
            System.err.println("Failed to read pack " + location.id() + " metadata: " + e);
            return null;
        }
    }
    public String getId() { return location.id(); }
    public PackLocationInfo location() { return location; }
    public Component getTitle() { return location.title(); }
    public Component getDescription() { return metadata.description(); }
    public PackSource getPackSource() { return location.source(); }
    public PackSelectionConfig selectionConfig() { return selectionConfig; }
    public boolean isRequired() { return selectionConfig.required(); }
    public boolean isFixedPosition() { return selectionConfig.fixedPosition(); }
    public Position getDefaultPosition() { return selectionConfig.defaultPosition(); }
    public PackResources open() { return resources.openFull(location, metadata); }
}
