/*
 * Captures 48 kHz mono 16-bit microphone audio in 10 ms frames and hands each frame to a native
 * session handle. Where no real audio is available it fills in synthesized silence, so native code
 * keeps getting a steady cadence. Each start builds a Session with two threads. The clock thread
 * delivers silence whenever the microphone has not driven delivery recently. The microphone thread
 * opens an AudioRecord for each capture request and delivers real frames. Both threads deliver
 * while holding the delivery monitor, so their frames never overlap. setCaptureEnabled bumps a
 * request generation that ends the running capture, and the native handle is released only after
 * both threads have exited.
 */
package org.webrtc.audio;

import android.Manifest;
import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioRecordingConfiguration;
import android.media.AudioTimestamp;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Process;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.LockSupport;

import org.webrtc.CalledByNative;
import org.webrtc.ThreadUtils;

final class RtcAudioRecord {
  /**
   * 480 samples at 48000 Hz span exactly 10 ms, the same interval as STEP_NS, so one frame is one
   * clock step.
   */
  static final int RATE = 48000, SAMPLES = 480;
  private static final long STEP_NS = 10_000_000L;

  private final Context context;
  private final boolean hardwareAec, hardwareNs;
  /**
   * Monitor that serializes frame delivery and guards the request generation, the recorded-frame
   * counters, systemSilenced and the Session timing fields.
   */
  private final Object delivery = new Object();
  private volatile Session session;

  private volatile boolean aec, ns, muted, hardwareActive;
  // 0: none, 1: no microphone permission, 2: capture failure, 3: timeout.
  private volatile int error;
  /**
   * These diagnostics stay -1 until the matching call sets them; requested and result are stored
   * as 1 or 0.
   */
  private volatile int aecRequested = -1;
  private volatile int aecResult = -1;
  private volatile int aecActual = -1;
  private volatile int nsRequested = -1;
  private volatile int nsResult = -1;
  private volatile int nsActual = -1;
  private volatile int audioSource = -1;
  private final AtomicLong captureStarts = new AtomicLong();
  /**
   * These plain fields are read and written only while holding delivery.
   */
  private long recordedFrames, lastRecordedFrameNs;
  private int systemSilenced = -1;
  private volatile boolean wanted = true;
  /**
   * Generation counter starting at 1; each setCaptureEnabled increments it, and a capture ends as
   * soon as it sees a value other than the one it started with.
   */
  private volatile long request = 1L;
  private volatile long requestNs = System.nanoTime();
  private volatile CaptureOriginObserver originObserver;

  public RtcAudioRecord(Context context, boolean hardwareAec, boolean hardwareNs) {
    this.context = context;
    this.hardwareAec = hardwareAec;
    this.hardwareNs = hardwareNs;
  }

  @CalledByNative public boolean supportsAec() { return hardwareAec; }
  @CalledByNative public boolean supportsNs() { return hardwareNs; }
  @CalledByNative public boolean enableAec(boolean enabled) {
    aec = enabled;
    // Disabling always succeeds; enabling reports failure without the hardware effect, though the
    // flag is still stored and capture later applies aec && hardwareAec.
    boolean result = !enabled || hardwareAec;
    aecRequested = enabled ? 1 : 0;
    aecResult = result ? 1 : 0;
    return result;
  }
  @CalledByNative public boolean enableNs(boolean enabled) {
    ns = enabled;
    boolean result = !enabled || hardwareNs;
    nsRequested = enabled ? 1 : 0;
    nsResult = result ? 1 : 0;
    return result;
  }
  @CalledByNative public synchronized boolean isIdle() {
    return isSessionIdle();
  }
  public boolean isSessionIdle() {
    Session current = session;
    // A session is idle only after both of its threads have called exited() and dropped remaining
    // to zero.
    return current == null || current.remaining.get() == 0;
  }
  public void setMute(boolean mute) { muted = mute; }

  /**
   * Resets error and counters for the new generation and returns it. Clearing microphoneDriver
   * lets the clock thread resume silence at once, and the unpark wakes the microphone thread from
   * its 20 ms park so it sees the change sooner.
   */
  public long setCaptureEnabled(boolean enabled) {
    synchronized (delivery) {
      wanted = enabled;
      request++;
      requestNs = System.nanoTime();
      error = 0;
      recordedFrames = 0L;
      lastRecordedFrameNs = 0L;
      systemSilenced = -1;
      if (session != null) {
        session.microphoneDriver = false;
        LockSupport.unpark(session.microphone);
      }
      return request;
    }
  }

