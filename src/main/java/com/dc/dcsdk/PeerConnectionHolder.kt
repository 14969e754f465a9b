/*
 * Wraps a PeerConnection with a reference count and moves its closing onto one shared background
 * thread. The creator holds the first reference, and withConnection, getStatsWithTimeout and
 * acquireLease each take another under lock and give it back when done. dispose sets disposing,
 * after which no new reference can be taken, and queues close(). attach binds a callback, calls
 * dispose and drops the creator's reference. Whichever release brings the count to zero queues the
 * native dispose() and then the callback, so both run after the last user finishes.
 */
package com.dc.dcsdk

import app.stream.Logger
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull
import org.webrtc.PeerConnection
import org.webrtc.RTCStatsReport
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

/**
 * 封装 WebRTC 的 PeerConnection，负责在后台线程执行释放。
 */
internal class PeerConnectionHolder private constructor(
    private val connection: PeerConnection,
    val epoch: Long,
) {
    /**
     * Guards the disposing flag together with the retain in tryRetainLocked, so no reference can
     * be taken once dispose has set the flag.
     */
    private val lock = Any()

    @Volatile
    private var disposing: Boolean = false
    /**
     * The initial 1 is the creator's reference, which only attach gives back.
     */
    private val refCount = AtomicInteger(1)
    private val disposeRequested = AtomicBoolean(false)
    private val attached = AtomicBoolean(false)
    private val disposeStarted = AtomicBoolean(false)
    @Volatile
    private var onDisposed: (() -> Unit)? = null
    @Volatile
    private var disposeFailed: Boolean = false

    /**
     * 同步标记释放状态并异步关闭连接。
     */
    fun dispose() {
        // A second call returns here without queueing anything. scheduleDispose also keeps its own
        // once-only flag.
        synchronized(lock) {
            if (disposing) {
                return
            }
            disposing = true
        }
        scheduleDispose()
    }

    /**
     * 在持有引用的情况下执行回调，返回是否成功执行。
     */
    fun withConnection(action: (PeerConnection) -> Unit): Boolean {
        if (!tryRetainLocked()) {
            return false
        }
        return try {
            // disposing is read again because dispose may have run between the retain and here.
            // The reference is still returned in finally.
            if (disposing) {
                false
            } else {
                action(connection)
                true
            }
        } finally {
            release()
        }
    }

    /**
     * 持有引用后执行回调，与 [withConnection] 行为一致。
     */
    fun withConnectionCopy(action: (PeerConnection) -> Unit): Boolean {
        if (!tryRetainLocked()) {
            return false
        }
        return try {
            if (disposing) {
                false
            } else {
                action(connection)
                true
            }
        } finally {
            release()
        }
    }

    /**
     * Becomes true only when the native dispose() threw on the disposer thread.
     */
    val isDisposeFailed: Boolean
        get() = disposeFailed

    /**
     * 当前是否正在释放。
     */
    val isDisposingNow: Boolean
        get() = disposing

    /**
     * 绑定释放回调，让外部在最终 dispose 完成后接管清理。
     */
    fun attach(onDisposed: (() -> Unit)?): Boolean {
        // Only the first call binds, disposes and drops the creator reference. Later calls return
        // false, so that reference is never released twice. A null argument leaves the callback
        // unset.
        if (!attached.compareAndSet(false, true)) {
            return false
        }
        if (onDisposed != null) {
            this.onDisposed = onDisposed
        }
        // close() is queued before the creator reference is dropped, so on the single disposer
        // thread it runs ahead of the final dispose().
        dispose()
        // Release creator's initial reference; last external reference triggers scheduleFinalDispose().
        release()
        return true
    }

    /**
     * 由最后一个引用触发彻底释放，确保原生对象只被释放一次。
     */
    private fun release() {
        // The flag lets at most one final dispose be queued per holder.
        if (refCount.decrementAndGet() == 0 && disposeRequested.compareAndSet(false, true)) {
            scheduleFinalDispose()
        }
    }

    /**
     * 获取 WebRTC stats，带有 3 秒超时。
     */
    suspend fun getStatsWithTimeout(): RTCStatsReport? {
        // Returns null on timeout, when no reference can be taken, or when disposing. A timeout
        // cancels the coroutine, and the cancellation handler returns the reference.
        return withTimeoutOrNull(3_000L) {
            suspendCancellableCoroutine<RTCStatsReport?> { cont ->
                if (!tryRetainLocked()) {
                    if (cont.isActive) {
                        cont.resume(null)
                    }
                    return@suspendCancellableCoroutine
                }

                // The stats callback, the catch block and cancellation may each try to return the
                // reference, and only the first succeeds. Example: the timeout fires at 3 s and
                // cancellation releases; a later getStats callback finds cont inactive, and
                // releaseOnce does nothing.
                val released = AtomicBoolean(false)
                fun releaseOnce() {
                    if (released.compareAndSet(false, true)) {
                        release()
                    }
                }

                cont.invokeOnCancellation { releaseOnce() }

                if (disposing) {
                    if (cont.isActive) {
                        cont.resume(null)
                    }
                    releaseOnce()
                    return@suspendCancellableCoroutine
                }

                try {
                    connection.getStats { report ->
                        if (cont.isActive) {
                            cont.resume(report)
                        }
                        releaseOnce()
                    }
                } catch (t: Throwable) {
                    if (cont.isActive) {
                        cont.resumeWithException(t)
                    }
                    releaseOnce()
                }
            }
        }
    }

    internal fun tryRetain(): Boolean {
        // 引用计数不大于 0 表示持有者已经释放。
        while (true) {
            val current = refCount.get()
            // The compare-and-set loop turns, for example, a count of 2 into 3. Once the count
            // reaches 0 it never rises again, because a retain from 0 is refused.
            if (current <= 0) {
                return false
            }
            if (refCount.compareAndSet(current, current + 1)) {
                return true
            }
        }
    }

    private fun tryRetainLocked(): Boolean {
        return synchronized(lock) {
            if (disposing) {
                false
            } else {
                tryRetain()
            }
        }
    }

    /**
     * 持有引用并创建资源；租约关闭时在释放线程关闭资源并归还引用。
     */
    internal fun acquireLease(action: (PeerConnection) -> AutoCloseable): Lease? {
        if (!tryRetainLocked()) {
            return null
        }
        val resource = try {
            action(connection)
        } catch (t: Throwable) {
            release()
            throw t
        }
        // The resource is closed on the disposer thread, behind anything already queued. The
        // reference goes back even if resource.close throws.
        val lease = Lease(resource) {
            disposer.execute {
                try {
                    resource.close()
                } finally {
                    release()
                }
            }
        }
        // Handles a dispose that ran while action was creating the resource. The lease is closed
        // at once, which queues the resource close and the reference return, and null is returned.
        if (disposing) {
            lease.close()
            return null
        }
        return lease
    }

    private fun scheduleDispose() {
        // Errors from close() are only logged, and disposal still follows once the count reaches
        // zero.
        if (!disposeStarted.compareAndSet(false, true)) {
            return
        }
        disposer.execute {
            try {
                connection.close()
            } catch (t: Throwable) {
                Logger.warn(
                    "PeerConnectionHolder",
                    "Error closing PeerConnection (epoch=$epoch): ${t.message}",
                )
            }
        }
    }

    private fun scheduleFinalDispose() {
        // onDisposed runs even when dispose() threw, and disposeFailed is set first so the
        // callback can read isDisposeFailed. The field is cleared afterwards, so the callback runs
        // once.
        disposer.execute {
            try {
                connection.dispose()
            } catch (t: Throwable) {
                disposeFailed = true
                Logger.errorWithThrowable(
                        "PeerConnectionHolder",
                        "Error disposing PeerConnection (epoch=$epoch): ${t.message}",
                        t,
                    )
            }
            try {
                onDisposed?.invoke()
            } catch (t: Throwable) {
                Logger.warn(
                    "PeerConnectionHolder",
                    "Error in onDisposed callback (epoch=$epoch): ${t.message}",
                )
            } finally {
                onDisposed = null
            }
        }
    }

    companion object {
        private val idCounter = AtomicLong(0L)
        private fun nextId(): Long = idCounter.incrementAndGet()

        /**
         * One daemon thread is shared by every holder, so closes, lease closes and disposes across
         * all holders run one at a time in submission order. Being a daemon, the thread does not
         * keep the JVM alive.
         */
        private val disposer: ExecutorService =
            Executors.newSingleThreadExecutor { runnable ->
                Thread(runnable, "pc-disposer").apply {
                    isDaemon = true
                    priority = Thread.NORM_PRIORITY
                }
            }

        /**
         * 便于外部构造 holder，未指定时自动分配递增的 epoch。
         */
        fun create2(connection: PeerConnection, epoch: Long = nextId()): PeerConnectionHolder {
            // A default epoch comes from nextId, starting at 1. Here the epoch appears only in log
            // messages.
            return PeerConnectionHolder(connection, epoch)
        }
    }

    /**
     * 包装 native 资源与释放回调的租赁对象。
     */
    internal class Lease constructor(
        val resource: AutoCloseable,
        private val onClose: () -> Unit,
    ) : AutoCloseable {

        private val closed = AtomicBoolean(false)

        override fun close() {
            // Lease 保证释放回调只会执行一次。
            if (closed.compareAndSet(false, true)) {
                onClose()
            }
        }

        /**
         * Turns true at the first close call, possibly before the queued onClose work has run.
         */
        val isClosed: Boolean
            get() = closed.get()
    }
}
