/*
 * Accumulates playback statistics between reports: time spent playing, stall count and stall time,
 * and video and audio bytes received. Callers feed play-state changes to updatePlayState, stall
 * toggles to updateStalled and periodic samples to snapshot, all with timestamps in milliseconds.
 * snapshot zeroes the stall count and stall time after reading them, so each report holds only its
 * own interval's stalls. Playing time and traffic totals keep growing until reset, so the bitrates
 * are averages since the last reset.
 */
package app.stream;

import app.rtc.stats.RtmpVodStatsSample;

import kotlin.ranges.RangesKt;

public final class StatsAccumulator {
    public String label;
    public boolean playing;
    public boolean stalled;
    public long playingMs;
    public Long lastPositionMs;
    public Long stallStartMs;
    public long stallTotalMs;
    public long stallCount;
    public Long lastSampleId;
    public Long lastInputCount;
    public Long lastOutputCount;
    public long videoTrafficTotal;
    public long audioTrafficTotal;

    public StatsAccumulator(String protocol) {
        protocol.getClass();
        this.label = StreamUtils.protocolOf(protocol);
    }

    public final DCVodPlayerStats snapshot(RtmpVodStatsSample stats, DCVideoDecoderInfo decoderInfo, long nowMs) {
        stats.getClass();
        decoderInfo.getClass();
        this.updatePosition(nowMs);
        this.updateTraffic(stats);
        long openStallMs = 0L;
        // An open stall is split at the report. A stall from 1000 with a snapshot at 1500 reports
        // 500 and restarts the stall at 1500, so ending it at 1800 adds only 300 to the next
        // report.
        if (this.stallStartMs != null) {
            openStallMs = RangesKt.coerceAtLeast(nowMs - this.stallStartMs, 0L);
            this.stallStartMs = nowMs;
        }
        long stallTotal = this.stallTotalMs + openStallMs;
        long stalls = this.stallCount;
        this.stallTotalMs = 0L;
        this.stallCount = 0L;
        return new DCVodPlayerStats(stats.getTimestampMs(), stats.getFps(), stats.getVideoWidth(), stats.getVideoHeight(), decoderInfo.getRequestedStrategy(), decoderInfo.isHardwareDecode(), decoderInfo.getVideoDecoder(), decoderInfo.getFallbackReason(), decoderInfo.getNativeErrorCode(), stats.getVideoCodec(), stats.getAudioCodec(), this.stalled || stats.isLoading(), (double) RangesKt.coerceAtLeast(stats.getVideoCachedDurationMs(), 0L) / 1000.0, stallTotal, stalls, StreamUtils.bitrate(this.videoTrafficTotal, this.playingMs), StreamUtils.bitrate(this.audioTrafficTotal, this.playingMs), stats.getAppCpuPct(), null, stats.getMemoryMb(), this.label);
    }

    public final void updatePlayState(PlaybackState playbackState, long nowMs) {
        playbackState.getClass();
        // Elapsed time is charged to the old state first: playing at 0, then paused at 400, adds
        // 400 before playing turns false.
        this.updatePosition(nowMs);
        this.playing = playbackState == PlaybackState.Playing;
    }

    public final void updateStalled(boolean stalled, long stalledTime) {
        // Repeated reports of the same state are ignored, so each stall is counted once, when it
        // begins.
        if (this.stalled == stalled) {
            return;
        }
        this.stalled = stalled;
        if (stalled) {
            this.stallCount = this.stallCount + 1L;
            this.stallStartMs = stalledTime;
        } else {
            if (this.stallStartMs != null) {
                this.stallTotalMs = this.stallTotalMs + RangesKt.coerceAtLeast((long) stalledTime - this.stallStartMs, 0L);
            }
            this.stallStartMs = null;
        }
    }

    public final void updatePosition(long n) {
        Long l = this.lastPositionMs;
        if (this.playing && l != null) {
            // Only time spent playing after a prior timestamp counts; a timestamp that goes
            // backwards adds 0.
            this.playingMs = this.playingMs + RangesKt.coerceAtLeast((long) n - l, 0L);
        }
        this.lastPositionMs = n;
    }

    public final void updateTraffic(RtmpVodStatsSample stats) {
        Long lastSampleId = this.lastSampleId;
        long token = stats.getPlayerToken();

        // A first sample or a new player token means fresh counters, so their full values are
        // added; with the same token, only the growth since the last sample is added.
        if (lastSampleId == null || lastSampleId.longValue() != token) {
            this.lastSampleId = stats.getPlayerToken();
            Long videoTraffic = stats.getVideoTrafficBytes();
            this.videoTrafficTotal += videoTraffic != null ? videoTraffic : 0L;
            Long audioTraffic = stats.getAudioTrafficBytes();
            this.audioTrafficTotal += audioTraffic != null ? audioTraffic : 0L;
        } else {
            this.videoTrafficTotal += this.deltaOrZero(stats.getVideoTrafficBytes(), this.lastInputCount);
            this.audioTrafficTotal += this.deltaOrZero(stats.getAudioTrafficBytes(), this.lastOutputCount);
        }
        // lastInputCount tracks the video byte reading and lastOutputCount the audio one.
        this.lastInputCount = stats.getVideoTrafficBytes();
        this.lastOutputCount = stats.getAudioTrafficBytes();
    }

    public final long deltaOrZero(Long current, Long previous) {
        if (current == null) return 0L;
        if (previous == null) return 0L;
        // For example, a previous reading of 1000 followed by 200 adds 200, not -800.
        if (current >= previous) return current - previous;
        // A counter that dropped below its last reading gives no negative difference; the new
        // reading goes through RangesKt.coerceAtLeast instead.
        return RangesKt.coerceAtLeast((long) current, 0L);
    }

    public final void reset(String label, long resetAt) {
        label.getClass();
        this.label = StreamUtils.protocolOf(label);
        this.playing = false;
        this.stalled = false;
        this.playingMs = 0L;
        // Position is set to resetAt rather than cleared, so once playing resumes, time counts
        // from the reset.
        this.lastPositionMs = resetAt;
        this.stallStartMs = null;
        this.stallTotalMs = 0L;
        this.stallCount = 0L;
        this.lastSampleId = null;
        this.lastInputCount = null;
        this.lastOutputCount = null;
        this.videoTrafficTotal = 0L;
        this.audioTrafficTotal = 0L;
    }
}
