/*
 * Turns a pair of native error codes into a fatal error record when either is the auth code -13 or
 * one of three fatal codes, and returns null otherwise. The first argument wins when both qualify.
 */
package app.stream;

import java.util.Set;

import kotlin.collections.SetsKt;

public final class NetworkErrorMapper {
    public static final NetworkErrorMapper INSTANCE = new NetworkErrorMapper();

    public static final Set<Integer> fatalErrorCodes = SetsKt.setOf(new Integer[]{
            -1007,
            -1010,
            -1100
    });

    public final RtmpFatalRuntimeError mapError(int nativeError, int nativeErrorCode) {
        if (nativeError != -13 && !fatalErrorCodes.contains(nativeError)) {
            if (nativeErrorCode != -13 && !fatalErrorCodes.contains(nativeErrorCode)) return null;

            // Example: mapError(0, -1010) switches to -1010 and yields unsupported,
            // UNSUPPORTED_MEDIA, IJK_ERROR_UNSUPPORTED.
            nativeError = nativeErrorCode;
        }

        String normalizedNativeErrorCode =
                nativeError == -13 ? "auth_failed" : "unsupported";

        String normalizedErrorCode =
                nativeError == -13 ? "AUTH_REJECTED" : "UNSUPPORTED_MEDIA";

        String guardrailMismatchReason;

        if (nativeError == -1010) {
            guardrailMismatchReason = "IJK_ERROR_UNSUPPORTED";
        } else if (nativeError == -1007) {
            guardrailMismatchReason = "IJK_ERROR_MALFORMED";
        } else if (nativeError == -13) {
            guardrailMismatchReason = "AVERROR_EACCES";
        } else {
            // Only -1100 reaches this branch, since the other three accepted codes are matched
            // above.
            guardrailMismatchReason = "IJK_ERROR_PROTOCOL";
        }

        return new RtmpFatalRuntimeError(
                normalizedNativeErrorCode,
                nativeError,
                normalizedErrorCode,
                guardrailMismatchReason
        );
    }
}
