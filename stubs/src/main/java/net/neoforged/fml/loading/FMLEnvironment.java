// Stand-in for NeoForge (net.neoforged), not served: the side FML was started on.
package net.neoforged.fml.loading;

import net.neoforged.api.distmarker.Dist;

public final class FMLEnvironment {
    /** Set by the loader; the host example is the game client. */
    static Dist dist = Dist.CLIENT;

    public static Dist getDist() { return dist; }
    private FMLEnvironment() {}
}
