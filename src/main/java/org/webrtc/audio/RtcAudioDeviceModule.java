/*
 * Android audio device module that builds an RtcAudioRecord for capture and a WebRtcAudioTrack for
 * playout at construction. It creates the native module from them lazily, on the first getNative
 * call. Capture and playout calls mostly forward to those two objects; the mutating ones run on
 * this object's monitor and throw once released. release is one-way: it marks the module released,
 * stops its AEC diagnostics, detaches the capture observer and drops the native reference. The
 * aecDiagId allocated at construction ties this module to RtcAecDiag ownership.
 */
package org.webrtc.audio;

import android.content.Context;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;

import androidx.annotation.Nullable;

import org.webrtc.JniCommon;

public final class RtcAudioDeviceModule implements AudioDeviceModule {

    /**
     * setPlayoutHealthListener passes this listener unchanged to the playout track.
     */
    public static interface PlayoutHealthListener {
        void onPlayoutHealth(int state, long generation, String reason);
    }

    /** Playout states. */
    public static final int PLAYOUT_IDLE = 0;
    public static final int PLAYOUT_RUNNING = 1;
    public static final int PLAYOUT_DEGRADED = 2;
    public static final int PLAYOUT_EXHAUSTED = 3;
    public static final int STOP_TIMEOUT = 3;
    public static final int DEVICE_UNAVAILABLE = 2;
    public static final int PERMISSION_REQUIRED = 1;

    /**
     * Immutable snapshot of capture status, returned by getCaptureState.
     */
    public static final class CaptureState {
        public final long requestId;
        public final boolean requested;
        public final boolean hardwareActive;
        public final boolean engineRunning;
        public final int error;
        public final long deliveredFrames;
        public final long recordedFrames;
        public final long lastRecordedFrameNs;
        public final int systemSilenced;

        public CaptureState(long requestId, boolean requested, boolean hardwareActive,
                boolean engineRunning, int error, long deliveredFrames,
                long recordedFrames, long lastRecordedFrameNs, int systemSilenced) {
            this.requestId = requestId;
            this.requested = requested;
            this.hardwareActive = hardwareActive;
            this.engineRunning = engineRunning;
            this.error = error;
            this.deliveredFrames = deliveredFrames;
            this.recordedFrames = recordedFrames;
            this.lastRecordedFrameNs = lastRecordedFrameNs;
            this.systemSilenced = systemSilenced;
        }

        /**
         * This shorter form sets recordedFrames and lastRecordedFrameNs to 0 and systemSilenced to
         * -1.
         */
        public CaptureState(long requestId, boolean requested, boolean hardwareActive,
                boolean engineRunning, int error, long deliveredFrames) {
            this(requestId, requested, hardwareActive, engineRunning, error,
                deliveredFrames, 0L, 0L, -1);
        }
    }

    public static final class EffectsDiag {
        public final int aecRequested;
        public final int aecResult;
        public final int aecActual;
        public final int nsRequested;
        public final int nsResult;
        public final int nsActual;
        public final int audioSource;
        public final long captureStarts;
        public final long playoutDeviceInstalls;
        public final long playoutDeviceCreations;

        public EffectsDiag(int aecRequested, int aecResult, int aecActual,
                int nsRequested, int nsResult, int nsActual, int audioSource,
                long captureStarts, long playoutDeviceInstalls,
                long playoutDeviceCreations) {
            this.aecRequested = aecRequested;
            this.aecResult = aecResult;
            this.aecActual = aecActual;
            this.nsRequested = nsRequested;
            this.nsResult = nsResult;
            this.nsActual = nsActual;
            this.audioSource = audioSource;
            this.captureStarts = captureStarts;
            this.playoutDeviceInstalls = playoutDeviceInstalls;
            this.playoutDeviceCreations = playoutDeviceCreations;
        }
    }

    public static final class PlayoutDelayDiag {
        public final long deviceGeneration;
        public final int sampleRate;
        /** Frames written but not yet played back. */
        public final long queuedFrames;
        public final long writtenFrames;
        public final long playbackHeadFrames;
        public final long timestampLatencyNs;

        public PlayoutDelayDiag(long deviceGeneration, int sampleRate, long writtenFrames,
                long playbackHeadFrames, long timestampLatencyNs) {
            this.deviceGeneration = deviceGeneration;
            this.sampleRate = sampleRate;
            this.writtenFrames = writtenFrames;
            this.playbackHeadFrames = playbackHeadFrames;
            // Derived rather than passed in: 4800 frames written minus 3840 played gives 960
            // queued.
            this.queuedFrames = writtenFrames - playbackHeadFrames;
            this.timestampLatencyNs = timestampLatencyNs;
        }
    }

    public static interface CaptureOriginObserver {
        void onFrame(long timestampNs, boolean active);
    }

    /** Test hook for injecting playout faults. */
    public static interface PlayoutFaultInjector {
        boolean failCreate(long deviceGeneration);
        int overrideWrite(int frames);
        long stopDelayMs();
    }

    private static native long nativeCreate(Context context, AudioManager audioManager,
            RtcAudioRecord audioInput, WebRtcAudioTrack audioOutput,
            long webRtcEnvironment, int nativeOutputSampleRate, long aecDiagId);
    private static native int nativeGetVersion();

