// Stand-in for NeoForge (net.neoforged), not served: loads the global loot modifiers data/neoforge/loot_modifiers/global_loot_modifiers.json lists and runs them on every loot table roll.
package net.neoforged.neoforge.common.loot;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.serialization.JsonOps;
import com.mojang.serialization.MapCodec;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.LootContext;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

/**
 * Holds the decoded modifiers in a volatile list that load replaces whole and apply runs in listed
 * order. Unlike NeoForge, which merges the global_loot_modifiers.json of every pack and honours
 * its replace flag, load reads only the topmost pack's list.
 */
public final class LootModifierManager {
    private static volatile List<IGlobalLootModifier> modifiers = List.of();

    /** Reads the listed modifiers, each decoded with the serializer its "type" names. */
    public static void load(ResourceManager resources) {
        List<IGlobalLootModifier> loaded = new ArrayList<>();
        Resource list = resources.getResource(Identifier.fromNamespaceAndPath("neoforge", "loot_modifiers/global_loot_modifiers.json")).orElse(null);
        if (list != null) for (JsonElement entry : read(list).getAsJsonArray("entries")) {
            Identifier id = Identifier.parse(entry.getAsString());
            JsonObject json = read(resources.getResource(id.withPath("loot_modifiers/" + id.getPath() + ".json")).orElseThrow(() -> new IllegalStateException("no loot modifier " + id)));
            MapCodec<? extends IGlobalLootModifier> codec = NeoForgeRegistries.GLOBAL_LOOT_MODIFIER_SERIALIZERS.getValue(Identifier.parse(json.get("type").getAsString()));
            if (codec == null) throw new IllegalStateException("loot modifier " + id + ": unknown type " + json.get("type"));
            loaded.add(codec.codec().parse(JsonOps.INSTANCE, json).getOrThrow());
        }
        modifiers = List.copyOf(loaded);
    }

    /** The drops of one roll after every modifier, in the listed order. */
    public static ObjectArrayList<ItemStack> apply(ObjectArrayList<ItemStack> drops, LootContext context) {
        for (IGlobalLootModifier modifier : modifiers) drops = modifier.apply(drops, context);
        return drops;
    }

    private static JsonObject read(Resource resource) {
        try (Reader in = resource.openAsReader()) { return JsonParser.parseReader(in).getAsJsonObject(); }
        catch (IOException e) { throw new java.io.UncheckedIOException(e); }
    }
    private LootModifierManager() {}
}
