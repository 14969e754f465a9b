/*
 * Builds an RSA public key from base64 SubjectPublicKeyInfo text and encrypts data to it with
 * OAEP. parse returns null for blank input, bad base64, non-RSA keys, moduli under 2048 bits or
 * any exception while parsing. Otherwise it pairs the key with a short hex fingerprint, using the
 * hand-written standard-alphabet decoder below.
 */
package app.stream

import java.io.ByteArrayOutputStream
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.PublicKey
import java.security.interfaces.RSAPublicKey
import java.security.spec.MGF1ParameterSpec
import java.security.spec.X509EncodedKeySpec
import javax.crypto.Cipher
import javax.crypto.spec.OAEPParameterSpec
import javax.crypto.spec.PSource

internal class PinnedRsaKey(
    val publicKey: PublicKey,
    val fingerprint: String,
) {
    /**
     * A fresh Cipher is made per call; OAEP with SHA-1 caps input at modulus bytes minus 42, e.g.
     * 214 bytes for a 2048-bit key.
     */
    fun encrypt(data: ByteArray): ByteArray = Cipher.getInstance("RSA/ECB/OAEPPadding").run {
        init(Cipher.ENCRYPT_MODE, publicKey, oaepSpec)
        doFinal(data)
    }

    companion object {
        private val oaepSpec = OAEPParameterSpec(
            "SHA-1",
            "MGF1",
            MGF1ParameterSpec.SHA1,
            PSource.PSpecified.DEFAULT,
        )

        fun parse(spkiBase64: String?): PinnedRsaKey? {
            val pinBase64 = spkiBase64?.trim().orEmpty()
            if (pinBase64.isEmpty()) return null
            return runCatching {
                // The bare returns inside runCatching exit parse itself with null.
                val keyBytes = decodeBase64(pinBase64) ?: return null
                val key = KeyFactory
                    .getInstance("RSA")
                    .generatePublic(X509EncodedKeySpec(keyBytes)) as? RSAPublicKey
                    ?: return null
                val bitLength = key.modulus?.bitLength() ?: return null
                if (bitLength < 2048) return null
                PinnedRsaKey(
                    publicKey = key,
                    // Short fingerprint: hex of the first 4 bytes of the key's SHA-256.
                    fingerprint = MessageDigest.getInstance("SHA-256")
                        .digest(keyBytes)
                        .take(4)
                        .joinToString(separator = "") { b -> "%02x".format(b) },
                )
            }.getOrNull()
        }

        private fun decodeBase64(base64: String): ByteArray? {
            // Whitespace is ignored and trailing '=' padding dropped; an '=' anywhere else fails
            // the alphabet check below.
            val clean = base64
                .filterNot { it.isWhitespace() }
                .trimEnd('=')
            // One leftover character carries only 6 bits, too few for a byte.
            if (clean.length % 4 == 1) return null
            val output = ByteArrayOutputStream(clean.length * 3 / 4)
            var bitBuffer = 0
            var bitCount = 0
            for (ch in clean) {
                val value = when (ch.code) {
                    in 'A'.code..'Z'.code -> ch.code - 'A'.code
                    in 'a'.code..'z'.code -> ch.code - 'a'.code + 26
                    in '0'.code..'9'.code -> ch.code - '0'.code + 52
                    '+'.code -> 62
                    '/'.code -> 63
                    else -> return null
                }
                // Older bits shift out of the Int, which does no harm because only the lowest
                // unwritten bits are read.
                bitBuffer = (bitBuffer shl 6) or value
                bitCount += 6
                if (bitCount >= 8) {
                    bitCount -= 8
                    // Example: three characters give 18 bits, so two bytes are written and the
                    // last 2 bits are dropped.
                    output.write((bitBuffer shr bitCount) and 0xff)
                }
            }
            return output.toByteArray()
        }
    }
}
