// Stand-in for Cobblemon (com.cobblemon), not served: a Pokémon entity's client animation state; its model draws nothing.
package com.cobblemon.mod.common.client.entity;

import net.minecraft.world.entity.LivingEntity;

public final class PokemonClientDelegate {
    private int age;
    private float partialTicks;
    private String pose = "";
    private final Model model = new Model();

    public void updateAge(int age) { this.age = age; }
    public void updatePartialTicks(float partialTicks) { this.partialTicks = partialTicks; }
    public Model getCurrentModel() { return model; }

    public static final class Model {
        /** Picks the pose the entity's state calls for. */
        public void validatePose(LivingEntity entity, PokemonClientDelegate state) { state.pose = entity.isDeadOrDying() ? "faint" : "stand"; }
    }
}
