/*
 * Holds one scan's results: sorted log candidates, process directory names and a protected count.
 */
package app.diagnostics

internal data class DiagCollection(
    val candidates: List<DiagLogCandidate>,
    val processIds: List<String>,
    val protectedCount: Int,
)
