/*
 * Static bridge to a single native AEC diagnostics collector, claimed by one RtcAudioDeviceModule
 * at a time through its id. start registers the module's id, plus an optional processing id, under
 * the module's monitor so it cannot race release. stop and isOwner work against the native owner
 * id. read drains per-stream queues of residual square sums, noise estimate squares and sample
 * counts into caller arrays. generation, dropped and isBroken report queue state.
 */
package org.webrtc.audio;

import androidx.annotation.Nullable;

import org.webrtc.Logging;

/**
 * AEC diagnostic reader bound to one RtcAudioDeviceModule instance.
 *
 * Ownership is tracked through the module's id
 * ({@link RtcAudioDeviceModule#aecDiagId()}), allocated when the module is created.
 */
public final class RtcAecDiag {

    /* Output stream ids. */
    public static final int STREAM_PLAYOUT = 0;
    public static final int STREAM_CAPTURE_RAW = 1;
    public static final int STREAM_CAPTURE_PRE_PROC = 2;
    public static final int STREAM_CAPTURE = 3;
    public static final int STREAM_COUNT = 4;

    public static final int FLAG_MUTED = 1;
    public static final int FLAG_SYNTH_SILENCE = 2;
    public static final int FLAG_INVALID = 4;
    public static final int FLAG_PLAYOUT_INVALID = 8;
    public static final int FLAG_TIME_FALLBACK = 16;
    /**
     * These constants split a flag word into flags in the low 16 bits and the playout generation
     * in bits 16 to 30. For example, 0x00030005 splits into FLAG_MUTED | FLAG_INVALID and
     * generation 3.
     */
    public static final int FLAG_BITS_MASK = 0xFFFF;
    public static final int PLAYOUT_GENERATION_SHIFT = 16;
    public static final int PLAYOUT_GENERATION_MASK = 0x7FFF;
    /**
     * Detail bits lie above the five flag bits but still inside FLAG_BITS_MASK.
     */
    public static final int PLAYOUT_DETAIL_NO_DEVICE = 0x100;
    public static final int PLAYOUT_DETAIL_SPEAKER_MUTE = 0x200;
    public static final int PLAYOUT_DETAIL_UNCONFIRMED = 0x400;

    public static final int CAPACITY = 2048;

    /**
     * Source of the processing id handed to nativeStart. start passes 0 when no CaptureProcessing
     * is given.
     */
    public static interface CaptureProcessing {
        long getAecDiagProcessingId();
    }

    private RtcAecDiag() {
        // static utility class
    }

    private static native long nativeAllocateId();

    private static native long nativeOwner();

    private static native long nativeGeneration();

    private static native long nativeDropped(int stream);

    private static native boolean nativeIsBroken(int stream);

    private static native int nativeStart(long moduleId, long processingId);

    private static native boolean nativeStop(long moduleId);

    private static native int nativeRead(int stream, long[] residualSquareSums,
            float[] noiseEstimateSquares, int[] sampleCounts, int max);

    private static native int nativeGetVersion();

    /**
     * A native library that is not loaded surfaces here as UnsatisfiedLinkError instead of a 0
     * result.
     */
    public static int getBridgeVersion() {
        return nativeGetVersion() == 1 ? 1 : 0;
    }

    public static long allocateId() {
        return nativeAllocateId();
    }

    public static boolean start(RtcAudioDeviceModule adm) {
        return start(adm, null);
    }

    public static boolean start(
            RtcAudioDeviceModule adm, @Nullable CaptureProcessing processing) {
        if (adm == null) {
            Logging.e("RtcAecDiag", "Owner required");
            return false;
        }
        final long processingId = processing == null
                ? 0
                : processing.getAecDiagProcessingId();
        // This is the same monitor as the module's synchronized release. start therefore either
        // sees the module released, or finishes before release stops diagnostics for it.
        synchronized (adm) {
            if (adm.isReleasedForAecDiag())
                return false;
            // Only a native status of 0 counts as started.
            return nativeStart(adm.aecDiagId(), processingId) == 0;
        }
    }

    public static boolean stop(RtcAudioDeviceModule adm) {
        if (adm == null)
            return false;
        // Not synchronized on the module, because release calls it while already holding that
        // monitor.
        return nativeStop(adm.aecDiagId());
    }

    /** True only if the bound module still owns AEC diagnostics. */
    public static boolean isOwner(RtcAudioDeviceModule adm) {
        return adm != null && nativeOwner() == adm.aecDiagId();
    }

    public static long generation() {
        return nativeGeneration();
    }

    public static long dropped(int stream) {
        return nativeDropped(stream);
    }

    public static boolean isBroken(int stream) {
        return nativeIsBroken(stream);
    }

    /**
     * Pull up to {@code max} entries from one queue into the parallel arrays.
     * Caller's arrays must each have length >= max. Returns the number written.
     */
    public static int read(int stream, long[] residualSquareSums,
            float[] noiseEstimateSquares,
            int[] sampleCounts, int max) {
        // A bad stream id, negative max or short array logs and returns 0 without touching native
        // state.
        if (stream < 0 || stream >= STREAM_COUNT
                || max < 0
                || residualSquareSums == null
                || noiseEstimateSquares == null
                || sampleCounts == null
                || residualSquareSums.length < max
                || noiseEstimateSquares.length < max
                || sampleCounts.length < max) {
            Logging.e("RtcAecDiag", "Invalid stream or output arrays");
            return 0;
        }
        // Zero requested entries needs no native call.
        if (max == 0) {
            return 0;
        }
        return nativeRead(
                stream, residualSquareSums, noiseEstimateSquares, sampleCounts, max);
    }
}
