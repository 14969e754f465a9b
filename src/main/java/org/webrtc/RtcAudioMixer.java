/*
 * Wraps a native audio mixer handle and lets many threads configure it, feed it PCM, and read
 * observation data and stats while another thread may close it. A read/write lock guards the
 * handle. Configuration, reset and stats calls take the read side and block, while push,
 * observation and capture-origin calls only try it and fail at once with BUSY or 0. Close and
 * peer-connection-factory creation take the write side, so the handle cannot be freed during any
 * native call. Native counters are copied into flat arrays and unpacked into immutable snapshot
 * objects.
 */
package org.webrtc;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.webrtc.audio.RtcAecDiag;

public final class RtcAudioMixer implements AutoCloseable, RtcAecDiag.CaptureProcessing {
  public static final int EXTERNAL_PCM = 0;
  public static final int LOCAL_SEND_PCM = 1;
  public static final int SCREEN_AUDIO = 1;
  public static final int BGM = 2;
  public static final int MIC_PRE_MUTE = 0;
  /**
   * Minimum capacity of the samples array for pollPcmObservation; the push methods cap count at
   * the same 960 with a literal.
   */
  public static final int OBSERVATION_MAX_SAMPLES = 960;
  public static final int OBSERVATION_METADATA_SIZE = 9;

  /**
   * Status codes from the push methods. The Java side itself only produces BUSY, INVALID_ARGUMENT
   * and DISABLED; the others come back from native code.
   */
  public static final int ACCEPTED = 0;
  public static final int BUSY = 1;
  public static final int INVALID_ARGUMENT = 2;
  public static final int DISABLED = 3;
  public static final int STALE_GENERATION = 4;
  public static final int BUFFER_FULL = 5;
  public static final int STALE_TIMESTAMP = 6;
  /**
   * The constructor requires an exact match with this value.
   */
  private static final int BRIDGE_VERSION = 2;
  private static final int CAPTURE_PROCESSOR_BRIDGE_VERSION = 1;
  /**
   * Results of enableCaptureProcessor. LOAD_FAILED is also returned for a null path without
   * calling native code, and CLOSED is returned once the handle is zero.
   */
  public static final int CAPTURE_PROCESSOR_OK = 0;
  public static final int CAPTURE_PROCESSOR_LOAD_FAILED = -1;
  public static final int CAPTURE_PROCESSOR_MISSING_SYMBOL = -2;
  public static final int CAPTURE_PROCESSOR_CREATE_FAILED = -3;
  public static final int CAPTURE_PROCESSOR_CLOSED = -4;

  /**
   * Array sizes must match the layout decoded in CaptureProcessorStats: indices 0 to 46 are
   * consumed for the longs and 0 to 1 for the doubles.
   */
  private static final int CAPTURE_PROCESSOR_LONGS = 47;
  private static final int CAPTURE_PROCESSOR_DOUBLES = 2;

  /**
   * Immutable snapshot built from one getCaptureProcessorStats call; fields are copied out of the
   * arrays, so later native updates do not affect it.
   */
  public static final class CaptureProcessorStats {
    public static final int REASON_NOT_ATTACHED = 0;
    public static final int REASON_UNSUPPORTED_RATE = 1;
    public static final int REASON_REJECTED = 2;
    public static final int REASON_UNEXPECTED_DELAY = 3;
    public static final int REASON_OVERLOAD = 4;
    public static final int REASON_CLOSED = 5;
    public static final int REASON_COUNT = 6;

    public final boolean enabled, attached, fallbackEnabled, closed;
    public final int loadResult, overload;
    public final boolean libraryStatsValid;
    public final long libraryFrames, libraryErrors, librarySlowCallbacks,
        libraryUnsupportedRateCalls;
    public final long[] libraryFramesOverMs;
    public final boolean libraryAutoBypassed;
    public final int libraryLastSampleRate;
    public final long libraryLastBlock, libraryLastDelay;
    public final long frames, processedFrames, fallbackFrames, passthroughFrames;
    public final long[] fallbackReasons;
    public final long crossfades, resets, resetFailures;
    public final long processCalls, processTotalUs, processMaxUs;
    public final long[] processOverMs;
    public final long queueFrames, queueTotalUs, queueMaxUs;
    public final long missingTimestamp, futureTimestamp, staleDropped, invalidFrames, sendExpired;
    public final double libraryAvgFrameMs, libraryMaxFrameMs;
    public final String loadError;

