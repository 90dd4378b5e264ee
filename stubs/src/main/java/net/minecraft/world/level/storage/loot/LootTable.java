// Stand-in for Minecraft (net.minecraft): a loot table read from its JSON: pools of item entries (conditions and functions are not simulated).
package net.minecraft.world.level.storage.loot;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;

public class LootTable {
    public static final LootTable EMPTY = new LootTable(new JsonObject());
    private final JsonObject json;
    private LootTable(JsonObject json) { this.json = json; }

    /** The table data/NS/loot_table/PATH.json of the data packs; EMPTY when there is none. */
    public static LootTable load(ResourceManager resources, Identifier id) {
        var resource = resources.getResource(id.withPath("loot_table/" + id.getPath() + ".json"));
        if (resource.isEmpty()) return EMPTY;
        try (Reader in = resource.get().openAsReader()) { return new LootTable(JsonParser.parseReader(in).getAsJsonObject()); }
        catch (IOException | RuntimeException e) { System.err.println("Couldn't read loot table " + id + ": " + e); return EMPTY; }
    }

    /** Each pool rolls "rolls" times (a number); a roll gives one of its minecraft:item entries, chosen by weight. */
    public List<ItemStack> getRandomItems(RandomSource random) {
        List<ItemStack> drops = new ArrayList<>();
        if (!json.has("pools")) return drops;
        for (JsonElement p : json.getAsJsonArray("pools")) {
            JsonObject pool = p.getAsJsonObject();
            List<JsonObject> entries = new ArrayList<>();
            int total = 0;
            for (JsonElement e : pool.getAsJsonArray("entries")) if (e.getAsJsonObject().get("type").getAsString().equals("minecraft:item")) { entries.add(e.getAsJsonObject()); total += weight(e.getAsJsonObject()); }
            for (int roll = pool.has("rolls") ? pool.get("rolls").getAsInt() : 1; roll > 0 && total > 0; roll--) {
                int pick = random.nextInt(total);
                for (JsonObject entry : entries) if ((pick -= weight(entry)) < 0) { drops.add(new ItemStack(BuiltInRegistries.ITEM.getValue(Identifier.parse(entry.get("name").getAsString())))); break; }
            }
        }
        return drops;
    }

    private static int weight(JsonObject entry) { return entry.has("weight") ? entry.get("weight").getAsInt() : 1; }
}
