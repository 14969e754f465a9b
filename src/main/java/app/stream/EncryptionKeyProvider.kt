/*
 * Builds a CipherEngine per call: a fresh random 32-byte AES key, encrypted by the key source,
 * goes into a GcmKeyWrapper labelled with the source's fingerprint.
 */
package app.stream

import java.security.SecureRandom
import javax.crypto.spec.SecretKeySpec

internal class EncryptionKeyProvider(
    private val keySource: PinnedRsaKey?,
    private val random: SecureRandom = SecureRandom(),
    private val onError: (Throwable) -> Unit = {},
) {
    val hasKeySource: Boolean get() = keySource != null

    fun createCipher(): CipherEngine? {
        // With no key source the shared DefaultTransform is returned, so a null result means only
        // that key creation or encryption failed.
        val activeKeySource = keySource ?: return DefaultTransform.instance
        return runCatching {
            val rawKey = ByteArray(32).also(random::nextBytes)
            GcmKeyWrapper(
                key = SecretKeySpec(rawKey, "AES"),
                keyId = activeKeySource.encrypt(rawKey),
                label = activeKeySource.fingerprint,
            )
        }.getOrElse {
            onError(it)
            null
        }
    }

    companion object {
        val DEFAULT: EncryptionKeyProvider = EncryptionKeyProvider(keySource = null)
    }
}
