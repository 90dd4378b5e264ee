/*
 * Applies a card's appearance string to a preview entity. The string is parsed into key/value
 * pairs, copied into the entity's saved NBT and loaded back, then equipment, carried block and
 * health are set directly. Entity types outside the "minecraft" namespace only get the common
 * preparation step.
 */
package net.lorvifen.minigames.client;

import java.util.Map;
import java.util.UUID;

import net.lorvifen.minigames.model.MobNativeProfiles;
import net.minecraft.core.UUIDUtil;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.monster.Enderman;
import net.minecraft.world.entity.monster.illager.AbstractIllager;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

final class MobNativeAppearance {
    static void apply(LivingEntity entity, String properties) {
        PortEntities.prepare(entity);
        // PortEntities.prepare runs for every entity; null or blank properties, or a namespace
        // other than "minecraft", stop here.
        if (properties == null || properties.isBlank() || !BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType()).getNamespace().equals("minecraft")) return;
        var values = MobNativeProfiles.parse(properties);
        // Variant-style keys are written into a saved copy of the entity's data and become visible
        // only when it is loaded back below.
        var tag = PortNbt.save(entity);
        // The gene key sets both MainGene and HiddenGene to the same value.
        string(values, tag, "variant", "variant"); string(values, tag, "fox", "Type"); string(values, tag, "gene", "MainGene"); string(values, tag, "gene", "HiddenGene");
        string(values, tag, "mushroom", "Type"); integer(values, tag, "rabbit", "RabbitType"); integer(values, tag, "axolotl", "Variant");
        integer(values, tag, "parrot", "Variant"); integer(values, tag, "horse", "Variant"); integer(values, tag, "size", "Size");
        // color and collar are parsed as bytes, so a value outside -128..127 throws
        // NumberFormatException out of this method.
        if (values.containsKey("color")) tag.putByte("Color", Byte.parseByte(values.get("color")));
        // The collar key writes two fields: a fixed Owner UUID and the CollarColor byte.
        if (values.containsKey("collar")) { tag.store("Owner", UUIDUtil.CODEC, UUID.fromString("00000000-0000-0000-0000-000000000001")); tag.putByte("CollarColor", Byte.parseByte(values.get("collar"))); }
        if (values.containsKey("pumpkin")) tag.putBoolean("Pumpkin", Boolean.parseBoolean(values.get("pumpkin")));
        if (values.containsKey("nectar")) tag.putBoolean("HasNectar", Boolean.parseBoolean(values.get("nectar")));
        // Biome defaults to plains and level to 3; both ids get a "minecraft:" prefix, and the
        // compound is put back so it is stored even when the tag had no VillagerData before.
        if (values.containsKey("profession")) {
            var data = tag.getCompoundOrEmpty("VillagerData");
            data.putString("profession", "minecraft:" + values.get("profession"));
            data.putString("type", "minecraft:" + values.getOrDefault("biome", "plains"));
            data.putInt("level", Integer.parseInt(values.getOrDefault("level", "3")));
            tag.put("VillagerData", data);
        }
        // Load runs after every NBT edit; the steps below use setters, so they must follow it or
        // the load would not include them.
        PortNbt.load(entity, tag);
        if (entity instanceof AbstractIllager illager) illager.setAggressive(true);
        // An equipment value that is not a valid id or not a registered item is skipped without
        // error.
        Map.of("head", EquipmentSlot.HEAD, "chest", EquipmentSlot.CHEST, "legs", EquipmentSlot.LEGS, "feet", EquipmentSlot.FEET, "mainhand", EquipmentSlot.MAINHAND, "offhand", EquipmentSlot.OFFHAND)
                .forEach((name, slot) -> {
                    var id = values.get(name);
                    if (id != null) {
                        var item = Identifier.tryParse(id);
                        if (item != null && BuiltInRegistries.ITEM.containsKey(item)) entity.setItemSlot(slot, new ItemStack((ItemLike) BuiltInRegistries.ITEM.getValue(item)));
                    }
                });
        if (entity instanceof ArmorStand stand) { stand.setShowArms(true); stand.setNoBasePlate(true); }
        if (entity instanceof Enderman enderman && values.containsKey("carry")) {
            var key = Identifier.tryParse(values.get("carry"));
            if (key != null && BuiltInRegistries.BLOCK.containsKey(key)) enderman.setCarriedBlock(BuiltInRegistries.BLOCK.getValue(key).defaultBlockState());
        }
        // health is a fraction of max health: "0.5" on a mob with 20 max health sets 10.
        if (values.containsKey("health")) entity.setHealth(entity.getMaxHealth() * Float.parseFloat(values.get("health")));
    }
    private static void string(Map<String, String> values, CompoundTag tag, String key, String nbt) { if (values.containsKey(key)) tag.putString(nbt, values.get(key)); }
    private static void integer(Map<String, String> values, CompoundTag tag, String key, String nbt) { if (values.containsKey(key)) tag.putInt(nbt, Integer.parseInt(values.get(key))); }
    private MobNativeAppearance() {}
}
