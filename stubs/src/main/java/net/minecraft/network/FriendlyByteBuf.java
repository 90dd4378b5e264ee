// Stand-in for Minecraft (net.minecraft): a growable byte buffer with the game's VarInt and UTF-8 string encoding and limits.
package net.minecraft.network;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class FriendlyByteBuf {
    private byte[] data = new byte[64];
    private int readerIndex, writerIndex;
    public int readableBytes() { return writerIndex - readerIndex; }
    public FriendlyByteBuf writeByte(int b) { if (writerIndex == data.length) data = Arrays.copyOf(data, data.length * 2); data[writerIndex++] = (byte) b; return this; }
    public byte readByte() { if (readerIndex >= writerIndex) throw new IndexOutOfBoundsException("No bytes left to read"); return data[readerIndex++]; }
    public FriendlyByteBuf writeBytes(byte[] bytes) { for (byte b : bytes) writeByte(b); return this; }
    public byte[] readBytes(int n) { if (n > readableBytes()) throw new IndexOutOfBoundsException("Not enough bytes"); byte[] out = Arrays.copyOfRange(data, readerIndex, readerIndex + n); readerIndex += n; return out; }
    public FriendlyByteBuf writeVarInt(int value) { while ((value & ~0x7F) != 0) { writeByte(value & 0x7F | 0x80); value >>>= 7; } return writeByte(value); }
    public int readVarInt() {
        int value = 0;
        for (int shift = 0; ; shift += 7) {
            if (shift >= 35) throw new IllegalStateException("VarInt too big");
            byte b = readByte();
            value |= (b & 0x7F) << shift;
            if ((b & 0x80) == 0) return value;
        }
    }
    public FriendlyByteBuf writeUtf(String text) { return writeUtf(text, 32767); }
    public FriendlyByteBuf writeUtf(String text, int maxLength) {
        // Length failures throw IllegalStateException here, whereas the game's buffer throws
        // Netty's EncoderException when writing and DecoderException when reading, so catch
        // clauses written for those types will not match.
        if (text.length() > maxLength) throw new IllegalStateException("String too big (was " + text.length() + " characters, max " + maxLength + ")");
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        if (bytes.length > maxLength * 3) throw new IllegalStateException("String too big (was " + bytes.length + " bytes encoded, max " + maxLength * 3 + ")");
        return writeVarInt(bytes.length).writeBytes(bytes);
    }
    public String readUtf() { return readUtf(32767); }
    public String readUtf(int maxLength) {
        int length = readVarInt();
        if (length > maxLength * 3) throw new IllegalStateException("The received encoded string buffer length is longer than maximum allowed (" + length + " > " + maxLength * 3 + ")");
        if (length < 0) throw new IllegalStateException("The received encoded string buffer length is less than zero! Weird string!");
        String text = new String(readBytes(length), StandardCharsets.UTF_8);
        if (text.length() > maxLength) throw new IllegalStateException("The received string length is longer than maximum allowed (" + text.length() + " > " + maxLength + ")");
        return text;
    }
}
