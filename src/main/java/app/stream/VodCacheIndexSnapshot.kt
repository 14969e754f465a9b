package app.stream

/**
 * 本地缓存索引快照。
 *
 * - cachedBytes：已缓存的字节数。
 * - resourceBytes：目标资源的大小，可能为 null。
 */
internal data class VodCacheIndexSnapshot(
    val cachedBytes: Long,
    val resourceBytes: Long?
)
