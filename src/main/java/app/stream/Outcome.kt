/*
 * Sealed result type that is either a Record holding a log record or a Success carrying a
 * ResultLatch, where Elapsed and Timed also carry an id.
 */
package app.stream

sealed interface Outcome {
    data class Record(val record: DCLocalLogRecord) : Outcome
    sealed class Success(val latch: ResultLatch) : Outcome
    class Elapsed(val id: Long, latch: ResultLatch) : Success(latch)
    class Timed(val id: Long, latch: ResultLatch) : Success(latch)
    class Empty(latch: ResultLatch) : Success(latch)
}
