/*
 * Carries one reading of app CPU and memory in megabytes, each nullable.
 */
package app.qoe

internal data class InteractiveDeviceMetrics(
    val appCpu: Double?,
    val memoryMb: Long?,
)
