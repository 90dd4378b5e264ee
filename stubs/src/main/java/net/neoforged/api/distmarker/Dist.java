// Stand-in for NeoForge (net.neoforged), not served: the physical side the game runs on.
package net.neoforged.api.distmarker;

public enum Dist { CLIENT, DEDICATED_SERVER }
