/*
 * Wraps one native audio processor handle. analyzeRender and processCapture only try the read lock
 * and return BUSY rather than wait. reset and close set the volatile changing flag and then take
 * the write lock, so per-frame callers back off while the handle is reset or freed. getGeneration
 * blocks on the read lock instead. A zero handle means closed, and every call then returns CLOSED
 * or 0.
 */
package org.webrtc;

import java.util.concurrent.locks.ReentrantReadWriteLock;

/** Native RTMP audio processor; calls return one of the status codes below. */
public final class RtcRtmpAudioProcessing implements AutoCloseable {
    private static native long nativeCreate(int sampleRate, int channels);
    private static native int nativeGetVersion();
    private static native int nativeAnalyzeRender(
            long handle, long timestampNs, short[] pcm);
    private static native int nativeProcessCapture(long handle,
            long timestampNs,
            short[] input,
            int delayMs,
            short[] output);

    private static native long nativeGetGeneration(long handle);

    private static native long nativeReset(long handle);

    private static native void nativeFree(long handle);

    /**
     * The Java code itself returns only BUSY, INVALID_ARGUMENT and CLOSED. OK and the other codes
     * reach callers only as results of the native frame calls.
     */
    public static final int OK = 0;

    public static final int BUSY = 1;

    public static final int INVALID_ARGUMENT = 2;

    public static final int CLOSED = 3;

    public static final int STALE_GENERATION = 4;

    public static final int PROCESSING_ERROR = 5;

    /**
     * The read lock covers frame calls and getGeneration. The write lock is held by reset and
     * close, which also serialize on this object's monitor.
     */
    private final ReentrantReadWriteLock lifecycle = new ReentrantReadWriteLock();
    private final int captureSamples;
    /**
     * Set before a writer queues for the write lock, so readers that arrive in that gap return
     * BUSY instead of slipping in ahead of it.
     */
    private volatile boolean changing;
    private long handle;

    /**
     * Returns 1 only when the native side reports exactly 1. Any other value, or a native library
     * that is not loaded, gives 0.
     */
    public static int getBridgeVersion() {
        try {
            return nativeGetVersion() == 1 ? 1 : 0;
        } catch (UnsatisfiedLinkError ignored) {
            return 0;
        }
    }

    /**
     * Accepts only 16, 32, 44.1 or 48 kHz, in mono or stereo. Any other format throws
     * IllegalArgumentException before a native handle exists.
     */
    public RtcRtmpAudioProcessing(int sampleRate, int channelCount) {
        if ((sampleRate != 16000 && sampleRate != 32000 && sampleRate != 44100
                     && sampleRate != 48000)
                || (channelCount != 1 && channelCount != 2)) {
            throw new IllegalArgumentException("Invalid capture format");
        }
        // Samples per 10 ms frame across all channels: 48000 Hz stereo gives 480 × 2 = 960, and
        // 44100 Hz mono gives 441.
        captureSamples = sampleRate / 100 * channelCount;
        handle = nativeCreate(sampleRate, channelCount);
        // A zero handle stands for closed, so a failed create throws instead of building an
        // already-closed object.
        if (handle == 0) {
            throw new IllegalStateException("RTMP audio processor unavailable");
        }
    }

    public int analyzeRender(long timestampNs, short[] pcm) {
        // Render frames have a fixed size of 480 samples.
        if (pcm == null || pcm.length != 480)
            return INVALID_ARGUMENT;
        if (changing || !lifecycle.readLock().tryLock())
            return BUSY;
        try {
            // Checked again under the lock because tryLock can succeed while a writer is still
            // waiting, and the flag may have been set after the first check.
            if (changing)
                return BUSY;
            final long current = handle;
            return current == 0 ? CLOSED
                                : nativeAnalyzeRender(current, timestampNs, pcm);
        } finally {
            lifecycle.readLock().unlock();
        }
    }

    public int processCapture(long timestampNs,
            short[] input,
            int streamDelayMs,
            short[] output) {
        if (input == null || output == null || input.length != captureSamples
                || output.length != captureSamples || streamDelayMs < 0
                || streamDelayMs > 500)
            return INVALID_ARGUMENT;
        if (changing || !lifecycle.readLock().tryLock())
            return BUSY;
        try {
            if (changing)
                return BUSY;
            final long current = handle;
            return current == 0
                    ? CLOSED
                    : nativeProcessCapture(
                            current, timestampNs, input, streamDelayMs, output);
        } finally {
            lifecycle.readLock().unlock();
        }
    }

    public long getGeneration() {
        // Blocking lock: waits out a running reset or close, then reports 0 if the object is
        // closed.
        lifecycle.readLock().lock();
        try {
            final long current = handle;
            return current == 0 ? 0 : nativeGetGeneration(current);
        } finally {
            lifecycle.readLock().unlock();
        }
    }

    public synchronized long reset() {
        changing = true;
        lifecycle.writeLock().lock();
        try {
            final long current = handle;
            return current == 0 ? 0 : nativeReset(current);
        } finally {
            lifecycle.writeLock().unlock();
            changing = false;
        }
    }

    @Override
    public synchronized void close() {
        changing = true;
        lifecycle.writeLock().lock();
        try {
            // A second close finds handle 0 and only takes and releases the lock.
            if (handle != 0) {
                nativeFree(handle);
                handle = 0;
            }
        } finally {
            lifecycle.writeLock().unlock();
            changing = false;
        }
    }
}
