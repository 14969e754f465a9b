package app.install;

/** One sealed request: its envelope id and body, the ephemeral public key and the secret that opens the reply. */
public final class SealedMessage {
    public final String envelopeId;
    public final String body;
    public final byte[] publicKey;
    public final byte[] secret;

    public SealedMessage(String envelopeId, String body, byte[] publicKey, byte[] secret) {
        this.envelopeId = envelopeId;
        this.body = body;
        this.publicKey = publicKey;
        this.secret = secret;
    }
}
