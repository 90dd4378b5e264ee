/*
 * Chooses a seat's skin texture and arm model by finding the matching player in the client world.
 * actor tries the seat's stored UUID, then the seat's name, and finally the local player if the
 * seat is the local one. texture and slim fall back to the default skin and wide arms when nothing
 * is found. The overloads without a seat read the local player, and those taking only a view use
 * the active seat.
 */
package net.lorvifen.minigames.client;

import java.util.UUID;

import net.lorvifen.minigames.engine.GameView;
import net.lorvifen.minigames.engine.RussianRouletteView;
import net.lorvifen.minigames.model.RussianRouletteTablePresentation;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.resources.Identifier;

final class RussianRouletteSkin {
    static Identifier texture() {
        Minecraft mc = Minecraft.getInstance();
        return mc.player == null ? DefaultPlayerSkin.getDefaultTexture()
                : mc.player.getSkin().body().texturePath();
    }

    static boolean slim() {
        Minecraft mc = Minecraft.getInstance();
        // Only a model named SLIM counts as slim; with no player, the arms are classic.
        return mc.player != null && mc.player.getSkin().model().name().equals("SLIM");
    }

    private static AbstractClientPlayer actor(GameView v, int seat) {
        Minecraft mc = Minecraft.getInstance();
        RussianRouletteView state = v.russianRoulette;
        // An out-of-range seat, a missing view or no loaded world resolves to the local player,
        // except in multiplayer, where it gives null.
        if (state == null || seat < 0 || seat >= state.names.length || mc.level == null) {
            return state == null || !state.multiplayer ? mc.player : null;
        }
        if (seat < state.playerIds.length) try {
            UUID id = UUID.fromString(state.playerIds[seat]);
            for (AbstractClientPlayer p : mc.level.players()) if (p.getUUID().equals(id)) return p;
        } catch (IllegalArgumentException ignored) {}
        for (AbstractClientPlayer p : mc.level.players()) {
            if (p.getName().getString().equals(state.names[seat])) return p;
        }
        // An unmatched local seat still resolves to the local player; any other unmatched seat
        // gives null.
        return seat == state.localSeat ? mc.player : null;
    }

    static Identifier texture(GameView v, int seat) {
        AbstractClientPlayer p = actor(v, seat);
        return p == null ? DefaultPlayerSkin.getDefaultTexture() : p.getSkin().body().texturePath();
    }

    static boolean slim(GameView v, int seat) {
        AbstractClientPlayer p = actor(v, seat);
        return p != null && p.getSkin().model().name().equals("SLIM");
    }

    /** Skin of the currently active seat. */
    static Identifier texture(GameView v) {
        return texture(v, RussianRouletteTablePresentation.active(v));
    }

    static boolean slim(GameView v) { return slim(v, RussianRouletteTablePresentation.active(v)); }

    private RussianRouletteSkin() {}
}
