/*
 * Pairs a private signing key with its public key held as raw bytes.
 */
package app.install;

import java.security.PrivateKey;

public final class SigningKeyPair {
	public final PrivateKey privateKey;
	public final byte[] publicKey;

	public SigningKeyPair(PrivateKey privateKey, byte[] publicKey) {
		this.privateKey = privateKey;
		this.publicKey = publicKey;
	}
}
