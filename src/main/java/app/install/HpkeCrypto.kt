/*
 * Supplies the HPKE primitives StringCodec builds on: labeled HKDF extract and expand over
 * HMAC-SHA256, AES-GCM sealing and opening, the two suite ids that tag labels, and lazily built
 * P-256 curve parameters. labeledExtract and labeledExpand prefix their input with "HPKE-v1", a
 * suite id and a label, which keeps derivations under different labels or suites apart. Every call
 * builds its own Mac or Cipher, so the object keeps no per-call state.
 */
package app.install

import java.security.AlgorithmParameters
import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.NoSuchAlgorithmException
import java.security.SecureRandom
import java.security.spec.ECGenParameterSpec
import java.security.spec.ECParameterSpec
import javax.crypto.BadPaddingException
import javax.crypto.Cipher
import javax.crypto.IllegalBlockSizeException
import javax.crypto.Mac
import javax.crypto.NoSuchPaddingException
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/** HPKE (RFC 9180) building blocks for DHKEM(P-256), HKDF-SHA256 and AES-128-GCM, as [StringCodec] uses them. */
internal object HpkeCrypto {
    @JvmField
    val secureRandom = SecureRandom()

    @JvmField
    val KEM_SUITE_ID: ByteArray = "KEM".toByteArray() + StringCodec.encodeUint16(16)

    @JvmField
    val HPKE_SUITE_ID: ByteArray =
        "HPKE".toByteArray() + StringCodec.encodeUint16(16) + StringCodec.encodeUint16(1) + StringCodec.encodeUint16(1)

    @JvmField
    val P256_PARAMS: Lazy<ECParameterSpec> = lazy {
        AlgorithmParameters.getInstance("EC").apply { init(ECGenParameterSpec("secp256r1")) }
            .getParameterSpec(ECParameterSpec::class.java)
    }

    @JvmStatic
    fun labeledExtract(suiteId: ByteArray, salt: ByteArray, label: String, ikm: ByteArray): ByteArray =
        hmac(if (salt.isEmpty()) ByteArray(32) else salt, "HPKE-v1".toByteArray() + suiteId + label.toByteArray() + ikm)

    @JvmStatic
    fun labeledExpand(suiteId: ByteArray, prk: ByteArray, label: String, info: ByteArray, length: Int): ByteArray =
        hkdfExpand(prk, StringCodec.encodeUint16(length) + "HPKE-v1".toByteArray() + suiteId + label.toByteArray() + info, length)

    /** HKDF-Expand (RFC 5869) with HMAC-SHA256. */
    @JvmStatic
    fun hkdfExpand(prk: ByteArray, info: ByteArray, length: Int): ByteArray {
        var block = ByteArray(0)
        var out = ByteArray(0)
        var counter = 1
        // Each round computes HMAC(prk, previous block + info + counter byte), starting from an
        // empty block and counter 1; for length 42, two 32-byte blocks give 64 bytes, cut to 42.
        // Length 0 returns an empty array.
        while (out.size < length) {
            block = hmac(prk, block + info + byteArrayOf(counter++.toByte()))
            out += block
        }
        return out.copyOf(length)
    }

    @JvmStatic
    @Throws(
        InvalidKeyException::class, InvalidAlgorithmParameterException::class, NoSuchAlgorithmException::class,
        NoSuchPaddingException::class, BadPaddingException::class, IllegalBlockSizeException::class,
    )
    /**
     * With a 128-bit tag, encryption returns the ciphertext with a 16-byte tag appended, and
     * decryption throws AEADBadTagException, a BadPaddingException, when the tag does not match.
     */
    fun aesGcmCrypt(mode: Int, key: ByteArray, nonce: ByteArray, data: ByteArray): ByteArray =
        Cipher.getInstance("AES/GCM/NoPadding").run {
            init(mode, SecretKeySpec(key, "AES"), GCMParameterSpec(128, nonce))
            doFinal(data)
        }

    private fun hmac(key: ByteArray, data: ByteArray): ByteArray =
        Mac.getInstance("HmacSHA256").run {
            init(SecretKeySpec(key, "HmacSHA256"))
            doFinal(data)
        }
}
