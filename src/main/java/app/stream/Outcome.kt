package app.stream

sealed interface Outcome {
    data class Record(val value: LocalLogRecord) : Outcome
    /**
     * Every success variant carries a ResultLatch. Record carries none.
     */
    sealed class Success(val latch: ResultLatch) : Outcome
    class Elapsed(val timeMs: Long, latch: ResultLatch) : Success(latch)
    class Timed(val timeMs: Long, latch: ResultLatch) : Success(latch)
    class Empty(latch: ResultLatch) : Success(latch)
}
