/*
 * Converts native player error codes into failure context records and classifies error names as
 * retryable. toPlayerError picks the effective code and looks it up in a fixed table of error
 * code, transport detail and native name. It then adds an HTTP status from HttpStatusMapper and a
 * fresh random id. createNoDataError builds the same record shape for a no-data watchdog with no
 * native details.
 */
package app.stream;

import java.util.Set;
import java.util.UUID;

import kotlin.Triple;
import kotlin.collections.CollectionsKt;
import kotlin.collections.SetsKt;

public final class PlayerErrorMapper {
    public static final PlayerErrorMapper INSTANCE = new PlayerErrorMapper();

    /**
     * Holds names of the same form as the third entry of toPlayerError's table; e.g. ETIMEDOUT and
     * AVERROR_EOF are retryable, while AVERROR_HTTP_FORBIDDEN and IJK_ERROR are not.
     */
    public static final Set<String> retryableErrors = SetsKt.setOf(new String[]{
            "ECONNREFUSED",
            "ETIMEDOUT",
            "EHOSTUNREACH",
            "ENETUNREACH",
            "ECONNRESET",
            "EPIPE",
            "EIO",
            "MEDIA_ERROR_IO",
            "AVERROR_TCP_READ_TIMEOUT",
            "AVERROR_TCP_WRITE_TIMEOUT",
            "AVERROR_TCP_CONNECT_TIMEOUT",
            "AVERROR_EOF"
    });

    public final LiveFailureContext toPlayerError(int rawNativeErrorCode, int nativeErrorCode, String backend) {
        // A non-zero detailed code takes precedence over the raw one.
        int effectiveNativeErrorCode = nativeErrorCode == 0 ? rawNativeErrorCode : nativeErrorCode;

        // Each entry gives the error code, the transport detail and the native error name, in the
        // order the triple is unpacked below.
        Triple first;

        // Example: raw -110 with detailed 0 takes -110 and maps to connect_timeout, TIMEOUT,
        // ETIMEDOUT. A detailed -111 would win over any raw code and give connect_failed,
        // CONNECT_FAILED, ECONNREFUSED.
        switch (effectiveNativeErrorCode) {
            case -1414092869 -> first =
                    new Triple("rtmp_io_error", "INTERRUPTED", "AVERROR_EXIT");
            case -1381258232 -> first =
                    new Triple("stream_not_found", "STREAM_NOT_FOUND", "AVERROR_STREAM_NOT_FOUND");
            case -1313558101 -> first =
                    new Triple("rtmp_io_error", "IO_ERROR", "AVERROR_UNKNOWN");
            case -1001 -> first =
                    new Triple("connect_timeout", "TIMEOUT", "AVERROR_TCP_CONNECT_TIMEOUT");
            case -1003 -> first =
                    new Triple("rtmp_io_error", "WRITE_TIMEOUT", "AVERROR_TCP_WRITE_TIMEOUT");
            case -1004 -> first =
                    new Triple("rtmp_io_error", "IO_ERROR", "MEDIA_ERROR_IO");
            case -1002 -> first =
                    new Triple("rtmp_io_error", "READ_TIMEOUT", "AVERROR_TCP_READ_TIMEOUT");
            case -1094995529 -> first =
                    new Triple("rtmp_io_error", "INVALID_DATA", "AVERROR_INVALIDDATA");
            case -541478725 -> first =
                    new Triple("rtmp_io_error", "END_OF_INPUT", "AVERROR_EOF");
            case -959591672 -> first =
                    new Triple("rtmp_io_error", "HTTP_CLIENT_ERROR", "AVERROR_HTTP_TOO_MANY_REQUESTS");
            case -104 -> first =
                    new Triple("rtmp_io_error", "CONNECTION_RESET", "ECONNRESET");
            case -113 -> first =
                    new Triple("connect_failed", "NETWORK_UNREACHABLE", "EHOSTUNREACH");
            case -5 -> first =
                    new Triple("rtmp_io_error", "IO_ERROR", "EIO");
            case -32 -> first =
                    new Triple("rtmp_io_error", "WRITE_FAILED", "EPIPE");
            case -101 -> first =
                    new Triple("connect_failed", "NETWORK_UNREACHABLE", "ENETUNREACH");
            case -111 -> first =
                    new Triple("connect_failed", "CONNECT_FAILED", "ECONNREFUSED");
            case -110 -> first =
                    new Triple("connect_timeout", "TIMEOUT", "ETIMEDOUT");
            case -875574520 -> first =
                    new Triple("rtmp_io_error", "HTTP_CLIENT_ERROR", "AVERROR_HTTP_NOT_FOUND");
            case -808465656 -> first =
                    new Triple("rtmp_io_error", "HTTP_CLIENT_ERROR", "AVERROR_HTTP_BAD_REQUEST");
            case -825242872 -> first =
                    new Triple("rtmp_io_error", "HTTP_CLIENT_ERROR", "AVERROR_HTTP_UNAUTHORIZED");
            case -858797304 -> first =
                    new Triple("rtmp_io_error", "HTTP_CLIENT_ERROR", "AVERROR_HTTP_FORBIDDEN");
            case -1482175736 -> first =
                    new Triple("rtmp_io_error", "HTTP_CLIENT_ERROR", "AVERROR_HTTP_OTHER_4XX");
            case -1482175992 -> first =
                    new Triple("rtmp_io_error", "HTTP_SERVER_ERROR", "AVERROR_HTTP_SERVER_ERROR");
            // Any code not listed, including 0 when both inputs are 0, falls back to a generic I/O
            // error.
            default -> first =
                    new Triple("rtmp_io_error", "IO_ERROR", "IJK_ERROR");
        }

        String errorCode = (String) first.component1();
        String transportDetailCode = (String) first.component2();
        String nativeErrorName = (String) first.component3();

        // Arguments are positional. The third is true here and in createNoDataError, and the fixed
        // strings IJK_NATIVE_CODE and IJK_FFMPEG tag the source. Only five HTTP-related codes get
        // a status; the generic other-4xx and server-error entries get null.
        return new LiveFailureContext(
                errorCode,
                backend,
                true,
                null,
                "IJK_NATIVE_CODE",
                transportDetailCode,
                "IJK_FFMPEG",
                nativeErrorName,
                effectiveNativeErrorCode,

                HttpStatusMapper.INSTANCE.toHttpStatus(effectiveNativeErrorCode),
                null,
                null,
                null,
                UUID.randomUUID().toString(),
                null
        );
    }

    /**
     * Uses set membership, so matching is exact and case-sensitive, and a null code matches
     * nothing.
     */
    public final boolean isRetryableError(String code) {
        return CollectionsKt.contains(retryableErrors, code);
    }

    /**
     * Marks a watchdog-detected absence of media data, so the native name, native code and HTTP
     * status stay null.
     */
    public final LiveFailureContext createNoDataError(String backend) {
        return new LiveFailureContext(
                "rtmp_io_error",
                backend,
                true,
                null,
                "SDK_NO_DATA_WATCHDOG",
                "NO_MEDIA_DATA",
                null,
                null,
                null,
                null,
                null,
                null,
                null,
                UUID.randomUUID().toString(),
                null
        );
    }
}
