/*
 * Holds one playback session's fixed settings from construction, along with slots for listeners
 * and sessions assigned later. It also tracks a phase that starts at SWITCHING and a closed flag
 * shared across threads.
 */
package app.stream

import java.io.File
import java.util.concurrent.atomic.AtomicBoolean

internal class PlaybackSession(
    val sessionId: Long,
    private val streamUrl: String,
    private val connectTimeoutMs: Long,
    val idleTimeoutMs: Long,
    val frameSink: EventHandler,
    val eventBus: SessionId,
    val backoffMs: Long,
    val sourceLabel: String,
    val retryDelayMs: Long,
    val maxTransientRetries: Int,
    val cacheFile: File?,
    private val autoRestart: Boolean,
    val keepAliveMs: Long,
    val retryBackoffMs: Long,
    val retryPriority: Int,
    private val qualityTrack: VodQualityTrack,
) {
    var readyListener: VodQualityTrack? = null
    var closedListener: VodQualityTrack? = null
    var qualitySession: SessionState? = null
    var processSession: DCPlayerError? = null
    var recoveryRequested: Boolean = false
    var phase: PlaybackState = PlaybackState.SWITCHING
    /**
     * Starts as sourceLabel until a caller overwrites it.
     */
    var appErrorMessage: String = sourceLabel
    /**
     * Derived from sessionId by a fixed offset, so it is computed once per session and never
     * changes.
     */
    val deadlineMs: Long = sessionId + 91633127260160L
    /**
     * Atomic so that threads can read and flip it without extra locking.
     */
    val closed = AtomicBoolean(false)

    // Nothing is ever kept pending here.
    val pendingTerminalEvent: BaseMarker?
        get() = null

    // Intentionally a no-op.
    fun handleEvent(event: BaseMarker?) {}
}