    private final Context context;
    private final AudioManager audioManager;
    private final RtcAudioRecord input;
    private final WebRtcAudioTrack output;
    private final int outputRate;
    /**
     * Allocated once in the constructor and never changed. RtcAecDiag compares it to tell which
     * module owns diagnostics.
     */
    private final long aecDiagId;
    /**
     * Zero before the first getNative and again after release. It is read and written only under
     * this object's monitor.
     */
    private long nativeModule;
    /**
     * Volatile so the unsynchronized getters see a release at once.
     */
    private volatile boolean released;

    public RtcAudioDeviceModule(Context context) {
        // Checked first, so a mismatched bridge throws before an AEC diagnostics id is allocated.
        if (getBridgeVersion() != 1) {
            throw new IllegalStateException("Capture bridge mismatch");
        }
        aecDiagId = RtcAecDiag.allocateId();
        // Only the application context is kept, so the module does not hold on to the caller's
        // context.
        this.context = context.getApplicationContext();
        audioManager = (AudioManager)this.context.getSystemService(Context.AUDIO_SERVICE);
        outputRate = WebRtcAudioManager.getSampleRate(audioManager);
        input = new RtcAudioRecord(this.context,
                JavaAudioDeviceModule.isBuiltInAcousticEchoCancelerSupported(),
                JavaAudioDeviceModule.isBuiltInNoiseSuppressorSupported());
        output = new WebRtcAudioTrack(this.context, audioManager, null, null, null,
                false, false);
        output.enableRecoveryMode();
    }

    private void checkOpen() {
        if (released)
            throw new IllegalStateException("Capture module released");
    }

    public static int getBridgeVersion() {
        return nativeGetVersion() == 1 ? 1 : 0;
    }

    public static int getCaptureStateBridgeVersion() { return 1; }
    public static int getEffectsDiagBridgeVersion() { return 1; }
    public static int getPlayoutRecoveryBridgeVersion() { return 1; }
    public static int getPlayoutRouteBridgeVersion() { return 1; }
    public static int getCaptureOriginBridgeVersion() { return 1; }

    public long aecDiagId() { return aecDiagId; }

    @Override
    public synchronized long getNative(long nativeContext) {
        checkOpen();
        // Created lazily on first request.
        if (nativeModule == 0) {
            nativeModule = nativeCreate(context, audioManager, input, output,
                nativeContext, outputRate, aecDiagId);
        }
        return nativeModule;
    }

    @Override
    public synchronized void setMicrophoneMute(boolean mute) {
        checkOpen();
        input.setMute(mute);
    }

    @Override
    public synchronized void setSpeakerMute(boolean mute) {
        checkOpen();
        output.setSpeakerMute(mute);
    }

    /**
     * Not guarded by released or the monitor; the timeout goes to the track as is.
     */
    public boolean shutdownPlayout(long timeoutMs) {
        return output.shutdownPlayout(timeoutMs);
    }

    public boolean isPlayoutIdle() { return output.isPlayoutIdle(); }

    /** Output device playout is routed to, or null once released. */
    @Nullable
    public AudioDeviceInfo getRoutedOutputDevice() {
        // released is checked before and after querying the track, because release can run in
        // between; a release in that window still yields null.
        if (released)
            return null;
        final AudioDeviceInfo route = output.getRoutedOutputDevice();
        return released ? null : route;
    }

    public boolean requestPlayoutRecovery() {
        // After release this returns false without asking the track.
        return !released && output.requestPlayoutRecovery();
    }

    public void setPlayoutHealthListener(
            @Nullable PlayoutHealthListener listener) {
        output.setPlayoutHealthListener(listener);
    }

    @Nullable
    public PlayoutDelayDiag getPlayoutDelayDiag() {
        return released ? null : output.playoutDelayDiag();
    }

    public void setPlayoutFaultInjectorForTesting(
            @Nullable PlayoutFaultInjector injector) {
        output.setPlayoutFaultInjector(injector);
    }

    public synchronized void setCaptureOriginObserver(
            CaptureOriginObserver observer) {
        checkOpen();
        // A null observer clears the input's observer. Otherwise the observer is adapted to the
        // callback form RtcAudioRecord takes.
        input.setCaptureOriginObserver(observer == null
            ? null
            : (timestampNs, active)
                -> observer.onFrame(timestampNs, active));
    }

    public synchronized long setMicrophoneCaptureEnabled(boolean enabled) {
        checkOpen();
        return input.setCaptureEnabled(enabled);
    }

    /**
     * Like getCaptureState and getEffectsDiag, this skips checkOpen and still answers after
     * release.
     */
    public boolean isCaptureSessionIdle() { return input.isSessionIdle(); }

    public CaptureState getCaptureState() { return input.state(); }

    public EffectsDiag getEffectsDiag() {
        // Combines capture-side effect results with the playout track's device install and
        // creation counters.
        return input.effectsDiag(
            output.deviceInstalls(), output.deviceCreations());
    }

    /**
     * RtcAecDiag.start reads this while holding this object's monitor.
     */
    public boolean isReleasedForAecDiag() {
        return released;
    }

    @Override
    public synchronized void release() {
        // Second and later calls do nothing.
        if (released) {
            return;
        }
        // Set first, so the unsynchronized getters stop returning track data while teardown
        // continues.
        released = true;
        // Stop diagnostics for this owner before freeing the native module.
        RtcAecDiag.stop(this);
        input.setCaptureOriginObserver(null);
        if (nativeModule != 0) {
            // The field is zeroed after the reference is dropped, and a later getNative fails in
            // checkOpen instead of creating a new module.
            JniCommon.nativeReleaseRef(nativeModule);
            nativeModule = 0;
        }
    }
}
