/*
 * Adds configured card trades to the trade tables of each registered profession that has a table,
 * and of the wandering trader. install walks those tables once and rewrites each level's offer
 * array. append can also be called on a single list with the live configuration. Each added
 * Listing holds only a rule id, so the rule's settings are looked up again every time an offer is
 * generated.
 */
package net.lorvifen.minigames.runtime;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.lorvifen.minigames.acquisition.AcquisitionConfig;
import net.minecraft.class_1297;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1914;
import net.minecraft.class_2960;
import net.minecraft.class_3852;
import net.minecraft.class_3853;
import net.minecraft.class_5819;
import net.minecraft.class_7923;
import net.minecraft.class_9306;

public final class LegacyAcquisitionTrades {

    public record Listing(String rule) implements class_3853.class_1652 {
        public class_1914 method_7246(class_1297 trader, class_5819 random) {
            // A null result means no offer. It is returned when the rule is disabled at generation
            // time, when the drawn card stack is empty, or when the price is too high.
            if (!CardAcquisition.tradeEnabled(rule)) return null;
            AcquisitionConfig.Trade t = CardAcquisition.trade(rule);
            class_1799 result = CardAcquisition.draw(t.pool, t.count, random);
            if (result.method_7960()) return null;
            class_1792 currency = (class_1792) class_7923.field_41178.method_10223(class_2960.method_60654(t.currency));
            // The bound is price_max - price_min + 1 so that both ends can be drawn: with 3 and 5,
            // the price is 3, 4 or 5.
            int price = t.price_min + random.method_43048(t.price_max - t.price_min + 1);
            // A price above method_7914 of a single currency stack cannot be paid in one slot, so
            // the offer is dropped.
            if (price > new class_1799(currency).method_7914()) return null;
            return new class_1914(new class_9306(currency, price), result, t.max_uses, t.xp, t.price_multiplier);
        }
    }

    public static void install() {
        AcquisitionConfig cfg = CardAcquisition.configuration();
        for (class_3852 profession : class_7923.field_41195) {
            Int2ObjectMap<class_3853.class_1652[]> map = class_3853.field_17067.get(profession);
            if (map != null) update(map, class_7923.field_41195.method_10221(profession).toString(), cfg);
        }
        update(class_3853.field_17724, "minecraft:wandering_trader", cfg);
    }

    private static void update(Int2ObjectMap<class_3853.class_1652[]> map, String profession, AcquisitionConfig cfg) {
        // The wandering trader's table is filled for levels 1 and 2, and every profession's table
        // for levels 1 to 5.
        for (int level = 1; level <= (profession.equals("minecraft:wandering_trader") ? 2 : 5); level++) {
            // A level with no array yet starts from an empty one, so configured trades can create
            // new levels.
            ArrayList<class_3853.class_1652> list = new ArrayList<>(Arrays.asList(map.getOrDefault(level, new class_3853.class_1652[0])));
            append(list, profession, level, cfg);
            map.put(level, (class_3853.class_1652[]) list.toArray(class_3853.class_1652[]::new));
        }
    }

    public static void append(List<class_3853.class_1652> list, String profession, int level) {
        append(list, profession, level, CardAcquisition.configuration());
    }

    private static void append(List<class_3853.class_1652> list, String profession, int level, AcquisitionConfig cfg) {
        // Old Listing entries are removed first, so calling install again does not duplicate them,
        // and a disabled config leaves none behind.
        list.removeIf(e -> e instanceof Listing);
        if (!cfg.enabled || (profession.equals("minecraft:wandering_trader") ? !cfg.wandering_trader : !cfg.villager_trades)) return;
        for (AcquisitionConfig.Trade t : cfg.trades) if (t.enabled && t.profession.equals(profession) && t.level == level) list.add(new Listing(t.id));
    }

    private LegacyAcquisitionTrades() {
    }
}
