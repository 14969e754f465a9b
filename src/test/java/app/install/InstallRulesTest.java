/*
 * Fixes the low-level rules the install jobs depend on: how clipboard install codes are formatted
 * and checked, and how ClipboardReferrerSource reads and clears them. It also covers parsing of
 * open-link tokens and wake intents, retry backoff with Retry-After handling, and the sealed
 * request and reply format. Most tests call the production objects with fixed inputs and compare
 * the results. The sealing test rebuilds the receiving side step by step from HpkeCrypto's
 * primitives. It checks that StringCodec.encrypt output opens with the recipient's private key and
 * that a reply built the same way opens in StringCodec.decrypt.
 */
package app.install;

import android.app.Activity;
import android.app.Application;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.installplus.sdk.android.InstallPlusSdk;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import kotlin.jvm.functions.Function0;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** The rules the jobs rest on: clipboard codes, deep links, retry timing, sealing. */
@RunWith(RobolectricTestRunner.class)
public class InstallRulesTest {
    /**
     * Shared handle on the ResultBuilder singleton, which holds the code-format checks.
     */
    private static final ResultBuilder CODES = ResultBuilder.INSTANCE;

    @Test
    public void clipboardCodeIsReadCheckedAndCleared() {
        // A valid code is 13 characters; each of the variants below breaks one rule, and the
        // 12-character one is simply too short.
        assertTrue(CODES.isValidCode("K7F3Q9D2M4R8W"));
        assertFalse(CODES.isValidCode("K7F3Q9D2M4R8X")); // last character outside the check set
        assertFalse(CODES.isValidCode("K7F3Q9D2M4RIW")); // I, L, O and U never occur
        assertFalse(CODES.isValidCode("K7F3Q9D2M4R8"));
        assertFalse(CODES.isAlphaCode("1234567890120")); // a plain-text code needs a letter

        Application app = RuntimeEnvironment.getApplication();
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        // The clip carries a leading space and a trailing newline, so the read has to trim it to
        // find the code.
        clipboard.setPrimaryClip(ClipData.newPlainText("", " K7F3Q9D2M4R8W\n"));
        ClipboardReferrerSource source = new ClipboardReferrerSource(app, null, 0L);
        // getLabel returns the trimmed code, and getSession reports how that same read went.
        assertEquals("K7F3Q9D2M4R8W", source.getLabel());
        assertEquals("found", source.getSession().getResult());
        assertEquals("trimmed", source.getSession().getMatchMode());
        // Sending with true clears the clip afterwards, so a later read finds no clip at all.
        source.send("K7F3Q9D2M4R8W", true);
        assertFalse(clipboard.hasPrimaryClip());

        // Ordinary text with digits but no code-shaped token gives a null label and the no_code
        // result, not an error.
        clipboard.setPrimaryClip(ClipData.newPlainText("", "see you at 8"));
        assertNull(source.getLabel());
        assertEquals("no_code", source.getSession().getResult());
    }

    @Test
    public void focusedWindowWithPlainTextIsNoCodeNotADenial() {
        Application app = RuntimeEnvironment.getApplication();
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        // Empties the clipboard before the tracker and activity exist, so the only clip read is
        // the one set after focus.
        clipboard.clearPrimaryClip();
        ActivityLaunchTracker tracker = new ActivityLaunchTracker(app);
        // Brings an activity up to a focused window before the clip is set and the source is
        // built.
        Robolectric.buildActivity(Activity.class).setup().windowFocusChanged(true);
        clipboard.setPrimaryClip(ClipData.newPlainText("", "see you at 8"));
        ClipboardReferrerSource source = new ClipboardReferrerSource(app, tracker, 0L);
        assertNull(source.getLabel()); // a focused window's plain text is no code, not a focus denial
        assertEquals("no_code", source.getSession().getResult());
    }

