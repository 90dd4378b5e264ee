package net.lorvifen.minigames.item;

import net.lorvifen.minigames.PortRegistrations;
import net.lorvifen.minigames.runtime.CardPackServer;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * Card pack item of one skin (pack_1 to pack_8). The stack's PackItemData names the pack; without it
 * the item is the built-in pack of its skin. Using it opens the pack on the server.
 */
public final class CardPackItem extends Item {
    public final int skin;

    public CardPackItem(int skin) {
        super(PortRegistrations.itemProperties().stacksTo(64));
        this.skin = skin;
    }

    @Override
    public Component getName(ItemStack stack) {
        return CardPackNames.name(PackItemData.id(stack, "pack_" + skin));
    }

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        return player instanceof ServerPlayer server && CardPackServer.open(server, player.getItemInHand(hand))
                ? InteractionResult.CONSUME : InteractionResult.SUCCESS;
    }
}
