/*
 * Keeps the QoE uploader pointed at a batch URL derived from a signaling node that
 * MediaServers.proxySetup resolves for the current proxy address. init starts sampling and the
 * SDK, starts QoeManager with an empty URL if needed, and launches resolve on an IO scope.
 * onResolved then stores the node and pushes its URL to QoeManager, or schedules a randomized,
 * doubling retry. onError receives runtime errors as the ErrorListener, drops the node once
 * FailureCounter reports a failure, and resolves again. All mutable fields are guarded by lock,
 * and pendingHost marks the resolve in flight so that stale results are discarded.
 */
package app.qoe

import android.content.Context
import app.stream.Logger
import app.stream.SdkGlobalSettings
import app.stream.SdkManager
import com.dc.dcsdk.MediaServers
import com.dc.dcsdk.ProxyMode
import java.util.concurrent.ThreadLocalRandom
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * QOE 默认接入层：按当前代理地址解析信令节点，并托管 QoeManager 的上报地址。
 */
object QoeAutoInit : ErrorListener {

    private val lock = Any()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Its recordFailure result decides whether onError abandons the current node; it is reset on a
     * host change, a resolved node or disable.
     */
    private val backoff = FailureCounter(3)

    private var appContext: Context? = null
    /**
     * Host whose resolve is in flight. It is set before resolve is launched and cleared in
     * onResolved, so each host has only one resolve running and a result for any other host is
     * dropped.
     */
    private var pendingHost: String? = null
    private var pendingJob: Job? = null
    private var proxyAddress: String? = null
    private var signalingNode: String? = null
    /**
     * Upper bound for the next retry delay. It starts at 1000 ms and doubles with each scheduled
     * retry, capped at 30000: 1000, 2000, 4000 and so on up to 30000.
     */
    private var backoffDelayMs = 1_000L

    fun init(context: Context?) {
        try {
            initInternal(context)
        } catch (error: Exception) {
            // Any exception from setup is logged by class name only and swallowed, so the caller
            // is unaffected.
            Logger.debug("QoeAutoInit", "qoe auto init isolated: ${error.javaClass.simpleName}")
        }
    }

    override fun onError(error: Int) {
        val host = synchronized(lock) {
            // A return inside synchronized leaves onError entirely; nothing happens unless the
            // installed client was created through start.
            if (!QoeManager.isActive) return
            if (signalingNode.isNullOrBlank() || !backoff.recordFailure(error)) return
            signalingNode = null
            // Replaces the failed node's URL with an empty one until a new node resolves.
            QoeManager.updateEndpoint("")
            // Prefers the host last applied and falls back to the current global setting; a new
            // resolve starts only if none is pending.
            val current = proxyAddress ?: SdkGlobalSettings.proxyAddress.trim()
            if (current.isNotEmpty() && pendingHost == null) {
                cancelPendingJob()
                pendingHost = current
                current
            } else {
                null
            }
        } ?: return
        Logger.warn("QoeAutoInit", "qoe node unavailable, resolve a new signaling node")
        resolve(host)
    }

    private fun initInternal(context: Context?) {
        // 先决条件：context + ingest signature
        val app = context?.applicationContext ?: return
        HardwareInfo.probeAsync(app)
        SamplingBucket.INSTANCE.start(app)
        SdkManager.init(app)

        val host = SdkGlobalSettings.proxyAddress.trim()
        val signature = "YOUR_QOE_INGEST_KEY".trim()
        synchronized(lock) {
            // Stored before the checks that may return early, because resolve and scheduleRetry
            // read it later.
            appContext = app
            // 仅在当前托管实例时做自动管理
            if (QoeManager.isStarted && !QoeManager.isActive) return
            // 条件不足 → 停止自动托管
            if (host.isEmpty() || signature.isEmpty()) {
                pendingHost = null
                cancelPendingJob()
                disable("missing proxy address or qoe ingest key")
                return
            }
            // 地址变更 → 重置节点缓存
            val oldHost = proxyAddress
            // Only a change from a known host resets the node and backoff state; on the first call
            // oldHost is null and nothing is reset.
            if (oldHost != null && oldHost != host) {
                signalingNode = null
                backoff.reset()
                backoffDelayMs = 1_000L
                cancelPendingJob()
                QoeManager.updateEndpoint("")
            }
            proxyAddress = host
            // 已初始化且节点仍有效 → 早期退出
            if (QoeManager.isActive && QoeManager.isUploading &&
                proxyAddress == host && !signalingNode.isNullOrBlank()
            ) return
            if (!QoeManager.isStarted) {
                // Started with an empty URL; the real endpoint arrives later through
                // updateEndpoint once a node resolves.
                QoeManager.start(app, DCQoEConfig(uploadUrl = ""))
            }
            // Avoids a second resolve for the host already being resolved, or while a retry job
            // for it is waiting.
            if (pendingHost == host) return
            if (pendingJob?.isActive == true && proxyAddress == host) return
            pendingHost = host
        }
        resolve(host)
    }

