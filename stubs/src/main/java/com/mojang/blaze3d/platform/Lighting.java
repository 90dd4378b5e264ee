// Stand-in for Minecraft (com.mojang.blaze3d): the lighting set up for a pass (nothing is drawn).
package com.mojang.blaze3d.platform;

public class Lighting {
	public enum Entry { ENTITY_IN_UI }
	public void setupFor(Entry entry) {}
}
