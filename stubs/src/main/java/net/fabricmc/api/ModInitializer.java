// Stand-in for Fabric (net.fabricmc): the common "main" entrypoint.
package net.fabricmc.api;

public interface ModInitializer {
    void onInitialize();
}
