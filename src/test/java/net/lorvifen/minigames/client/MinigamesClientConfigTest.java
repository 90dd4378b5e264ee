/*
 * Checks that the client settings survive a restart. It points the game directory at a temporary
 * folder, loads the defaults, changes values through two save calls, then reloads and reads them
 * back. Finally it damages the file and reloads to confirm that the defaults return.
 */
package net.lorvifen.minigames.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.client.Minecraft;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MinigamesClientConfigTest {
    @Test
    void settingsAreWrittenAndReadBackAtTheNextStart(@TempDir Path dir) throws Exception {
        // The config file then lands under the temporary folder, so the damaged file written below
        // replaces the one just saved.
        Minecraft.getInstance().gameDirectory = dir.toFile();
        MinigamesClientConfig.load();
        assertTrue(MinigamesClientConfig.entityModels());
        MinigamesClientConfig.save(false, true, "forge_3", false);
        MinigamesClientConfig.setBattleMusicEnabled(false);
        MinigamesClientConfig.setBattleMusicVolume(0.25F);
        // Battle music is set through its own setters and written by its own save call, separately
        // from the general save above.
        MinigamesClientConfig.saveBattleMusic();
        MinigamesClientConfig.load();
        assertFalse(MinigamesClientConfig.entityModels());
        assertEquals("forge_3", MinigamesClientConfig.uiAtlas());
        assertFalse(MinigamesClientConfig.whackDiglett());
        assertFalse(MinigamesClientConfig.battleMusicEnabled());
        assertEquals(0.25F, MinigamesClientConfig.battleMusicVolume());
        // A damaged file falls back to the defaults instead of failing the client.
        Files.writeString(dir.resolve("config/lorvifen_minigames-client.json"), "{");
        MinigamesClientConfig.load();
        assertTrue(MinigamesClientConfig.entityModels());
        assertEquals("classic", MinigamesClientConfig.uiAtlas());
    }
}
