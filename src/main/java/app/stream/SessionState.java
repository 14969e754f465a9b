package app.stream;

import app.rtc.stats.RtmpMediaEndpoint;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import kotlinx.coroutines.Job;

/**
 * Mutable per-session state with no locking of its own. Only sessionId, label, createdAt,
 * priority, live and the pendingEvents list are fixed after construction.
 */
public final class SessionState {
    public final long sessionId;
    public final String label;
    public final long createdAt;
    public final int priority;
    public final boolean live;
    public boolean started;
    public boolean enabled;
    public long baseTimeMs;
    public boolean paused;
    public RtmpMediaEndpoint decoder;
    public RtmpMediaEndpoint encoder;
    public VideoDecoderInfo metrics;
    public Job sink;
    public File outputFile;
    public final List pendingEvents;
    public long lastEventTime;
    public int frameCount;
    public boolean cancelled;
    public boolean active;
    public boolean flushed;
    public RawVideoGeometry geometry;
    public boolean ready;
    public int delayMs;
    public int droppedFrames;
    public int queuedFrames;
    public boolean configured;
    public int retryCount;
    public boolean failed;
    public boolean closing;


    /**
     * A new session starts as started and enabled. All other flags are false, counters are zero
     * and references are null. label must be non-null.
     */
    public SessionState(long sessionId, String label, long createdAt, int priority, boolean live) {
        label.getClass();
        this.sessionId = sessionId;
        this.label = label;
        this.createdAt = createdAt;
        this.priority = priority;
        this.live = live;
        this.started = true;
        this.enabled = true;
        // The list is created once here and never replaced.
        List pendingEvents = (List) new ArrayList();
        this.pendingEvents = pendingEvents;
    }

    public final int getDelayMs() {
        return this.delayMs;
    }

    public final boolean isLive() {
        return this.live;
    }

    public final void setOutputFile(File outputFile) {
        this.outputFile = outputFile;
    }

    public final void setClosing(boolean closing) {
        this.closing = closing;
    }

    public final void setSink(Job sink) {
        this.sink = sink;
    }

    public final void setMetrics(VideoDecoderInfo metrics) {
        this.metrics = metrics;
    }

    public final void setLastEventTime(long lastEventTime) {
        this.lastEventTime = lastEventTime;
    }

    public final void setDecoder(RtmpMediaEndpoint decoder) {
        this.decoder = decoder;
    }

    public final void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public final void setStarted(boolean started) {
        this.started = started;
    }

    public final void setBaseTimeMs(long baseTimeMs) {
        this.baseTimeMs = baseTimeMs;
    }

    public final void setPaused(boolean paused) {
        this.paused = paused;
    }

    public final void setEncoder(RtmpMediaEndpoint encoder) {
        this.encoder = encoder;
    }

    public final void setActive(boolean active) {
        this.active = active;
    }

    public final void setConfigured(boolean configured) {
        this.configured = configured;
    }

    public final void setGeometry(RawVideoGeometry geometry) {
        this.geometry = geometry;
    }

    public final void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }

    public final void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }

    public final void setQueuedFrames(int queuedFrames) {
        this.queuedFrames = queuedFrames;
    }

    public final void setFlushed(boolean flushed) {
        this.flushed = flushed;
    }

    public final void setFrameCount(int frameCount) {
        this.frameCount = frameCount;
    }

    public final void setReady(boolean ready) {
        this.ready = ready;
    }

    public final void setDroppedFrames(int droppedFrames) {
        this.droppedFrames = droppedFrames;
    }

    public final void setFailed(boolean failed) {
        this.failed = failed;
    }

    public final void setDelayMs(int delayMs) {
        this.delayMs = delayMs;
    }

    public final File getOutputFile() {
        return this.outputFile;
    }

    public final boolean isClosing() {
        return this.closing;
    }

    public final Job getSink() {
        return this.sink;
    }

    public final long getLastEventTime() {
        return this.lastEventTime;
    }

    public final RtmpMediaEndpoint getDecoder() {
        return this.decoder;
    }

    public final long getSessionId() {
        return this.sessionId;
    }

    public final boolean isEnabled() {
        return this.enabled;
    }

    public final boolean isStarted() {
        return this.started;
    }

    public final long getBaseTimeMs() {
        return this.baseTimeMs;
    }

    public final boolean isPaused() {
        return this.paused;
    }

    public final RtmpMediaEndpoint getEncoder() {
        return this.encoder;
    }

    /**
     * Returns the live list, not a copy, so a caller's changes alter this session's pending
     * events.
     */
    public final List getPendingEvents() {
        return this.pendingEvents;
    }

    public final long getCreatedAt() {
        return this.createdAt;
    }

    public final boolean isActive() {
        return this.active;
    }

    public final boolean isConfigured() {
        return this.configured;
    }

    public final int getPriority() {
        return this.priority;
    }

    public final RawVideoGeometry getGeometry() {
        return this.geometry;
    }

    public final boolean isCancelled() {
        return this.cancelled;
    }

    public final int getRetryCount() {
        return this.retryCount;
    }

    public final int getQueuedFrames() {
        return this.queuedFrames;
    }

    public final boolean isFlushed() {
        return this.flushed;
    }

    public final int getFrameCount() {
        return this.frameCount;
    }

    public final boolean isReady() {
        return this.ready;
    }

    public final String getLabel() {
        return this.label;
    }

    public final int getDroppedFrames() {
        return this.droppedFrames;
    }

    public final boolean isFailed() {
        return this.failed;
    }
}
