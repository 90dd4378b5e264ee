/*
 * Splits a JSON string into base64 fragments that each carry a random transfer id, their index,
 * the fragment count and the total byte size. Reader rebuilds the string from those fragments. It
 * holds one transfer at a time, requires fragments in order starting at index 0, and drops the
 * partial transfer on any malformed, mismatched or late fragment before throwing.
 */
package net.lorvifen.minigames.model;

import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.UUID;

/// Bounded JSON/base64 chunked transport.
public final class BoundedJsonChunks {
	/**
	 * MAX_BYTES caps the UTF-8 size of the whole payload, and CHUNK_BYTES is the number of raw
	 * bytes per fragment. 24,000 bytes encode to exactly 32,000 base64 characters, which is the
	 * limit the reader enforces.
	 */
	public static final int MAX_BYTES = 4_000_000, CHUNK_BYTES = 24_000;

	public static List<String> split(String json) {
		byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
		if (bytes.length > MAX_BYTES) throw new IllegalArgumentException("card_library_full");
		ArrayList<String> out = new ArrayList<>();
		String id = UUID.randomUUID().toString();
		// Uses ceiling division, so 50,000 bytes give 3 fragments holding 24,000, 24,000 and 2,000
		// bytes. An empty string gives no fragments, and the reader would reject its byte count
		// anyway.
		int count = (bytes.length + CHUNK_BYTES - 1) / CHUNK_BYTES;
		for (int i = 0; i < count; i++) {
			JsonObject j = new JsonObject();
			j.addProperty("op", "mwent_fragment");
			j.addProperty("id", id);
			j.addProperty("index", i);
			j.addProperty("total", count);
			j.addProperty("bytes", bytes.length);
			j.addProperty("data", Base64.getEncoder().encodeToString(Arrays.copyOfRange(bytes, i * CHUNK_BYTES, Math.min(bytes.length, (i + 1) * CHUNK_BYTES))));
			out.add(j.toString());
		}
		return out;
	}

	/// Bounded stateful reader that reassembles fragments in order.
	public static final class Reader {
		private String id = "";
		/**
		 * Holds the index of the next fragment the reader expects, not the last one it received.
		 */
		private int index;
		private int total;
		private int size;
		/**
		 * Holds the System.nanoTime value of fragment 0, which the timeout check measures from.
		 */
		private long began;
		private ByteArrayOutputStream buffer;

		/// Accepts the next fragment and returns decoded UTF-8 only after the final one.
		public synchronized String accept(JsonObject j) {
			try {
				String key = j.get("id").getAsString();
				int next = j.get("index").getAsInt();
				int count = j.get("total").getAsInt();
				int bytes = j.get("bytes").getAsInt();
				long now = System.nanoTime();
				if (!key.matches("[0-9a-f-]{36}") || bytes < 1 || bytes > MAX_BYTES || count != (bytes + CHUNK_BYTES - 1) / CHUNK_BYTES) throw new IllegalArgumentException();
				// Index 0 always starts a new transfer and discards any unfinished one, so a
				// sender can restart at any time.
				if (next == 0) { clear(); id = key; total = count; size = bytes; began = now; buffer = new ByteArrayOutputStream(Math.min(bytes, CHUNK_BYTES)); }
				// The whole transfer must finish within 15 seconds of its first fragment.
				if (buffer == null || !id.equals(key) || next != index || total != count || size != bytes || now - began > 15_000_000_000L) throw new IllegalArgumentException();
				String encoded = j.get("data").getAsString();
				if (encoded.length() > 32_000) throw new IllegalArgumentException();
				byte[] data = Base64.getDecoder().decode(encoded);
				// Every fragment except the last must be a full chunk. For a 50,000-byte transfer,
				// index 2 must decode to exactly 2,000 bytes.
				if (data.length != Math.min(CHUNK_BYTES, size - index * CHUNK_BYTES)) throw new IllegalArgumentException();
				buffer.writeBytes(data);
				index++;
				// Returns null while fragments are still outstanding, so a caller treats null as
				// meaning that more fragments are needed.
				if (index != total) return null;
				String value = buffer.toString(StandardCharsets.UTF_8);
				clear();
				return value;
			} catch (RuntimeException invalid) {
				// Any runtime failure resets the reader, including an absent field whose lookup
				// yields null and a bad base64 string. As a result, the next transfer has to begin
				// again at index 0.
				clear();
				throw new IllegalArgumentException("card_authoring_invalid", invalid);
			}
		}

		/// Releases the staging buffer.
		public synchronized void clear() { id = ""; size = 0; total = 0; index = 0; buffer = null; began = 0L; }
	}

	private BoundedJsonChunks() {}
}
