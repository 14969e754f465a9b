/*
 * Holds public player options and checks them at construction. Both timeouts must be positive and
 * under their ceilings, and a cache key, if given, must be non-blank.
 */
package app.stream

/** 播放器公开配置，网络请求默认超时 10 秒。 */
data class DCPlaybackConfig(
    val videoDecodeStrategy: VideoDecodeStrategy = VideoDecodeStrategy.AUTO,
    val loopEnabled: Boolean = false,
    val connectTimeoutMs: Long = DEFAULT_TIMEOUT_MS,
    val readTimeoutMs: Long = DEFAULT_TIMEOUT_MS,
    val cacheKey: String? = null,
) {
    init {
        // Int.MAX_VALUE / 1_000L is 2147483, so a connect timeout of 2147484 fails.
        require(connectTimeoutMs in 1..Int.MAX_VALUE / 1_000L) { "connectTimeoutMs 必须在 1..2147483 ms 范围内" }
        require(readTimeoutMs in 1..Long.MAX_VALUE / 1_000L) { "readTimeoutMs 必须在 1..9223372036854775 ms 范围内" }
        cacheKey?.let {
            // The limit counts UTF-8 bytes, not characters: 200 three-byte characters make 600
            // bytes and fail.
            require(it.isNotBlank() && it.toByteArray(Charsets.UTF_8).size <= MAX_CACHE_KEY_BYTES) {
                "cacheKey 必须为非空字符串且不超过 512 bytes"
            }
        }
    }

    companion object {
        private const val DEFAULT_TIMEOUT_MS = 10_000L
        private const val MAX_CACHE_KEY_BYTES = 512
    }
}
