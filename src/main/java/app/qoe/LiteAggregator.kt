/*
 * Keeps repeat-weighted running averages of appCpu, systemCpu and memoryMb from sample maps, then
 * writes the ones with data, rounded, into a snapshot map.
 */
package app.qoe

import kotlin.math.roundToLong

internal class LiteAggregator {
    private val sums = DoubleArray(KEYS.size)
    private val counts = LongArray(KEYS.size)

    fun accumulate(data: Map<String, Any?>, repeat: Long) {
        if (repeat <= 0L) return
        KEYS.forEachIndexed { index, key ->
            val value = (data[key] as? Number)?.toDouble() ?: return@forEachIndexed
            // Non-numeric, NaN, infinite or negative values are skipped for that key only.
            if (!value.isFinite() || value < 0.0) return@forEachIndexed
            // For example, 10 with repeat 3 and 20 with repeat 1 average to 50 / 4 = 12.5.
            sums[index] += value * repeat
            counts[index] += repeat
        }
    }

    fun fillSnapshot(result: MutableMap<String, Any?>, appCpu: Double?) {
        KEYS.forEachIndexed { index, key ->
            if (counts[index] <= 0L) return@forEachIndexed
            val avg = sums[index] / counts[index]
            result[key] = if (key == "memoryMb") avg.roundToLong() else roundToTenth(avg)
        }
        // A non-null appCpu argument overwrites the averaged appCpu.
        if (appCpu != null) result["appCpu"] = roundToTenth(appCpu)
    }

    private fun roundToTenth(value: Double): Double {
        // Clamps to 0..100 and keeps one decimal, so 37.26 becomes 372.6, then 373, then 37.3;
        // memoryMb never goes through this clamp.
        return value.coerceIn(0.0, 100.0).times(10.0).roundToLong() / 10.0
    }

    private companion object {
        val KEYS = listOf("appCpu", "systemCpu", "memoryMb")
    }
}
