/*
 * Builds UUID strings. It derives fixed version-5 ids from four strings and a key, and provides a
 * formatter shared with random ids.
 */
package app.install;

import java.security.MessageDigest;
import java.util.UUID;

import kotlin.text.Charsets;

public abstract class UuidDeriver {

    /**
     * SHA-1 runs over the key bytes and then the '|'-joined UTF-8 text, so the same inputs and key
     * always give the same id. A null third argument becomes the text null. Only the first 16 of
     * the 20 digest bytes are used.
     */
    public static String deriveUuid(String first, String second, String third, String fourth) {
        try {
            first.getClass();

            second.getClass();

            fourth.getClass();

            String joined = first + '|' + second + '|' + third + '|' + fourth;
            MessageDigest messageDigest = MessageDigest.getInstance("SHA-1");
            messageDigest.update(EventReporter.getKeyBytes());
            byte[] bytes = joined.getBytes(Charsets.UTF_8);
            bytes.getClass();
            messageDigest.update(bytes);
            byte[] digest = messageDigest.digest();
            digest.getClass();
            return formatUuid(digest, 5);
        } catch (Throwable th) {
            // Rethrows the original throwable unchanged, checked ones included, instead of
            // wrapping it.
            throw rethrow(th);
        }
    }

    // Stamps the version and variant bits and reads the first 16 bytes as a UUID
    public static String formatUuid(byte[] bytes, int version) {
        // Overwrites the input array in place. Example: version 4 turns bytes[6] 0xAB into 0x4B,
        // and bytes[8] 0xFF becomes 0xBF.
        bytes[6] = (byte) ((version << 4) | (bytes[6] & 15));
        bytes[8] = (byte) ((bytes[8] & 63) | 128);
        long leastSignificant = 0;
        long mostSignificant = 0;
        for (int i = 0; i < 8; i++) {
            mostSignificant = (mostSignificant << 8) | (bytes[i] & 255L);
        }
        for (int i = 8; i < 16; i++) {
            leastSignificant = (leastSignificant << 8) | (bytes[i] & 255L);
        }
        String uuid = new UUID(mostSignificant, leastSignificant).toString();
        uuid.getClass();
        return uuid;
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable th) throws T {
        throw (T) th;
    }
}
