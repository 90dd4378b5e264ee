// Stand-in for lorvifen_rpg_maker (net.lorvifen.gameeditor), not served: the players' currency balances.
package net.lorvifen.gameeditor.currency;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerPlayer;

/** Balances per player and currency, kept in memory while the server runs. */
public final class CurrencyBalanceStorage {
    private static final Map<UUID, Map<String, Long>> BALANCES = new ConcurrentHashMap<>();

    public static long get(ServerPlayer player, String currency) { return BALANCES.getOrDefault(player.getUUID(), Map.of()).getOrDefault(currency, 0L); }
    public static void add(ServerPlayer player, String currency, long amount) { BALANCES.computeIfAbsent(player.getUUID(), id -> new ConcurrentHashMap<>()).merge(currency, amount, Long::sum); }
    /** Takes the amount only when the whole of it is there; returns whether it was taken. */
    public static synchronized boolean remove(ServerPlayer player, String currency, long amount) {
        if (amount < 0 || get(player, currency) < amount) return false;
        add(player, currency, -amount);
        return true;
    }

    private CurrencyBalanceStorage() {}
}
