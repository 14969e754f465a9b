/*
 * Describes the outcome of packing diagnostics: idle, nothing to pack, a packed zip with counts
 * and entry names, too large, or failed at a named step.
 */
package app.diagnostics

import java.io.File

internal sealed class ZipResult {
    object Idle : ZipResult()
    object Empty : ZipResult()
    data class Packed(
        val zip: File,
        val bytes: Long,
        val includedFiles: Int,
        val droppedFiles: Int,
        val missingFiles: Int,
        val entries: List<String>,
    ) : ZipResult()
    data class TooLarge(val bytes: Long) : ZipResult()
    data class Failed(val cause: Throwable, val step: String = "zip", val file: String? = null, val missingFiles: Int = 0) : ZipResult()
}
