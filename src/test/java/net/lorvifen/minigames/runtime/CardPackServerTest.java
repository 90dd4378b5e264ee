package net.lorvifen.minigames.runtime;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.util.Map;

import net.lorvifen.minigames.cards.CardPack;
import net.lorvifen.minigames.cards.CardPackOffer;
import net.lorvifen.minigames.item.MinigameItems;
import net.minecraft.world.InteractionHand;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CardPackServerTest {
    @TempDir Path dir;

    /** J18: a used pack opens, survives a relog half done, its choice puts the cards in the vault, and next opens the second pack. */
    @Test
    void packOpensResumesAfterRelogAndFinishesIntoTheVault() throws Exception {
        CardWorld world = new CardWorld(dir);
        world.player.setItemInHand(InteractionHand.MAIN_HAND, world.stack("pack_1", 2));
        MinigameItems.item("pack_1").use(world.player.level(), world.player, InteractionHand.MAIN_HAND);
        var opened = world.last("packs_opened");
        assertFalse(opened.has("resumed"));
        assertEquals(1, opened.get("remaining").getAsInt());
        CardPackOffer offer = CardPack.JSON.fromJson(opened.get("offer"), CardPackOffer.class);
        assertEquals(4, offer.automatic.size());
        assertEquals(3, offer.options.size());
        assertFalse(offer.completed);
        assertTrue(CardVault.get(world.server, world.player.getUUID()).snapshot().isEmpty());

        world.relog();
        world.send("{\"op\":\"cards_open\"}");
        assertTrue(world.last("cards").get("pending_pack").getAsBoolean());
        // Using another pack while one is unfinished resends that one and takes nothing.
        MinigameItems.item("pack_1").use(world.player.level(), world.player, InteractionHand.MAIN_HAND);
        assertEquals(1, world.player.getMainHandItem().getCount());
        world.send("{\"op\":\"packs_resume\"}");
        var resumed = world.last("packs_opened");
        assertTrue(resumed.get("resumed").getAsBoolean());
        assertEquals(offer.token, resumed.getAsJsonObject("offer").get("token").getAsString());

        world.send("{\"op\":\"packs_choose\",\"token\":\"" + offer.token + "\",\"index\":5}");
        assertEquals("pack_invalid", world.last("packs_notice").get("key").getAsString());
        world.send("{\"op\":\"packs_choose\",\"token\":\"" + offer.token + "\",\"index\":1}");
        CardPackOffer chosen = CardPack.JSON.fromJson(world.last("packs_chosen").get("offer"), CardPackOffer.class);
        assertTrue(chosen.completed);
        assertEquals(1, chosen.selected);
        Map<String, Integer> rewards = chosen.rewards();
        assertEquals(5, rewards.values().stream().mapToInt(Integer::intValue).sum());
        assertEquals(rewards, CardVault.get(world.server, world.player.getUUID()).snapshot());
        // A second choice grants nothing more.
        world.send("{\"op\":\"packs_choose\",\"token\":\"" + offer.token + "\",\"index\":0}");
        assertEquals(rewards, CardVault.get(world.server, world.player.getUUID()).snapshot());

        world.send("{\"op\":\"packs_next\",\"token\":\"" + offer.token + "\"}");
        var next = world.last("packs_opened");
        assertNotEquals(offer.token, next.getAsJsonObject("offer").get("token").getAsString());
        assertEquals(0, next.get("remaining").getAsInt());
        assertTrue(world.player.getMainHandItem().isEmpty());

        // A fixed pack is granted whole at once.
        world.send("{\"op\":\"packs_choose\",\"token\":\"" + next.getAsJsonObject("offer").get("token").getAsString() + "\",\"index\":0}");
        world.player.setItemInHand(InteractionHand.MAIN_HAND, world.stack("pack_8", 1));
        MinigameItems.item("pack_8").use(world.player.level(), world.player, InteractionHand.MAIN_HAND);
        assertTrue(CardPack.JSON.fromJson(world.last("packs_opened").get("offer"), CardPackOffer.class).completed);
        assertTrue(world.vault("card_0") >= 2);
    }
}
