/*
 * Describes one diagnostic log file with its size, timestamp and encryption details.
 */
package app.diagnostics

import java.io.File

data class DiagLogCandidate(
    val processId: String,
    val category: String,
    val file: File,
    val initialLength: Long,
    val lastModified: Long,
    val encrypted: Boolean,
    val keyId: String?,
) {
    val logPath: String get() = "$processId/$category/${file.name}"
}
