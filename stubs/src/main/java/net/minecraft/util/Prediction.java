// Stand-in for Minecraft (net.minecraft): whether an action is also predicted on the client.
package net.minecraft.util;

public enum Prediction { SERVER_ONLY, CLIENT_AND_SERVER }
