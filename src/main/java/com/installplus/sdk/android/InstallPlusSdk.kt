/*
 * The companion's start creates a cancellable handle, prepares a context and schedules startup
 * through StartupCoordinator, and any exception from that preparation becomes a scheduled failure
 * on the same handle instead of leaving start. Each instance method forwards to the
 * InstallSessionManager the instance was built with, so the manager holds all session state. The
 * nested types describe the configuration with its per-call timeouts, the clipboard policy, and
 * the error, result and callback shapes the manager reports through.
 */
package com.installplus.sdk.android

import android.content.Context
import android.content.Intent
import app.install.AwaitInstallContinuation
import app.install.CancellableInit
import app.install.InstallSessionManager
import app.install.ResumeOnError
import app.install.StartupCoordinator
import app.install.ThreadFactories
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Public entry of the Install+ engine: [start] runs the startup in app.install, and each instance
 * hands its calls to the running [InstallSessionManager].
 */
class InstallPlusSdk internal constructor(internal val manager: InstallSessionManager) {

    /**
     * The wait is bounded by the configured installMillis, 10 000 ms unless the configuration
     * overrides it.
     */
    fun getInstall(callback: InstallCallback) = manager.installAsync(manager.configuration.timeouts.installMillis, callback)

    /** Suspends until the install data is there, waited for on a thread of its own. */
    suspend fun awaitInstall(): InstallData = suspendCancellableCoroutine { continuation ->
        @Suppress("UNCHECKED_CAST")
        continuation.invokeOnCancellation(ResumeOnError(manager, continuation) as (Throwable?) -> Unit)
        // The cancellation handler is registered before the thread starts, so a cancellation
        // arriving at any point reaches ResumeOnError; each call creates its own installplus-await
        // thread for the wait, so concurrent calls use one thread each.
        ThreadFactories.namedThreadFactory("installplus-await").newThread { AwaitInstallContinuation(manager, continuation).invoke() }.start()
    }

    fun handleWakeUp(intent: Intent?, callback: (Map<String, String>, Error?) -> Unit) = manager.handleWakeUp(intent, callback)

    fun reportActive(callback: (Boolean, String?, Error?) -> Unit) = manager.reportActive(callback)

    fun reportRegister(registerId: String, callback: (Boolean, String?, Error?) -> Unit) = manager.reportRegister(registerId, callback)

    /**
     * Each of the three timeouts defaults to 10 000 ms.
     */
    data class Timeouts(
        val installMillis: Long = 10_000L,
        val wakeMillis: Long = 10_000L,
        val eventMillis: Long = 10_000L,
    )

    /**
     * Only appKey and serverUrl must be given; the rest default to the automatic clipboard policy,
     * the default timeouts and debug off.
     */
    data class Configuration(
        val appKey: String,
        val serverUrl: String,
        val clipboardPolicy: ClipboardPolicy = ClipboardPolicy.Automatic,
        val timeouts: Timeouts = Timeouts(),
        val debug: Boolean = false,
    )

    /**
     * Exactly three policies; only HostToken carries data, a token supplied by the host.
     */
    sealed class ClipboardPolicy {
        object Automatic : ClipboardPolicy()

        object Disabled : ClipboardPolicy()

        data class HostToken(val token: String) : ClipboardPolicy()
    }

    interface Error {
        val category: Category
        val message: String
        val retryable: Boolean

        enum class Category {
            CONFIGURATION,
            CONFIGURATION_CONFLICT,
            STORAGE,
            UNKNOWN,
            CLOSED,
            TIMEOUT,
            TOKEN_DENIED,
            NETWORK_RETRYABLE,
            SERVER_PERMANENT,
            DEGRADED_UNAVAILABLE,
        }
    }

    /**
     * Both exception types take their message from the wrapped Error, so getMessage returns the
     * Error's message.
     */
    class InitializationException(val error: Error, cause: Throwable?) : Exception(error.message, cause)

    class OperationException(val error: Error, cause: Throwable?) : Exception(error.message, cause)

    fun interface InitializationCallback {
        fun onInitialized(sdk: InstallPlusSdk?, error: InitializationException?)
    }

    interface InitializationHandle {
        fun cancel()

        fun close()
    }

    fun interface InstallCallback {
        fun onResult(data: InstallData, error: Error?)
    }

    interface InstallData {
        val matched: Boolean
        val params: Map<String, String>
        val isReinstall: Boolean
        val shareId: String?
        val error: Error?
    }

    interface EventAcceptance {
        val accepted: Boolean
        val eventId: String?
        val error: Error?
    }

    interface PreparedShare {
        val occurrenceId: String
        val shareToken: String
    }

    companion object {
        /** Starts (or joins) the engine; [callback] runs once on the main thread unless the handle is cancelled. */
        @JvmStatic
        fun start(context: Context, configuration: Configuration, callback: InitializationCallback): InitializationHandle {
            // The handle is made first so that success and failure both report through it, and the
            // caller gets it back to cancel.
            val handle = CancellableInit(callback)
            try {
                val sdkContext = StartupCoordinator.prepareContext(context, configuration)
                StartupCoordinator.scheduleStartup(handle, sdkContext, StartupCoordinator.beginStartup(sdkContext))
            } catch (e: Exception) {
                // A failure in prepareContext or beginStartup is reported later through the
                // handle, so start returns normally for any Exception.
                StartupCoordinator.scheduleFailure(handle, e)
            }
            return handle
        }

        /**
         * Builds a Configuration through StartupCoordinator.loadConfiguration; serverUrl may be
         * null.
         */
        @JvmStatic
        fun configurationFromManifest(context: Context, serverUrl: String?): Configuration =
            StartupCoordinator.loadConfiguration(context, serverUrl)
    }
}
