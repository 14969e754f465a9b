package app.http

import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter

/** Parses an HTTP-date (RFC 1123, as in Retry-After) into epoch milliseconds; null when it is not one. */
object HttpDateParser {
    fun parse(value: String): Long? =
        runCatching { ZonedDateTime.parse(value.trim(), DateTimeFormatter.RFC_1123_DATE_TIME).toInstant().toEpochMilli() }.getOrNull()
}
