package app.qoe

/**
 * QOE 上报配置。
 */
data class DCQoEConfig(
    val uploadUrl: String,
    val sampleIntervalMs: Long = 60_000L,
    val uploadIntervalMs: Long = 2_000L,
    val maxCacheEvents: Int = 1000,
    val gzipEnabled: Boolean = false,
    val enabled: Boolean = true
)
