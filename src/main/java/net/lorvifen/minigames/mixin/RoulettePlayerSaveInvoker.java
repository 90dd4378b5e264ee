/*
 * Exposes PlayerList.save for one player through an interface, so code can cast a PlayerList and
 * save a single player on demand.
 */
package net.lorvifen.minigames.mixin;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(PlayerList.class)
public interface RoulettePlayerSaveInvoker {
    @Invoker("save")
    void minigames$saveRoulettePlayer(ServerPlayer player);
}
