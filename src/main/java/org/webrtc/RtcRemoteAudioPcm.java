/*
 * Attaches to a remote audio track's native track and exposes its decoded PCM blocks, an amplitude
 * envelope and decode evidence through a native handle. A single ReentrantLock guards that handle
 * against close. poll, readEnvelope and readDecodeEvidence only try the lock and return 0 or false
 * under contention, while close, getDroppedBlockCount and setEnvelopeEnabled wait for it. After
 * close, or if attaching yields no handle, every call returns 0 or false.
 */
package org.webrtc;

import java.util.Arrays;
import java.util.concurrent.locks.ReentrantLock;

public final class RtcRemoteAudioPcm implements AutoCloseable {
  /**
   * With 10 ms bins, 2048 bins cover 20.48 seconds.
   */
  public static final int ENVELOPE_BINS = 2048;
  public static final long ENVELOPE_BIN_NS = 10_000_000L;
  /**
   * Minimum sizes of the arrays passed to poll; readDecodeEvidence needs DECODE_EVIDENCE_SIZE
   * longs.
   */
  public static final int MAX_SAMPLES = 1920;
  public static final int METADATA_SIZE = 8;
  public static final int DECODE_EVIDENCE_SIZE = 6;

  private static native long nativeAttach(long trackHandle);
  private static native long nativeAttachWithPcmOption(
          long trackHandle, boolean capturePcm);
  private static native void nativeClose(long handle);
  private static native long nativeGetDropped(long handle);
  private static native int nativeGetVersion();
  private static native int nativeGetEnvelopeVersion();
  private static native int nativePoll(
      long handle, short[] samples, long[] metadata);
  private static native void nativeSetEnvelopeEnabled(
      long handle, boolean enabled);
  private static native int nativeReadEnvelope(long handle, long endTimestampNs,
      int bins, float[] amplitudes, int[] startSamples, int[] endSamples,
      boolean[] finals);
  private static native int nativeGetDecodeEvidenceVersion();
  private static native boolean nativeReadDecodeEvidence(
      long handle, long[] metadata);

  public static int getBridgeVersion() {
    return nativeGetVersion() == 1 ? 1 : 0;
  }

  public static int getEnvelopeBridgeVersion() {
    // Returns the raw native value rather than normalizing a mismatch to 0, and missing symbols
    // are not caught.
    return nativeGetEnvelopeVersion();
  }

  public static int getDecodeEvidenceBridgeVersion() {
    return nativeGetDecodeEvidenceVersion();
  }

  private final ReentrantLock lifecycle = new ReentrantLock();
  private long handle;

  public RtcRemoteAudioPcm(AudioTrack track) {
    this(track, true);
  }

  public RtcRemoteAudioPcm(AudioTrack track, boolean publishEnvelope) {
    if (getBridgeVersion() != 1)
      throw new IllegalStateException("Remote PCM bridge mismatch");
    if (track == null)
      Logging.e("RtcRemoteAudioPcm", "Track required");
    long nativeHandle;
    // True attaches with nativeAttach; false uses nativeAttachWithPcmOption with capturePcm set to
    // false.
    if (publishEnvelope) {
      nativeHandle = nativeAttach(track.getNativeAudioTrack());
    } else {
      nativeHandle = nativeAttachWithPcmOption(
              track.getNativeAudioTrack(), /* capturePcm= */ false);
    }
    handle = nativeHandle;
    // A zero handle is only logged, not thrown, so the object still exists and each method returns
    // 0 or false.
    if (handle == 0)
      Logging.e("RtcRemoteAudioPcm", "A remote audio track is required");
  }

  @Override
  public void close() {
    lifecycle.lock();
    try {
      if (handle != 0) {
        nativeClose(handle);
        handle = 0;
      }
    } finally {
      lifecycle.unlock();
    }
  }

  public int poll(short[] samples, long[] metadata) {
    if (samples == null || samples.length < MAX_SAMPLES
        || metadata == null || metadata.length < METADATA_SIZE) {
      Logging.e("RtcRemoteAudioPcm", "Output arrays too small");
      return 0;
    }
    // Fails immediately instead of waiting while close holds the lock.
    if (!lifecycle.tryLock())
      return 0;
    try {
      return handle != 0 ? nativePoll(handle, samples, metadata) : 0;
    } finally {
      lifecycle.unlock();
    }
  }

  public long getDroppedBlockCount() {
    lifecycle.lock();
    try {
      return handle != 0 ? nativeGetDropped(handle) : 0;
    } finally {
      lifecycle.unlock();
    }
  }

  public boolean setEnvelopeEnabled(boolean enabled) {
    lifecycle.lock();
    try {
      if (handle == 0)
        return false;
      nativeSetEnvelopeEnabled(handle, enabled);
      return true;
    } finally {
      lifecycle.unlock();
    }
  }

  public int readEnvelope(long endTimestampNs, int count, float[] amplitudes,
      int[] startSamples, int[] endSamples, boolean[] finals) {
    // A negative count is rejected, and every output array must hold at least count entries.
    if (count < 0 || amplitudes == null || startSamples == null
        || endSamples == null || finals == null
        || amplitudes.length < count || startSamples.length < count
        || endSamples.length < count || finals.length < count) {
      Logging.e("RtcRemoteAudioPcm", "Invalid count or output arrays");
      return 0;
    }
    // Zero bins returns before locking, leaving finals untouched.
    if (count == 0)
      return 0;
    // finals is cleared on contention and when closed, so no entry from an earlier read is left
    // looking final.
    if (!lifecycle.tryLock()) {
      Arrays.fill(finals, 0, count, false);
      return 0;
    }
    try {
      if (handle == 0) {
        Arrays.fill(finals, 0, count, false);
        return 0;
      }
      return nativeReadEnvelope(handle, endTimestampNs, count, amplitudes,
          startSamples, endSamples, finals);
    } finally {
      lifecycle.unlock();
    }
  }

  public boolean readDecodeEvidence(long[] output) {
    if (output == null || output.length < DECODE_EVIDENCE_SIZE) {
      Logging.e("RtcRemoteAudioPcm", "Output array too small");
      return false;
    }
    if (!lifecycle.tryLock())
      return false;
    try {
      // False after close, and also whenever native code reports no evidence.
      return handle != 0 && nativeReadDecodeEvidence(handle, output);
    } finally {
      lifecycle.unlock();
    }
  }
}
