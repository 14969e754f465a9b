/*
 * Wraps raw bytes as a ChallengeResponse whose toString prints only a dash, not the bytes.
 */
package app.install;

public final class ByteArrayPayload extends ChallengeResponse {
    public final byte[] bytes;

    public ByteArrayPayload(byte[] bytes) {
        this.bytes = bytes;
    }

    @Override
    public final String toString() {
        return "-";
    }
}