    /**
     * Decodes positionally, so the order here must match the order in which native code fills the
     * arrays. Fixed slots 0 to 22 come first, then offset walks from 23: reasons take 23 to 28,
     * and sendExpired ends at 46, the last of the 47 longs.
     */
    private CaptureProcessorStats(long[] counters, double[] values, String error) {
      // Flag slots are treated as true for any nonzero value.
      enabled = counters[0] != 0;
      attached = counters[1] != 0;
      fallbackEnabled = counters[2] != 0;
      closed = counters[3] != 0;
      loadResult = (int) counters[4];
      overload = (int) counters[5];
      libraryStatsValid = counters[6] != 0;
      libraryFrames = counters[7];
      libraryErrors = counters[8];
      librarySlowCallbacks = counters[9];
      libraryUnsupportedRateCalls = counters[10];
      libraryFramesOverMs =
          new long[] {counters[11], counters[12], counters[13], counters[14]};
      libraryAutoBypassed = counters[15] != 0;
      libraryLastSampleRate = (int) counters[16];
      libraryLastBlock = counters[17];
      libraryLastDelay = counters[18];
      frames = counters[19];
      processedFrames = counters[20];
      fallbackFrames = counters[21];
      passthroughFrames = counters[22];
      // REASON_COUNT sets both the array length and how many slots the loop consumes, so changing
      // it shifts every later field.
      fallbackReasons = new long[REASON_COUNT];
      int offset = 23;
      for (int i = 0; i < REASON_COUNT; ++i) fallbackReasons[i] = counters[offset++];
      crossfades = counters[offset++];
      resets = counters[offset++];
      resetFailures = counters[offset++];
      processCalls = counters[offset++];
      processTotalUs = counters[offset++];
      processMaxUs = counters[offset++];
      processOverMs =
          new long[] {counters[offset++], counters[offset++], counters[offset++],
                         counters[offset++]};
      queueFrames = counters[offset++];
      queueTotalUs = counters[offset++];
      queueMaxUs = counters[offset++];
      missingTimestamp = counters[offset++];
      futureTimestamp = counters[offset++];
      staleDropped = counters[offset++];
      invalidFrames = counters[offset++];
      // Last slot, so offset is not advanced.
      sendExpired = counters[offset];
      libraryAvgFrameMs = values[0];
      libraryMaxFrameMs = values[1];
      loadError = error;
    }
  }

  /**
   * Snapshot of local playout status from nine longs. getLocalPlayoutState sizes its array with
   * OBSERVATION_METADATA_SIZE (9), which covers indices 0 to 8 read here.
   */
  public static final class LocalPlayoutState {
    public final boolean attached, requested, playoutAllowed, deviceStarted;
    public final int error;
    public final long requestId, appliedRequestId;
    public final boolean musicRequested, externalRequested;

    private LocalPlayoutState(long[] values) {
      attached = values[0] != 0;
      requested = values[1] != 0;
      playoutAllowed = values[2] != 0;
      deviceStarted = values[3] != 0;
      error = (int) values[4];
      requestId = values[5];
      appliedRequestId = values[6];
      musicRequested = values[7] != 0;
      externalRequested = values[8] != 0;
    }
  }

  // Version handshakes do not affect the shared audio lock.
  public static int getBridgeVersion() {
    // Returns 2 only on an exact match, otherwise 0. Unlike the other probes it does not catch
    // UnsatisfiedLinkError, so a missing native symbol propagates.
    return nativeGetVersion() == BRIDGE_VERSION ? BRIDGE_VERSION : 0;
  }

  public static int getCaptureProcessorBridgeVersion() {
    // A missing native symbol is reported as version 0, the same as a mismatch, so callers can
    // treat the feature as absent.
    try {
      return nativeGetCaptureProcessorVersion() == CAPTURE_PROCESSOR_BRIDGE_VERSION
          ? CAPTURE_PROCESSOR_BRIDGE_VERSION
          : 0;
    } catch (UnsatisfiedLinkError ignored) {
      return 0;
    }
  }

