/*
 * Encrypts a sequence of chunks with AES-GCM under one key, turning each process call into a
 * length-prefixed record of nonce, tag and ciphertext. Only the first record is preceded by a
 * header holding the key id. The nonce counter and header flag advance only after a call succeeds,
 * so records come out in call order from one instance.
 */
package app.stream

import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

internal class GcmKeyWrapper(
    private val key: SecretKeySpec,
    private val keyId: ByteArray,
    private val label: String,
) : CipherEngine {
    private val cipher = Cipher.getInstance("AES/GCM/NoPadding")
    private var nonceCounter = 0L
    private var headerWritten = false

    init {
        // The key id length is stored in two bytes, so 65535 is the largest allowed size.
        if (keyId.size > 0xffff) throw IllegalArgumentException("wrapped key too long")
    }

    override fun describe(): String = label

    private fun headerSize(): Int = magic.size + 1 + 2 + keyId.size

    /**
     * The 32 is the 4-byte length field, the 12-byte nonce and the 16-byte tag; GCM adds no
     * padding.
     */
    override fun outputSize(inputSize: Int): Int =
        (if (headerWritten) 0 else headerSize()) + 32 + inputSize

    override fun process(input: ByteArray, size: Int): ByteArray {
        // Bytes 0 to 3 stay zero and bytes 4 to 11 hold the counter little-endian.
        val nonce = ByteArray(NONCE_SIZE).also { writeLong(it, 4, nonceCounter) }
        cipher.init(
            Cipher.ENCRYPT_MODE,
            key,
            GCMParameterSpec(TAG_SIZE * 8, nonce),
        )
        val encrypted = cipher.doFinal(input, 0, size)
        val ciphertextLength = encrypted.size - TAG_SIZE
        // Example: a first call with an 8-byte keyId and 100-byte input gives 15 + 32 + 100 = 147
        // bytes.
        val prefix = (if (headerWritten) 0 else headerSize()) + 4 + NONCE_SIZE + TAG_SIZE
        val out = ByteArray(prefix + ciphertextLength)
        var offset = 0
        if (!headerWritten) {
            offset = writeHeader(out)
        }
        // The length covers nonce, tag and ciphertext but not itself, so it is 128 in that
        // example.
        writeInt(out, offset, NONCE_SIZE + TAG_SIZE + ciphertextLength)
        System.arraycopy(nonce, 0, out, offset + 4, NONCE_SIZE)
        // doFinal puts the tag after the ciphertext; the record moves it ahead.
        System.arraycopy(encrypted, ciphertextLength, out, offset + 4 + NONCE_SIZE, TAG_SIZE)
        System.arraycopy(encrypted, 0, out, offset + 4 + NONCE_SIZE + TAG_SIZE, ciphertextLength)
        ++nonceCounter
        headerWritten = true
        return out
    }

    private fun writeHeader(out: ByteArray): Int {
        System.arraycopy(magic, 0, out, 0, magic.size)
        out[4] = 1
        out[5] = (keyId.size and 0xff).toByte()
        out[6] = ((keyId.size ushr 8) and 0xff).toByte()
        System.arraycopy(keyId, 0, out, 7, keyId.size)
        return 7 + keyId.size
    }

    private companion object {
        private const val NONCE_SIZE = 12
        private const val TAG_SIZE = 16

        private val magic = byteArrayOf(0x53, 0x4c, 0x4f, 0x47)

        // Little-endian writers.
        private fun writeInt(data: ByteArray, offset: Int, value: Int) {
            for (i in 0 until 4) {
                data[offset + i] = ((value ushr (i * 8)) and 0xff).toByte()
            }
        }

        private fun writeLong(data: ByteArray, offset: Int, value: Long) {
            for (i in 0 until 8) {
                data[offset + i] = ((value ushr (i * 8)) and 0xff).toInt().toByte()
            }
        }
    }
}
