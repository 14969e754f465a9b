/*
 * Parses CPU list strings and turns two idle-time snapshots into a whole-system CPU usage
 * percentage.
 */
package app.qoe

import kotlin.math.roundToInt

internal fun parseCpuSet(value: String?): Set<Int>? {
    val trimmed = value?.trim().orEmpty()
    if (trimmed.isEmpty()) {
        return null
    }

    // Accepts comma lists of single CPUs and inclusive ranges such as "0-3,6"; any unparsable
    // part, reversed range or range wider than 1024 rejects the whole input.
    val result = LinkedHashSet<Int>()
    val parts = trimmed.split(',')
    for (partValue in parts) {
        val part = partValue.trim()
        val dash = part.indexOf('-')
        if (dash < 0) {
            val cpu = part.toIntOrNull() ?: return null
            result.add(cpu)
            continue
        }

        val start = part.substring(0, dash).toIntOrNull() ?: return null
        val end = part.substring(dash + 1).toIntOrNull() ?: return null
        if (start > end || end - start > 1024) {
            return null
        }
        for (cpu in start..end) {
            result.add(cpu)
        }
    }
    return result
}

fun computeCpuUsagePercent(
    start: CpuIdleSnapshot,
    end: CpuIdleSnapshot,
    minElapsedMs: Long = 10_000L
): Double? {
    val elapsedUs = (end.elapsedNs - start.elapsedNs) / 1000
    if (elapsedUs < minElapsedMs * 1000) {
        return null
    }
    // Both snapshots must cover exactly the same CPUs.
    if (end.idleUsByCpu.isEmpty() || end.idleUsByCpu.keys != start.idleUsByCpu.keys) {
        return null
    }

    var idleSum = 0L
    for ((cpu, endIdle) in end.idleUsByCpu) {
        val startIdle = start.idleUsByCpu[cpu] ?: return null
        val idleDelta = endIdle - startIdle
        // Overshoot beyond the window of more than 5 s rejects the sample; smaller overshoot is
        // clamped below.
        if (idleDelta < 0 || idleDelta > elapsedUs + 5_000_000L) {
            return null
        }
        // Idle time of a single CPU cannot exceed the elapsed window.
        idleSum += idleDelta.coerceAtMost(elapsedUs)
    }

    val total = end.idleUsByCpu.size.toDouble() * elapsedUs
    // Busy fraction in tenths of a percent, rounded: 2 CPUs over 10 s with 15 s idle gives 0.25,
    // raw 250, result 25.0.
    val raw = (1.0 - idleSum / total) * 1000.0
    return (raw.roundToInt() / 10.0).coerceIn(0.0, 100.0)
}
