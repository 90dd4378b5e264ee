/*
 * Encodes reward JSON text for storage, keeping short text as it is and storing longer text as
 * gzip compressed data in base64 behind a "gz:" prefix. `decode` turns either form back into the
 * original text.
 */
package net.lorvifen.minigames.runtime;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/** Gzip/base64 encoding for large reward attachments. */
public final class RewardStorage {
  /**
   * Upper bound of 2 MiB, applied to character count, UTF-8 byte count and decompressed size.
   */
  private static final int LIMIT = 2 * 1024 * 1024;

  public static String encode(String json) {
    if (json.length() > LIMIT)
      throw new IllegalArgumentException("reward_storage_size");
    var bytes = json.getBytes(StandardCharsets.UTF_8);
    if (bytes.length > LIMIT)
      throw new IllegalArgumentException("reward_storage_size");
    // Text of 20,000 characters or fewer is stored as it is, so `decode` returns it unchanged
    // because it has no "gz:" prefix.
    if (json.length() <= 20_000) return json;
    try {
      var out = new ByteArrayOutputStream();
      try (var gzip = new GZIPOutputStream(out)) { gzip.write(bytes); }
      var packed = "gz:" + Base64.getEncoder().encodeToString(out.toByteArray());
      // Compressed text must still fit in 60,000 characters, or the reward is rejected.
      if (packed.length() > 60_000)
        throw new IllegalArgumentException("reward_storage_size");
      return packed;
    } catch (IOException ex) { throw new IllegalStateException(ex); }
  }

  public static String decode(String stored) {
    if (!stored.startsWith("gz:")) return stored;
    try (var input = new GZIPInputStream(new ByteArrayInputStream(
        Base64.getDecoder().decode(stored.substring(3))))) {
      // Reading one byte past the limit is enough to tell oversized content apart without reading
      // all of it.
      var bytes = input.readNBytes(LIMIT + 1);
      // Oversized content is returned unchanged instead of decoded.
      if (bytes.length > LIMIT) return stored;
      return new String(bytes, StandardCharsets.UTF_8);
    } catch (IOException | IllegalArgumentException ex) { return stored; }
  }

  private RewardStorage() {}
}
