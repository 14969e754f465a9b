/*
 * Holds the settings for a WHEP playback session, such as timeouts, retries, processing switches,
 * stream naming, decode strategy and reconnect behaviour. Each has a default, so callers override
 * only what they need, and verbose SDP logging follows the logger's debug setting.
 */
package app.stream

data class WhepConfig(
    val connectTimeoutMs: Int = 8_000,
    val readTimeoutMs: Int = 8_000,
    val retryCount: Int = 2,
    val retryDelayMs: Long = 600L,
    val verboseSdpLog: Boolean = Logger.isDebugEnabled(),
    val enableAudioProcessing: Boolean = true,
    val enableProxyVideoSink: Boolean = true,
    val appName: String = "live",
    val streamName: String = "test110",
    val jitterBufferTargetMs: Int? = null,
    val forceExactUrl: Boolean = false,
    val xorKeyHex: String = "",
    val hostHeader: String? = null,
    val videoDecodeStrategy: VideoDecodeStrategy = VideoDecodeStrategy.AUTO,
    val retryInitialHttpFailures: Boolean = false,
    val persistentReconnectMaxAttempts: Int = 0,
    val sessionOnlySubscribe: Boolean = false,
    val dualSlotSubscribe: Boolean = false,
    val noDataWatchdog: Boolean = true,
)
