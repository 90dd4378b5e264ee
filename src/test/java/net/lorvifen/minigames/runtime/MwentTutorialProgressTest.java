/*
 * Checks tutorial progress kept as a bitmask: 0b011 opens lesson 2, while 0b101 has its first gap
 * at bit 1, so lesson 3 stays shut and next gives 1.
 */
package net.lorvifen.minigames.runtime;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class MwentTutorialProgressTest {
    @Test
    void lessonsOpenInOrderAndResumeAtTheFirstGap() {
        assertTrue(MwentTutorialProgress.available(0b011, 2));
        assertFalse(MwentTutorialProgress.available(0b101, 3));
        assertFalse(MwentTutorialProgress.available(255, 8));
        assertEquals(1, MwentTutorialProgress.next(0b101));
    }
}
