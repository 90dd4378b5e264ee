// Stand-in for Minecraft (net.minecraft): loads one data-driven registry from the selected packs' JSON files; entries from packs nobody knows are experimental.
package net.minecraft.resources;

import java.io.Reader;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.mojang.serialization.Codec;
import com.mojang.serialization.JsonOps;
import com.mojang.serialization.Lifecycle;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.RegistrationInfo;
import net.minecraft.core.Registry;
import net.minecraft.server.packs.repository.KnownPack;
import net.minecraft.server.packs.resources.ResourceManager;

public class ResourceManagerRegistryLoadTask<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final Codec<T> codec;
    private final Registry<T> registry;
    private final Function<Optional<KnownPack>, RegistrationInfo> registrationInfoCache;
    public ResourceManagerRegistryLoadTask(ResourceKey<? extends Registry<T>> key, Codec<T> codec) {
        this.key = key;
        this.codec = codec;
        this.registry = new Registry<>(key, null);
        Map<Optional<KnownPack>, RegistrationInfo> known = new HashMap<>();
        registrationInfoCache = pack -> known.computeIfAbsent(pack, p -> new RegistrationInfo(p, p.isPresent() ? Lifecycle.stable() : Lifecycle.experimental()));
    }
    public Registry<T> registry() { return registry; }
    /** Reads every file of the registry folder; a file that does not parse is reported and skipped. */
    public Registry<T> load(ResourceManager resources, HolderLookup.Provider lookup) {
        FileToIdConverter converter = FileToIdConverter.registry(key);
        RegistryOps<JsonElement> ops = RegistryOps.create(JsonOps.INSTANCE, lookup);
        converter.listMatchingResources(resources).forEach((file, resource) -> {
            Identifier id = converter.fileToId(file);
            try (Reader reader = resource.openAsReader()) {
                T value = codec.parse(ops, JsonParser.parseReader(reader)).getOrThrow();
                registry.register(ResourceKey.create(key, id), value, registrationInfoCache.apply(resource.knownPackInfo()));
            } catch (Exception e) {
                // A bad file is only printed and skipped here; Minecraft collects such errors and
                // fails the registry load.
                System.err.println("Failed to parse " + file + " from pack " + resource.sourcePackId() + ": " + e);
            }
        });
        return registry;
    }
}
