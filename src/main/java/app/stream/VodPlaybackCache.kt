/*
 * Prepares on-disk cache entries for video-on-demand playback. prepareEntry classifies the media
 * from its URL and a HEAD request. It then validates or resets a per-URL entry directory, rewrites
 * its entry.properties atomically and evicts the least recently accessed entries to stay under a
 * byte limit. Entries are directories named by the SHA-256 of the cache key, holding only
 * allowedEntryNames, and are accepted only when their properties carry the expected owner and
 * version. Each entry is guarded by a registry lock keyed by canonical root path and entry name.
 * That lock is held while preparing and deleting entries, and it passes to the returned
 * StorageRecord.
 */
package app.stream

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.security.MessageDigest
import java.util.Properties
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import app.files.FileSafetyChecker

object VodPlaybackCache {
    data class CacheEntryUsage(val directory: File, val bytes: Long, val lastAccessMs: Long)

    private const val MAX_CACHE_PATH_LENGTH = 500
    private val lock = Any()
    /**
     * Lock keys have the form "rootPath#entryName", so preparation and eviction of the same entry
     * contend for one key.
     */
    private val lockRegistry = CallbackRegistry()
    @Volatile
    private var settings = VodCacheSettings()
    /**
     * Any other name inside an entry directory makes isValidEntry and deleteEntryDirectory reject
     * the entry.
     */
    private val allowedEntryNames = setOf(
        "media.cache",
        "media.map",
        "media.map.tmp",
        "entry.properties",
        "entry.properties.tmp"
    )

    /**
     * Deletion runs only after the entry passes validation again, so a directory that changed
     * since it was scanned is left alone.
     */
    private fun isRemovableEntry(root: File, directory: CacheEntryUsage): Boolean =
        isValidEntry(root, directory.directory) && directory.directory.deleteEntryDirectory()

    // An entry directory left before its entry.properties was written: empty or holding only the temp file.
    private fun isUnclaimedEntry(root: File, entry: File): Boolean =
        entry.name.matches(Regex("[0-9a-f]{64}")) && FileSafetyChecker.isDirectory(entry) &&
            entry.canonicalFile.parentFile == root.canonicalFile &&
            entry.listFiles()?.all {
                it.name == "entry.properties.tmp" && FileSafetyChecker.isRegularFile(it)
            } == true

    /**
     * Refuses any directory holding an unknown name or a non-regular file. sortedBy puts the
     * single true key ("entry.properties") after all the false ones. all stops at the first failed
     * delete, so a partly deleted entry keeps its properties file and stays recognisable.
     */
    fun File.deleteEntryDirectory(): Boolean {
        val files = listFiles() ?: return false
        if (files.any { it.name !in allowedEntryNames || !FileSafetyChecker.isRegularFile(it) }) return false
        // entry.properties is deleted last.
        return files.sortedBy { it.name == "entry.properties" }
            .all(File::delete) &&
            delete()
    }

    /**
     * Masking with 0xff turns negative bytes into unsigned values, so -1 prints as "ff" and not
     * "-1".
     */
    private fun Byte.hex(): CharSequence = "%02x".format(this.toInt() and 0xff)

    /**
     * Returns false without running block when the lock cannot be taken. The handle is fired in
     * finally, so it is released even if block throws.
     */
    fun withEntryLock(lockKey: String, block: () -> Boolean): Boolean {
        val handle = lockRegistry.acquireRetained(lockKey) ?: return false
        return try {
            block()
        } finally {
            handle.fire()
        }
    }

    /**
     * Parameters and case are stripped, so "Application/vnd.apple.mpegURL; charset=utf-8" becomes
     * "application/vnd.apple.mpegurl" and matches HLS. A null or missing type ends up as "" and
     * yields UNKNOWN.
     */
    fun mediaKindFromContentType(contentType: String?): MediaKind {
        val mime = contentType
            ?.substringBefore(';')
            ?.trim()
            ?.lowercase()
            .orEmpty()
        if ("mpegurl" in mime) return MediaKind.HLS
        if (mime in setOf("video/mp4", "audio/mp4", "application/mp4")) return MediaKind.MP4
        return if (mime.isEmpty() || mime == "application/octet-stream") {
            MediaKind.UNKNOWN
        } else {
            MediaKind.UNSUPPORTED
        }
    }

    fun mediaKindFromUrl(url: String): MediaKind {
        val path = url
            .substringBefore('#')
            .substringBefore('?')
            .substringAfterLast('/')
            .lowercase()
        return when {
            path.endsWith(".m3u8") -> MediaKind.HLS
            path.endsWith(".mp4") -> MediaKind.MP4
            path.substringAfterLast('.', "") in setOf(
                "flv",
                "mov",
                "mkv",
                "webm",
                "avi",
                "wmv",
                "mp3",
                "aac",
                "wav",
                "ts",
                "m4s"
            ) -> MediaKind.UNSUPPORTED
            else -> MediaKind.UNKNOWN
        }
    }

