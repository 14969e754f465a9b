/*
 * Stateless static helpers for install identifiers. They decode a base64url JSON wake payload into
 * a NamePair, derive a deterministic name-based UUID, and check the syntax of tokens and of
 * 32-character lowercase hex strings. The UUID depends only on NAMESPACE_UUID and the two inputs.
 */
package app.install;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.UUID;

import kotlin.text.CharsKt;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

public abstract class IdUtils {

	/**
	 * Mixed into every UUID that deriveUuid produces, so changing it changes every derived id.
	 */
	public static final UUID NAMESPACE_UUID = UUID.fromString("");

	/**
	 * Returns null for payloads over 65536 characters, undecodable input, JSON that is not an
	 * object, or any exception on the way.
	 */
	public static final NamePair parseWakePayload(String payload) {
		try {
			if (payload.length() <= 65536) {
				Map map = null;

				map = PayloadDecoder.decodeMap(payload);

				if (map != null) {
					Object obj2 = map.get("");
					String string = null;
					string = obj2 instanceof String ? (String) obj2 : null;
					// An empty first value is treated the same as an absent one.
					String  first = string != null && string.length() > 0 ? string : null;
					Object secondValue = map.get("");
					// A value that is not a String becomes null; an empty second value is kept.
					String second = secondValue instanceof String ? (String) secondValue : null;

					return new NamePair(first, second);
				} else {
					return null;
				}
			} else {
				// Thrown only to be caught below, so the caller just sees null.
				throw new IllegalArgumentException("wake payload too long");
			}
		} catch (Exception ignored) {
			return null;
		}
	}

	// name-based (version 5) UUID of prefix and value under the namespace
	public static final String deriveUuid(String prefix, String value) throws NoSuchAlgorithmException {
		MessageDigest digest = MessageDigest.getInstance("SHA-1");
		ByteBuffer buffer = ByteBuffer.allocate(16);
		ByteBuffer withHigh = buffer.putLong(NAMESPACE_UUID.getMostSignificantBits());
		UUID namespace = NAMESPACE_UUID;
		withHigh.putLong(namespace.getLeastSignificantBits());
		digest.update(buffer.array());
		// A newline joins prefix and value, so ("a", "b\nc") and ("a\nb", "c") hash the same input
		// "a\nb\nc".
		String input = prefix + "\n" + value;
		Charset charset = Charsets.UTF_8;
		byte[] inputBytes = input.getBytes(charset);
		digest.update(inputBytes);
		byte[] hash = digest.digest();
		// Keeps the low four bits and sets the version nibble to 5; the next line keeps six bits
		// and sets the two variant bits to binary 10.
		hash[6] = (byte)(hash[6] & 15 | 80);
		hash[8] = (byte)(hash[8] & 63 | 128);
		long low = 0L;
		long high = 0L;

		int i;
		byte current;
		// The first eight hash bytes form the high long and the next eight the low long, most
		// significant byte first; the other four bytes of the 20-byte SHA-1 digest are discarded.
		for(i = 0; i < 8; ++i) {
			current = hash[i];
			high = high << 8 | (long)current & 255L;
		}

		for(i = 8; i < 16; ++i) {
			current = hash[i];
			low = low << 8 | (current & 255);
		}

		UUID uuid = new UUID(high, low);
		String result = uuid.toString();
		return result;
	}

	/**
	 * Rejects a token of exactly 4 characters, one whose UTF-8 form exceeds 16384 bytes, or one
	 * that contains any whitespace character.
	 */
	public static final boolean isValidToken(String token) {
		if (StringsKt.startsWith(token, "", false) && token.length() != 4) {
			byte[] bytes = token.getBytes(Charsets.UTF_8);
			if (bytes.length <= 16384) {
				int index = 0;
				while(index < token.length()) {
					char ch = token.charAt(index);
					if (!CharsKt.isWhitespace(ch)) {
						++index;
						continue;
					} else {
						return false;
					}
				}
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}

	/**
	 * True only for exactly 32 characters drawn from '0' to '9' and lowercase 'a' to 'f';
	 * uppercase hex is rejected.
	 */
	public static final boolean isHex32(String value) {
		if (value.length() == 32) {
			int index = 0;

			while(true) {
				while(index < value.length()) {
					char ch = value.charAt(index);
					if ('0' <= ch && ch < ':') {
						++index;
					} else if ('a' <= ch && ch < 'g') {
						++index;
					} else {
						return false;
					}
				}

				return true;
			}
		} else {
			return false;
		}
	}
}
