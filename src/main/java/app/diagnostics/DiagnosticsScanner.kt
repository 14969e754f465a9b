package app.diagnostics

import app.files.FileSafetyChecker
import java.io.File

internal object DiagnosticsScanner {
    private val NAME_REGEX = Regex("[A-Za-z0-9._-]+")
    private val LOG_FILE_REGEX = Regex("[A-Za-z0-9._-]+\\.log")
    private val SUFFIX_REGEX = Regex("\\.k([0-9a-f]{8})-")

    // Header bytes expected at the start of a well-formed log file
    private val MAGIC = byteArrayOf(0x53, 0x4C, 0x4F, 0x47)

    fun scan(
        root: File,
        targetName: String,
        protectedFiles: List<File>,
        deviceInfo: DeviceInfo,
        filter: LongRange?,
    ): DiagCollection {
        val canonicalRoot = root.canonicalFile
        val candidates = mutableListOf<DiagLogCandidate>()
        val processIds = mutableListOf<String>()
        // Sorted by name because listFiles order is unspecified, so processIds and scan order stay
        // stable.
        val processDirs = root.listFiles().orEmpty()
            .filter { NAME_REGEX.matches(it.name) }
            .sortedWith(FileNameComparator())
        processDirs.forEach { processDir ->
            if (!isValidChild(processDir, canonicalRoot)) return@forEach
            processIds += processDir.name
            // Only the target process restricts non-crash logs to the given files
            val protectedPaths = if (processDir.name == targetName) {
                // Canonical paths, so protected files match however their paths were written.
                protectedFiles.map { it.canonicalPath }.toSet()
            } else {
                null
            }
            deviceInfo.dirNames.forEach { dirName ->
                val subdir = File(processDir, dirName)
                if (!isValidChild(subdir, processDir.canonicalFile)) return@forEach
                subdir.listFiles().orEmpty().forEach scan@{ file ->
                    if (!LOG_FILE_REGEX.matches(file.name)) return@scan
                    if (FileSafetyChecker.isSymlink(file)) return@scan
                    if (!FileSafetyChecker.isRegularFile(file)) return@scan
                    // Checks again after symlinks in the path are resolved that the file sits
                    // directly inside subdir.
                    if (file.canonicalFile.parentFile != subdir.canonicalFile) return@scan
                    // Crash logs are never limited by protectedPaths; for other processes it is
                    // null, so all their logs pass.
                    if (dirName != "crash" && protectedPaths != null && !protectedPaths.contains(file.canonicalPath)) {
                        return@scan
                    }
                    // In CRASH mode a non-crash log is kept only when filter contains
                    // its modification time; a null filter drops it.
                    if (deviceInfo == DeviceInfo.CRASH && dirName != "crash" && filter?.contains(file.lastModified()) != true) {
                        return@scan
                    }
                    val size = file.length()
                    // Also drops files that vanished, since length() then reads as 0.
                    if (size <= 0L) return@scan
                    // Files without the header are still collected, only flagged as not valid.
                    val valid = hasMagicHeader(file)
                    // Eight lowercase hex digits after ".k", e.g. "app.k0a1b2c3d-1.log" gives
                    // "0a1b2c3d"; null when absent.
                    val sessionId = SUFFIX_REGEX.find(file.name)?.groupValues?.get(1)
                    candidates += DiagLogCandidate(
                        process = processDir.name,
                        category = dirName,
                        path = file,
                        size = size,
                        lastModified = file.lastModified(),
                        valid = valid,
                        sessionId = sessionId,
                    )
                }
            }
        }
        // Crash logs first, then newest first, then by path
        candidates.sortWith(FallbackComparator(ReverseTimeComparator(CrashFirstComparator())))
        // Since crash logs sort first, this is the size of the leading crash block; zero outside
        // CRASH mode.
        val protectedCount = if (deviceInfo == DeviceInfo.CRASH && candidates.isNotEmpty()) {
            candidates.count { it.category == "crash" }
        } else {
            0
        }
        return DiagCollection(candidates, processIds, protectedCount)
    }

    fun countLogs(root: File): Int {
        // canonicalFile can throw IOException; an unresolvable root counts as zero logs.
        val canonicalRoot = runCatching { root.canonicalFile }.getOrNull() ?: return 0
        var count = 0
        root.listFiles().orEmpty()
            .filter { NAME_REGEX.matches(it.name) }
            .forEach { processDir ->
                if (!isValidChild(processDir, canonicalRoot)) return@forEach
                // Counts every directory in ALL, with no target, protected-file or filter
                // restriction.
                DeviceInfo.ALL.dirNames.forEach { dirName ->
                    val subdir = File(processDir, dirName)
                    if (!isValidChild(subdir, processDir.canonicalFile)) return@forEach
                    subdir.listFiles().orEmpty().forEach file@{ file ->
                        if (!LOG_FILE_REGEX.matches(file.name)) return@file
                        if (FileSafetyChecker.isSymlink(file)) return@file
                        if (!FileSafetyChecker.isRegularFile(file)) return@file
                        if (file.length() <= 0L) return@file
                        count += 1
                    }
                }
            }
        return count
    }

    // A real (non-symlinked) directory located directly inside the given parent
    private fun isValidChild(file: File, parent: File): Boolean {
        if (FileSafetyChecker.isSymlink(file)) return false
        if (!FileSafetyChecker.isDirectory(file)) return false
        return file.canonicalFile.parentFile == parent
    }

    private fun hasMagicHeader(file: File): Boolean = runCatching {
        file.inputStream().use { input ->
            val header = ByteArray(MAGIC.size)
            // A short read or an IOException yields false.
            val read = input.read(header)
            read == MAGIC.size && header.contentEquals(MAGIC)
        }
    }.getOrDefault(false)

    private class FallbackComparator(
        private val primary: Comparator<DiagLogCandidate>,
    ) : Comparator<DiagLogCandidate> {
        override fun compare(a: DiagLogCandidate, b: DiagLogCandidate): Int {
            val primaryResult = primary.compare(a, b)
            if (primaryResult != 0) return primaryResult
            // Path as last tiebreak makes the order total, so equal candidates still sort the same
            // way each time.
            return compareValues(a.path, b.path)
        }
    }

    private class FileNameComparator : Comparator<File> {
        override fun compare(a: File, b: File): Int = compareValues(a.name, b.name)
    }

    private class ReverseTimeComparator(
        private val primary: Comparator<DiagLogCandidate>,
    ) : Comparator<DiagLogCandidate> {
        override fun compare(a: DiagLogCandidate, b: DiagLogCandidate): Int {
            val primaryResult = primary.compare(a, b)
            if (primaryResult != 0) return primaryResult
            // b before a puts newer files first.
            return compareValues(b.lastModified, a.lastModified)
        }
    }

    private class CrashFirstComparator : Comparator<DiagLogCandidate> {
        override fun compare(a: DiagLogCandidate, b: DiagLogCandidate): Int {
            val aCrash = a.category == "crash"
            val bCrash = b.category == "crash"
            // false sorts before true, so swapping the arguments puts crash logs first.
            return compareValues(bCrash, aCrash)
        }
    }
}
