package net.lorvifen.minigames.client.mixin;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1496;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

/**
 * Exposes the private setFlag method of class_1496 to client code, so a card entity's equipment
 * flag bit can be set directly.
 */
@Environment(EnvType.CLIENT) @Mixin(class_1496.class) public interface CardHorseEquipmentAccess {
    @Invoker("setFlag") void minigames$setEquipmentFlag(int bit, boolean value);
}
