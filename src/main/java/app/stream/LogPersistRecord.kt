/*
 * Value record holding an install id, control plane, LogEffective state and LogLevel.
 */
package app.stream

internal data class LogPersistRecord(
    val installId: String,
    val controlPlane: String,
    val state: LogEffective,
    val level: LogLevel,
)