    /**
     * Issues a HEAD request on a freshly built client, with connect and read timeouts capped at
     * 2000 ms and the whole call limited to 2000 ms. A non-2xx response or any thrown error yields
     * null. Blank ETag or Last-Modified values become null, and a negative or non-numeric
     * Content-Length becomes null.
     */
    fun fetchRemoteMetadata(
        url: String,
        connectTimeoutMs: Long,
        readTimeoutMs: Long
    ): RemoteCacheMetadata? {
        return try {
            OkHttpClient.Builder()
                .connectTimeout(
                    connectTimeoutMs.coerceAtMost(2000),
                    TimeUnit.MILLISECONDS
                )
                .readTimeout(readTimeoutMs.coerceAtMost(2000), TimeUnit.MILLISECONDS)
                .callTimeout(2000, TimeUnit.MILLISECONDS)
                .followRedirects(true)
                .followSslRedirects(true)
                .build()
                .newCall(
                    Request.Builder()
                        .url(url)
                        .head()
                        .build()
                )
                .execute()
                .use { response ->
                    if (!response.isSuccessful) return null
                    RemoteCacheMetadata(
                        mediaKind = mediaKindFromContentType(
                            response.header("Content-Type")
                        ),
                        etag = response.header("ETag")?.takeIf(String::isNotBlank),
                        lastModified = response.header("Last-Modified")
                            ?.takeIf(String::isNotBlank),
                        contentLength = response.header("Content-Length")
                            ?.toLongOrNull()
                            ?.takeIf { it >= 0L }
                    )
                }
        } catch (error: Throwable) {
            null
        }
    }

    /**
     * Only MP4 entries are checked. An index that fails validation counts as stale, while any
     * other parse error or a missing map counts as not stale. The remote length is preferred over
     * the stored one, and a length of zero or less skips the check. For example, 1000 bytes in the
     * map against a Content-Length of 1200 returns true.
     */
    fun hasStaleLength(
        entry: File,
        mediaKind: MediaKind,
        properties: Properties,
        remote: RemoteCacheMetadata?
    ): Boolean {
        if (mediaKind != MediaKind.MP4) return false
        val mediaMap = try {
            MediaMapParser.parseMediaMap(entry) { true } ?: return false
        } catch (error: InvalidCacheIndexException) {
            Logger.warn(
                "VodPlaybackCache",
                "Cache 索引校验失败，作废条目重新缓存"
            )
            return true
        } catch (error: Exception) {
            return false
        }
        val cachedBytes = mediaMap.resourceBytes ?: return false
        val storedContentLength = remote?.contentLength
            ?: properties.getProperty("content_length")?.toLongOrNull()
        val remoteContentLength = storedContentLength?.takeIf { it > 0L } ?: return false
        if (cachedBytes == remoteContentLength) return false
        Logger.warn(
            "VodPlaybackCache",
            "Cache 索引长度 $cachedBytes 与 Content-Length $remoteContentLength 不一致，作废条目重新缓存"
        )
        return true
    }

    /**
     * The name must be exactly 64 lowercase hex characters, the form sha256Hex produces. The
     * entry's canonical parent must be the canonical root, which rejects paths that resolve
     * elsewhere.
     */
    fun isValidEntry(root: File, entry: File): Boolean {
        val name = entry.name
        if (!name.matches(Regex("[0-9a-f]{64}")) || !FileSafetyChecker.isDirectory(entry) ||
            entry.canonicalFile.parentFile != root.canonicalFile
        ) return false
        val files = entry.listFiles() ?: return false
        return files.all { it.name in allowedEntryNames && FileSafetyChecker.isRegularFile(it) } &&
            loadEntryProperties(entry).run {
                getProperty("owner") == "dc-vod-cache" &&
                    getProperty("version") == "1"
            }
    }

