// Stand-in for Fabric (net.fabricmc): the "client" entrypoint.
package net.fabricmc.api;

public interface ClientModInitializer {
    void onInitializeClient();
}
