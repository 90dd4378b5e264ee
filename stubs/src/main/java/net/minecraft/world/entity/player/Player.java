// Stand-in for Minecraft (net.minecraft): a player: profile, inventory and menus, abilities, experience level, cooldowns; inventory saved with the player.
package net.minecraft.world.entity.player;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.permissions.PermissionSet;
import net.minecraft.util.Prediction;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.ItemCooldowns;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

public class Player extends LivingEntity {
    private final GameProfile gameProfile;
    private final Inventory inventory = new Inventory(this);
    private final Abilities abilities = new Abilities();
    public final InventoryMenu inventoryMenu;
    public AbstractContainerMenu containerMenu;
    public int experienceLevel;
    private final ItemCooldowns cooldowns = new ItemCooldowns(() -> level() == null ? 0 : level().getGameTime());
    public Player(Level level, GameProfile profile) {
        super(BuiltInRegistries.ENTITY_TYPE.getValue(Identifier.withDefaultNamespace("player")), level);
        gameProfile = profile;
        uuid = profile.id();
        inventoryMenu = new InventoryMenu(inventory, !level.isClientSide(), this);
        containerMenu = inventoryMenu;
    }
    public GameProfile getGameProfile() { return gameProfile; }
    public Inventory getInventory() { return inventory; }
    public Abilities getAbilities() { return abilities; }
    public ItemCooldowns getCooldowns() { return cooldowns; }
    /**
     * Follows the instabuild ability, while Minecraft decides creative mode by the player's game
     * mode.
     */
    public boolean isCreative() { return abilities.instabuild; }
    public boolean hasInfiniteMaterials() { return abilities.instabuild; }
    /**
     * Always no permissions here, whatever the server grants, unlike Minecraft.
     */
    public PermissionSet permissions() { return PermissionSet.NO_PERMISSIONS; }
    @Override public Component getName() { return Component.literal(gameProfile.name()); }
    public String getScoreboardName() { return gameProfile.name(); }
    /**
     * Drops the message, where Minecraft shows it in chat or above the hotbar.
     */
    public void displayClientMessage(Component message, boolean overlay) {}
    @Override public ItemStack getItemBySlot(EquipmentSlot slot) {
        return switch (slot) { case MAINHAND -> inventory.getSelectedItem(); case OFFHAND -> inventory.getItem(Inventory.SLOT_OFFHAND); case FEET -> inventory.getItem(36); case LEGS -> inventory.getItem(37); case CHEST -> inventory.getItem(38); case HEAD -> inventory.getItem(39); default -> super.getItemBySlot(slot); };
    }
    @Override public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        switch (slot) { case MAINHAND -> inventory.setSelectedItem(stack); case OFFHAND -> inventory.setItem(Inventory.SLOT_OFFHAND, stack); case FEET -> inventory.setItem(36, stack); case LEGS -> inventory.setItem(37, stack); case CHEST -> inventory.setItem(38, stack); case HEAD -> inventory.setItem(39, stack); default -> super.setItemSlot(slot, stack); }
    }
    /** Puts the stack into the world at the player as an item entity; null for an empty stack. */
    public ItemEntity drop(ItemStack stack, boolean throwRandomly, Prediction prediction) {
        if (stack.isEmpty()) return null;
        // Appears 1.3 above the feet with no motion, whatever throwRandomly says; Minecraft spawns
        // dropped items just below eye height and gives them velocity.
        ItemEntity item = new ItemEntity(level(), getX(), getY() + 1.3, getZ(), stack.copy());
        stack.setCount(0);
        level().addFreshEntity(item);
        return item;
    }
    public ItemEntity drop(ItemStack stack, boolean throwRandomly) { return drop(stack, throwRandomly, Prediction.SERVER_ONLY); }
    @Override protected void addAdditionalSaveData(ValueOutput output) {
        // Stores the inventory as one JSON string of slot-tagged items and the ability as a flat
        // key, unlike Minecraft's list of item compounds and abilities compound.
        JsonArray items = new JsonArray();
        for (int i = 0; i < inventory.getContainerSize(); i++) if (!inventory.getItem(i).isEmpty()) { JsonObject o = ItemStack.toJson(inventory.getItem(i)); o.addProperty("Slot", i); items.add(o); }
        output.putString("Inventory", items.toString());
        output.putInt("SelectedItemSlot", inventory.getSelectedSlot());
        output.putInt("XpLevel", experienceLevel);
        output.putFloat("Health", getHealth());
        output.putBoolean("instabuild", abilities.instabuild);
    }
    @Override protected void readAdditionalSaveData(ValueInput input) {
        inventory.clearContent();
        for (var e : JsonParser.parseString(input.getStringOr("Inventory", "[]")).getAsJsonArray()) {
            try { inventory.setItem(e.getAsJsonObject().get("Slot").getAsInt(), ItemStack.fromJson(e)); } catch (RuntimeException ignored) {}
        }
        inventory.setSelectedSlot(input.getIntOr("SelectedItemSlot", 0));
        experienceLevel = input.getIntOr("XpLevel", 0);
        setHealth(input.getFloatOr("Health", getMaxHealth()));
        abilities.instabuild = input.getBooleanOr("instabuild", abilities.instabuild);
    }
}
