/*
 * Checks how GameDocument and card data handle JSON. A mob_battle preset with added rewards and
 * custom cards must write, read and write again to identical text. A stored card with an empty
 * authored block, or a sparse one, must read back with defaults filled and equal to its built-in
 * card. The built-in cards must pass catalog validation, and a legacy GUI layout path is moved
 * under minigames/ when read.
 */
package net.lorvifen.minigames.model;

import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class GameDocumentTest {
    @Test
    void documentWithRewardsAndCustomCardsSurvivesItsJsonRoundTrip() {
        GameDocument d = GamePresets.load("mob_battle");
        GameDocument.Reward drm = new GameDocument.Reward(50, "drm", "lorvifen_rpg_maker:action", 1);
        // action holds free-form JSON, and the round trip must keep its fields, here count 3.
        drm.action = JsonParser.parseString("{\"type\":\"item\",\"count\":3}").getAsJsonObject();
        GameDocument.Reward gated = new GameDocument.Reward(100, "item", "minecraft:emerald", 4);
        gated.conditions.outcome = "win";
        gated.components.addProperty("minecraft:custom_name", "Prize");
        d.rewards = new ArrayList<>(List.of(drm, gated));
        MobAuthoredCard authored = new MobAuthoredCard();
        authored.description = "Guards the gate";
        authored.rules.add(new MobAuthoredCard.Rule());
        MobCards.Card custom = new MobCards.Card(64, 0, "minecraft:pillager", 5, "none", 0, "minecraft:crossbow", 5,
                false, "none", 0, false, 1, false, "Scout", "", "rare", null, null, "", authored);
        d.mobBattle.cards = new ArrayList<>(List.of(custom, MobCards.card(9)));
        String json = GameDocument.JSON.toJson(d);
        GameDocument back = GameDocument.read(json);
        // Comparing the re-written text shows that reading neither drops nor adds anything
        // anywhere in the document.
        assertEquals(json, GameDocument.JSON.toJson(back));
        assertEquals(List.of(custom, MobCards.card(9)), back.mobBattle.cards);
        assertEquals("win", back.rewards.get(1).conditions.outcome);
        assertEquals(3, back.rewards.get(0).action.get("count").getAsInt());
        // The drm reward never set any conditions, so they read back empty.
        assertTrue(back.rewards.get(0).conditions.isEmpty());
        // RewardDelivery.freeze copies a prize through its base class and validates the copy.
        RouletteConfig.Prize prize = GamePresets.load("roulette").roulette.prizes.get(1);
        // Reading a prize's JSON as its base RewardDefinition drops the prize-only weight field,
        // so the expected tree is the prize's own minus weight.
        RewardDefinition frozen = GameDocument.JSON.fromJson(GameDocument.JSON.toJson(prize), RewardDefinition.class);
        frozen.validate();
        var expected = GameDocument.JSON.toJsonTree(prize).getAsJsonObject();
        expected.remove("weight");
        assertEquals(expected, GameDocument.JSON.toJsonTree(frozen));
    }

    @Test
    void storedCardsReadBackNormalisedAndUpgrade() {
        MobCards.Card builtin = MobCards.card(9);
        MobCards.Card stored = new MobCards.Card(builtin.id(), builtin.faction(), builtin.entity(), builtin.power(),
                builtin.effect(), builtin.amount(), builtin.item(), builtin.provision(), builtin.gold(), builtin.order(),
                builtin.orderAmount(), builtin.zeal(), builtin.armor(), builtin.shield(), builtin.name(), builtin.properties(),
                builtin.rarity(), builtin.model(), builtin.mechanics(), builtin.spell(), new MobAuthoredCard());
        String json = GameDocument.JSON.toJson(stored);
        // An empty MobAuthoredCard is left out of the JSON, so the card reads back equal to the
        // built-in one and upgrade leaves it unchanged.
        assertFalse(json.contains("authored"));
        MobCards.Card back = GameDocument.JSON.fromJson(json, MobCards.Card.class);
        assertEquals(builtin, back);
        assertEquals(builtin, MobCards.upgrade(back));
        // Missing fields take defaults: effect none, item paper, mechanics NONE, and a rarity
        // equal to legacy(false, 4), whose 4 matches the provision given.
        MobCards.Card sparse = GameDocument.JSON.fromJson("{\"id\":64,\"faction\":1,\"entity\":\"minecraft:pig\",\"power\":2,\"provision\":4}", MobCards.Card.class);
        assertEquals("none", sparse.effect());
        assertEquals("minecraft:paper", sparse.item());
        assertEquals(MobCardMechanics.NONE, sparse.mechanics());
        assertEquals(MobCardRarity.legacy(false, 4), sparse.rarity());
    }

    @Test
    void builtInCardsPassTheDesignerValidation() {
        for (MobCards.Card card : MobCards.ALL) MobCardCatalog.validateDefinition(card);
        assertTrue(MobCards.isBuiltin(MobSiegeCards.FIRST));
    }

    @Test
    void legacyLayoutMovesUnderMinigames() {
        GameDocument d = GameDocument.preset("monty");
        d.guiLayout = "lorvifen_minigames/custom_gui.json";
        // A layout path under lorvifen_minigames/ reads back under minigames/, with the rest of
        // the path kept.
        assertEquals("minigames/custom_gui.json", GameDocument.read(GameDocument.JSON.toJson(d)).guiLayout);
    }
}
