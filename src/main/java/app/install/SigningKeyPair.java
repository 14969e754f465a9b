package app.install;

import java.security.PrivateKey;

public final class SigningKeyPair {
	public final PrivateKey privateKey;
	public final byte[] keyBytes;

	public SigningKeyPair(PrivateKey privateKey, byte[] keyBytes) {
		this.privateKey = privateKey;
		this.keyBytes = keyBytes;
	}
}