  public void setCaptureOriginObserver(CaptureOriginObserver observer) {
    originObserver = observer;
  }

  public RtcAudioDeviceModule.EffectsDiag effectsDiag(long callbacks, long cb) {
    return new RtcAudioDeviceModule.EffectsDiag(aecRequested, aecResult, aecActual, nsRequested,
        nsResult, nsActual, audioSource, captureStarts.get(), callbacks, cb);
  }

  public RtcAudioDeviceModule.CaptureState state() {
    synchronized (delivery) {
      Session running = session;
      // Built under delivery so request, counters and frames form one consistent snapshot.
      return new RtcAudioDeviceModule.CaptureState(request, wanted, hardwareActive,
          running != null && running.running, error, running == null ? 0L : running.frames,
          recordedFrames, lastRecordedFrameNs, systemSilenced);
    }
  }

  /**
   * Takes ownership of the native handle. If the previous session still has a live thread, the
   * handle is released here and start fails.
   */
  @CalledByNative public synchronized boolean start(long nativeSession) {
    if (!isIdle()) {
      releaseNativeSession(nativeSession);
      return false;
    }
    Session current = new Session(nativeSession);
    boolean clockStarted = false;
    synchronized (delivery) {
      session = current;
      recordedFrames = 0L;
      lastRecordedFrameNs = 0L;
      systemSilenced = -1;
    }
    try {
      current.clock.start();
      clockStarted = true;
      current.microphone.start();
      return true;
    } catch (RuntimeException | Error e) {
      current.running = false;
      error = 2;
      // A clock thread that never ran cannot release its own share.
      if (!clockStarted) {
        current.exited();
      }
      current.exited();
      LockSupport.unpark(current.clock);
      return false;
    }
  }

  @CalledByNative public synchronized boolean stop() {
    Session current = session;
    if (current == null) {
      return true;
    }
    current.running = false;
    LockSupport.unpark(current.clock);
    LockSupport.unpark(current.microphone);
    // One 2 s deadline covers both joins, so stop waits about 2 s at most in total before
    // reporting error 3.
    long deadline = System.nanoTime() + 2_000_000_000L;
    boolean clockStopped = joinUntil(current.clock, deadline);
    boolean microphoneStopped = joinUntil(current.microphone, deadline);
    if (!clockStopped || !microphoneStopped) {
      error = 3;
    }
    return clockStopped && microphoneStopped;
  }

  private boolean hasPermission() {
    return context.checkSelfPermission(Manifest.permission.RECORD_AUDIO)
        == android.content.pm.PackageManager.PERMISSION_GRANTED;
  }

  /**
   * A failure from a stale generation is dropped, so it cannot overwrite the reset done by a newer
   * setCaptureEnabled.
   */
  private void reportCaptureError(long generation, int code) {
    synchronized (delivery) {
      if (request == generation) {
        error = code;
      }
    }
  }

  private static void prioritizeAudioThread() {
    try {
      Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
    } catch (SecurityException ignored) {
    }
  }

  private static boolean joinUntil(Thread target, long deadline) {
    // The timeout is clamped to at least 1 ms, so once the deadline has passed the second join
    // still makes a 1 ms attempt rather than using zero or a negative value.
    return ThreadUtils.joinUninterruptibly(
        target, Math.max(1L, (deadline - System.nanoTime()) / 1_000_000L));
  }

  private static void releaseNativeSession(long handle) {
    nativeReleaseSession(handle);
  }

  public static void boostAudioThread() {
    prioritizeAudioThread();
  }

  public static void deliverToNative(long session, short[] data, long timestampNs, int flags) {
    nativeDeliver(session, data, timestampNs, flags);
  }

  public static void deliverObservedToNative(long session, short[] data, long timestampNs,
      boolean userAudio, int flags, RtcAudioRecord recorder) {
    nativeDeliverObserved(session, data, timestampNs, userAudio, flags, recorder);
  }

