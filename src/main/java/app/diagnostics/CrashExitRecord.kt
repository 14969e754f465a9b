/*
 * One process exit record, whose trace bytes are read lazily on request.
 */
package app.diagnostics

data class CrashExitRecord(
    val processName: String,
    val pid: Int,
    val reason: Int,
    val status: Int,
    val timestampMs: Long,
    val description: String?,
    val trace: (() -> ByteArray?)?,
)
