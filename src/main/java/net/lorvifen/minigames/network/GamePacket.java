/*
 * Carries one JSON string as a custom network payload, which the codec writes and reads as a
 * length-capped UTF string under a single fixed payload type.
 */
package net.lorvifen.minigames.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record GamePacket(String json) implements CustomPacketPayload {
  /**
   * Shared cap for both encode and decode, so a string longer than this fails on either side
   * instead of being truncated.
   */
  public static final int LIMIT = 65536;
  public static final Type<GamePacket> TYPE = new Type<>(
      Identifier.fromNamespaceAndPath("lorvifen_minigames", "game"));
  public static final StreamCodec<RegistryFriendlyByteBuf, GamePacket> CODEC =
      new StreamCodec<>() {
    @Override
    public GamePacket decode(RegistryFriendlyByteBuf buffer) {
      // Uses the same LIMIT as encode, so any string that encodes also decodes.
      return new GamePacket(buffer.readUtf(LIMIT));
    }
    @Override
    public void encode(RegistryFriendlyByteBuf buffer, GamePacket packet) {
      buffer.writeUtf(packet.json(), LIMIT);
    }
  };

  @Override
  public Type<? extends CustomPacketPayload> type() {
    return TYPE;
  }
}
