package app.install

import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

/** ISO-8601 UTC timestamps on the corrected clock. */
internal object DateUtils {
    private fun format() =
        SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply {
            isLenient = false
            timeZone = TimeZone.getTimeZone("UTC")
        }

    @JvmStatic
    fun formatIsoNow(): String = format().format(ClockSource.correctedTimeMillis(0L, 1))

    /** Epoch milliseconds of an ISO-8601 UTC timestamp, or null when it does not parse. */
    @JvmStatic
    fun parseIsoTimestamp(text: String): Long? = try {
        format().parse(text)?.time
    } catch (_: Exception) {
        null
    }

    /** Offset of the corrected clock from the device clock; null while no server Date has been seen. */
    @JvmStatic
    fun currentTimeStamp(): Long? =
        if (ClockSource.serverDateSeen) ClockSource.correctedTimeMillis(0L, 1) - System.currentTimeMillis() else null
}