  public static long monotonicTimeUs() {
    // Static call with no handle, so it needs no lock and works after close.
    return nativeNowUs();
  }

  /**
   * The read side is held for every native call that uses handle; the write side is held by close
   * and factory creation so the handle cannot change under a running call.
   */
  private final ReentrantReadWriteLock lifecycle = new ReentrantReadWriteLock();
  private final Lock shared = lifecycle.readLock();
  private final Lock exclusive = lifecycle.writeLock();
  /**
   * Serializes setPcmObservationEnabled so the native configuration and microphoneObservation
   * change together; the read lock alone would let two callers interleave.
   */
  private final Object observationControl = new Object();
  /**
   * Zero after close; every method rechecks it while holding a lock before passing it to native
   * code.
   */
  private long handle;
  /**
   * Lets createPeerConnectionFactory succeed at most once per mixer.
   */
  private boolean factoryCreated;
  /**
   * Read once at construction and returned without locking, so it stays readable after close.
   */
  private final long aecDiagProcessingId;
  /**
   * Volatile because recordCaptureOrigin reads it before taking any lock.
   */
  private volatile boolean microphoneObservation;

  public RtcAudioMixer() {
    // Checked before nativeCreate so a mismatched library never allocates a handle.
    if (getBridgeVersion() != BRIDGE_VERSION) throw new IllegalStateException("Java/native mixer bridge mismatch");
    handle = nativeCreate();
    aecDiagProcessingId = nativeGetAecDiagId(handle);
  }

  @Override
  public void close() {
    exclusive.lock();
    try {
      if (handle != 0) {
        // Cleared first so recordCaptureOrigin callers bail out before trying the lock; they still
        // recheck handle under it.
        microphoneObservation = false;
        nativeClose(handle);
        // A zero handle makes close idempotent and turns later calls into DISABLED, 0 or false
        // results.
        handle = 0;
      }
    } finally {
      exclusive.unlock();
    }
  }

  public PeerConnectionFactory createPeerConnectionFactory(PeerConnectionFactory.Builder builder) {
    exclusive.lock();
    try {
      // A second call, or a call after close, throws rather than binding another factory to the
      // same native mixer.
      if (handle == 0 || factoryCreated) throw new IllegalStateException("Mixer already used/closed");
      factoryCreated = true;
      // Both lambdas pass their check only while this thread holds the write lock taken above.
      // Factory creation below runs inside that window, but a builder reused later, or used on
      // another thread, gets an exception instead of a stale handle.
      RtcAudioMixer self = this;
      // The factories are only valid while this thread holds the write lock below.
      builder.setAudioFrameProcessorFactory(
          () -> {
            if (!self.lifecycle.isWriteLockedByCurrentThread() || self.handle == 0) {
              throw new IllegalStateException("Builder cannot be reused outside mixer creation");
            }
            return nativeCreateProcessing(self.handle);
          });
      // The local playout mixer factory is installed only when the native library reports local
      // playout bridge version 1; otherwise the builder keeps its own mixer.
      if (getLocalPlayoutBridgeVersion() == 1) {
        builder.setAudioMixerFactory(
            () -> {
              if (!self.lifecycle.isWriteLockedByCurrentThread() || self.handle == 0) {
                throw new IllegalStateException("Builder cannot be reused outside mixer creation");
              }
              return nativeCreateLocalPlayoutMixer(self.handle);
            });
      }
      // Runs under the write lock, so concurrent configure calls wait and push calls return BUSY
      // until the factory exists.
      return builder.createPeerConnectionFactory();
    } finally {
      exclusive.unlock();
    }
  }

  public boolean configure(
      boolean microphoneMuted, float screenGain, float bgmGain, float sourceRampMs) {
    shared.lock();
    try {
      // False either when the mixer is closed or when native code rejects the settings; callers
      // cannot tell these apart from the result.
      return handle != 0
          && nativeConfigure(handle, microphoneMuted, screenGain, bgmGain, sourceRampMs);
    } finally {
      shared.unlock();
    }
  }

