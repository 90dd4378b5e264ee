/*
 * Checks that Minigames.sendPacket passes a short packet through unchanged and splits an oversized
 * one into several fragments. Each fragment is at most GamePacket.LIMIT characters, and a
 * BoundedJsonChunks.Reader joins them back into the original JSON. The static Minigames.send hook
 * is swapped for a recorder and put back in finally, so other tests see the real sender.
 */
package net.lorvifen.minigames.network;

import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;

import net.lorvifen.minigames.Minigames;
import net.lorvifen.minigames.model.BoundedJsonChunks;
import org.junit.jupiter.api.Test;

class SendPacketTest {
    @Test
    void longRepliesGoOutAsFragmentsThatReassemble() {
        List<String> sent = new ArrayList<>();
        // The padding alone is LIMIT characters long, so the whole packet must be split.
        String big = "{\"op\":\"card_design_state\",\"pad\":\"" + "x".repeat(GamePacket.LIMIT) + "\"}";
        var previous = Minigames.send;
        Minigames.send = (player, packet) -> sent.add(packet.json());
        try {
            Minigames.sendPacket(null, new GamePacket("{\"op\":\"notice\"}"));
            Minigames.sendPacket(null, new GamePacket(big));
        } finally {
            Minigames.send = previous;
        }
        assertEquals("{\"op\":\"notice\"}", sent.get(0));
        assertTrue(sent.size() > 2 && sent.stream().skip(1).allMatch(s -> s.length() <= GamePacket.LIMIT && s.contains("mwent_fragment")));
        BoundedJsonChunks.Reader reader = new BoundedJsonChunks.Reader();
        String whole = null;
        // whole keeps what the last accept call returns, which must be the joined original.
        for (String part : sent.subList(1, sent.size())) whole = reader.accept(JsonParser.parseString(part).getAsJsonObject());
        assertEquals(big, whole);
    }
}
