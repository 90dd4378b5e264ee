/*
 * Checks that a drawn client frame holds render states only for tables close enough to draw, and
 * that those states carry the server's playback. inGame places three tables and starts roulette as
 * Dev and slots as a joined player, Alex. It then advances 20 ticks and takes a screenshot so a
 * frame is drawn. Finally it reads the level renderer's block-entity render states, keyed by
 * position.
 */
package net.lorvifen.minigames.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Map;
import java.util.stream.Collectors;

import net.lorvifen.minigames.HostRun;
import net.lorvifen.minigames.table.MwentTableBlock;
import net.minecraft.client.Minecraft;
import net.minecraft.client.main.Main;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A drawn frame has the table renderer extract each table in view from the client's copy, then submit its workstation. */
class TableRendererTest {
    @Test
    void framesDrawThePlacedTablesPlayback(@TempDir Path game) throws Exception {
        // inGame is passed by name as a string, so it has to stay public and static and keep this
        // exact spelling.
        HostRun.fork(game, TableRendererTest.class, "inGame");
    }

    public static void inGame() throws Exception {
        Main host = Main.start(new String[] {"--loader", "fabric"});
        Minecraft mc = Minecraft.getInstance();
        // Each entry is a block id followed by x y z and an optional facing; the item is given
        // before each placement.
        for (String table : new String[] {"roulette_machine -2 0 0 south", "slots_machine 2 0 0 west", "monty_machine 0 0 40"}) {
            host.run("give lorvifen_minigames:" + table.split(" ")[0]);
            host.run("place lorvifen_minigames:" + table);
        }
        // Dev uses the roulette table at -2 0 0, which the later asserts expect to be in its spin
        // phase.
        host.run("use -2 0 0");
        host.run("join Alex");
        host.run("as Alex use 2 0 0");
        // Twenty ticks let the spin advance, so the wheel angle is above zero when the frame is
        // drawn.
        host.run("tick 20");
        host.run("shot frame.png");
        // The monty table, 40 blocks away, is past the renderer's view distance of 24.
        Map<BlockPos, PortWorkstationState> drawn = mc.levelRenderer.blockEntityRenderStates().stream()
            .collect(Collectors.toMap(s -> s.blockPos, s -> (PortWorkstationState) s));
        // Two, not three: the monty table lies outside the drawn range.
        assertEquals(2, drawn.size());
        PortWorkstationState roulette = drawn.get(new BlockPos(-2, 0, 0)), slots = drawn.get(new BlockPos(2, 0, 0));
        // Dev looks west: the table faces east, toward him.
        assertEquals(Direction.EAST, slots.getBlockState().getValue(MwentTableBlock.FACING));
        assertEquals("slots", slots.playback().game);
        assertEquals("roulette", roulette.playback().game);
        assertEquals("spin", roulette.playback().phase);
        // The render state's game time must equal the server overworld's after the ticks.
        assertEquals(host.server.overworld().getGameTime(), roulette.gameTime);
        assertTrue(roulette.rouletteAngle > 0, "the wheel turns");
        // A non-empty submit storage shows the extracted states went on to be submitted for
        // drawing.
        assertFalse(mc.levelRenderer.submitNodeStorage().getSubmitsPerOrder().isEmpty());
        host.stop();
    }
}
