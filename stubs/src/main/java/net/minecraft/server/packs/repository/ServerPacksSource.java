// Stand-in for Minecraft (net.minecraft): the server data pack source; its vanilla pack is the class path's data folder.
package net.minecraft.server.packs.repository;

import java.util.Optional;

import net.minecraft.network.chat.Component;
import net.minecraft.server.packs.PackLocationInfo;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackSelectionConfig;
import net.minecraft.server.packs.VanillaPackResources;

public class ServerPacksSource extends BuiltInPackSource {
    @Override protected Pack createVanillaPack() {
        // Only the vanilla pack is offered, with a fixed format of 1, while Minecraft's source
        // also offers its built-in feature packs.
        PackLocationInfo info = new PackLocationInfo("vanilla", Component.translatableWithFallback("dataPack.vanilla.name", "Default"), PackSource.BUILT_IN, Optional.of(KnownPack.vanilla("core")));
        return new Pack(info, new Pack.ResourcesSupplier() {
            @Override public PackResources openPrimary(PackLocationInfo location) { return new VanillaPackResources(location); }
            @Override public PackResources openFull(PackLocationInfo location, Pack.Metadata metadata) { return openPrimary(location); }
        }, new Pack.Metadata(Component.translatableWithFallback("dataPack.vanilla.description", "The default data for Minecraft"), 1), new PackSelectionConfig(true, Pack.Position.BOTTOM, true));
    }
}
