// Stand-in for Minecraft (net.minecraft): a loot table read from its JSON: pools of item entries (conditions and functions are not simulated); each roll passes the loader's loot hook.
package net.minecraft.world.level.storage.loot;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.item.ItemStack;

public class LootTable {
    public static final LootTable EMPTY = new LootTable(null, new JsonObject());
    /** Where every roll's drops go before they are given: the loader's loot modification point (set by the host). */
    public static Modifier modifier = (table, context, drops) -> drops;
    public interface Modifier { List<ItemStack> modify(Holder<LootTable> table, LootContext context, List<ItemStack> drops); }
    private final Identifier id;
    private final JsonObject json;
    private LootTable(Identifier id, JsonObject json) { this.id = id; this.json = json; }

    /** The table data/NS/loot_table/PATH.json of the data packs, keyed id; vanilla's tables are not shipped, so a missing one rolls nothing of its own. */
    public static LootTable load(ResourceManager resources, Identifier id) {
        var resource = resources.getResource(id.withPath("loot_table/" + id.getPath() + ".json"));
        if (resource.isEmpty()) return new LootTable(id, new JsonObject());
        try (Reader in = resource.get().openAsReader()) { return new LootTable(id, JsonParser.parseReader(in).getAsJsonObject()); }
        catch (IOException | RuntimeException e) { System.err.println("Couldn't read loot table " + id + ": " + e); return EMPTY; }
    }

    /** Each pool rolls "rolls" times (a number); a roll gives one of its minecraft:item entries, chosen by weight; the drops then pass the modifier. */
    public List<ItemStack> getRandomItems(LootContext context) {
        List<ItemStack> drops = new ArrayList<>();
        var random = context.getRandom();
        if (json.has("pools")) for (JsonElement p : json.getAsJsonArray("pools")) {
            JsonObject pool = p.getAsJsonObject();
            List<JsonObject> entries = new ArrayList<>();
            int total = 0;
            for (JsonElement e : pool.getAsJsonArray("entries")) if (e.getAsJsonObject().get("type").getAsString().equals("minecraft:item")) { entries.add(e.getAsJsonObject()); total += weight(e.getAsJsonObject()); }
            for (int roll = pool.has("rolls") ? pool.get("rolls").getAsInt() : 1; roll > 0 && total > 0; roll--) {
                int pick = random.nextInt(total);
                for (JsonObject entry : entries) if ((pick -= weight(entry)) < 0) { drops.add(new ItemStack(BuiltInRegistries.ITEM.getValue(Identifier.parse(entry.get("name").getAsString())))); break; }
            }
        }
        return modifier.modify(id == null ? Holder.direct(this) : new Holder.Reference<>(ResourceKey.create(Registries.LOOT_TABLE, id), this), context, drops);
    }

    private static int weight(JsonObject entry) { return entry.has("weight") ? entry.get("weight").getAsInt() : 1; }
}
