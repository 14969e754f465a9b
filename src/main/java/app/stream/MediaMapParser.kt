/*
 * Reads a media.map index against its media.cache file and sums the logical bytes its entries
 * cover, returning null when either file is absent or isActive turns false mid-read. Lines gather
 * in pendingEntry until they form a five-line tree header or a four-line entry block, and every
 * structural or range error throws InvalidCacheIndexException. Ordering and overlap tracking
 * restart at each tree header.
 */
package app.stream

import java.io.File

internal object MediaMapParser {
    fun parseMediaMap(directory: File, isActive: () -> Boolean): VodCacheIndexSnapshot? {
        val mediaMap = File(directory, "media.map")
        val mediaCache = File(directory, "media.cache")
        if (!mediaMap.isFile || !mediaCache.isFile) return null

        // Caps the map at 32 MiB, and each line below at 1024 characters, before any parsing.
        if (mediaMap.length() > 32L * 1024L * 1024L) throw InvalidCacheIndexException()
        val cacheLength = mediaCache.length()
        val treeIndices = LinkedHashSet<Long>()
        var treeFileSize: Long? = null
        val pendingEntry = mutableListOf<String>()
        // Furthest logical end seen in the current tree, and the bytes covered across all trees.
        var previousEnd = 0L
        var coveredBytes = 0L
        var previousLogicalStart = -1L
        mediaMap.bufferedReader().use { reader ->
            while (true) {
                if (!isActive()) return null
                val line = reader.readLine() ?: break
                if (line.length > 1024) throw InvalidCacheIndexException()
                pendingEntry += line
                // Blocks are recognised by their first line: a tree header completes at five
                // lines, an entry at four, and any other block throws once it reaches five lines.
                if (pendingEntry.size == 5 && pendingEntry.first().startsWith("tree_index:")) {
                    val treeIndex = pendingEntry[0].uint64("tree_index")
                    val physicalInitPos = pendingEntry[1].uint64("tree_physical_init_pos")
                    val physicalSize = pendingEntry[2].uint64("tree_physical_size")
                    val parsedTreeFileSize = pendingEntry[3].uint64("tree_file_size", allowMinusOne = true)
                    if (pendingEntry[4] != "tree-info-flush" ||
                        !treeIndices.add(treeIndex) ||
                        physicalInitPos > cacheLength ||
                        physicalSize > cacheLength
                    ) {
                        throw InvalidCacheIndexException()
                    }
                    // A tree_file_size of -1 or 0 leaves the size unknown, which disables the
                    // logical end check for this tree's entries.
                    treeFileSize = parsedTreeFileSize.takeIf { it > 0L }
                    pendingEntry.clear()
                    previousEnd = 0L
                    previousLogicalStart = -1L
                } else if (pendingEntry.size == 4 && pendingEntry.first().startsWith("entry_logical_pos:")) {
                    // An entry before any tree header, or without its flush marker, is rejected.
                    if (treeIndices.isEmpty() || pendingEntry[3] != "entry-info-flush") {
                        throw InvalidCacheIndexException()
                    }
                    val logicalStart = pendingEntry[0].uint64("entry_logical_pos")
                    val physicalStart = pendingEntry[1].uint64("entry_physical_pos")
                    val size = pendingEntry[2].uint64("entry_size")
                    // Entries must be non-empty, strictly rising in logical start within a tree,
                    // free of Long overflow, inside media.cache physically, and end within the
                    // tree's known file size.
                    if (size <= 0L ||
                        logicalStart <= previousLogicalStart ||
                        logicalStart > Long.MAX_VALUE - size ||
                        physicalStart > cacheLength ||
                        size > cacheLength - physicalStart ||
                        treeFileSize?.let { logicalStart + size > it } == true
                    ) {
                        throw InvalidCacheIndexException()
                    }
                    val logicalEnd = logicalStart + size
                    // Overlapping entries only add the bytes past the furthest end seen so far.
                    val added = (logicalEnd - maxOf(previousEnd, logicalStart)).coerceAtLeast(0L)
                    // For example [0,100) then [50,150) adds 150 - max(100,50) = 50, for 150
                    // covered; a later [200,250) adds 50 more.
                    if (coveredBytes > Long.MAX_VALUE - added) throw InvalidCacheIndexException()
                    coveredBytes += added
                    previousEnd = maxOf(previousEnd, logicalEnd)
                    pendingEntry.clear()
                    previousLogicalStart = logicalStart
                } else if (pendingEntry.size >= 5) {
                    throw InvalidCacheIndexException()
                }
            }
        }
        // A leftover partial block at end of file is rejected.
        if (pendingEntry.isNotEmpty()) throw InvalidCacheIndexException()
        // The tree file size is only reported when the map holds a single tree.
        return VodCacheIndexSnapshot(coveredBytes, if (treeIndices.size == 1) treeFileSize else null)
    }

    fun String.uint64(name: String, allowMinusOne: Boolean = false): Long {
        if (!startsWith("$name:")) throw InvalidCacheIndexException()
        val value = substring(name.length + 1).toLongOrNull() ?: throw InvalidCacheIndexException()
        // Negative values are rejected, except exactly -1 when allowMinusOne is set.
        if (value < 0L && (!allowMinusOne || value != -1L)) throw InvalidCacheIndexException()
        return value
    }
}
