/*
 * Classifies playback urls in two independent ways. normalizeScheme checks the scheme parsed by
 * Android's Uri against an allowlist and throws on anything else, and isRtmpUrl and protocolOf
 * build on it. resolveKind instead uses prefix tests and java.net.URI to pick a ResultCallback
 * value.
 */
package app.stream

import android.net.Uri
import java.net.URI

object UrlClassifier {

    private val rtmpSchemes = setOf("rtmp", "rtmps")
    private val httpSchemes = setOf("http", "https")

    private const val ERROR_URL_BLANK = "url is blank"
    private const val ERROR_URL_SCHEME_MISSING = "url scheme is missing"

    /**
     * Returns the lower-cased scheme only for rtmp, rtmps, http or https. Every other case throws
     * IllegalArgumentException.
     */
    fun normalizeScheme(url: String): String? {
        val trimmed = url.trim()
        if (trimmed.isBlank()) {
            throw IllegalArgumentException(ERROR_URL_BLANK)
        }
        // A parse failure or a url with no scheme, such as host/live, yields null and is reported
        // as a missing scheme.
        val scheme = runCatching { Uri.parse(trimmed).scheme?.lowercase() }.getOrNull()
        if (scheme.isNullOrBlank()) {
            throw IllegalArgumentException(ERROR_URL_SCHEME_MISSING)
        }
        if (scheme !in rtmpSchemes && scheme !in httpSchemes) {
            throw IllegalArgumentException("unsupported url scheme: " + scheme + " (supported: rtmp, rtmps, http, https)")
        }
        return scheme
    }

    @JvmStatic
    fun isRtmpUrl(url: String): Boolean = normalizeScheme(url) in rtmpSchemes

    @JvmStatic
    fun protocolOf(url: String): StreamProtocol? {
        val scheme = normalizeScheme(url)
        return when (scheme) {
            in rtmpSchemes -> StreamProtocol.RTMP
            in httpSchemes -> StreamProtocol.RTC
            else -> {
                error("unreachable")
            }
        }
    }

    fun resolveKind(url: String): ResultCallback? {
        val value = url.trim()
        if (value.isBlank()) {
            throw IllegalArgumentException(ERROR_URL_BLANK)
        }
        val lowered = value.lowercase()
        // Checked before URI parsing, so rtmp urls that URI rejects are still classified.
        if (lowered.startsWith("rtmp://") || lowered.startsWith("rtmps://")) {
            return ResultCallback.RTMP
        }
        val uri = runCatching { URI(value) }.getOrNull()
        val scheme = uri?.scheme?.lowercase()
        val path = uri?.path.orEmpty().lowercase()
        if (scheme == "http" || scheme == "https") {
            return when {
                // The .m3u8 test runs first and sees only the path, so a whep address ending in
                // .m3u8 is VOD_MEDIA; the whep strings are matched anywhere, query included.
                path.endsWith(".m3u8") -> ResultCallback.VOD_MEDIA
                lowered.contains("index/api/whep") || lowered.contains("index/api/webrtc") -> {
                    ResultCallback.WHEP
                }
                else -> ResultCallback.VOD_MEDIA
            }
        }
        val localOrMedia = setOf("file", "content", "asset", "android.resource")
        // A bare absolute path such as /sdcard/a.mp4 has no scheme and still counts as media.
        if (scheme in localOrMedia || value.startsWith('/')) return ResultCallback.VOD_MEDIA
        throw IllegalArgumentException("unsupported playback url")
    }
}