  public boolean configureExternalPlayoutGain(float gain) {
    shared.lock();
    try {
      return handle != 0 && nativeConfigureExternalPlayoutGain(handle, gain);
    } finally {
      shared.unlock();
    }
  }

  public boolean configurePlayoutMute(boolean externalMuted, boolean speakerMuted) {
    shared.lock();
    try {
      return handle != 0 && nativeConfigurePlayoutMute(handle, externalMuted, speakerMuted);
    } finally {
      shared.unlock();
    }
  }

  public boolean configureLocalPlayoutGain(float gain) {
    shared.lock();
    try {
      return handle != 0 && nativeConfigureLocalPlayoutGain(handle, gain);
    } finally {
      shared.unlock();
    }
  }

  public boolean configureLocalPlayoutOutputGain(float gain) {
    shared.lock();
    try {
      return handle != 0 && nativeConfigureLocalPlayoutOutputGain(handle, gain);
    } finally {
      shared.unlock();
    }
  }

  public boolean configureMusicGain(float gain) {
    shared.lock();
    try {
      return handle != 0 && nativeConfigureMusicGain(handle, gain);
    } finally {
      shared.unlock();
    }
  }

  public static int getExternalPlayoutBridgeVersion() {
    try {
      // Exact-match probe: 1 only when native code reports 1; any other value or a missing symbol
      // gives 0.
      return nativeGetExternalPlayoutVersion() == 1
          ? 1
          : 0;
    } catch (UnsatisfiedLinkError ignored) {
      return 0;
    }
  }

  public static int getMusicBridgeVersion() {
    try {
      return nativeGetMusicVersion() == 1
          ? 1
          : 0;
    } catch (UnsatisfiedLinkError ignored) {
      return 0;
    }
  }

  public static int getPlayoutMuteVersion() {
    try {
      return nativeGetPlayoutMuteVersion() == 1
          ? 1
          : 0;
    } catch (UnsatisfiedLinkError ignored) {
      return 0;
    }
  }

  public static int getLocalPlayoutBridgeVersion() {
    try {
      return nativeGetLocalPlayoutVersion() == 1
          ? 1
          : 0;
    } catch (UnsatisfiedLinkError ignored) {
      return 0;
    }
  }

  public static int getLocalPlayoutClockBridgeVersion() {
    try {
      return nativeGetLocalPlayoutClockVersion() == 1
          ? 1
          : 0;
    } catch (UnsatisfiedLinkError ignored) {
      return 0;
    }
  }

  // Feeding uses try-lock so it fails immediately under teardown contention.
  public int push(
      int source, long expectedUs, short[] samples, int offset, int count, long generation) {
    // Count must be 1 to 960 and the range must fit in the array. Comparing offset with length
    // minus count avoids int overflow from offset plus count: for length 960 and count 480, offset
    // 481 exceeds 480 and is rejected.
    if (samples == null
        || offset < 0
        || count < 1
        || count > 960
        || offset > samples.length - count) return INVALID_ARGUMENT;
    // Read-side tryLock fails only while another thread holds the write lock, that is during close
    // or factory creation, so feeding never waits.
    if (!shared.tryLock()) return BUSY;
    try {
      // DISABLED after close; otherwise the native status code is returned unchanged.
      return handle == 0
          ? DISABLED
          : nativePush(
                handle, source, expectedUs, samples, offset, count, generation);
    } finally {
      shared.unlock();
    }
  }

  public int pushExternalPlayout(
      long expectedUs, short[] samples, int offset, int count, long generation) {
    // Same validation and locking contract as push, without a source argument.
    if (samples == null
        || offset < 0
        || count < 1
        || count > 960
        || offset > samples.length - count) return INVALID_ARGUMENT;
    if (!shared.tryLock()) return BUSY;
    try {
      return handle == 0
          ? DISABLED
          : nativePushExternalPlayout(
                handle, expectedUs, samples, offset, count, generation);
    } finally {
      shared.unlock();
    }
  }