  @CalledByNative
  public void captureOrigin(long timestampNs, boolean userAudio) {
    // An observer that throws is detached, and later frames skip it.
    CaptureOriginObserver observer = originObserver;
    if (observer == null) {
      return;
    }
    try {
      observer.onFrame(timestampNs, userAudio);
    } catch (RuntimeException | LinkageError e) {
      originObserver = null;
    }
  }

  private static native void nativeDeliver(long session, short[] data, long timestampNs, int flags);
  private static native void nativeDeliverObserved(long session, short[] data, long timestampNs,
      boolean userAudio, int flags, RtcAudioRecord recorder);
  private static native void nativeReleaseSession(long session);

  public final class Session {
    final long nativeSession;
    /**
     * One share each for the clock and microphone threads; the last to exit releases the native
     * handle.
     */
    final AtomicInteger remaining = new AtomicInteger(2);
    final Thread clock = new Thread(this::clockLoop, "RtcAudioClock");
    final Thread microphone = new Thread(this::microphoneLoop, "RtcMicrophone");
    volatile boolean running = true;
    /**
     * True while the microphone thread is supplying frames; the clock thread then only watches for
     * a stall.
     */
    boolean microphoneDriver;
    long lastDeliveryNs, lastMicNs, nextSilenceNs, frames;
    public Session(long nativeSession) { this.nativeSession = nativeSession; }

    public void exited() {
      if (remaining.decrementAndGet() == 0) {
        releaseNativeSession(nativeSession);
      }
    }

    // Flag bits: 1 muted, 2 silenced by the system, 16 estimated timestamp.
    public void deliverObserved(short[] data, long timestampNs, boolean userAudio, int flags) {
      // The observer is read once, so a concurrent change still leads to a single delivery path.
      CaptureOriginObserver observer = originObserver;
      long handle = nativeSession;
      if (observer == null) {
        deliverToNative(handle, data, timestampNs, flags);
      } else {
        deliverObservedToNative(handle, data, timestampNs, userAudio, flags, RtcAudioRecord.this);
      }
    }

    @SuppressWarnings("deprecation")
    public void clockLoop() {
      short[] data = new short[SAMPLES];
      try {
        prioritizeAudioThread();
        long next = System.nanoTime();
        while (running) {
          long now = System.nanoTime();
          if (now < next) {
            LockSupport.parkNanos(next - now);
            continue;
          }
          synchronized (delivery) {
            long captureNow = System.nanoTime();
            // Reports a timeout when capture was disabled yet the hardware is still active 2 s
            // after that request.
            if (!wanted && hardwareActive && captureNow - requestNs >= 2_000_000_000L) {
              error = 3;
            }
            // Silence is due when the microphone is not driving, or when its last frame is at
            // least 30 ms old (three missed steps), and only once nextSilenceNs has been reached.
            if (running && (!microphoneDriver || captureNow - lastMicNs >= 30_000_000L) && captureNow >= nextSilenceNs) {
              microphoneDriver = false;
              // Synthesized silence: silenced, with an estimated timestamp.
              deliverObserved(data, captureNow - STEP_NS,
                  false, 18);
              lastDeliveryNs = System.nanoTime();
              frames++;
              nextSilenceNs += STEP_NS;
              // If the clock has fallen behind, the schedule restarts one step after this delivery
              // instead of bursting catch-up frames.
              if (nextSilenceNs <= lastDeliveryNs) {
                nextSilenceNs = lastDeliveryNs + STEP_NS;
              }
            }
            // While the microphone drives, the clock only polls every 10 ms for a stall; otherwise
            // it sleeps until the next silence frame is due.
            next = microphoneDriver ? captureNow + STEP_NS : nextSilenceNs;
          }
        }
      } finally {
        // Runs even if the loop threw, so the microphone thread also sees running false and the
        // shared count still drops.
        running = false;
        LockSupport.unpark(microphone);
        exited();
      }
    }

    public void microphoneLoop() {
      long handled = 0L;
      try {
        prioritizeAudioThread();
        while (running) {
          long generation = request;
          // handled holds a generation whose capture failed, so that capture is not retried until
          // request changes.
          if (!wanted || handled == generation) {
            LockSupport.parkNanos(20_000_000L);
            continue;
          }
          // true means the capture ended because state changed, so the loop checks again at once;
          // false records the failure.
          if (capture(generation)) {
            continue;
          }
          handled = generation;
        }
      } finally {
        exited();
      }
    }

