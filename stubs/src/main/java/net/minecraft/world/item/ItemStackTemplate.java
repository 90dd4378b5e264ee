// Stand-in for Minecraft (net.minecraft): an immutable snapshot of a non-empty stack.
package net.minecraft.world.item;

public record ItemStackTemplate(ItemStack stack) {
    public static ItemStackTemplate fromNonEmptyStack(ItemStack stack) {
        if (stack.isEmpty()) throw new IllegalArgumentException("Stack must not be empty");
        return new ItemStackTemplate(stack.copy());
    }
    public ItemStack create() { return stack.copy(); }
    public Item item() { return stack.getItem(); }
    public int count() { return stack.getCount(); }
}