  public int pushLocalPlayout(
      long expectedUs, short[] samples, int offset, int count, long generation) {
    // Same validation and locking contract as push.
    if (samples == null
        || offset < 0
        || count < 1
        || count > 960
        || offset > samples.length - count) return INVALID_ARGUMENT;
    if (!shared.tryLock()) return BUSY;
    try {
      return handle == 0
          ? DISABLED
          : nativePushLocalPlayout(
                handle, expectedUs, samples, offset, count, generation);
    } finally {
      shared.unlock();
    }
  }

  public void recordCaptureOrigin(long monotonicNs, boolean externalGeneration) {
    // Cheap volatile check so calls made while observation is off skip locking entirely.
    if (!microphoneObservation) return;
    // Negative timestamps are dropped silently, as is any call that meets lock contention.
    if (monotonicNs < 0 || !shared.tryLock()) return;
    try {
      if (handle != 0) {
        // Nanoseconds become milliseconds by integer division, which truncates: 2_500_999_999 ns
        // is sent as 2500 ms.
        nativeRecordCaptureOrigin(handle, monotonicNs / 1_000_000L, externalGeneration);
      }
    } finally {
      shared.unlock();
    }
  }

  public boolean setPcmObservationEnabled(
      boolean microphone, boolean externalGeneration) {
    shared.lock();
    try {
      // Lock order is read lock first, then observationControl; close takes only the write lock,
      // so it cannot run inside this block.
      synchronized (observationControl) {
        boolean ok =
            handle != 0
                && nativeConfigureObservation(
                    handle, microphone, externalGeneration);
        // The flag turns on only if native code accepted the change and the microphone was
        // requested; a failed call also turns it off.
        microphoneObservation = ok && microphone;
        return ok;
      }
    } finally {
      shared.unlock();
    }
  }

  public int pollPcmObservation(
      int microphoneStream, short[] samples, long[] metadata) {
    // Only EXTERNAL_PCM (0) or LOCAL_SEND_PCM (1) is accepted, and the arrays must hold a full
    // 960-sample block and 9 metadata slots.
    if (microphoneStream < EXTERNAL_PCM
        || microphoneStream > LOCAL_SEND_PCM
        || samples == null
        || samples.length < OBSERVATION_MAX_SAMPLES
        || metadata == null
        || metadata.length < OBSERVATION_METADATA_SIZE) {
      Logging.e("RtcAudioMixer", "Invalid point or output arrays");
      return 0;
    }
    // Invalid input, contention and a closed mixer all return 0, the same value as a poll that
    // found nothing.
    if (!shared.tryLock()) return 0;
    try {
      return handle == 0
          ? 0
          : nativePollObservation(
                handle, microphoneStream, samples, metadata);
    } finally {
      shared.unlock();
    }
  }

  public static int getObservationBridgeVersion() {
    try {
      return nativeGetObservationVersion() == 1 ? 1 : 0;
    } catch (UnsatisfiedLinkError ignored) {
      return 0;
    }
  }

  public long resetSource(int source, boolean externalGeneration) {
    shared.lock();
    try {
      // Returns 0 when closed; otherwise whatever long native code returns.
      return handle == 0
          ? 0
          : nativeResetSource(
                handle, source, externalGeneration);
    } finally {
      shared.unlock();
    }
  }

  public long resetExternalPlayout(boolean externalGeneration) {
    shared.lock();
    try {
      return handle == 0 ? 0 : nativeResetExternalPlayout(handle, externalGeneration);
    } finally {
      shared.unlock();
    }
  }

  public long resetLocalPlayout(boolean externalGeneration) {
    shared.lock();
    try {
      return handle == 0 ? 0 : nativeResetLocalPlayout(handle, externalGeneration);
    } finally {
      shared.unlock();
    }
  }

  public LocalPlayoutState getLocalPlayoutState() {
    shared.lock();
    try {
      // Allocated zeroed, so a closed mixer yields a state with every flag false and every id
      // zero.
      long[] values = new long[OBSERVATION_METADATA_SIZE];
      if (handle != 0) nativeGetLocalPlayoutState(handle, values);
      return new LocalPlayoutState(values);
    } finally {
      shared.unlock();
    }
  }

  @Override
  public long getAecDiagProcessingId() {
    // Lock-free: the id was fixed at construction.
    return aecDiagProcessingId;
  }

