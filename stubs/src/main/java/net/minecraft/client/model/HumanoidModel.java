// Stand-in for Minecraft (net.minecraft), client: the humanoid entity model.
package net.minecraft.client.model;

public class HumanoidModel<S> {}
