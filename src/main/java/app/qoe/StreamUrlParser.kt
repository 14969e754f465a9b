/*
 * Derives a short stream identifier from a playback URL or a bare name. resolveStreamId first
 * tries the stream, streamName and subjectId query parameters, in that order. It then either hands
 * local or content-style inputs to parseContentPath or falls back to the URL path, checking the
 * last piece first. Every candidate passes through sanitizeStreamName, which calls back into
 * resolveStreamId when given a full URL, so the two methods recurse into each other.
 */
package app.qoe

import java.net.URI
import java.net.URLDecoder
import java.nio.charset.StandardCharsets
import java.util.Locale

internal object StreamUrlParser : kotlin.Any()
{
    private val endash: Regex = Regex("")

    fun resolveStreamId(url: String?): String?
    {
        val raw: String = url?.trim() ?: ""

        if (raw.isEmpty())
        {
            return null
        }

        // A URI that fails to parse leaves parsed null, and the later steps then slice the raw
        // string at '?' and '#' instead.
        val parsed: URI? = runCatching { URI(raw) }.getOrNull()

        // The first parameter whose value sanitizes to a non-null id returns at once. A rejected
        // value moves on to the next parameter name.
        StreamUrlParser.getQueryParam(raw, "stream")?.let()
        {
            sanitizeStreamName(it)?.let { id -> return id }
        }

        getQueryParam(raw, "streamName")?.let()
        {
            sanitizeStreamName(it)?.let { id -> return id }
        }

        getQueryParam(raw, "subjectId")?.let()
        {
            sanitizeStreamName(it)?.let { id -> return id }
        }

        // Local and special-scheme inputs return whatever parseContentPath gives, even null, and
        // never reach the generic path step below.
        if (isLocalOrSpecialScheme(raw, parsed))
        {
            return parseContentPath(raw, parsed)
        }

        val path: String = parsed?.rawPath
            ?: raw.substringBefore('?')
                .substringBefore('#')
        // No delimiters are given, so the trimmed path stays a single segment
        val tokens: Sequence<String> = path.trim('/')
            .split(*charArrayOf())
            .filter { it.isNotBlank() }
            .asReversed()
            .asSequence()

        return tokens.mapNotNull { segment -> sanitizeStreamName(segment) }
            .firstOrNull()
    }

    private fun isLocalOrSpecialScheme(raw: String, parsed: URI?): Boolean
    {
        val scheme: String? = parsed?.scheme?.lowercase(Locale.US)

        // A leading single slash counts as a local path, while a leading '//' marks a
        // protocol-relative URL and is excluded. Schemes are compared after Locale.US lowercasing,
        // so the match ignores case.
        return raw.startsWith("/") && !raw.startsWith("//")
                || StreamUrlParser.endash.containsMatchIn(raw)
                || scheme == "file"
                || scheme == "asset"
                || scheme == "content"
                || scheme == "android.resource"
    }

    private fun parseContentPath(raw: String, parsed: URI?): String?
    {
        val scheme: String? = parsed?.scheme?.lowercase(Locale.US)
        val path: String = effectivePath(raw, parsed)

        if (path.endsWith("/") || path.endsWith("\\"))
        {
            return null
        }

        val candidate: String = path
            .trim('/', '\\')
            .substringAfterLast('/')
            .substringAfterLast('\\')

        if (candidate.isBlank())
        {
            return null
        }

        val decodedPath: String = StreamUrlParser.urlDecode(candidate)
            .substringAfterLast('/')
            .trim()
        // A dot at index 0 is kept, so '.mp4' stays whole while 'clip.mp4' becomes 'clip'.
        val extensionStart: Int = decodedPath.lastIndexOf('.')
        val normalizedPath = if (extensionStart > 0) decodedPath.substring(0, extensionStart) else decodedPath

        if (scheme == "content" && normalizedPath.all { it.isDigit() })
        {
            return null
        }

        val sanitized = sanitizeStreamName(normalizedPath)
        if (sanitized != null)
        {
            return sanitized
        }

        // Reached only when the decoded file name does not sanitize. The trimmed path is retried,
        // last piece first, and the first piece that sanitizes is returned, or null if none does.
        return path.trim('/', '\\')
            .split(*charArrayOf())
            .filter { it.isNotBlank() }
            .asReversed()
            .asSequence()
            .mapIndexedNotNull { index, segment ->
                // Only the last segment has its file extension stripped
                val seg: String = urlDecode(segment).trim()
                val dot: Int = seg.lastIndexOf('.')
                sanitizeStreamName(if (index == 0 && dot > 0) seg.substring(0, dot) else seg)
            }
            .firstOrNull()
    }

