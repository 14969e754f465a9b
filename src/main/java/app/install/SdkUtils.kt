package app.install

import listener.InstallListener
import com.installplus.sdk.android.InstallPlusSdk
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean
import tasks.CancelHandle
import model.InstallRequest

internal object SdkUtils {

    /** Random register id for the compat retry loop. */
    fun generateRegisterId(): String = "appinstall-compat-register-${UUID.randomUUID()}"

    internal fun normalizeServerUrl(input: String): String =
        if (input.startsWith("http://", ignoreCase = true) ||
            input.startsWith("https://", ignoreCase = true)
        ) input else "https://$input"

    /** The manifest appKey wins; returns a warning when the trimmed, non-empty in-code appKey differs from it. */
    internal fun checkAppKeyMismatch(manifestKey: String, codeKey: String?): String? =
        codeKey?.trim()?.takeIf { it.isNotEmpty() }?.takeIf { it != manifestKey }?.let {
            "appKey passed in code ('$it') differs from the manifest ('$manifestKey'); using the manifest"
        }

    /** Init failure wording. */
    internal fun initFailureMessage(rawReason: String?, urlMissing: Boolean, fallbackKeyUsed: Boolean): String = when {
        // The setServerDomain hint is shown only when the URL is missing and no fallback key was
        // used; otherwise the raw reason is reported.
        urlMissing && !fallbackKeyUsed -> "missing server url: call AppInstall.setServerDomain before init " +
            "(the com.appinstall.APP_KEY / in-code appKey fallback does not read com.installplus.SERVER_URL)"
        else -> "init failed: ${rawReason ?: "configuration is incomplete"}"
    }

    /** Not-accepted error text prefixed with the given name, or null when accepted. */
    internal fun notAcceptedMessage(accepted: Boolean, name: String, error: com.installplus.sdk.android.InstallPlusSdk.Error?): String? = when {
        accepted -> null
        else -> "$name not accepted: ${error?.category ?: "unknown"}"
    }

    /** Wraps [onTimeout] so that the action it fires is handed to [dispatch]. */
    internal fun bindTimeoutLambda(onTimeout: (Long, () -> Unit) -> Unit, dispatch: (() -> Unit) -> Unit): (Long, () -> Unit) -> Unit =
        { sec, f -> callbackWithClose(onTimeout, dispatch, sec, f) }

    /** Maps an SDK error to a result error: timeout -4, closed -8, retryable -1,
     *  configuration or token denial -7 when allowed, otherwise -2; the message is carried over. */
    internal fun toResultError(e: com.installplus.sdk.android.InstallPlusSdk.Error, allowConfigRetry: Boolean): CancelHandle {
        // Order matters: TIMEOUT and CLOSED win over retryable, and a retryable configuration
        // error maps to -1, not -7.
        val mapped = when {
            e.category === com.installplus.sdk.android.InstallPlusSdk.Error.Category.TIMEOUT -> -4
            e.category === com.installplus.sdk.android.InstallPlusSdk.Error.Category.CLOSED -> -8
            e.retryable -> -1
            allowConfigRetry &&
                (e.category === com.installplus.sdk.android.InstallPlusSdk.Error.Category.CONFIGURATION ||
                    e.category === com.installplus.sdk.android.InstallPlusSdk.Error.Category.TOKEN_DENIED) -> -7
            else -> -2
        }
        return CancelHandle(mapped, e.message)
    }

    // Schedules the target with the remaining budget, unless a result was already delivered.
    internal fun scheduleRetry(done: AtomicBoolean, scheduler: (InstallPlusSdk, Long, (InstallRequest?, CancelHandle?) -> Unit) -> Unit, timeoutMs: Long, nowMs: () -> Long, startMs: Long, onTimeout: (InstallRequest?, CancelHandle?) -> Unit, target: InstallPlusSdk) {
        if (done.get()) return
        // The delay is the remaining budget. With timeoutMs 5000 and a start 2000 ms ago it is
        // 3000; once overrun it is clamped to 0.
        scheduler(target, (timeoutMs - (nowMs() - startMs)).coerceAtLeast(0L), onTimeout)
    }

    // Delivers at most once across all completion paths.
    internal fun completeOnce(done: AtomicBoolean, fetcher: InstallListener, req: InstallRequest?, error: CancelHandle?) {
        // compareAndSet lets the first of retry, error or timeout deliver; every later call is
        // dropped.
        if (done.compareAndSet(false, true)) fetcher.onResult(req, error)
    }

    internal fun invokeCallback(dispatch: (() -> Unit) -> Unit, thunk: () -> Unit) = dispatch(thunk)

    /**
     * -4 is the same code toResultError gives a TIMEOUT error.
     */
    internal fun timeoutResult(callback: (InstallRequest?, CancelHandle?) -> Unit) = callback(null, CancelHandle(-4, "install attribution timed out"))

    /**
     * When the timer fires, f runs through dispatch instead of on the timer's caller.
     */
    internal fun callbackWithClose(onTimeout: (Long, () -> Unit) -> Unit, dispatch: (() -> Unit) -> Unit, sec: Long, f: () -> Unit) = onTimeout(sec) { invokeCallback(dispatch, f) }

    internal fun deliverError(callback: (InstallRequest?, CancelHandle?) -> Unit, error: CancelHandle) = callback(null, error)

    /**
     * Runs the fetch, retries and the overall timeout against one start time and one done flag, so
     * the fetcher gets exactly one result.
     */
    internal fun awaitAttribution(retry: RetryGate, timeoutMs: Long, nowMs: () -> Long, onTimeout: (Long, () -> Unit) -> Unit, scheduler: (InstallPlusSdk, Long, (InstallRequest?, CancelHandle?) -> Unit) -> Unit, fetcher: InstallListener) {
        val startMs = nowMs()
        val done = AtomicBoolean(false)
        val deliver: (InstallRequest?, CancelHandle?) -> Unit = { req, error -> completeOnce(done, fetcher, req, error) }
        retry.request(
            { target -> scheduleRetry(done, scheduler, timeoutMs, nowMs, startMs, deliver, target) },
            { error -> deliverError(deliver, error) },
        )
        // A result may already have been delivered synchronously.
        if (done.get()) return
        // The timeout goes through deliver, so it does nothing if a result has already arrived.
        onTimeout(timeoutMs) { timeoutResult(deliver) }
    }
}
