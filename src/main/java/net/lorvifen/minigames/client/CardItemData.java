/*
 * Client-only helpers for card item stacks. save and read turn a stack into tag form and back, and
 * name sets a literal text component on a stack. extras applies stored body and saddle gear to an
 * entity built from a card.
 */
package net.lorvifen.minigames.client;

import java.util.Map;

import net.lorvifen.minigames.client.mixin.CardHorseEquipmentAccess;
import net.lorvifen.minigames.model.MobAuthoredCard;
import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1309;
import net.minecraft.class_1496;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2487;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_3419;
import net.minecraft.class_5146;
import net.minecraft.class_9334;

@Environment(EnvType.CLIENT) final class CardItemData {

    private CardItemData() {
    }

    /**
     * Both save and read pass method_30349 of the client instance's field_1687 to the conversion,
     * so they can only run while that field is set.
     */
    static String save(class_1799 stack) {
        return stack.method_57358(class_310.method_1551().field_1687.method_30349()).toString();
    }

    static class_1799 read(class_2487 tag) {
        return class_1799.method_57359(class_310.method_1551().field_1687.method_30349(), tag);
    }

    static void name(class_1799 stack, String name) {
        stack.method_57379(class_9334.field_49631, class_2561.method_43470(name));
    }

    static void extras(class_1309 entity, Map<String, MobAuthoredCard.Equipment> gear) {
        if (entity instanceof class_1496 horse && gear.containsKey("body")) horse.method_56680().method_5447(0, CardEquipment.read(gear.get("body")));
        if (entity instanceof class_5146 saddle && gear.containsKey("saddle")) {
            class_1799 stack = CardEquipment.read(gear.get("saddle"));
            // Only a stack matching class_1802.field_8175 is applied, and any other stored saddle
            // item is ignored. For class_1496 entities, flag bit 4 is then set through the mixin
            // invoker.
            if (stack.method_31574(class_1802.field_8175)) {
                saddle.method_6576(stack, class_3419.field_15254);
                if (entity instanceof class_1496 horse) ((CardHorseEquipmentAccess) horse).minigames$setEquipmentFlag(4, true);
            }
        }
    }
}
