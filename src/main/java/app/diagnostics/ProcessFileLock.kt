package app.diagnostics

import java.io.Closeable
import java.io.File
import java.io.RandomAccessFile
import java.nio.channels.FileLock
import java.nio.channels.OverlappingFileLockException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

/**
 * Cross-process execution ownership via a java.nio FileLock, plus a state lock
 * that combines an in-process [ReentrantLock] with a FileLock.
 *
 * java.nio FileLocks are held on behalf of the whole process, so they do not
 * serialize threads of the same process; the exec slot is guarded by an
 * AtomicBoolean CAS and the state lock takes the ReentrantLock first.
 *
 * The guard and lock are shared per canonical path within the process, so two
 * ProcessFileLock(dir) instances for the same dir share the same lock.
 * Acquire order: in-process lock → OS lock.
 */
class ProcessFileLock(val directory: File) {
    /**
     * This is the key for the shared maps. It falls back to the absolute path when canonicalPath
     * throws.
     */
    private val canonicalPath: String = runCatching { directory.canonicalPath }
        .getOrDefault(directory.absolutePath)
    private val execGuard: AtomicBoolean =
        flagsByPath.getOrPut(canonicalPath) { AtomicBoolean(false) }
    private val jvmStateLock: ReentrantLock =
        locksByPath.getOrPut(canonicalPath) { ReentrantLock() }

    companion object {
        // Shared per canonical path — two ProcessFileLock(dir)
        // instances for the same dir share one lock/flag.
        private val flagsByPath = ConcurrentHashMap<String, AtomicBoolean>()
        /**
         * Entries are never removed, so they live as long as the process.
         */
        private val locksByPath = ConcurrentHashMap<String, ReentrantLock>()
    }

    inner class ExecHandle(private val file: RandomAccessFile, private val lock: FileLock) : Closeable {
        // One-shot CAS guard: the lock is released only once.
        private val released = AtomicBoolean(false)
        override fun close() {
            if (!released.compareAndSet(false, true)) return
            runCatching { lock.release() }
            runCatching { file.close() }
            // Cleared last, after the OS lock is released, so no thread here wins the slot while
            // the file lock is still held.
            execGuard.set(false)
        }
    }

    /** Returns a held handle ONLY if this process won the exec slot; null otherwise.
     *  Returns null on OverlappingFileLockException (same-process racer). */
    fun tryAcquireExec(): ExecHandle? {
        // The in-process CAS comes first because a FileLock does not exclude threads of the same
        // process.
        if (!execGuard.compareAndSet(false, true)) return null
        var raf: RandomAccessFile? = null
        return try {
            directory.mkdirs()
            raf = RandomAccessFile(File(directory, "exec.lock"), "rw")
            // Another process holds the lock. Close the file and give the slot back so a later
            // call can retry.
            val l = raf.channel.tryLock() ?: run { raf.close(); execGuard.set(false); return null }
            ExecHandle(raf, l)
        } catch (_: OverlappingFileLockException) {
            // A racing same-process call already holds the lock.
            runCatching { raf?.close() }
            execGuard.set(false)
            null
        } catch (e: Throwable) {
            runCatching { raf?.close() }
            // Any other failure also frees the slot before rethrowing, so the guard never stays
            // true without a handle.
            execGuard.set(false)
            throw e
        }
    }

    /** Runs [block] holding the process-local lock and an exclusive lock on state.lock. */
    fun <T> withStateLock(block: () -> T): T {
        // The ReentrantLock alone would admit a nested call. A second lock on state.lock from this
        // process would then overlap the one already held.
        if (jvmStateLock.isHeldByCurrentThread) {
            error("state lock is not reentrant")
        }
        jvmStateLock.withLock {
            directory.mkdirs()
            RandomAccessFile(File(directory, "state.lock"), "rw").use { raf ->
                val l = raf.channel.lock()
                // The finally releases the file lock, use then closes the file, and withLock
                // unlocks last, reversing the acquire order.
                try { return block() } finally { runCatching { l.release() } }
            }
        }
    }
}
