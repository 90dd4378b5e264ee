// Stand-in for Fabric (net.fabricmc): fired before the client player attacks; true from any callback cancels the attack.
package net.fabricmc.fabric.api.event.client.player;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;

public interface ClientPreAttackCallback {
    Event<ClientPreAttackCallback> EVENT = new Event<>(ls -> (client, player, clickCount) -> {
        for (ClientPreAttackCallback l : ls) if (l.onClientPlayerPreAttack(client, player, clickCount)) return true;
        return false;
    });

    boolean onClientPlayerPreAttack(Minecraft client, LocalPlayer player, int clickCount);
}
