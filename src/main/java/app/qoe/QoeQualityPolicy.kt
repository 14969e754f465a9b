/*
 * Holds the QoE thresholds for round-trip time, loss, freeze and first-frame time (fair, poor and
 * bad levels each) and the window in which they apply. The constructor defaults form a built-in
 * policy with ruleDegraded true. parse turns a remote map into a policy with ruleDegraded false,
 * or null if any field is malformed, out of range or out of order. Its helpers share one rule: an
 * absent key gives the default, and a present but invalid value gives null.
 */
package app.qoe

import kotlin.math.floor

data class QoeQualityPolicy(
    val version: String = "qoe-default-v2",
    val rttFairMs: Double = 150.0,
    val rttPoorMs: Double = 300.0,
    val rttBadMs: Double = 800.0,
    val lossFairPct: Double = 2.0,
    val lossPoorPct: Double = 5.0,
    val lossBadPct: Double = 15.0,
    val freezeFairPct: Double = 1.0,
    val freezePoorPct: Double = 3.0,
    val freezeBadPct: Double = 10.0,
    val startupQualityEnabled: Boolean = true,
    val firstFrameFairMs: Double = 2000.0,
    val firstFramePoorMs: Double = 3000.0,
    val firstFrameBadMs: Double = 5000.0,
    val effectiveAtMs: Long = 0L,
    val expiresAtMs: Long = Long.MAX_VALUE,
    val ruleDegraded: Boolean = true) {
    // Each threshold group must not decrease from fair to bad; first-frame limits must strictly increase.
    fun hasOrderedThresholds(): Boolean =
        rttFairMs <= rttPoorMs && rttPoorMs <= rttBadMs &&
            lossFairPct <= lossPoorPct && lossPoorPct <= lossBadPct &&
            freezeFairPct <= freezePoorPct && freezePoorPct <= freezeBadPct &&
            firstFrameFairMs < firstFramePoorMs && firstFramePoorMs < firstFrameBadMs

    /**
     * Both bounds are inclusive: with effectiveAtMs 1000 and expiresAtMs 2000, times 1000 and 2000
     * are active and 2001 is not.
     */
    fun isActiveAt(nowMs: Long): Boolean = nowMs <= expiresAtMs && effectiveAtMs <= nowMs

    companion object {
        /**
         * Version ids must be 1 to 64 letters, digits, dots, underscores or hyphens; any other
         * version makes parse return null.
         */
        private val idPattern = Regex("[A-Za-z0-9._-]{1,64}")

        fun parse(map: Map<*, *>, nowMs: Long): QoeQualityPolicy? {
            val policy = map["qualityPolicy"] as? Map<*, *> ?: return null
            val thresholds = policy["thresholds"] as? Map<*, *> ?: return null
            val version = (policy["version"] as? String)?.takeIf { idPattern.matches(it) } ?: return null
            val effectiveAtMs = getLongOrDefault(policy, "effectiveAt", 0L) ?: return null
            val expiresAtMs = getLongOrDefault(policy, "expiresAt", Long.MAX_VALUE) ?: return null
            // An expired policy or an inverted window is dropped, but one that starts after nowMs
            // is still returned, so only isActiveAt tells whether it applies yet.
            if (effectiveAtMs > expiresAtMs || nowMs > expiresAtMs) return null
            // Each threshold takes its default when absent, but a wrong type or an out-of-range
            // value aborts the whole parse, e.g. rttBadMs 70000 exceeds 65535 and yields null.
            val cfg = QoeQualityPolicy(
                version = version,
                rttFairMs = getDoubleInRange(thresholds, "rttFairMs", 150.0, 10.0, 5000.0) ?: return null,
                rttPoorMs = getDoubleInRange(thresholds, "rttPoorMs", 300.0, 10.0, 10000.0) ?: return null,
                rttBadMs = getDoubleInRange(thresholds, "rttBadMs", 800.0, 10.0, 65535.0) ?: return null,
                lossFairPct = getPercentOrFallback(thresholds, "lossFairPct", "downlinkLossFairPct", 2.0) ?: return null,
                lossPoorPct = getPercentOrFallback(thresholds, "lossPoorPct", "downlinkLossPoorPct", 5.0) ?: return null,
                lossBadPct = getDoubleInRange(thresholds, "lossBadPct", 15.0, 0.0, 100.0) ?: return null,
                freezeFairPct = getDoubleInRange(thresholds, "freezeFairPct", 1.0, 0.0, 100.0) ?: return null,
                freezePoorPct = getDoubleInRange(thresholds, "freezePoorPct", 3.0, 0.0, 100.0) ?: return null,
                freezeBadPct = getDoubleInRange(thresholds, "freezeBadPct", 10.0, 0.0, 100.0) ?: return null,
                startupQualityEnabled = getBooleanOrDefault(thresholds, "startupQualityEnabled", true) ?: return null,
                firstFrameFairMs = getDoubleInRange(thresholds, "firstFrameFairMs", 2000.0, 1.0, 120000.0) ?: return null,
                firstFramePoorMs = getDoubleInRange(thresholds, "firstFramePoorMs", 3000.0, 1.0, 120000.0) ?: return null,
                firstFrameBadMs = getDoubleInRange(thresholds, "firstFrameBadMs", 5000.0, 1.0, 120000.0) ?: return null,
                effectiveAtMs = effectiveAtMs,
                expiresAtMs = expiresAtMs,
                ruleDegraded = false)
            // Fields that are each in range can still break the ordering, e.g. firstFramePoorMs
            // equal to firstFrameFairMs, and that rejects the policy.
            return cfg.takeIf { it.hasOrderedThresholds() }
        }

        private fun getBooleanOrDefault(m: Map<*, *>, key: String, default: Boolean): Boolean? =
            if (!m.containsKey(key)) default else m[key] as? Boolean

        // Accepts only finite, whole numbers.
        private fun getLongOrDefault(m: Map<*, *>, key: String, default: Long): Long? {
            if (!m.containsKey(key)) return default
            val n = m[key] as? Number ?: return null
            val v = n.toDouble()
            // The abs check is false for NaN and infinity, and the floor test rules out fractions:
            // 1.5 gives null, 3.0 gives 3.
            return n.toLong().takeIf { kotlin.math.abs(v) <= Double.MAX_VALUE && v == floor(v) }
        }

        private fun getDoubleInRange(m: Map<*, *>, key: String, default: Double, min: Double, max: Double): Double? {
            if (!m.containsKey(key)) return default
            val n = m[key] as? Number ?: return null
            val v = n.toDouble()
            // NaN and infinities fail the abs check before the inclusive range test is applied.
            return v.takeIf { kotlin.math.abs(it) <= Double.MAX_VALUE && it in min..max }
        }

        private fun getPercentOrFallback(m: Map<*, *>, key: String, fallback: String, default: Double): Double? {
            // A present primary key always wins, even when its value is invalid; the fallback key
            // is read only when the primary key is absent.
            if (m.containsKey(key)) return getDoubleInRange(m, key, default, 0.0, 100.0)
            if (m.containsKey(fallback)) return getDoubleInRange(m, fallback, default, 0.0, 100.0)
            return default
        }
    }
}
