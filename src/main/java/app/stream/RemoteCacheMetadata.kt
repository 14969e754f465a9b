package app.stream

/**
 * 远端资源的缓存元数据。
 *
 * - [mediaKind]：媒体类型。
 * - [etag]：源 ETag 响应头。
 * - [lastModified]：源 Last-Modified 响应头。
 * - [contentLength]：源 Content-Length，可能缺失。
 */
data class RemoteCacheMetadata(
    val mediaKind: MediaKind,
    val etag: String?,
    val lastModified: String?,
    val contentLength: Long?
)