    /**
     * URL-safe Base64 without padding is the segment encoding the token parser reads.
     */
    private static String b64(String json) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(json.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Joins the prefix, header, payload and signature segments with dots, the shape parseOpenLink
     * splits on.
     */
    private static String openToken(String payload) {
        return "ipl." + b64("{\"typ\":\"open\"}") + "." + b64(payload) + ".sig";
    }

    @Test
    public void openTokensAndWakeIntentsAreParsed() {
        // exp is in seconds while the now argument is in milliseconds: 1,000,000 ms is 1,000 s,
        // before the 2,000 s expiry, so the token is granted; 2,001,000 ms is 2,001 s, past it, so
        // it is denied.
        String claims = "\"aud\":\"installplus-open\",\"purpose\":\"open_resolution\",\"exp\":2000";
        OpenTokenResult granted = DeepLinkParser.parseOpenLink(
                openToken("{\"app_id\":\"exampleapp\"," + claims + ",\"params\":{\"channel\":\"a\",\"x\":\"1\"},\"pch\":\"b\"}"), "exampleapp", 1_000_000L);
        // The pch claim overrides the channel entry in params while the other params pass through:
        // channel a becomes b, and x stays 1.
        assertEquals(Map.of("channel", "b", "x", "1"), ((OpenTokenGranted) granted).getMap());
        assertSame(OpenTokenDenied.INSTANCE, DeepLinkParser.parseOpenLink(openToken("{\"app_id\":\"exampleapp\"," + claims + "}"), "exampleapp", 2_001_000L));
        assertSame(OpenTokenDenied.INSTANCE, DeepLinkParser.parseOpenLink(openToken("{\"app_id\":\"other\"," + claims + "}"), "exampleapp", 1_000_000L));
        // A non-string param value denies the whole token rather than being dropped.
        assertSame(OpenTokenDenied.INSTANCE, DeepLinkParser.parseOpenLink(openToken("{\"app_id\":\"exampleapp\"," + claims + ",\"params\":{\"n\":1}}"), "exampleapp", 1_000_000L));
        // A token of only three dot-separated parts is denied.
        assertSame(OpenTokenDenied.INSTANCE, DeepLinkParser.parseOpenLink("ipl.only.two", "exampleapp", 1_000_000L));

        // A non-VIEW action is not treated as a wake intent: the result carries neither an error
        // nor a token.
        SdkFailure notAWake = WakeIntentParser.INSTANCE.parseWakeIntent(new Intent(Intent.ACTION_SEND, Uri.parse("exampleapp://open/c/e30")), "exampleapp");
        assertNull(notAWake.getError());
        assertNull(notAWake.getToken());
        // A VIEW intent whose scheme differs from the app key passed in is a configuration error.
        SdkFailure otherScheme = WakeIntentParser.INSTANCE.parseWakeIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("other://open/c/e30")), "exampleapp");
        assertEquals(InstallPlusSdk.Error.Category.CONFIGURATION, otherScheme.getError().getCategory());
        // The right scheme with an unexpected path segment is rejected with the plain
        // invalid-intent message.
        SdkFailure badPath = WakeIntentParser.INSTANCE.parseWakeIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("exampleapp://open/x/e30")), "exampleapp");
        assertEquals("invalid wake intent", badPath.getError().getMessage());
    }

    @Test
    public void retriesBackOffWithinTheirCaps() {
        // Each attempt's cap doubles from 1 s and is clamped at 60 s: attempt 1 caps at 1,000 ms,
        // and attempt 7 would be 64,000 ms but is clamped to 60,000 ms.
        long previousCap = 0;
        for (int attempt = 1; attempt <= 12; attempt++) {
            long cap = Math.min(1000L << (attempt - 1), 60_000L);
            long delay = RetryPolicyKtKt.computeBackoffMillis("event-1", attempt, null, false);
            assertTrue(delay >= 0 && delay <= cap);
            // Calling again with the same event id and attempt must give the same delay, so the
            // result is reproducible for those inputs.
            assertEquals(delay, RetryPolicyKtKt.computeBackoffMillis("event-1", attempt, null, false));
            assertTrue(cap >= previousCap);
            previousCap = cap;
        }
        // With the last flag true, even attempt 30 stays within 15 minutes.
        assertTrue(RetryPolicyKtKt.computeBackoffMillis("event-1", 30, null, true) <= 15 * 60_000L);
        // Retry-After is a floor, itself capped at 15 minutes.
        assertTrue(RetryPolicyKtKt.computeBackoffMillis("event-1", 1, 5_000L, false) >= 5_000L);
        // An hour-long Retry-After is clamped to 900,000 ms, and that cap becomes the delay
        // exactly.
        assertEquals(900_000L, RetryPolicyKtKt.computeBackoffMillis("event-1", 1, 3_600_000L, false));

        HttpSupport http = HttpSupport.INSTANCE;
        // Delta-seconds are converted to milliseconds, so 120 becomes 120,000 ms.
        assertEquals(Long.valueOf(120_000L), http.parseRetryAfter("120", 0L));
        // A number too long for a long does not overflow; it is clamped to the same 15-minute cap.
        assertEquals(Long.valueOf(900_000L), http.parseRetryAfter("99999999999999999999", 0L));
        // An HTTP date is measured from the now argument: 10,000 ms after the epoch minus 4,000 ms
        // gives 6,000 ms, and a date already past gives 0 rather than a negative delay.
        assertEquals(Long.valueOf(6_000L), http.parseRetryAfter("Thu, 01 Jan 1970 00:00:10 GMT", 4_000L));
        assertEquals(Long.valueOf(0L), http.parseRetryAfter("Thu, 01 Jan 1970 00:00:10 GMT", 60_000L));
        // Unparseable text gives null, not zero.
        assertNull(http.parseRetryAfter("soon", 0L));

        // The clipboard probe's three tries count per run: a run after one that gave up still has all three.
        List<Object> outcomes = new ArrayList<>();
        int[] reads = {0};
        // The reader yields a code only on its fifth call; the second function always accepts, and
        // the scheduling function runs each retry at once on the calling thread.
        Retrier retrier = new Retrier(view -> ++reads[0] == 5 ? new TokenState("K7F3Q9D2M4R8W") : null, view -> true,
                (delay, task) -> ((Function0<?>) task).invoke(), outcomes::add);
        // The first run spends its three reads, calls 1 to 3, and reports NoValue.
        retrier.attempt(retrier.currentAttempt, "window");
        // The second run starts again with three tries, and its second read is call 5, which
        // yields the code.
        retrier.attempt(retrier.currentAttempt, "window");
        assertEquals(List.of(NoValue.INSTANCE, new TokenState("K7F3Q9D2M4R8W")), outcomes);
    }

    /**
     * Encodes an EC public key as a 65-byte uncompressed point: byte 4, then X and Y, each
     * right-aligned in 32 bytes.
     */
    private static byte[] point(KeyPair pair) {
        ECPublicKey key = (ECPublicKey) pair.getPublic();
        byte[] out = new byte[65];
        out[0] = 4;
        BigInteger[] coordinates = {key.getW().getAffineX(), key.getW().getAffineY()};
        for (int i = 0; i < 2; i++) {
            byte[] b = coordinates[i].toByteArray();
            // toByteArray can add a leading sign byte (33 bytes) or be shorter than 32. Copying at
            // most the last 32 bytes, right-aligned, gives fixed-width big-endian coordinates with
            // zero padding in front.
            int n = Math.min(b.length, 32);
            System.arraycopy(b, b.length - n, out, 1 + 32 * i + 32 - n, n);
        }
        return out;
    }

    /**
     * Joins the arrays in order; called with no arguments it returns an empty array.
     */
    private static byte[] concat(byte[]... parts) {
        byte[] out = new byte[0];
        for (byte[] part : parts) {
            int at = out.length;
            out = Arrays.copyOf(out, at + part.length);
            System.arraycopy(part, 0, out, at, part.length);
        }
        return out;
    }

    /** The request opens with the recipient's key as HPKE base mode describes, and the reply opens in [StringCodec.decrypt]. */
    @Test
    public void sealedRequestAndReplyRoundTrip() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(new ECGenParameterSpec("secp256r1"));
        KeyPair server = generator.generateKeyPair();
        // The ephemeral pair is passed into encrypt rather than made inside it, so the test can
        // find its point in the packet and key the reply with it.
        KeyPair ephemeral = generator.generateKeyPair();
        SealedMessage sealed = StringCodec.encrypt("init", "{\"a\":1}", 42L, new ByteHolder(point(server)), "m1",
                new SigningKeyPair(ephemeral.getPrivate(), point(ephemeral)));

        // The base64url body holds a 7-byte header, then the 65-byte ephemeral point at offset 7,
        // then the ciphertext from offset 72.
        byte[] packet = StringCodec.decodeBase64Url(sealed.body);
        byte[] header = Arrays.copyOfRange(packet, 0, 7);
        assertArrayEquals(new byte[]{1, 0, 16, 0, 1, 0, 1}, header);
        assertArrayEquals(point(ephemeral), Arrays.copyOfRange(packet, 7, 72));
        // ECDH of the server's private key with the ephemeral public key gives the same raw secret
        // the sender got from the other two halves.
        KeyAgreement agreement = KeyAgreement.getInstance("ECDH");
        agreement.init(server.getPrivate());
        agreement.doPhase(ephemeral.getPublic(), true);
        byte[] kem = HpkeCrypto.KEM_SUITE_ID;
        byte[] hpke = HpkeCrypto.HPKE_SUITE_ID;
        // KEM step: extract from the raw ECDH output, then expand with the ephemeral and server
        // points as context into a 32-byte shared secret.
        byte[] shared = HpkeCrypto.labeledExpand(kem, HpkeCrypto.labeledExtract(kem, new byte[0], "eae_prk", agreement.generateSecret()),
                "shared_secret", concat(point(ephemeral), point(server)), 32);
        // info binds the request label, a zero byte and the header, so a changed header would
        // derive different keys.
        byte[] info = concat("message/ipl-sdk request".getBytes(StandardCharsets.UTF_8), new byte[]{0}, header);
        // Key-schedule context is mode byte 0 (base mode), then hashes of an empty PSK id and of
        // info.
        byte[] context = concat(new byte[]{0}, HpkeCrypto.labeledExtract(hpke, new byte[0], "psk_id_hash", new byte[0]),
                HpkeCrypto.labeledExtract(hpke, new byte[0], "info_hash", info));
        byte[] secret = HpkeCrypto.labeledExtract(hpke, shared, "secret", new byte[0]);
        // A 16-byte key and a 12-byte base nonce come from the schedule; AES-GCM decryption also
        // checks the tag.
        byte[] request = HpkeCrypto.aesGcmCrypt(Cipher.DECRYPT_MODE, HpkeCrypto.labeledExpand(hpke, secret, "key", context, 16),
                HpkeCrypto.labeledExpand(hpke, secret, "base_nonce", context, 12), Arrays.copyOfRange(packet, 72, packet.length));
        // The plaintext wraps the body with the id, request kind and timestamp given to encrypt,
        // in this key order.
        assertEquals("{\"i\":\"m1\",\"r\":\"init\",\"t\":42,\"b\":{\"a\":1}}", new String(request, StandardCharsets.UTF_8));

        // The reply secret is exported from the request's context: a 32-byte exporter secret, then
        // 16 bytes under the response label.
        byte[] responseSecret = HpkeCrypto.labeledExpand(hpke, HpkeCrypto.labeledExpand(hpke, secret, "exp", context, 32), "sec",
                "message/ipl-sdk response".getBytes(StandardCharsets.UTF_8), 16);
        // A fresh 16-byte nonce leads the reply; an HMAC keyed with the ephemeral point and that
        // nonce turns the response secret into the PRK.
        byte[] nonce = new byte[16];
        HpkeCrypto.secureRandom.nextBytes(nonce);
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(concat(point(ephemeral), nonce), "HmacSHA256"));
        byte[] prk = mac.doFinal(responseSecret);
        // The reply is the nonce followed by AES-GCM ciphertext, with the key and nonce expanded
        // from the PRK under the labels key and nonce.
        byte[] reply = concat(nonce, HpkeCrypto.aesGcmCrypt(Cipher.ENCRYPT_MODE, HpkeCrypto.hkdfExpand(prk, "key".getBytes(StandardCharsets.UTF_8), 16),
                HpkeCrypto.hkdfExpand(prk, "nonce".getBytes(StandardCharsets.UTF_8), 12), "{\"ok\":true}".getBytes(StandardCharsets.UTF_8)));
        assertEquals("{\"ok\":true}", StringCodec.decrypt(sealed, Base64.getUrlEncoder().withoutPadding().encodeToString(reply)));
        // Flipping a bit of the final byte, which is inside the GCM tag, must make decrypt throw
        // the authentication message instead of returning altered text.
        reply[reply.length - 1] ^= 1;
        try {
            StringCodec.decrypt(sealed, Base64.getUrlEncoder().withoutPadding().encodeToString(reply));
            fail("a changed reply must not open");
        } catch (CryptoException expected) {
            assertEquals("response authentication failed", expected.getMessage());
        }
    }
}