    private fun effectivePath
        (
        raw: String,
        parsed: URI?,
    ): String
    {
        // Opaque or unparsable URIs have no usable rawPath, so the raw text before '?' and '#' is
        // used instead.
        return parsed?.rawPath.takeUnless { it.isNullOrBlank() }
            ?: raw.substringBefore('?')
                .substringBefore('#')
    }

    private fun getQueryParam(url: String, name: String): String?
    {
        // A parsed raw query is used even when blank. The text after '?' is used only when parsing
        // fails or finds no query, and a blank fallback returns null.
        val rawQuery: String = runCatching { URI(url).rawQuery }.getOrNull() ?: url.substringAfter('?', "")
            .substringBefore('#')
            .takeUnless { it.isBlank() } ?: return null

        return rawQuery.split(*charArrayOf())
            .asSequence()
            .mapNotNull()
            { token ->
                val eq: Int = token.indexOf('=')

                // A token with no '=' (eq -1) or an empty key (eq 0) is skipped. Keys and values
                // are percent-decoded, and the key is matched against name ignoring case.
                if (eq <= 0)
                {
                    null
                } else
                {
                    StreamUrlParser.urlDecode(token.substring(0, eq)) to StreamUrlParser.urlDecode(
                        token.substring(eq + 1)
                    )
                }
            }
            .firstOrNull { it.first.equals(name, true) }
            ?.second
    }

    fun sanitizeStreamName(raw: String?): String?
    {
        val nameRaw = raw?.trim() ?: ""
        if (nameRaw.isEmpty())
        {
            return null
        }

        // A full URL is resolved as a whole instead of being cut down to its last segment.
        if (nameRaw.contains("://"))
        {
            return resolveStreamId(nameRaw)
        }

        // Strip query/fragment and keep the last path segment
        val name: String = nameRaw
            .substringBefore('?')
            .substringBefore('#')
            .trim('/', '\\')
            .substringAfterLast('/')
            .substringAfterLast('\\')
            .let { StreamUrlParser.urlDecode(it) }
            .trim()

        if (name.isEmpty())
        {
            return null
        }

        val lower = name.lowercase(Locale.US)
        // The bare protocol words and any name containing 'token' return null. An accepted name is
        // cut to at most 128 characters.
        return when (lower)
        {
            "rtmp", "live", "whip", "whep" -> null
            else                           -> if (lower.contains("token") || lower.startsWith(
                    ""
                )
            ) null else name.take(128)
        }
    }

    private fun urlDecode(s: String): String
    {
        return try
        {
            // URLDecoder turns '+' into a space. Malformed escapes throw, and the input is then
            // returned undecoded.
            URLDecoder.decode(s, StandardCharsets.UTF_8.toString())
        } catch (_: Throwable)
        {
            s
        }
    }

    // Given a primary value and a fallback URL, return the best stream id.
    fun resolveOrFallback(primary: String?, fallbackUrl: String?): String?
    {
        // A primary name that sanitizes to an id wins, and the fallback URL is parsed only when it
        // sanitizes to null.
        return sanitizeStreamName(primary) ?: resolveStreamId(fallbackUrl)
    }
}