    /**
     * Returns null, leaving playback to the network, when no folder is configured, the media is
     * unsupported, the lock is busy, or any step throws. On success the entry lock is transferred
     * to the returned record.
     */
    fun prepareEntry(
        url: String,
        cacheKey: String?,
        connectTimeoutMs: Long,
        readTimeoutMs: Long
    ): StorageRecord? {
        val currentSettings = settings
        val folderPath = currentSettings.folderPath ?: return null
        var mediaKind = mediaKindFromUrl(url)
        if (mediaKind == MediaKind.UNSUPPORTED) return null
        // Hashing bounds the directory name to 64 characters whatever the URL length. Two URLs
        // given the same cacheKey share one entry.
        val entryName = sha256Hex(cacheKey ?: url)
        val root = runCatching { File(folderPath).canonicalFile }.getOrElse { error ->
            Logger.warn(
                "VodPlaybackCache",
                "Cache folder 无法解析，降级网络播放: ${error.message}"
            )
            return null
        }
        val entry = File(root, entryName)
        val lockKey = "${root.path}#$entryName"
        val handle = lockRegistry.acquireTransient(lockKey) ?: return null
        // Once the record is built, the handle is released through it.
        var handedOff = false
        try {
            if (!root.exists() && !root.mkdirs()) {
                throw IllegalStateException("无法创建 cache folder")
            }
            if (FileSafetyChecker.isSymlink(entry)) {
                throw IllegalArgumentException("cache entry 不能是符号链接")
            }
            // An existing directory is reused only if it is a valid entry or an unclaimed one.
            // Anything else is treated as foreign and never touched.
            if (entry.exists() && !isValidEntry(root, entry) && !isUnclaimedEntry(root, entry)) {
                throw IllegalArgumentException("cache entry 不属于SDK或包含未知文件")
            }
            val dataFile = File(entry, "media.cache")
            val mapFile = File(entry, "media.map")
            // Lengths are measured in encoded bytes, not characters, and a path of 500 bytes or
            // more is rejected.
            if (dataFile.absolutePath.toByteArray().size >= MAX_CACHE_PATH_LENGTH ||
                mapFile.absolutePath.toByteArray().size >= MAX_CACHE_PATH_LENGTH
            ) {
                throw IllegalArgumentException("cache folder 路径过长")
            }
            val remote = fetchRemoteMetadata(url, connectTimeoutMs, readTimeoutMs)
            val remoteKind = remote?.mediaKind
            // Remote UNSUPPORTED always wins. Otherwise an MP4 or HLS kind from the URL is kept.
            // An UNKNOWN URL takes the remote kind, and a failed HEAD or an UNKNOWN remote type
            // makes it UNSUPPORTED. For example, "…/play?id=1" served as video/mp4 becomes MP4.
            if (remoteKind == MediaKind.UNSUPPORTED) {
                mediaKind = MediaKind.UNSUPPORTED
            } else if (mediaKind != MediaKind.MP4 && mediaKind != MediaKind.HLS) {
                mediaKind = when (remoteKind) {
                    MediaKind.MP4 -> MediaKind.MP4
                    MediaKind.HLS -> MediaKind.HLS
                    else -> MediaKind.UNSUPPORTED
                }
            }
            if (mediaKind == MediaKind.UNSUPPORTED) {
                // This return leaves through try rather than catch, so the handle is released here
                // explicitly.
                handle.fire()
                return null
            }
            if (!entry.exists() && !entry.mkdirs()) {
                throw IllegalStateException("无法创建 cache entry")
            }
            val propertiesFile = File(entry, "entry.properties")
            val properties = readProperties(propertiesFile)
            // A foreign or old properties file, changed remote validators or a length mismatch
            // discards the cached media and index. Clearing the properties also drops the stale
            // validators before new ones are written.
            if (properties.getProperty("owner") != "dc-vod-cache" ||
                properties.getProperty("version") != "1" ||
                isMetadataChanged(properties, remote) ||
                hasStaleLength(entry, mediaKind, properties, remote)
            ) {
                dataFile.delete()
                mapFile.delete()
                File(entry, "media.map.tmp").delete()
                properties.clear()
            }
            // Refreshing last_access_ms here marks this entry as the most recent for later
            // eviction passes.
            writeEntryMetadata(properties, remote, mediaKind)
            storePropertiesAtomically(propertiesFile, properties)
            // The active entry is passed by name so eviction never deletes the directory just
            // prepared.
            evictLeastRecentlyUsed(root, currentSettings.maxBytes, entryName)
            handedOff = true
            // HLS is played from the original URL; other media goes through the player's file cache.
            val playUrl = if (mediaKind == MediaKind.HLS) url else "ijkio:cache:ffio:$url"
            return StorageRecord(
                playUrl,
                dataFile,
                mapFile,
                currentSettings.maxBytes,
                cacheKey ?: url,
                cacheKey != null,
                ListenerHandle(handle)
            )
        } catch (error: Throwable) {
            try {
                Logger.warn(
                    "VodPlaybackCache",
                    "Cache 初始化失败，降级网络播放: ${error.message}"
                )
            } finally {
                if (!handedOff) {
                    handle.fire()
                }
            }
            return null
        }
    }

    fun loadEntryProperties(entry: File): Properties =
        readProperties(File(entry, "entry.properties"))

    /**
     * A missing file gives empty Properties, and a load failure clears any partly read keys, so
     * callers always get either a full or an empty set.
     */
    fun readProperties(file: File): Properties = Properties().apply {
        runCatching {
            if (file.isFile) FileInputStream(file).use { load(it) }
        }.onFailure { clear() }
    }

