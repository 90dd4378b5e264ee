package net.lorvifen.minigames.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;

import net.lorvifen.minigames.engine.GameEngine;
import net.lorvifen.minigames.model.GameLayout;

import org.junit.jupiter.api.Test;

/** The guide on the battle screen against the server's tutorial engine, as the session joins them. */
class MobTutorialGuideTest {
    private final List<JsonObject> sent = new ArrayList<>();
    private GameEngine engine;
    private MobBattleScreen screen;

    private MobTutorialGuide open(int lesson) {
        MinigamesClient.sender = packet -> sent.add(JsonParser.parseString(packet.json()).getAsJsonObject());
        engine = GameEngine.tutorial(lesson);
        screen = new MobBattleScreen(engine.document, "lesson", engine.view(), null, true, GameLayout.battleDefaults());
        screen.init(960, 540);
        return screen.tutorialGuide();
    }

    /** Applies what the screen sent, as the server does, and hands the screen the new state. */
    private void deliver() {
        for (JsonObject input : sent) engine.input(input.get("action").getAsString(), input.get("index").getAsInt());
        sent.clear();
        JsonObject state = new JsonObject();
        state.addProperty("session", "lesson");
        state.add("view", engine.snapshot(false));
        screen.update(state);
    }

    @Test
    void lessonOneIsWalkedThroughInspectSelectAndPlace() {
        MobTutorialGuide guide = open(1);
        assertTrue(guide.active());
        // Only the step's action is allowed; the rest of the controls stay shut.
        assertTrue(guide.allows("tutorial_inspect"));
        assertFalse(guide.allows("pass"));
        assertFalse(guide.allows("end_turn"));
        guide.inspected(engine.view().battle.hand.get(0));
        assertEquals("tutorial_inspect", sent.get(0).get("action").getAsString());
        deliver();
        assertEquals("select", engine.view().tutorial.instruction);
        // An inspect outside its step sends nothing; selecting the first hand card advances the lesson.
        guide.inspected(engine.view().battle.hand.get(0));
        assertTrue(sent.isEmpty());
        guide.selected(0);
        deliver();
        assertEquals("place", engine.view().tutorial.instruction);
        assertTrue(guide.allows("place"));
        assertFalse(guide.allows("tutorial_select"));
    }

    @Test
    void confirmStepsCarryTheStepIndexAndFreePlayAllowsEverything() {
        MobTutorialGuide guide = open(0);
        assertFalse(guide.click(0, 0, 0));
        // The continue button sits at the panel's bottom right (panel 12,44 to 948,132).
        assertTrue(guide.click(900, 115, 0));
        assertEquals("tutorial_confirm", sent.get(0).get("action").getAsString());
        assertEquals(0, sent.get(0).get("index").getAsInt());
        deliver();
        assertEquals(1, engine.view().tutorial.step);
        guide = open(7);
        assertTrue(guide.allows("pass") && guide.allows("leader"));
    }
}
