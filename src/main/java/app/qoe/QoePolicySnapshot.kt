/*
 * Builds the QoE policy in use, either from fixed defaults or by checking a key-value map in which
 * any malformed or out-of-range field rejects the whole policy with null. Top-level qoe_* keys set
 * the sampling, upload, batch and retry settings. The qualityPolicy.reporting submap supplies the
 * live period, jitter and VOD checkpoint. Absent keys fall back to defaults, and
 * QoeQualityPolicy.parse supplies the quality part and its version.
 */
package app.qoe

import java.util.Locale
import kotlin.math.floor

data class QoePolicySnapshot(
    val client: QoeClientPolicy,
    val quality: QoeQualityPolicy,
    val liveJitterMs: Long,
    val vodCheckpointMs: Long,
) {
    companion object {

        fun defaultPolicy(config: DCQoEConfig): QoePolicySnapshot {
            return QoePolicySnapshot(
                client = QoeClientPolicy.createDefault(config),
                quality = QoeQualityPolicy(),
                liveJitterMs = 10_000L,
                vodCheckpointMs = 300_000L,
            )
        }

        fun parsePolicy(map: Map<String, Any?>, config: DCQoEConfig, nowMs: Long): QoePolicySnapshot? {
            // An empty map gives null here, while isValidPolicy counts an empty map as valid.
            if (map.isEmpty()) return null
            val defaults = defaultPolicy(config)
            val quality = QoeQualityPolicy.parse(map, nowMs) ?: return null
            val qualityPolicy = map["qualityPolicy"] as? Map<*, *> ?: return null
            @Suppress("UNCHECKED_CAST")
            val reporting = if (qualityPolicy["reporting"] == null) {
                emptyMap<String, Any?>()
            } else {
                (qualityPolicy["reporting"] as? Map<String, Any?>) ?: return null
            }

            val sampleInterval = parseLongField(
                map,
                "qoe_sample_interval_ms",
                defaults.client.sampleIntervalMs,
                1_000L,
                60_000L
            ) ?: return null
            // livePeriodMs defaults to the top-level interval, so the top-level value applies when
            // reporting omits it.
            val policySampleInterval = parseLongField(
                reporting,
                "livePeriodMs",
                sampleInterval,
                1_000L,
                60_000L
            ) ?: return null
            // When both keys are given they must agree; for example, 5000 and 10000 reject the
            // policy.
            if (map.containsKey("qoe_sample_interval_ms") && reporting.containsKey("livePeriodMs") && sampleInterval != policySampleInterval) {
                return null
            }

            val retryWindow = parseLongField(
                map,
                "qoe_batch_max_age_ms",
                defaults.client.retryWindowMs,
                30_000L,
                60_000L
            ) ?: return null
            val retryMaxDelay = parseLongField(
                map,
                "qoe_retry_max_delay_ms",
                defaults.client.retryMaxDelayMs,
                1_000L,
                30_000L
            ) ?: return null
            // The maximum retry delay may equal the retry window but not exceed it; for example,
            // window 30000 with delay 30001 is rejected.
            if (retryMaxDelay > retryWindow) return null

            val sampleMode = if (map["qoe_sample_mode"] == null) {
                defaults.client.sampleMode
            } else {
                val rawMode = map["qoe_sample_mode"] as? String ?: return null
                // The name is uppercased with Locale.ROOT before matching SampleMode, so case is
                // ignored; an unknown name or a non-string value rejects the policy.
                runCatching { SampleMode.valueOf(rawMode.uppercase(Locale.ROOT)) }.getOrNull() ?: return null
            }

            val uploadInterval = parseLongField(
                map,
                "qoe_upload_interval_ms",
                defaults.client.uploadIntervalMs,
                1_000L,
                60_000L
            ) ?: return null
            val batchSize = parseIntField(map, "qoe_batch_size", defaults.client.batchSize, 1, 64)
                ?: return null
            val maxAttempts = parseIntField(map, "qoe_max_attempts", defaults.client.maxAttempts, 1, 3)
                ?: return null
            val clientPolicy = QoeClientPolicy(
                sampleIntervalMs = policySampleInterval,
                uploadIntervalMs = uploadInterval,
                batchSize = batchSize,
                sampleMode = sampleMode,
                maxAttempts = maxAttempts,
                retryWindowMs = retryWindow,
                retryMaxDelayMs = retryMaxDelay,
                policyVersion = quality.version,
                reportProfile = ReportProfile.parse(map["qoe_report_profile"]),
            )

            // These literal defaults match the values defaultPolicy uses.
            val liveJitter = parseLongField(reporting, "liveJitterMs", 10_000L, 0L, 30_000L)
                ?: return null
            val vodCheckpoint = parseLongField(reporting, "vodCheckpointMs", 300_000L, 60_000L, 1_800_000L)
                ?: return null

            return QoePolicySnapshot(
                client = clientPolicy,
                quality = quality,
                liveJitterMs = liveJitter,
                vodCheckpointMs = vodCheckpoint,
            )
        }

        fun isValidPolicy(map: Map<String, Any?>, nowMs: Long): Boolean =
            map.isEmpty() || parsePolicy(map, DCQoEConfig(""), nowMs) != null

        /**
         * 键不存在时返回默认值；值必须是有限整数且位于 [min, max]，否则返回 null。
         */
        private fun parseLongField(
            map: Map<String, Any?>,
            key: String,
            defaultValue: Long,
            min: Long,
            max: Long,
        ): Long? {
            if (!map.containsKey(key)) return defaultValue
            val value = map[key] as? Number ?: return null
            val decimal = value.toDouble()
            // Whole-valued doubles such as 2.0 pass, while 1.5, NaN and infinities are rejected
            // before conversion.
            if (!decimal.isFinite() || decimal != floor(decimal)) return null
            val result = value.toLong()
            if (result !in min..max) return null
            return result
        }

        private fun parseIntField(
            map: Map<String, Any?>,
            key: String,
            defaultValue: Int,
            min: Int,
            max: Int,
        ): Int? = parseLongField(map, key, defaultValue.toLong(), min.toLong(), max.toLong())?.toInt()
    }
}
