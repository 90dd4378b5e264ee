/*
 * Converts item stacks to and from MobAuthoredCard.Equipment, storing an item id plus the encoded
 * stack, using the client level's registries. It also applies saved gear to entities and lists the
 * equipment slots an entity's rendering shows. save() and read() are inverses. template() turns a
 * compound keyed by slot name into saved equipment through save(). Encoding and decoding need
 * mc.level.
 */
package net.lorvifen.minigames.client;

import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.lorvifen.minigames.model.MobAuthoredCard;
import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.nbt.TagParser;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.RegistryOps;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.equine.Horse;
import net.minecraft.world.entity.animal.wolf.Wolf;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

final class CardEquipment {
  static MobAuthoredCard.Equipment save(ItemStack stack) {
    // An empty stack saves as a default Equipment.
    if (stack.isEmpty()) return new MobAuthoredCard.Equipment();
    Minecraft mc = Minecraft.getInstance();
    // The count is forced to 1, so saved gear always describes a single item.
    ItemStack copy = stack.copyWithCount(1);
    // getOrThrow passes encoding errors to the caller.
    Tag tag = ItemStack.CODEC.encodeStart(RegistryOps.create(NbtOps.INSTANCE, mc.level.registryAccess()), copy).getOrThrow();
    return new MobAuthoredCard.Equipment(BuiltInRegistries.ITEM.getKey(copy.getItem()).toString(), tag.toString());
  }
  static ItemStack read(MobAuthoredCard.Equipment value) {
    // Prefers the encoded data and falls back to the item id only when data is blank. An unknown
    // id, an exception or a LinkageError all yield EMPTY.
    if (value == null) return ItemStack.EMPTY;
    try {
      Minecraft mc = Minecraft.getInstance();
      if (!value.data.isBlank()) return ItemStack.CODEC.parse(RegistryOps.create(NbtOps.INSTANCE, mc.level.registryAccess()), TagParser.parseCompoundFully(value.data)).getOrThrow().copyWithCount(1);
      Identifier id = Identifier.tryParse(value.item); return id != null && BuiltInRegistries.ITEM.containsKey(id) ? new ItemStack((ItemLike) BuiltInRegistries.ITEM.getValue(id)) : ItemStack.EMPTY;
    } catch (Exception | LinkageError missing) { return ItemStack.EMPTY; }
  }
  static void apply(LivingEntity entity, Map<String, MobAuthoredCard.Equipment> gear) {
    // Only slots named in the map are set; slots not in the map keep their current item. A slot
    // mapped to null gets read(null), which is EMPTY, and so is cleared.
    for (EquipmentSlot slot : EquipmentSlot.values()) if (gear.containsKey(slot.getName())) entity.setItemSlot(slot, read(gear.get(slot.getName())));
  }
  static Map<String, MobAuthoredCard.Equipment> template(String source) {
    // Each slot is parsed on its own, so a malformed slot is skipped without losing the others. If
    // the whole source fails to parse, the map comes back empty. LinkedHashMap keeps EquipmentSlot
    // order.
    LinkedHashMap<String, MobAuthoredCard.Equipment> result = new LinkedHashMap<>();
    try { CompoundTag data = TagParser.parseCompoundFully(source); Minecraft mc = Minecraft.getInstance();
      for (EquipmentSlot slot : EquipmentSlot.values()) try {
        CompoundTag tag = data.getCompoundOrEmpty(slot.getName());
        if (!tag.isEmpty()) { ItemStack stack = ItemStack.CODEC.parse(RegistryOps.create(NbtOps.INSTANCE, mc.level.registryAccess()), tag).getOrThrow(); result.put(slot.getName(), save(stack)); }
      } catch(RuntimeException malformedSlot) { }
    } catch(Exception | LinkageError ignored) { }
    return result;
  }

  /** Equipment slot names that the entity's rendering can show. */
  static List<String> slots(LivingEntity entity) {
    if (entity == null) return List.of();
    String id = BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType()).toString();
    // The lorvifen_npc:npc entity gets all six humanoid slots without its renderer being checked.
    if (id.equals("lorvifen_npc:npc")) return List.of("mainhand", "offhand", "head", "chest", "legs", "feet");
    try {
      EntityRenderer<? super LivingEntity, ?> renderer = Minecraft.getInstance().getEntityRenderDispatcher().getRenderer(entity);
      // Humanoid models are detected reflectively through the renderer's getModel method.
      for (Method method : ((Object) renderer).getClass().getMethods())
        if (method.getName().equals("getModel") && method.getParameterCount()==0) {
          // Any failure in the renderer lookup or the invoke falls through to the type checks
          // below.
          Object model = method.invoke(renderer);
          if (model instanceof HumanoidModel<?>) return List.of("mainhand", "offhand", "head", "chest", "legs", "feet");
        }
    } catch (Exception | LinkageError ignored) {}
    // Fallbacks: armor stands get six slots, horses get body and saddle, wolves get body, and the
    // listed mounts get saddle only. Any other entity gets none.
    if ((Object) entity instanceof ArmorStand) return List.of("mainhand", "offhand", "head", "chest", "legs", "feet");
    if ((Object) entity instanceof Horse) return List.of("body", "saddle");
    if ((Object) entity instanceof Wolf) return List.of("body");
    // matches requires the whole id to fit the pattern, so only these exact ids match.
    if (id.matches("minecraft:(donkey|mule|camel|pig|strider|skeleton_horse|zombie_horse)")) return List.of("saddle");
    return List.of();
  }
  private CardEquipment() {}
}
