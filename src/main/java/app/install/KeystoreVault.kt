/*
 * Encrypts and decrypts stored strings with an AES key held in the Android keystore, binding each
 * one to caller-supplied associated data. createKey deletes aliases with the "installplus-" prefix
 * and generates a new key. createKeyProbe seals a known constant so that verifyKeyProbe can later
 * confirm the alias still opens data. encrypt writes version-2 envelopes, in which a random
 * per-call key is sealed by the keystore key and then seals the text, while decrypt reads versions
 * 1 and 2 after checkEnvelope has checked them. All methods share one cached alias/key pair, which
 * is dropped when createKey runs or when probe creation, encryption or decryption fails.
 */
package app.install

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyPermanentlyInvalidatedException
import android.security.keystore.KeyProperties
import java.security.KeyStore
import java.security.SecureRandom
import java.security.UnrecoverableKeyException
import java.util.UUID
import javax.crypto.AEADBadTagException
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlin.io.encoding.Base64
import kotlin.io.encoding.ExperimentalEncodingApi

@OptIn(ExperimentalEncodingApi::class)
internal class KeystoreVault {
  @Volatile
  private var cachedKey: Pair<String?, SecretKey>? = null

  /**
   * The AndroidKeyStore provider must be loaded with null before use, and a failure here makes
   * construction throw.
   */
  internal val keyStore = KeyStore.getInstance("AndroidKeyStore").also {
    try {
      it.load(null)
    } catch (e: Exception) {
      throw CryptoErrors.newCryptoError("android keystore unavailable", e)
    }
  }

  fun createKey(): String {
    // The cache is cleared first so that a key being deleted is not served again.
    cachedKey = null
    try {
      // Errors while listing or deleting aliases are swallowed, so key generation still goes ahead
      // when cleanup partly fails.
      keyStore.aliases().asSequence()
        .filter { it.startsWith("installplus-") }
        .forEach { alias ->
          try {
            keyStore.deleteEntry(alias)
          } catch (_: Exception) {
          }
        }
    } catch (_: Exception) {
    }

    val alias = "installplus-${UUID.randomUUID()}"
    try {
      val keyGenerator =
        KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
      // Randomized encryption is required, so the keystore picks each IV itself; callers therefore
      // read cipher.iv after init instead of supplying one.
      keyGenerator.init(
        KeyGenParameterSpec.Builder(
          alias,
          KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
        )
          .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
          .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
          .setRandomizedEncryptionRequired(true)
          .setKeySize(256)
          .build()
      )
      keyGenerator.generateKey()
      return alias
    } catch (e: Exception) {
      throw CryptoErrors.newCryptoError("android keystore key generation failed", e)
    }
  }

  fun createKeyProbe(alias: String, aad: ByteArray): String {
    val key = getKey(alias)
    return try {
      val cipher = Cipher.getInstance("AES/GCM/NoPadding")
      cipher.init(Cipher.ENCRYPT_MODE, key)
      cipher.updateAAD(aad)
      // The v1 layout, as decrypt reads it, is byte 1, a 12-byte IV, then ciphertext with a
      // 16-byte tag. The 24-byte probe text gives 53 bytes.
      val envelope =
        byteArrayOf(1) +
          cipher.iv +
          cipher.doFinal(ANDROID_KEY_PROBE.toByteArray(Charsets.UTF_8))
      Base64.encode(envelope)
    } catch (e: Exception) {
      cachedKey = null
      throw CryptoErrors.newCryptoError("android storage encryption failed", e)
    }
  }

  fun decrypt(alias: String, aad: ByteArray, value: String): String {
    // The format is checked before the key is loaded, so malformed input throws StorageException
    // and leaves the cache intact.
    val envelope = checkEnvelope(value)
    val key = getKey(alias)
    try {
      return decrypt(key, aad, envelope)
    } catch (e: Exception) {
      cachedKey = null
      throw CryptoErrors.newCryptoError("android storage decryption failed; key or data is invalid", e)
    }
  }

