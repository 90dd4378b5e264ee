package net.lorvifen.minigames.runtime;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;

import net.lorvifen.minigames.item.MinigameItems;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CardVaultTest {
    @TempDir Path dir;

    /** J17: using a print puts the stack into the vault; a creative inventory deposit does the same. */
    @Test
    void usedAndCreativeDepositedPrintsGoIntoTheVault() throws Exception {
        CardWorld world = new CardWorld(dir);
        world.player.setItemInHand(InteractionHand.MAIN_HAND, world.stack("card_0", 3));
        MinigameItems.item("card_0").use(world.player.level(), world.player, InteractionHand.MAIN_HAND);
        assertTrue(world.player.getMainHandItem().isEmpty());
        assertEquals(3, world.vault("card_0"));

        world.player.getAbilities().instabuild = true;
        world.player.getInventory().setItem(9, world.stack("card_1_animated", 2));
        int slot = world.player.inventoryMenu.slots.stream().filter(s -> s.container == world.player.getInventory() && s.getContainerSlot() == 9).findFirst().orElseThrow().index;
        world.send("{\"op\":\"cards_deposit_inventory\",\"slot\":" + slot + ",\"item\":\"lorvifen_minigames:card_1_animated\",\"count\":2,\"state\":" + world.player.inventoryMenu.getStateId() + "}");
        assertEquals(2, world.vault("card_1_animated"));
        assertTrue(world.player.getInventory().getItem(9).isEmpty());
        // The ledger is in the world folder: a fresh cache reads the same counts.
        CardVault.reset();
        assertEquals(3, world.vault("card_0"));
    }

    /** J19: the vault opens with a token; a withdrawal with a stale revision is refused, the current one moves the cards. */
    @Test
    void withdrawalsNeedTheCurrentRevision() throws Exception {
        CardWorld world = new CardWorld(dir);
        CardVault.change(world.server, world.player.getUUID(), "lorvifen_minigames:card_2", 10);
        world.send("{\"op\":\"cards_open\"}");
        var open = world.last("cards");
        assertTrue(open.get("open").getAsBoolean());
        assertEquals(10, open.getAsJsonObject("counts").get("lorvifen_minigames:card_2").getAsInt());
        String token = open.get("token").getAsString();
        world.tick(5);
        world.send("{\"op\":\"cards_withdraw\",\"token\":\"" + token + "\",\"revision\":7,\"item\":\"lorvifen_minigames:card_2\",\"count\":4}");
        assertEquals("vault_stale", world.last("cards").get("message").getAsString());
        assertEquals(10, world.vault("card_2"));
        world.send("{\"op\":\"cards_withdraw\",\"token\":\"" + token + "\",\"revision\":0,\"item\":\"lorvifen_minigames:card_2\",\"count\":4}");
        assertEquals(6, world.vault("card_2"));
        assertEquals(4, world.player.getInventory().countItem(MinigameItems.item("card_2")));
        assertEquals(1, world.last("cards").get("revision").getAsLong());
        world.send("{\"op\":\"cards_collection\"}");
        assertEquals(10, world.last("collection").getAsJsonObject("counts").get("lorvifen_minigames:card_2").getAsInt());
        assertThrows(IllegalArgumentException.class, () -> CardVault.change(world.server, world.player.getUUID(), "lorvifen_minigames:card_2", -7));
        assertEquals(6, world.vault("card_2"));
    }
}
