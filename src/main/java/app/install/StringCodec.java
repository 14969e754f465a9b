/*
 * Seals a request for a recipient's P-256 public key and opens the matching response. encrypt
 * wraps id, route, timestamp and body in JSON and runs ECDH with the caller's ephemeral pair. It
 * derives an AES key and nonce through HpkeCrypto's labeled extract and expand, then returns a
 * SealedMessage holding the base64url payload, the ephemeral public key and a 16-byte response
 * secret. decrypt needs that same SealedMessage, because it rebuilds its key and nonce from that
 * secret and the nonce carried in the response. encodeUint16 serves encrypt, and decodeBase64Url
 * serves decrypt.
 */
package app.install;


import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyAgreement;
import javax.crypto.Mac;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

import kotlin.Pair;
import kotlin.TuplesKt;
import kotlin.collections.ArraysKt;
import kotlin.io.encoding.Base64;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

public abstract class StringCodec {

    /**
     * body is spliced in unquoted, so it must already be a JSON value; for timestamp 5 and body {}
     * the text ends ,"t":5,"b":{}}.
     */
    public static final SealedMessage encrypt(String route, String body, long timestamp, ByteHolder recipient, String messageId, SigningKeyPair ephKP) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        String str = "{\"i\":\"" + messageId + "\",\"r\":\"" + route + "\",\"t\":" + timestamp + ",\"b\":" + body + "}";

        // Seven bytes, a 1 and then 16, 1 and 1 as big-endian 16-bit values, giving 01 00 10 00 01
        // 00 01; they prefix both the info and the packet.
        byte[] cmdInfo = ArraysKt.plus(ArraysKt.plus(ArraysKt.plus(new byte[]{ 1 }, encodeUint16(16)), encodeUint16(1)), encodeUint16(1));

        Charset charset = Charsets.UTF_8;
        byte[] requestInfo = ArraysKt.plus(ArraysKt.plus("message/ipl-sdk request".getBytes(charset), new byte[]{ 0 }), cmdInfo);

