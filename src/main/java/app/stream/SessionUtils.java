/*
 * Builds the identity record attached to SDK requests and sanitizes free text for it.
 * createSessionInfo takes the install id from the supplied function when it returns a non-null
 * value. Otherwise it uses an InstallIdProvider backed by the application context's store, with
 * random UUIDs as the generator. The WithDefaults variants fill in omitted arguments according to
 * a bit mask.
 */
package app.stream;

import app.qoe.InstallIdProvider;
import app.qoe.InstallIdStore;

import android.content.Context;
import android.os.Build;

import java.util.Objects;
import java.util.UUID;

import kotlin.jvm.functions.Function0;
import kotlin.ranges.RangesKt;

public abstract class SessionUtils {
    public static final SdkRequestIdentity createSessionInfo(
            Context context, String traceId, Function0 function0) {

        context.getClass();
        traceId.getClass();

        Context appContext = context.getApplicationContext();
        String installId;
        // A supplier that returns null is treated the same as having no supplier.
        if (function0 == null || (installId = (String) function0.invoke()) == null) {
            installId = new InstallIdProvider(new InstallIdStore(
                    Objects.requireNonNull(appContext)), () -> UUID.randomUUID().toString()).getInstallId();
        }

        // A null device model or OS release becomes an empty string; the package name must be
        // non-null.
        return new SdkRequestIdentity(1, traceId, "dc", installId, Objects.requireNonNull(appContext.getPackageName()), "android", "2.2.1", Build.MODEL == null ? "" : Build.MODEL, Build.VERSION.RELEASE == null ? "" : Build.VERSION.RELEASE);
    }

    public static SdkRequestIdentity createSessionInfoWithDefaults(Context context, String traceId, Function0 function0, int mask, Object unused) {
        // Bit 2 means traceId was omitted and gets a fresh random UUID; bit 4 drops the supplier.
        if ((mask & 2) != 0) {
            traceId = UUID.randomUUID().toString();
            traceId.getClass();
        }
        if ((mask & 4) != 0) function0 = null;
        return createSessionInfo(context, traceId, function0);
    }

    public static final String truncateAscii(String string, int n) {

        if (string.length() == 0) {
            return "";
        }
        // n must not be negative, because a negative capacity makes the StringBuilder constructor
        // throw; an n of 0 yields an empty string.
        StringBuilder stringBuilder = new StringBuilder(RangesKt.coerceAtMost(string.length(), n));
        int index = 0;
        int n3 = string.length();
        while (index < n3) {
            char ch = string.charAt(index);
            if (stringBuilder.length() >= n) break;
            // Characters outside printable ASCII 0x20..0x7E become '_', one per char, so a
            // surrogate pair becomes two underscores; for example 'a', tab, 'b', 'c' with n=3
            // gives a_b.
            if (' ' > ch || ch >= '\u007f') ch = '_';
            stringBuilder.append(ch);
            ++index;
        }
        return stringBuilder.toString();
    }

    public static String truncateAsciiWithDefaults(String string, int maxChars, int mask, Object unused) {
        // Bit 2 means maxChars was omitted, so it defaults to 64.
        if ((mask & 2) != 0) maxChars = 64;
        return truncateAscii(string, maxChars);
    }
}
