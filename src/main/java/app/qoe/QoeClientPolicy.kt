/*
 * Holds the sampling, upload, batching and retry settings a QoE client works under, and derives a
 * default instance from a DCQoEConfig in which only the two intervals come from config and every
 * other setting is fixed.
 */
package app.qoe

data class QoeClientPolicy(
    val sampleIntervalMs: Long,
    val uploadIntervalMs: Long,
    val batchSize: Int,
    val sampleMode: SampleMode,
    val maxAttempts: Int,
    val retryWindowMs: Long,
    val retryMaxDelayMs: Long,
    val policyVersion: String,
    val reportProfile: ReportProfile = ReportProfile.FULL,
) {
    companion object {
        /**
         * Config intervals are kept when they lie within 1,000–60,000 ms;
         * otherwise sampling falls back to 60 s and uploading to 2 s.
         */
        fun createDefault(config: DCQoEConfig): QoeClientPolicy {
            // Both bounds are inclusive, so a configured 60,000 ms is kept while 500 ms becomes
            // 2,000 ms for uploads; reportProfile is not passed and stays FULL.
            return QoeClientPolicy(
                sampleIntervalMs = config.sampleIntervalMs.takeIf { it in 1_000L..60_000L } ?: 60_000L,
                uploadIntervalMs = config.uploadIntervalMs.takeIf { it in 1_000L..60_000L } ?: 2_000L,
                batchSize = 20,
                sampleMode = SampleMode.FULL,
                maxAttempts = 3,
                retryWindowMs = 60_000L,
                retryMaxDelayMs = 30_000L,
                policyVersion = "sdk-default",
            )
        }
    }
}
