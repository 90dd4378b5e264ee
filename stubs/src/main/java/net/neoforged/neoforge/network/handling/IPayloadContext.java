// Stand-in for NeoForge (net.neoforged), not served: where a payload came from, and the game thread to run its work on.
package net.neoforged.neoforge.network.handling;

import java.util.concurrent.CompletableFuture;

import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.world.entity.player.Player;

public interface IPayloadContext {
    /** The sender on the server; the local player on the client. */
    Player player();
    PacketFlow flow();
    CompletableFuture<Void> enqueueWork(Runnable task);
}
