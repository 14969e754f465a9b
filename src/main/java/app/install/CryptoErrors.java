/*
 * Wraps a crypto failure as a StorageException. Its flag is false for AEADBadTagException or
 * KeyPermanentlyInvalidatedException and true for anything else.
 */
package app.install;

import android.security.keystore.KeyPermanentlyInvalidatedException;

import javax.crypto.AEADBadTagException;

public abstract class CryptoErrors {
    public static final StorageException newCryptoError(String message, Exception exception) {
        return new StorageException(message, exception, !(exception instanceof AEADBadTagException) && !(exception instanceof KeyPermanentlyInvalidatedException));
    }
}
