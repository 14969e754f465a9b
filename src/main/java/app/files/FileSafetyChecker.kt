package app.files

import java.io.File
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.StandardCopyOption

/** File checks that never follow a symbolic link, and the moves and deletes the log and cache code use. */
object FileSafetyChecker {
    fun isSymlink(file: File): Boolean = Files.isSymbolicLink(file.toPath())

    fun isRegularFile(file: File): Boolean = Files.isRegularFile(file.toPath(), LinkOption.NOFOLLOW_LINKS)

    fun isDirectory(file: File): Boolean = Files.isDirectory(file.toPath(), LinkOption.NOFOLLOW_LINKS)

    fun isUnsafe(file: File): Boolean = !isRegularFile(file)

    fun moveReplacing(source: File, target: File) {
        Files.move(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
    }

    fun deleteQuietly(file: File) {
        runCatching { Files.deleteIfExists(file.toPath()) }
    }
}
