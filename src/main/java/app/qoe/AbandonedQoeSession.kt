/*
 * Immutable snapshot of an abandoned session's id, type, start time, sequence positions, process
 * id and stage, with stage defaulting to STARTUP.
 */
package app.qoe

data class AbandonedQoeSession(
    val sessionId: String,

    val sessionType: SessionType,

    val startTs: Long,

    val latestSeq: Int,

    /**
     * Highest reserved sequence; defaults to [latestSeq].
     */
    val reservedThroughSeq: Int = latestSeq,

    val pid: Int = 0,

    val stage: SessionState? = SessionState.STARTUP,
)