    @SuppressWarnings("deprecation")
    public boolean capture(long generation) {
      WebRtcAudioEffects effects = new WebRtcAudioEffects();
      AudioRecord recorder = null;
      short[] data = new short[SAMPLES];
      AudioTimestamp timestamp = new AudioTimestamp();
      RecordingObserver observer = null;
      try {
        if (!hasPermission()) {
          throw new SecurityException("Microphone permission required");
        }
        int minimum = AudioRecord.getMinBufferSize(
            RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        if (minimum <= 0) {
          throw new IllegalStateException("Unsupported capture format");
        }
        // The buffer is twice the minimum but at least 1920 bytes, which is two 480-sample 16-bit
        // frames.
        recorder =
            new AudioRecord.Builder()
                .setAudioSource(MediaRecorder.AudioSource.VOICE_COMMUNICATION)
                .setAudioFormat(
                    new AudioFormat.Builder()
                        .setSampleRate(RATE)
                        .setChannelMask(AudioFormat.CHANNEL_IN_MONO)
                        .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                        .build())
                .setBufferSizeInBytes(Math.max(minimum * 2, SAMPLES * 4))
                .build();
        audioSource = MediaRecorder.AudioSource.VOICE_COMMUNICATION;
        // Reset before the effects are enabled so a failure there leaves them unknown instead of
        // holding values from a previous capture.
        aecActual = -1;
        nsActual = -1;
        effects.setAEC(aec && hardwareAec);
        effects.setNS(ns && hardwareNs);
        effects.enable(recorder.getAudioSessionId());
        aecActual = effects.aecState();
        nsActual = effects.nsState();
        // Leaves after the slow setup if state changed meanwhile; true avoids marking this
        // generation as failed.
        if (!running || !wanted || request != generation) return true;
        // The observer is registered before recording starts so early configuration changes are
        // caught, and refreshAsync reads the initial silenced state afterwards.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
          observer = new RecordingObserver(recorder, generation);
          observer.register();
        }
        recorder.startRecording();
        if (recorder.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
          throw new IllegalStateException("Microphone did not start");
        }
        hardwareActive = true;
        captureStarts.incrementAndGet();
        if (observer != null) observer.refreshAsync();
        long read = 0L;
        while (running && wanted && request == generation) {
          int offset = 0;
          // Builds a full frame from partial blocking reads; a frame cut short by a state change
          // is never delivered.
          while (offset < SAMPLES && running && wanted && request == generation) {
            int count = recorder.read(data, offset, SAMPLES - offset, AudioRecord.READ_BLOCKING);
            // Zero or a negative error code from read ends the capture as a failure.
            if (count <= 0) {
              throw new IllegalStateException("Microphone read failed: " + count);
            }
            offset += count;
            read += count;
          }
          if (offset == SAMPLES) {
            long now = System.nanoTime();
            long timestampNs = now - STEP_NS;
            // Estimated timestamp unless the hardware one is usable.
            int flags = 16;
            if (recorder.getTimestamp(timestamp, AudioTimestamp.TIMEBASE_MONOTONIC)
                == AudioRecord.SUCCESS) {
              // The frame's first sample sits at position read - SAMPLES. For example, with read
              // 4800 and framePosition 4000 it lies 320 frames later, and 320 × 10⁹ / 48000 adds
              // about 6.67 ms to timestamp.nanoTime.
              long mapped = timestamp.nanoTime
                  + (read - SAMPLES - timestamp.framePosition) * 1_000_000_000L / RATE;
              // The hardware time is kept only if it is positive, not in the future and less than
              // 200 ms old; otherwise the frame keeps the estimate and flag 16.
              if (mapped > 0 && mapped <= now && now - mapped < 200_000_000L) {
                timestampNs = mapped;
                flags = 0;
              }
            }
            synchronized (delivery) {
              // This break leaves the outer read loop, so capture returns true.
              if (!running || !wanted || request != generation) break;
              recordedFrames++;
              lastRecordedFrameNs = now;
              lastMicNs = now;
              boolean driverReset = microphoneDriver;
              microphoneDriver = true;
              // driverReset holds the previous driver state. While the microphone is already
              // driving, a frame arriving less than 10 ms after the last delivery is dropped, so
              // the cadence does not double. Taking over from the clock always delivers.
              if (!driverReset && now - lastDeliveryNs < STEP_NS) continue;
              // A muted frame is still delivered, but zeroed and carrying flag 1.
              if (muted) {
                Arrays.fill(data, (short) 0);
              }
              int muteFlag = muted ? 1 : 0;
              int systemMuteFlag = systemSilenced == 1 ? 2 : 0;
              boolean userAudio = !muted && systemSilenced != 1;
              deliverObserved(data, timestampNs, userAudio,
                  muteFlag | systemMuteFlag | flags);
              lastDeliveryNs = System.nanoTime();
              // Pushes the silence schedule one step past this frame, so the clock does not add
              // silence right after it.
              nextSilenceNs = lastDeliveryNs + STEP_NS;
              frames++;
            }
          }
        }
        return true;
      } catch (SecurityException e) {
        reportCaptureError(generation, 1);
        return false;
      } catch (RuntimeException e) {
        // A failure other than SecurityException is mapped to code 1 if the permission is now
        // missing, and to code 2 otherwise.
        reportCaptureError(generation, hasPermission() ? 2 : 1);
        return false;
      } finally {
        // The observer is closed first so its callbacks stop writing systemSilenced. stop may
        // throw if recording never started, and that is ignored so both releases still run.
        if (observer != null) observer.close();
        if (recorder != null) {
          try {
            recorder.stop();
          } catch (IllegalStateException ignored) {
          }
          effects.release();
          recorder.release();
        }
        hardwareActive = false;
        synchronized (delivery) {
          // Hands delivery back to the clock thread. systemSilenced is reset only for the current
          // generation, so a newer generation's value is left alone.
          microphoneDriver = false;
          if (request == generation) {
            systemSilenced = -1;
          }
        }
      }
    }