        byte[] recipientKey = recipient.bytes;
        PrivateKey privateKey = ephKP.privateKey;
        KeyAgreement agreement = KeyAgreement.getInstance("ECDH");
        agreement.init(privateKey);
        // Only uncompressed P-256 points (0x04 || X || Y) are accepted
        if (recipientKey.length == 65 && recipientKey[0] == 4) {
            // Signum 1 reads each 32-byte coordinate as unsigned, so a leading byte of 0x80 or
            // more does not give a negative value.
            BigInteger x = new BigInteger(1, ArraysKt.copyOfRange(recipientKey, 1, 33));
            BigInteger y = new BigInteger(1, ArraysKt.copyOfRange(recipientKey, 33, 65));
            ECPoint point = new ECPoint(x, y);
            KeyFactory keyFactory = KeyFactory.getInstance("EC");
            ECParameterSpec spec = (ECParameterSpec) HpkeCrypto.P256_PARAMS.getValue();
            PublicKey recipientPublicKey = keyFactory.generatePublic(new ECPublicKeySpec(point, spec));
            // doPhase with lastPhase true must come before generateSecret.
            agreement.doPhase(recipientPublicKey, true);
            byte[] dhSecret = agreement.generateSecret();

            // The ephemeral key followed by the recipient key is the expand context, and swapping
            // them yields a different shared secret.
            byte[] keyContext = ArraysKt.plus(ephKP.publicKey, recipientKey);

            byte[] kemSuiteId = HpkeCrypto.KEM_SUITE_ID;
            byte[] shared = HpkeCrypto.labeledExpand(kemSuiteId, HpkeCrypto.labeledExtract(kemSuiteId, new byte[0], "eae_prk", dhSecret), "shared_secret", keyContext, 32);

            byte[] hpkeSuiteId = HpkeCrypto.HPKE_SUITE_ID;
            byte[] hashedPSK = HpkeCrypto.labeledExtract(hpkeSuiteId, new byte[0], "psk_id_hash", new byte[0]);

            byte[] hashedCommand = HpkeCrypto.labeledExtract(hpkeSuiteId, new byte[0], "info_hash", requestInfo);

            // A zero byte, the hashed empty PSK id and the hashed info form the context for every
            // later expand.
            byte[] keyCombined = ArraysKt.plus(ArraysKt.plus(new byte[]{ 0 }, hashedPSK), hashedCommand);

            byte[] hkdf1 = HpkeCrypto.labeledExtract(hpkeSuiteId, shared, "secret", new byte[0]);
            // Key, base nonce and exporter secret come from the same secret under distinct labels,
            // at 16, 12 and 32 bytes.
            byte[] aeskey = HpkeCrypto.labeledExpand(hpkeSuiteId, hkdf1, "key", keyCombined, 16);
            byte[] aesBaseNonce = HpkeCrypto.labeledExpand(hpkeSuiteId, hkdf1, "base_nonce", keyCombined, 12);
            byte[] exporterSecret = HpkeCrypto.labeledExpand(hpkeSuiteId, hkdf1, "exp", keyCombined, 32);

            byte[] encodedString = str.getBytes(charset);
            byte[] encrypted = HpkeCrypto.aesGcmCrypt(Cipher.ENCRYPT_MODE, aeskey, aesBaseNonce, encodedString);

            // The packet is cmdInfo, then the ephemeral public key, then the ciphertext, which
            // places the key at offset 7.
            byte[] packet = ArraysKt.plus(ArraysKt.plus(cmdInfo, ephKP.publicKey), encrypted);

            String payload = StringsKt.trimEnd(Base64.Default.getUrlSafe().encode(packet, 0, packet.length), '=');

            byte[] ephPubKey = ephKP.publicKey;

            // decrypt later keys the response from this 16-byte value.
            byte[] secret = HpkeCrypto.labeledExpand(hpkeSuiteId, exporterSecret, "sec", "message/ipl-sdk response".getBytes(charset), 16);

            return new SealedMessage(messageId, payload, ephPubKey, secret);
        }
        throw new IllegalArgumentException("P-256 public key must be a 65-byte uncompressed point");
    }

    /**
     * Expects base64url of a 16-byte nonce followed by the sealed body; input shorter than 32
     * decoded bytes is rejected, and a cipher failure becomes CryptoException.
     */
    public static final String decrypt(SealedMessage message, String response) throws CryptoException, IOException, InvalidKeyException, NoSuchAlgorithmException {
        byte[] input = decodeBase64Url(response);
        if (input.length < 32) {
            throw new CryptoException("response too short");
        }

        byte[] ephPubKey = message.publicKey;
        byte[] responseNonce = ArraysKt.copyOfRange(input, 0, 16);
        byte[] secret = message.secret;

        // HKDF-extract with salt = encapsulated key || response nonce
        byte[] salt = ArraysKt.plus(ephPubKey, responseNonce);
        byte[] macKey = salt.length == 0 ? new byte[32] : salt;
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(macKey, "HmacSHA256"));
        byte[] extracted = mac.doFinal(secret);

        Charset charset = Charsets.UTF_8;
        // Key and nonce both expand from the extracted value, under the labels key and nonce, at
        // 16 and 12 bytes.
        byte[] expandedKey = HpkeCrypto.hkdfExpand(extracted, "key".getBytes(charset), 16);
        Pair keyAndNonce = TuplesKt.to(expandedKey, HpkeCrypto.hkdfExpand(extracted, "nonce".getBytes(charset), 12));
        byte[] aeskey = (byte[]) keyAndNonce.getFirst();
        byte[] nonce = (byte[]) keyAndNonce.getSecond();

        try {
            return new String(HpkeCrypto.aesGcmCrypt(Cipher.DECRYPT_MODE, aeskey, nonce, ArraysKt.copyOfRange(input, 16, input.length)), charset);
        } catch (GeneralSecurityException cause) {
            throw new CryptoException("response authentication failed", cause);
        }
    }

    /**
     * Big-endian, keeping only the low 16 bits: 16 gives 00 10, 300 gives 01 2C, and 65536 gives
     * 00 00.
     */
    public static final byte[] encodeUint16(int value) {
        byte[] response = new byte[2];
        for (int index = 0; index < 2; index++) {
            response[index] = (byte) (value >>> (8 * (1 - index)));
        }
        return response;
    }

    /**
     * Accepts only unpadded base64url; each CryptoException leaves through sneakyThrow, so the
     * method declares none.
     */
    public static final byte[] decodeBase64Url(String s) {
        try {
            for (int index = 0; index < s.length(); index++) {
                char c = s.charAt(index);
                // The exclusive bounds '[', '{' and ':' are the characters just after Z, z and 9.
                boolean valid = ('A' <= c && c < '[') || ('a' <= c && c < '{') || ('0' <= c && c < ':') || c == '-' || c == '_';
                if (!valid) {
                    throw new CryptoException("not base64url without padding");
                }
            }
            // A length of 4n+1 cannot encode whole bytes.
            if (s.length() % 4 == 1) {
                throw new CryptoException("invalid base64url length");
            }
            try {
                // Pads to a multiple of four, so length 6 gets two '=' and length 8 gets none.
                return Base64.Default.getUrlSafe().decode(s + StringsKt.repeat("=", (4 - s.length() % 4) % 4), 0, s.length() + (4 - s.length() % 4) % 4);
            } catch (IllegalArgumentException cause) {
                throw new CryptoException("invalid base64url", cause);
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    // Rethrows any throwable without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException at the call site, and the erased cast checks nothing,
        // so the original throwable propagates unchanged.
        throw (T) thrown;
    }
}
