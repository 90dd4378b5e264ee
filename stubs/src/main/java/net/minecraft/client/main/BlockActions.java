// Stand-in for Minecraft (net.minecraft): the host's block actions, done as a player's hand does them on the server.
package net.minecraft.client.main;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/**
 * place ITEM X Y Z [FACING]: places the block item from the player's inventory into the free space X Y Z, the player
 * looking toward FACING (north, east, south, west). use X Y Z [sneak]: uses the block; whole numbers hit the block's
 * centre, decimals hit that point of block floor(X Y Z). break X Y Z: breaks it (the loader's break event may refuse;
 * a survival player leaves the drops). pick X Y Z: pick block (selects the item in the hotbar or, in creative, puts it in the hand).
 */
final class BlockActions {
    private BlockActions() {}

    static void run(Main host, ServerPlayer player, String action, String args) {
        String[] a = args.strip().split(" +");
        String name = player.getGameProfile().name();
        ServerLevel level = player.level();
        boolean place = action.equals("place");
        double x = Double.parseDouble(a[place ? 1 : 0]), y = Double.parseDouble(a[place ? 2 : 1]), z = Double.parseDouble(a[place ? 3 : 2]);
        BlockPos pos = BlockPos.containing(x, y, z);
        switch (action) {
            case "place" -> {
                Item item = BuiltInRegistries.ITEM.getValue(Identifier.parse(a[0]));
                if (a.length > 4) player.setYRot(Direction.byName(a[4]).get2DDataValue() * 90f);
                int slot = -1;
                for (int i = 0; i < player.getInventory().getContainerSize() && slot < 0; i++) if (player.getInventory().getItem(i).is(item)) slot = i;
                if (slot < 0 || !(item instanceof BlockItem block)) { System.out.println("[host] " + name + " has no " + a[0] + " to place"); return; }
                var result = block.place(new BlockPlaceContext(player, InteractionHand.MAIN_HAND, player.getInventory().getItem(slot), new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false)));
                System.out.println("[host] " + name + " placed " + a[0] + ": " + result + " " + level.getBlockState(pos));
            }
            case "use" -> {
                Vec3 hit = args.contains(".") ? new Vec3(x, y, z) : Vec3.atCenterOf(pos);
                player.setShiftKeyDown(a.length > 3 && a[3].equals("sneak"));
                try { System.out.println("[host] " + name + " used " + level.getBlockState(pos) + ": " + level.getBlockState(pos).useWithoutItem(level, player, new BlockHitResult(hit, Direction.UP, pos, false))); }
                finally { player.setShiftKeyDown(false); }
            }
            case "break" -> {
                BlockState state = level.getBlockState(pos);
                boolean allowed = !state.isAir() && host.loader.beforeBreak(player, pos, state, level.getBlockEntity(pos))
                    && (player.isCreative() || state.getDestroyProgress(player, level, pos) > 0);
                var before = level.getAllEntities();
                boolean broke = allowed && level.destroyBlock(pos, !player.isCreative());
                System.out.println("[host] " + name + (broke ? " broke " : " cannot break ") + state + (broke ? ", drops " + level.getAllEntities().stream()
                    .filter(e -> e instanceof ItemEntity && !before.contains(e)).map(e -> BuiltInRegistries.ITEM.getKey(((ItemEntity) e).getItem().getItem()).toString()).toList() : ""));
            }
            case "pick" -> {
                ItemStack stack = level.getBlockState(pos).getCloneItemStack(level, pos, false);
                int slot = -1;
                for (int i = 0; i < 9 && slot < 0; i++) if (player.getInventory().getItem(i).is(stack.getItem())) slot = i;
                if (slot >= 0) player.getInventory().setSelectedSlot(slot);
                else if (player.isCreative() && !stack.isEmpty()) player.getInventory().setSelectedItem(stack);
                System.out.println("[host] " + name + " picked " + BuiltInRegistries.ITEM.getKey(stack.getItem()) + " in hand: " + BuiltInRegistries.ITEM.getKey(player.getMainHandItem().getItem()));
            }
            default -> throw new IllegalArgumentException(action);
        }
    }
}
