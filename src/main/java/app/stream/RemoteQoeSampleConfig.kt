/*
 * Holds remote QoE sampling settings, each of them nullable, built from a string-keyed map by
 * fromMap. Keys are read in snake_case, except qualityPolicy, which keeps its camelCase key. Only
 * the collection rate gets a range check here.
 */
package app.stream

data class DCRemoteQoESampleConfig(
    val qoeSampleIntervalMs: Long?,
    val qoeUploadIntervalMs: Long?,
    val qoeSampleMode: String?,
    val qoeBatchSize: Int?,
    val qoeMaxAttempts: Int?,
    val qoeBatchMaxAgeMs: Long?,
    val qoeRetryMaxDelayMs: Long?,
    val qualityPolicy: Map<String, Any?>?,
    val qoeCollectionRateBps: Int?,
) {
    companion object {
        fun fromMap(source: Map<String, Any?>): DCRemoteQoESampleConfig {
            return DCRemoteQoESampleConfig(
                qoeSampleIntervalMs = source.parseLong("qoe_sample_interval_ms"),
                qoeUploadIntervalMs = source.parseLong("qoe_upload_interval_ms"),
                qoeSampleMode = source.parseString("qoe_sample_mode"),
                qoeBatchSize = source.parseInt("qoe_batch_size"),
                qoeMaxAttempts = source.parseInt("qoe_max_attempts"),
                qoeBatchMaxAgeMs = source.parseLong("qoe_batch_max_age_ms"),
                qoeRetryMaxDelayMs = source.parseLong("qoe_retry_max_delay_ms"),
                qualityPolicy = source.parseMap("qualityPolicy"),
                qoeCollectionRateBps = source.parseInt("qoe_collection_rate_bps")?.let {
                    // Values 0 through 10,000 inclusive pass through. A value such as 10,001 or -1
                    // is handed to invalidField, while a null from parseInt skips this check.
                    if (it in 0..10_000) it else invalidField("qoe_collection_rate_bps", it)
                },
            )
        }
    }
}