    private fun resolve(host: String) {
        scope.launch {
            val endpoint = try {
                val context = appContext ?: return@launch
                // A null setup result, or a string that url rejects, yields a null endpoint, which
                // sends onResolved into the retry path.
                MediaServers.proxySetup(context, host, ProxyMode.SIGNALING, null, null)?.let(::url)
            } catch (error: Throwable) {
                Logger.warn("QoeAutoInit", "qoe signaling node resolve failed: ${error.javaClass.simpleName}")
                null
            }
            // Called on failure too, so pendingHost is always cleared for this host.
            onResolved(host, endpoint)
        }
    }

    private fun scheduleRetry(host: String) {
        // Only one retry job at a time. The caller, onResolved, holds lock, which guards
        // pendingJob and backoffDelayMs.
        if (pendingJob?.isActive == true) return
        val base = backoffDelayMs
        backoffDelayMs = (backoffDelayMs * 2L).coerceAtMost(30_000L)
        // 在 [1, base] 内随机选取本次退避时长
        val delayMs = ThreadLocalRandom.current().nextLong(base + 1L).coerceAtLeast(1L)
        pendingJob = scope.launch {
            delay(delayMs)
            val retryHost = synchronized(lock) {
                pendingJob = null
                // The retry is abandoned if the managed client stopped, the proxy host changed,
                // another resolve is pending, or a node was found in the meantime.
                if (appContext == null || !QoeManager.isActive ||
                    SdkGlobalSettings.proxyAddress.trim() != host || pendingHost != null || !signalingNode.isNullOrBlank()
                ) {
                    null
                } else {
                    pendingHost = host
                    host
                }
            } ?: return@launch
            resolve(retryHost)
        }
    }

    private fun disable(error: String) {
        // Does nothing unless a client created by start is running; pendingHost is cleared by the
        // caller, not here.
        if (!QoeManager.isActive) return
        QoeManager.stop()
        cancelPendingJob()
        proxyAddress = null
        signalingNode = null
        backoff.reset()
        backoffDelayMs = 1_000L
        Logger.info("QoeAutoInit", "qoe auto init disabled: $error")
    }

    private fun onResolved(host: String, endpoint: String?) {
        synchronized(lock) {
            // Discards a result for a host that is no longer pending, for example after a host
            // change or a newer resolve.
            if (pendingHost != host) return
            pendingHost = null
            if (QoeManager.isStarted && !QoeManager.isActive) return
            if (SdkGlobalSettings.proxyAddress.trim() != host) return
            if (!endpoint.isNullOrBlank()) {
                // The same node is already applied, so there is nothing to reset or push.
                if (QoeManager.isActive && proxyAddress == host && signalingNode == endpoint &&
                    QoeManager.isStarted
                ) return
                cancelPendingJob()
                backoffDelayMs = 1_000L
                backoff.reset()
                proxyAddress = host
                signalingNode = endpoint
            } else {
                Logger.warn("QoeAutoInit", "qoe auto init pending: missing signaling node")
                scheduleRetry(host)
                return
            }
        }
        if (endpoint != null) {
            // Applied under this lock only while the node is still current; the endpoint is
            // non-blank here.
            synchronized(lock) {
                if (proxyAddress != host || signalingNode != endpoint) return
                QoeManager.updateEndpoint(endpoint)
            }
            Logger.info("QoeAutoInit", "qoe auto init ready")
        }
    }

    private fun cancelPendingJob() {
        pendingJob?.cancel()
        pendingJob = null
    }

    private fun url(endpoint: String): String? {
        val trimmed = endpoint.trim().trimEnd('/')
        if (trimmed.isEmpty()) return null
        val baseUrl = if (trimmed.startsWith("http://", true) || trimmed.startsWith("https://", true)) {
            trimmed
        } else {
            "http://${host(trimmed)}"
        }
        return "${baseUrl.trimEnd('/')}/v2/qoe/batch"
    }

    /** 裸 IPv6 地址补上方括号。 */
    private fun host(host: String): String =
        if (host.startsWith("[") || host.contains("/") || host.count { it == ':' } <= 1) {
            // Left unchanged when already bracketed, when it contains a slash, or when it has at
            // most one colon (host or host:port); "::1" has two colons and becomes "[::1]".
            host
        } else {
            "[$host]"
        }
}
