/*
 * Immutable tally of dropped log records and related counters, combined with plus and rendered as
 * one key=value text line by toLogBytes.
 */
package app.stream

internal data class DCLogLoss(
    val rejected: Long = 0,
    val evicted: Long = 0,
    val oversized: Long = 0,
    val explicit: Long = 0,
    val writeRecords: Long = 0,
    val writeFrames: Long = 0,
    val warnings: Long = 0,
    val errors: Long = 0,
) {
    /**
     * Sums only the five drop causes and leaves out writeFrames, warnings and errors; for example,
     * rejected 2 and evicted 3 give 5.
     */
    val total: Long get() = rejected + evicted + oversized + explicit + writeRecords
    operator fun plus(other: DCLogLoss): DCLogLoss = DCLogLoss(
        rejected + other.rejected,
        evicted + other.evicted,
        oversized + other.oversized,
        explicit + other.explicit,
        writeRecords + other.writeRecords,
        writeFrames + other.writeFrames,
        warnings + other.warnings,
        errors + other.errors,
    )
    /**
     * Produces one newline-terminated UTF-8 line, in which log_queue_dropped carries total.
     */
    fun toLogBytes(): ByteArray = (
        "log_queue_dropped=$total queue_full=$rejected evicted=$evicted " +
            "oversized=$oversized explicit=$explicit " +
            "write_records=$writeRecords write_frames=$writeFrames " +
            "warn=$warnings error=$errors\n"
        ).toByteArray()

    companion object {
        val EMPTY = DCLogLoss()
    }
}
