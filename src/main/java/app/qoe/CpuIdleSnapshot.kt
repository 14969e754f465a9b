/*
 * Per-CPU idle times captured at one elapsed-clock instant.
 */
package app.qoe

data class CpuIdleSnapshot(
    val elapsedNs: Long,
    val idleUsByCpu: Map<Int, Long>
)
