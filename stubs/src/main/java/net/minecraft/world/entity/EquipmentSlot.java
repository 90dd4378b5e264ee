// Stand-in for Minecraft (net.minecraft): equipment slots with their names.
package net.minecraft.world.entity;

public enum EquipmentSlot {
    MAINHAND("mainhand"), OFFHAND("offhand"), FEET("feet"), LEGS("legs"), CHEST("chest"), HEAD("head"), BODY("body"), SADDLE("saddle");
    private final String name;
    EquipmentSlot(String name) { this.name = name; }
    public String getName() { return name; }
}
