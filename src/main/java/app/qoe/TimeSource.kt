/*
 * Abstracts wall-clock time, elapsed realtime and suspending delays behind one interface,
 * implemented by RealTimeSource.
 */
package app.qoe

interface TimeSource {

    fun currentTimeMillis(): Long

    fun elapsedRealtime(): Long

    suspend fun delay(delayMs: Long)
}