  /**
   * A cache hit needs the same alias; otherwise the key is loaded and cached. A missing key passes
   * through as StorageException, and other failures become crypto errors.
   */
  private fun getKey(alias: String?): SecretKey =
    try {
      (cachedKey?.takeIf { it.first == alias }?.second)
        ?: ((keyStore.getKey(alias, null) as? SecretKey)
          ?.also { cachedKey = alias to it }
          ?: throw StorageException("android keystore key missing for alias"))
    } catch (e: StorageException) {
      throw e
    } catch (e: Exception) {
      throw CryptoErrors.newCryptoError("android keystore key unavailable", e)
    }

  fun encrypt(alias: String?, aad: ByteArray, value: String): String {
    val key = getKey(alias)
    // A fresh 32-byte data key is made on each call and zeroed in finally on every path.
    val rawKey = ByteArray(32).also(SecureRandom()::nextBytes)
    return try {
      val wrapCipher = Cipher.getInstance("AES/GCM/NoPadding")
      wrapCipher.init(Cipher.ENCRYPT_MODE, key)
      wrapCipher.updateAAD(aad)
      // Both IVs must be 12 bytes because decrypt reads them at fixed offsets.
      if (wrapCipher.iv.size != 12) {
        throw IllegalArgumentException("unexpected wrap iv size ${wrapCipher.iv.size}")
      }
      // The wrapped key is a 12-byte IV, the 32-byte sealed key and a 16-byte tag, 60 bytes in
      // total, which is the only length checkEnvelope accepts.
      val wrappedKey = wrapCipher.iv + wrapCipher.doFinal(rawKey)

      val bodyCipher = Cipher.getInstance("AES/GCM/NoPadding")
      bodyCipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(rawKey, "AES"))
      bodyCipher.updateAAD(aad)
      if (bodyCipher.iv.size != 12) {
        throw IllegalArgumentException("unexpected body iv size ${bodyCipher.iv.size}")
      }
      val ciphertext = bodyCipher.doFinal(value.toByteArray(Charsets.UTF_8))

      // The v2 layout is byte 2, the wrapped length as two big-endian bytes (60 gives 0x00 0x3C),
      // the wrapped key, the 12-byte body IV, then the body ciphertext with its tag. An empty
      // string gives 3+60+12+16 = 91 bytes, checkEnvelope's minimum.
      val envelope =
        byteArrayOf(2) +
          byteArrayOf(
            ((wrappedKey.size ushr 8) and 0xff).toByte(),
            (wrappedKey.size and 0xff).toByte(),
          ) +
          wrappedKey +
          bodyCipher.iv +
          ciphertext
      Base64.encode(envelope)
    } catch (e: Exception) {
      cachedKey = null
      throw CryptoErrors.newCryptoError("android storage encryption failed", e)
    } finally {
      rawKey.fill(0)
    }
  }

  fun verifyKeyProbe(alias: String, aad: ByteArray, value: String): Boolean {
    // The keystore is read directly, bypassing the cache, and an unrecoverable or absent key
    // returns false instead of throwing.
    val key =
      try {
        keyStore.getKey(alias, null) as? SecretKey
      } catch (_: UnrecoverableKeyException) {
        return false
      } catch (e: Exception) {
        throw CryptoErrors.newCryptoError("android keystore key unavailable", e)
      } ?: return false

    val envelope = checkEnvelope(value)
    // A v2 envelope here counts as a format error, not as a false result.
    if (envelope[0] != 1.toByte()) {
      throw StorageException("android key probe must be v1")
    }
    // A match primes the cache. A tag mismatch or a permanently invalidated key gives false, while
    // other failures throw.
    return try {
      (decrypt(key, aad, envelope) == ANDROID_KEY_PROBE)
        .also { recovered -> if (recovered) cachedKey = alias to key }
    } catch (_: AEADBadTagException) {
      false
    } catch (_: KeyPermanentlyInvalidatedException) {
      false
    } catch (e: StorageException) {
      throw e
    } catch (e: Exception) {
      throw CryptoErrors.newCryptoError("android keystore probe failed", e)
    }
  }

  companion object {
    fun decrypt(key: SecretKey, aad: ByteArray, envelope: ByteArray): String {
      // For v1, the IV is bytes 1 to 12 and the ciphertext runs from byte 13 to the end.
      return if (envelope[0] == 1.toByte()) {
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(
          Cipher.DECRYPT_MODE,
          key,
          GCMParameterSpec(128, envelope.copyOfRange(1, 13)),
        )
        cipher.updateAAD(aad)
        String(cipher.doFinal(envelope.copyOfRange(13, envelope.size)), Charsets.UTF_8)
      } else {
        // v2: version, 2-byte wrapped key length, wrapped key (IV + sealed key), body IV, body ciphertext
        val wrappedLength =
          ((envelope[1].toInt() and 0xff) shl 8) or (envelope[2].toInt() and 0xff)
        // With a wrapped length of 60, the wrap IV is bytes 3 to 14, the sealed key is bytes 15 to
        // 62, the body IV starts at 63 and the body ciphertext at 75.
        val ciphertextOffset = 3 + wrappedLength
        val wrapCipher = Cipher.getInstance("AES/GCM/NoPadding")
        wrapCipher.init(
          Cipher.DECRYPT_MODE,
          key,
          GCMParameterSpec(128, envelope.copyOfRange(3, 15)),
        )
        wrapCipher.updateAAD(aad)
        val rawKey = wrapCipher.doFinal(envelope.copyOfRange(15, ciphertextOffset))
        // An unwrapped key that is not 32 bytes is treated as malformed data.
        if (rawKey.size != 32) {
          rawKey.fill(0)
          throw StorageException("android encrypted column is malformed")
        }

        try {
          val bodyCipher = Cipher.getInstance("AES/GCM/NoPadding")
          bodyCipher.init(
            Cipher.DECRYPT_MODE,
            SecretKeySpec(rawKey, "AES"),
            GCMParameterSpec(128, envelope.copyOfRange(ciphertextOffset, ciphertextOffset + 12)),
          )
          bodyCipher.updateAAD(aad)
          String(
            bodyCipher.doFinal(envelope.copyOfRange(ciphertextOffset + 12, envelope.size)),
            Charsets.UTF_8,
          )
        } finally {
          // The data key is zeroed whether body decryption succeeds or throws.
          rawKey.fill(0)
        }
      }
    }

    /**
     * Rejects bad Base64, unknown versions, a v1 envelope under 29 bytes (version, IV and tag) and
     * a v2 envelope under 91 bytes, all as StorageException.
     */
    fun checkEnvelope(value: String): ByteArray {
      val envelope =
        try {
          Base64.decode(value)
        } catch (e: Exception) {
          throw StorageException("android encrypted column is malformed", e)
        }
      when (envelope.getOrNull(0)) {
        1.toByte() ->
          if (envelope.size < 29) {
            throw StorageException("android encrypted column is malformed")
          }
        2.toByte() ->
          if (envelope.size < 91) {
            throw StorageException("android encrypted column is malformed")
          } else {
            val wrappedLength =
              ((envelope[1].toInt() and 0xff) shl 8) or (envelope[2].toInt() and 0xff)
            // With a length of 60 the second test adds nothing beyond the 91-byte minimum, so 60
            // is the only wrapped length accepted.
            if (wrappedLength != 60 || envelope.size < 31 + wrappedLength) {
              throw StorageException("android encrypted column is malformed")
            }
          }
        else -> throw StorageException("android encrypted column version is unsupported")
      }
      return envelope
    }

    fun isSupportedFormat(value: String?): Boolean {
      // Null counts as supported, and for other values only the version byte is checked, not the
      // length.
      if (value == null) return true
      val first =
        try {
          Base64.decode(value).getOrNull(0)
        } catch (_: Exception) {
          return false
        }
      return first == 1.toByte() || first == 2.toByte()
    }

    /**
     * createKeyProbe seals this known plaintext, and verifyKeyProbe compares against it.
     */
    const val ANDROID_KEY_PROBE = "installplus-key-probe-v1"
  }
}
