// Stand-in for lorvifen_rpg_maker (net.lorvifen.gameeditor), not served: sends balances to the client.
package net.lorvifen.gameeditor.currency;

import net.minecraft.server.level.ServerPlayer;

public final class CurrencySyncService {
    /** The rpg maker's client HUD is not part of this stand-in, so there is nobody to send the balances to. */
    public static void sendBalanceSync(ServerPlayer player) {}

    private CurrencySyncService() {}
}
