/*
 * Holds one log entry's level and raw payload, optionally flagged as a session header.
 */
package app.stream

data class DCLocalLogRecord(
    val level: Int,
    val payload: ByteArray,
    val sessionHeader: Boolean = false
)