    /**
     * Each validator counts as changed only when both sides have a value and they differ. A null
     * remote, or an ETag missing on either side, never triggers invalidation. && binds tighter
     * than ||, so the three comparisons are independent alternatives.
     */
    fun isMetadataChanged(
        properties: Properties,
        remote: RemoteCacheMetadata?
    ): Boolean {
        remote ?: return false
        val storedEtag = properties.getProperty("etag")
        val storedLastModified = properties.getProperty("last_modified")
        val storedContentLength = properties.getProperty("content_length")?.toLongOrNull()
        return !storedEtag.isNullOrEmpty() &&
            remote.etag != null &&
            storedEtag != remote.etag ||
            !storedLastModified.isNullOrEmpty() &&
            remote.lastModified != null &&
            storedLastModified != remote.lastModified ||
            storedContentLength != null &&
            remote.contentLength != null &&
            storedContentLength != remote.contentLength
    }

    /**
     * Removing keys the server no longer sends stops isMetadataChanged comparing against outdated
     * values.
     */
    fun Properties.putOrRemove(
        key: String,
        value: String?
    ) {
        if (value == null) remove(key) else setProperty(key, value)
    }

    /**
     * toByteArray uses UTF-8, and each of the 32 digest bytes becomes two hex digits, giving 64
     * characters.
     */
    fun sha256Hex(value: String): String {
        val digest = MessageDigest.getInstance("SHA-256").digest(value.toByteArray())
        return digest.joinToString("") { it.hex() }
    }

    /**
     * Size is the sum of file lengths in each valid entry. Age comes from last_access_ms, falling
     * back to the directory's modification time. Entries are removed oldest first under their lock
     * until the total fits. For example, with maxBytes 100 and entries A (60 bytes, oldest), B
     * (50) and active C (30), the total of 140 drops to 80 after deleting A, and the pass stops.
     */
    fun evictLeastRecentlyUsed(
        root: File,
        maxBytes: Long,
        activeEntryName: String
    ) {
        val usages = root.listFiles().orEmpty().mapNotNull { directory ->
            if (!isValidEntry(root, directory)) {
                null
            } else {
                val properties = readProperties(File(directory, "entry.properties"))
                if (properties.getProperty("owner") != "dc-vod-cache") {
                    null
                } else {
                    CacheEntryUsage(
                        directory = directory,
                        bytes = directory.listFiles().orEmpty().sumOf(File::length),
                        lastAccessMs = properties.getProperty("last_access_ms")
                            ?.toLongOrNull()
                            ?: directory.lastModified()
                    )
                }
            }
        }
        var remaining = usages.sumOf(CacheEntryUsage::bytes)
        if (remaining <= maxBytes) return
        usages.sortedBy(CacheEntryUsage::lastAccessMs).forEach { entry ->
            if (remaining <= maxBytes) return
            if (entry.directory.name == activeEntryName) return@forEach
            val lockKey = "${root.path}#${entry.directory.name}"
            // root arrives canonical from prepareEntry, so this skips entries whose canonical
            // location lies outside it.
            val canonicalRoot = runCatching {
                entry.directory.canonicalFile.parentFile
            }.getOrNull()
            if (
                canonicalRoot == root &&
                withEntryLock(lockKey) { isRemovableEntry(root, entry) }
            ) {
                // Bytes are subtracted only after a successful delete, so a locked or undeletable
                // entry leaves the total unchanged and older removal continues.
                remaining -= entry.bytes
            }
        }
    }

    fun writeEntryMetadata(
        properties: Properties,
        remote: RemoteCacheMetadata?,
        mediaKind: MediaKind
    ) {
        properties.setProperty("owner", "dc-vod-cache")
        properties.setProperty("version", "1")
        properties.setProperty(
            "last_access_ms",
            System.currentTimeMillis().toString()
        )
        properties.setProperty("media_kind", mediaKind.name)
        if (remote != null) {
            properties.putOrRemove("etag", remote.etag)
            properties.putOrRemove("last_modified", remote.lastModified)
            properties.putOrRemove(
                "content_length",
                remote.contentLength?.toString()
            )
        }
    }

    /**
     * Writes to a sibling ".tmp" file, syncs it to disk, then moves it over the target, so readers
     * see the old or the new properties and never a partial file. The require throws
     * IllegalArgumentException if either path is a symbolic link.
     */
    @Throws(IOException::class)
    fun storePropertiesAtomically(target: File, properties: Properties) {
        val tempFile = File(target.parentFile, "${target.name}.tmp")
        require(!FileSafetyChecker.isSymlink(target) && !FileSafetyChecker.isSymlink(tempFile))
        try {
            FileOutputStream(tempFile).use { output ->
                properties.store(output, null)
                output.fd.sync()
            }
            FileSafetyChecker.moveReplacing(tempFile, target)
        } finally {
            FileSafetyChecker.deleteQuietly(tempFile)
        }
    }
}