    public final class RecordingObserver extends AudioManager.AudioRecordingCallback {
      private final AudioRecord recorder;
      private final long generation;
      private volatile boolean active = true;
      /**
       * Set in register and read in refreshAsync and close, all on the microphone thread.
       */
      private boolean registered;

      public RecordingObserver(AudioRecord recorder, long generation) {
        this.recorder = recorder;
        this.generation = generation;
      }

      public void register() {
        try {
          recorder.registerAudioRecordingCallback(RecordingCallbacks.executor, this);
          registered = true;
        } catch (RuntimeException ignored) {
        }
      }

      public void refreshAsync() {
        if (registered) {
          RecordingCallbacks.executor.execute(this::refresh);
        }
      }

      public void close() {
        active = false;
        if (registered) {
          try {
            recorder.unregisterAudioRecordingCallback(this);
          } catch (RuntimeException ignored) {
          }
        }
      }

      @Override
      public void onRecordingConfigChanged(List<AudioRecordingConfiguration> configurations) {
        refresh();
      }

      public void refresh() {
        // active is checked again under the lock because close may run while the configuration is
        // being queried.
        if (!active) {
          return;
        }
        int silenced = -1;
        try {
          AudioRecordingConfiguration configuration = recorder.getActiveRecordingConfiguration();
          if (configuration != null) {
            silenced = configuration.isClientSilenced() ? 1 : 0;
          }
        } catch (RuntimeException ignored) {
        }
        synchronized (delivery) {
          // Writes only if this session, its generation and capture are all still current, so a
          // late callback cannot affect a newer capture.
          if (active && session == Session.this && running && wanted
              && request == generation) {
            systemSilenced = silenced;
          }
        }
      }
    }
  }

  public static final class RecordingCallbacks {
    /**
     * A single daemon thread runs every session's recording callbacks and refreshes one after
     * another, and it does not block JVM exit.
     */
    static final ExecutorService executor = Executors.newSingleThreadExecutor(command -> {
      Thread thread = new Thread(command, "RtcCaptureState");
      thread.setDaemon(true);
      return thread;
    });

    private RecordingCallbacks() {
    }
  }

  public interface CaptureOriginObserver {
    void onFrame(long nominalNs, boolean userAudio);
  }
}
