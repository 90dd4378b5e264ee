/*
 * Splits a UTF-8 configuration document into payload parts and checks each part on the receiving
 * side. split cuts the text only at code point boundaries, so every part stays within both a
 * UTF-16 unit limit and a UTF-8 byte limit. chunkBytes applies the same limits to a received part
 * and also requires every part except the last to be nearly as full as split would make it. bytes
 * rejects unpaired surrogates before measuring.
 */
package net.lorvifen.minigames.acquisition;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** Shared chunking and size constants for the generated UTF-8 document. */
public final class AcquisitionTransfer {
    /** Maximum configuration document bytes in each direction. */
    private static final int MAX_BYTES = 262_144;

    /** Maximum UTF-8 bytes in one custom payload part. */
    public static final int WIRE_BYTES = 24_000;

    /** Maximum number of UTF-16 units in one custom payload part. */
    private static final int CHUNK_LIMIT = WIRE_BYTES / 2;

    /**
     * Plain ASCII at the 262,144-byte limit fills 12,000-unit parts, so it needs 22 parts (ceiling
     * of 262,144 / 12,000).
     */
    public static final int MAX_PARTS = 23;

    /**
     * Returns the UTF-8 length and throws for a lone surrogate, so a malformed character is
     * rejected rather than replaced during encoding.
     */
    public static int bytes(String text) {
        for (int i = 0; i < text.length(); i++) {
            char unit = text.charAt(i);
            if (Character.isHighSurrogate(unit)) {
                // The pre-increment skips the low half of a valid pair, so the loop never inspects
                // it again as a lone low surrogate.
                if (++i >= text.length() || !Character.isLowSurrogate(text.charAt(i))) {
                    throw new IllegalArgumentException("Incomplete Unicode character");
                }
            } else if (Character.isLowSurrogate(unit)) {
                throw new IllegalArgumentException("Incomplete Unicode character");
            }
        }
        return text.getBytes(StandardCharsets.UTF_8).length;
    }

    public static List<String> split(String text) {
        // Rejects empty text and text over 262,144 UTF-8 bytes before any splitting.
        if (text.isEmpty() || bytes(text) > MAX_BYTES) throw new IllegalArgumentException("Acquisition transfer size");
        ArrayList<String> chunks = new ArrayList<>();
        for (int at = 0; at < text.length();) {
            int end = at;
            int used = 0;
            while (end < text.length()) {
                int codePoint = text.codePointAt(end);
                int units = Character.charCount(codePoint);
                // Computes the UTF-8 length from the code point's range, which matches what
                // getBytes produces for well-formed text.
                int encoded = codePoint <= 0x7F ? 1 : codePoint <= 0x7FF ? 2
                    : codePoint <= 0xFFFF ? 3 : 4;
                // A part ends just before the first code point that would break either limit, so a
                // surrogate pair is never split. For example, 12,000 ASCII characters reach the
                // unit limit at 12,000 bytes, while 8,000 three-byte characters reach 24,000 bytes
                // at only 8,000 units.
                if (end - at + units > CHUNK_LIMIT || used + encoded > WIRE_BYTES) break;
                end += units;
                used += encoded;
            }
            chunks.add(text.substring(at, end));
            at = end;
        }
        return List.copyOf(chunks);
    }
    /**
     * Returns the part's UTF-8 size, which the receiver adds to its running total.
     */
    public static int chunkBytes(String part, boolean last) {
        int encoded = bytes(part);
        if (part.isEmpty() || part.length() > CHUNK_LIMIT || encoded > WIRE_BYTES
            // Intermediate parts must be as full as split() makes them.
            || (!last && part.length() < CHUNK_LIMIT - 1 && encoded < WIRE_BYTES - 3)) {
            throw new IllegalArgumentException("Acquisition chunk size");
        }
        return encoded;
    }
    private AcquisitionTransfer() {
    }
}
