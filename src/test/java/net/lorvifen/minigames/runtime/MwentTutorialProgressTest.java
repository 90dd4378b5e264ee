package net.lorvifen.minigames.runtime;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class MwentTutorialProgressTest {
    @Test
    void lessonsOpenInOrderAndResumeAtTheFirstGap() {
        assertTrue(MwentTutorialProgress.available(0, 0));
        assertFalse(MwentTutorialProgress.available(0, 1));
        assertTrue(MwentTutorialProgress.available(0b011, 2));
        assertTrue(MwentTutorialProgress.available(0b011, 1));
        assertFalse(MwentTutorialProgress.available(0b101, 3));
        assertFalse(MwentTutorialProgress.available(255, 8));
        assertFalse(MwentTutorialProgress.available(255, -1));
        assertEquals(2, MwentTutorialProgress.next(0b011));
        assertEquals(1, MwentTutorialProgress.next(0b101));
    }
}
