/*
 * Represents one card as an inventory item that stacks to 64. Its name and tooltip come from the
 * custom card definition when one exists for the card's id, and otherwise from the card stored in
 * the item. A left click on it in a slot opens an inspect view on the client. A right click in a
 * slot, or using it in hand, passes the stack to CardVaultServer.deposit on the server and empties
 * the slot or hand only when that call returns true.
 */
package net.lorvifen.minigames.item;

import java.util.function.Consumer;

import net.lorvifen.minigames.Minigames;
import net.lorvifen.minigames.PortRegistrations;
import net.lorvifen.minigames.model.MobCardRarity;
import net.lorvifen.minigames.model.MobCards;
import net.lorvifen.minigames.model.MobCustomCards;
import net.lorvifen.minigames.model.MobOptionalDecks;
import net.lorvifen.minigames.runtime.CardVaultServer;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.level.Level;

public final class MobCardItem extends Item {
    public final MobCards.Card card;
    public final String mod;
    public final boolean animated;

    public MobCardItem(MobCards.Card card, String mod) {
        this(card, mod, false);
    }

    public MobCardItem(MobCards.Card card, String mod, boolean animated) {
        super(PortRegistrations.itemProperties().stacksTo(64));
        this.card = card;
        this.mod = mod;
        this.animated = animated;
    }

    /**
     * A custom definition with the same id takes precedence; when MobCustomCards.find returns
     * null, the card given to the constructor is used.
     */
    public MobCards.Card definition() {
        MobCards.Card found = MobCustomCards.find(this.card.id());
        return found == null ? this.card : found;
    }

    @Override
    public Component getName(ItemStack stack) {
        // A card id marked as custom but with no loaded definition shows an "unavailable" name
        // rather than falling back to the stored card.
        return MobCustomCards.custom(this.card.id()) && MobCustomCards.find(this.card.id()) == null
                ? Component.translatable("ui.lorvifen_minigames.card_authoring_unavailable")
                : MobCardText.printName(this.definition(), this.animated);
    }

    @Override
    public boolean isFoil(ItemStack stack) {
        return false;
    }

    @Override
    public boolean overrideOtherStackedOnMe(ItemStack stack, ItemStack carried, net.minecraft.world.inventory.Slot slot,
            net.minecraft.world.inventory.ClickAction action, Player player, net.minecraft.world.entity.SlotAccess access) {
        // Returning false leaves the click to vanilla handling, so the card acts normally when
        // something is carried on the cursor or the slot cannot be changed.
        if (!carried.isEmpty() || !slot.allowModification(player)) {
            return false;
        }
        if (action == net.minecraft.world.inventory.ClickAction.PRIMARY) {
            // The primary click is consumed on both sides, but the inspect view only opens for a
            // non-server player.
            if (!(player instanceof ServerPlayer)) {
                MinigameItems.inspectPrint.accept(this.definition(), this.animated);
            }
            return true;
        }
        if (action != net.minecraft.world.inventory.ClickAction.SECONDARY) {
            return false;
        }
        // On the server the slot is cleared only if the deposit succeeded. On the client, only a
        // creative player in the inventory menu with id 0 routes the slot to inventoryDeposit.
        if (player instanceof ServerPlayer server) {
            if (CardVaultServer.deposit(server, stack)) {
                slot.set(ItemStack.EMPTY);
            }
        } else if (player.getAbilities().instabuild && player.containerMenu.containerId == 0) {
            MinigameItems.inventoryDeposit.accept(slot);
        }
        return true;
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay display, Consumer<Component> lines,
            TooltipFlag flag) {
        net.lorvifen.minigames.model.MobCards.Card card = this.definition();
        lines.accept(Component.translatable("ui.lorvifen_minigames.faction_" + MobCards.factionKey(card.faction()))
                .withStyle(ChatFormatting.GRAY));
        lines.accept(Component.translatable("ui.lorvifen_minigames.rarity_" + card.rarity())
                .withStyle(Style.EMPTY.withColor(MobCardRarity.of(card.rarity()).color())));
        lines.accept(Component.translatable("ui.lorvifen_minigames.card_item_stats", card.power(), card.provision())
                .withStyle(ChatFormatting.GOLD));
        // An empty mod string means the card has no requirement, so the red line only appears for
        // a named mod that is not loaded.
        if (!this.mod.isEmpty() && !Minigames.loaded.test(this.mod)) {
            lines.accept(Component.translatable("ui.lorvifen_minigames.card_item_requires", MobOptionalDecks.modName(this.mod))
                    .withStyle(ChatFormatting.RED));
        }
        lines.accept(Component.translatable("ui.lorvifen_minigames.card_item_inspect").withStyle(ChatFormatting.DARK_GRAY));
    }

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        if (player instanceof ServerPlayer server && CardVaultServer.deposit(server, player.getItemInHand(hand))) {
            // The cooldown is set while the hand still holds the card stack, because the hand is
            // emptied on the next line.
            player.getCooldowns().addCooldown(player.getItemInHand(hand), 5);
            player.setItemInHand(hand, ItemStack.EMPTY);
            return InteractionResult.CONSUME;
        }
        // SUCCESS is returned when no deposit happens, including every client-side call.
        return InteractionResult.SUCCESS;
    }
}
