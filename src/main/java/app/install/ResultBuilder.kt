/*
 * Provides stateless helpers that shape clipboard and server data. They summarize MIME types into
 * a ClipMatchResult, turn parsed JSON into maps, check code and date formats, and trim or truncate
 * strings. isAlphaCode builds on isValidCode, and truncateUtf8 builds on trimWhitespace.
 */
package app.install

import java.util.Locale

internal object ResultBuilder {
    fun buildPayload(mimeTypes: List<String>, itemCount: Int, plainText: String): ClipMatchResult =
        ClipMatchResult(
            buildList {
                mimeTypes
                    .map { it.substringBefore(';').trim().lowercase(Locale.ROOT) }
                    .mapTo(this) { mime ->
                        when {
                            mime == "text/plain" || mime == "text/html" || mime == "text/uri-list" -> mime
                            mime.startsWith("image/") -> "image/*"
                            else -> "other"
                        }
                    }
            }.distinct().take(8),
            itemCount,
            plainText,
            null, null, null, null, null, null, null, null, null, null, null, null, null,
        )

    /**
     * Input that is not a map yields an empty map. Keys are stringified, and null values become
     * "".
     */
    fun toStringMap(value: Any?): Map<String, String> =
        (value as? Map<*, *>)
            ?.mapKeys { (key, _) -> key.toString() }
            ?.mapValues { (_, element) -> element?.toString().orEmpty() }
            ?: emptyMap()

    fun parseMapResponse(text: String, endpoint: String): Map<*, *> {
        val parsed: Any? = try {
            JsonCodec.parse(text)
        } catch (error: IllegalArgumentException) {
            // A parse failure and a non-object top-level value both surface as the same
            // DegradedUnavailableException.
            throw DegradedUnavailableException("invalid $endpoint response", error)
        }
        return parsed as? Map<*, *>
            ?: throw DegradedUnavailableException("invalid $endpoint response", null)
    }

    // 13 digits or upper-case letters other than I, L, O and U; the last one comes from a restricted set.
    fun isValidCode(code: String): Boolean {
        return code.length == 13 && code.last() in "02468ACEGJMPRTWY" &&
            code.all { it in '0'..'9' || (it in 'A'..'Z' && it !in "ILOU") }
    }

    /**
     * An all-digit code can be valid while not being alpha, because this also needs at least one
     * letter.
     */
    fun isAlphaCode(code: String): Boolean = isValidCode(code) && code.any { it in 'A'..'Z' }

    /**
     * The time is an hour only, "00" to "23". The pair is rejected when
     * DateUtils.parseIsoTimestamp returns null for the assembled timestamp.
     */
    fun isValidDateTime(date: String, time: String): Boolean =
        Regex("\\d{4}-\\d{2}-\\d{2}").matches(date) &&
            Regex("[01]\\d|2[0-3]").matches(time) &&
            DateUtils.parseIsoTimestamp("${date}T$time:00:00.000Z") != null

    // Keeps at most 512 bytes of UTF-8 without splitting a code point.
    fun truncateUtf8(value: String): String {
        // Measuring starts after trimming, so leading or trailing whitespace never uses up the
        // 512-byte budget.
        val trimmed = value.trimWhitespace()
        var bytes = 0
        var index = 0
        while (index < trimmed.length) {
            val point = trimmed.codePointAt(index)
            bytes += when {
                point < 0x80 -> 1
                point < 0x800 -> 2
                point < 0x10000 -> 3
                else -> 4
            }
            // The loop stops before the code point that would overflow. For example, 511 ASCII
            // bytes followed by a 2-byte character end at index 511.
            if (bytes > 512) break
            index += Character.charCount(point)
        }
        // Trims again because the cut can leave whitespace at the new end.
        return trimmed.substring(0, index).trimWhitespace()
    }

    /**
     * Null, an empty string, over 128 characters, or any character other than ASCII letters,
     * digits, '.' and '_' all yield "".
     */
    fun sanitizeIdentifier(value: String?): String =
        value?.takeIf { it.length in 1..128 && it.all { char -> char in 'A'..'Z' || char in 'a'..'z' || char in '0'..'9' || char == '.' || char == '_' } }
            ?: ""

    /**
     * U+0085 is treated as whitespace alongside Char.isWhitespace. The start is scanned first,
     * then the end. All-whitespace input pushes start past end and returns "".
     */
    fun String.trimWhitespace(): String {
        var start = 0
        var end = length - 1
        var trimmingStart = true
        while (start <= end) {
            val char = this[if (trimmingStart) start else end]
            val isWhitespace = char.isWhitespace() || char == '\u0085'
            if (trimmingStart) {
                if (isWhitespace) start++ else trimmingStart = false
            } else if (isWhitespace) {
                end--
            } else {
                break
            }
        }
        return substring(start, end + 1)
    }
}