  public int enableCaptureProcessor(String path, float strength, boolean fallback) {
    // A null path is rejected before locking and reported as a load failure.
    if (path == null) return CAPTURE_PROCESSOR_LOAD_FAILED;
    shared.lock();
    try {
      return handle == 0
          ? CAPTURE_PROCESSOR_CLOSED
          : nativeEnableCaptureProcessor(handle, path, strength, fallback);
    } finally {
      shared.unlock();
    }
  }

  public void disableCaptureProcessor() {
    shared.lock();
    try {
      if (handle != 0) nativeDisableCaptureProcessor(handle);
    } finally {
      shared.unlock();
    }
  }

  public CaptureProcessorStats getCaptureProcessorStats() {
    // Allocated zeroed outside the lock, so a closed mixer produces an all-zero snapshot with a
    // null loadError.
    long[] values = new long[CAPTURE_PROCESSOR_LONGS];
    double[] metrics = new double[CAPTURE_PROCESSOR_DOUBLES];
    String error;
    shared.lock();
    try {
      error = handle == 0 ? null : nativeGetCaptureProcessorStats(handle, values, metrics);
    } finally {
      shared.unlock();
    }
    // The snapshot is built after the lock is released; the arrays are local, so no other thread
    // touches them.
    return new CaptureProcessorStats(values, metrics, error);
  }

  /**
   * Every native method is static and takes the handle explicitly, so the Java lock checks above
   * are what keep a freed handle out of these calls.
   */
  private static native void nativeClose(long handle);
  private static native int nativeGetVersion();
  private static native int nativeGetExternalPlayoutVersion();
  private static native int nativeGetMusicVersion();
  private static native int nativeGetPlayoutMuteVersion();
  private static native int nativeGetLocalPlayoutVersion();
  private static native int nativeGetLocalPlayoutClockVersion();
  private static native long nativeCreate();
  private static native long nativeGetAecDiagId(long handle);
  private static native boolean nativeConfigure(
      long handle,
      boolean microphoneMuted,
      float screenGain,
      float bgmGain,
      float sourceRampMs);
  private static native boolean nativeConfigureExternalPlayoutGain(
      long handle, float gain);
  private static native boolean nativeConfigureMusicGain(
      long handle, float gain);
  private static native boolean nativeConfigurePlayoutMute(
      long handle, boolean externalMuted, boolean speakerMuted);
  private static native boolean nativeConfigureLocalPlayoutGain(
      long handle, float gain);
  private static native boolean nativeConfigureLocalPlayoutOutputGain(
      long handle, float gain);
  private static native int nativePush(
      long handle,
      int source,
      long expectedUs,
      short[] samples,
      int offset,
      int count,
      long generation);
  private static native int nativePushExternalPlayout(
      long handle,
      long expectedUs,
      short[] samples,
      int offset,
      int count,
      long generation);
  private static native int nativePushLocalPlayout(
      long handle,
      long expectedUs,
      short[] samples,
      int offset,
      int count,
      long generation);
  private static native long nativeCreateLocalPlayoutMixer(long handle);
  private static native boolean nativeConfigureObservation(
      long handle, boolean microphone, boolean externalGeneration);
  private static native int nativeGetObservationVersion();
  private static native void nativeRecordCaptureOrigin(
      long handle, long monotonicMs, boolean externalGeneration);
  private static native int nativePollObservation(
      long handle, int microphoneStream, short[] samples, long[] metadata);
  private static native long nativeResetSource(
      long handle, int source, boolean externalGeneration);
  private static native long nativeResetExternalPlayout(
      long handle, boolean externalGeneration);
  private static native long nativeResetLocalPlayout(
      long handle, boolean externalGeneration);
  private static native void nativeGetLocalPlayoutState(long handle, long[] output);
  private static native int nativeGetCaptureProcessorVersion();
  private static native long nativeCreateProcessing(long handle);
  private static native int nativeEnableCaptureProcessor(
      long handle, String path, float strength, boolean fallback);
  private static native void nativeDisableCaptureProcessor(long handle);
  private static native String nativeGetCaptureProcessorStats(
      long handle, long[] counters, double[] metrics);
  private static native long nativeNowUs();
}
