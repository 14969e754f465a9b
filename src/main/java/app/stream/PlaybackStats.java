/*
 * Keeps freeze statistics for playback and folds them into an RTC stats snapshot. When a room is
 * joined, freezes come from the peer's cumulative downlink counters, turned into per-call deltas
 * against the last seen values. Otherwise they come from local buffering episodes recorded by
 * setBuffering and drained on each call. Either way the deltas are added to running totals, and
 * withUpdatedStats returns a copy of the snapshot carrying deltas, totals, decoder details and a
 * loading flag.
 */
package app.stream;

import app.rtc.stats.RtcStatsCollector.DirectionStats;
import app.rtc.stats.RtcStatsCollector.RtcStatsSnapshot;
import kotlin.Pair;
import kotlin.TuplesKt;
import kotlin.ranges.RangesKt;

public final class PlaybackStats {
    public boolean buffering = false;
    public Long bufferingStartMs = null;
    public long bufferingCount = 0L;
    public long bufferingDurationMs = 0L;
    public long totalFreezeCount = 0L;
    public long totalFreezeDurationMs = 0L;
    /**
     * Baselines for the peer counters; they stay null until a first sample, so that sample counts
     * in full.
     */
    public Long lastFreezeCount = null;
    public Long lastFreezeDurationMs = null;

    // Returns the locally tracked buffering count and duration since the last call and resets them.
    public final Pair drainLocalFreezes(long nowMs) {
        long durationMs = 0L;

        // An episode still running is split at now: its elapsed part is reported and its start
        // moves to now, so the next drain does not count it again. For example, start 1000 and a
        // drain at 1500 reports 500 and restarts at 1500.
        if (this.bufferingStartMs != null) {
            durationMs = RangesKt.coerceAtLeast(nowMs - this.bufferingStartMs, 0L);
            this.bufferingStartMs = nowMs;
        }

        // The episode count is taken when buffering starts, so an episode spanning several drains
        // counts once.
        long count = this.bufferingCount;
        long dur = this.bufferingDurationMs + durationMs;

        this.bufferingCount = 0L;
        this.bufferingDurationMs = 0L;

        return TuplesKt.to(count, dur);
    }

    // Difference of a cumulative counter to its last seen value; a counter that went backwards counts from zero.
    public final Long deltaSince(Long current, Long last) {
        if (current == null) return null;
        if (last == null) return RangesKt.coerceAtLeast((long) current, 0L);

        // Example: current 7 with last 5 gives 2; current 3 with last 5 is treated as a counter
        // reset and gives 3.
        return current >= last
                ? current - last
                : RangesKt.coerceAtLeast((long) current, 0L);
    }

    public final void setBuffering(boolean isBuffering, long nowMs) {
        // Repeated reports of the same state are ignored, so only transitions start or end an
        // episode.
        if (this.buffering == isBuffering) return;

        this.buffering = isBuffering;

        if (isBuffering) {
            this.bufferingCount++;
            this.bufferingStartMs = nowMs;
        } else {
            if (this.bufferingStartMs != null) {
                this.bufferingDurationMs += RangesKt.coerceAtLeast(nowMs - this.bufferingStartMs, 0L);
            }
            this.bufferingStartMs = null;
        }
    }

    public final void reset() {
        this.buffering = false;
        this.bufferingStartMs = null;
        this.bufferingCount = 0L;
        this.bufferingDurationMs = 0L;
        this.totalFreezeCount = 0L;
        this.totalFreezeDurationMs = 0L;
        this.lastFreezeCount = null;
        this.lastFreezeDurationMs = null;
    }

    /**
     * Clearing only the baselines makes the next peer sample count from zero, adding its whole
     * cumulative value to the totals.
     */
    public final void resetLastValues() {
        this.lastFreezeCount = null;
        this.lastFreezeDurationMs = null;
    }

    public final RtcStatsSnapshot withUpdatedStats(
            RtcStatsSnapshot base,
            boolean isRoomJoined,
            DCVideoDecoderInfo decoderInfo,
            long nowMs
    ) {
        boolean usePeerStats = isRoomJoined;

        Long deltaCount;
        Long deltaDuration;

        if (usePeerStats) {

            deltaCount = this.deltaSince(
                    base.getDownlink().getFreezeCount(),
                    this.lastFreezeCount
            );

            deltaDuration = this.deltaSince(
                    base.getDownlink().getTotalFreezesDurationMs(),
                    this.lastFreezeDurationMs
            );

            // A missing counter keeps the old baseline, so a later sample is diffed against the
            // last known value.
            this.lastFreezeCount = base.getDownlink().getFreezeCount() != null
                    ? base.getDownlink().getFreezeCount()
                    : this.lastFreezeCount;

            this.lastFreezeDurationMs = base.getDownlink().getTotalFreezesDurationMs() != null
                    ? base.getDownlink().getTotalFreezesDurationMs()
                    : this.lastFreezeDurationMs;
        } else {

            Pair samples = this.drainLocalFreezes(nowMs);
            deltaCount = (Long) samples.component1();
            deltaDuration = (Long) samples.component2();
        }

        if (deltaCount != null) {
            this.totalFreezeCount += deltaCount;
        }

        if (deltaDuration != null) {
            this.totalFreezeDurationMs += deltaDuration;
        }

        // Loading is reported when the snapshot already says so, when freeze time grew in peer
        // mode, or while buffering in local mode.
        boolean isLoading =
                base.isLoading() ||
                        (usePeerStats
                                ? (deltaDuration != null && deltaDuration > 0L)
                                : this.buffering);

        DirectionStats currentDownlink = base.getDownlink();

        // Decoder name and hardware flag from decoderInfo take precedence; the snapshot's values
        // are kept where decoderInfo has none.
        String decoder =
                decoderInfo.getVideoDecoder() != null
                        ? decoderInfo.getVideoDecoder()
                        : base.getDownlink().getVideoDecoder();

        Boolean isHardwareDecode =
                decoderInfo.isHardwareDecode() != null
                        ? decoderInfo.isHardwareDecode()
                        : base.getDownlink().isHardwareDecode();

        // Every other downlink field is copied unchanged.
        DirectionStats copiedDownlink =
                currentDownlink.copy(
                        currentDownlink.getFps(), currentDownlink.getWidth(), currentDownlink.getHeight(),
                        currentDownlink.getVideoBitrateKbps(), currentDownlink.getAudioBitrateKbps(),
                        currentDownlink.getVideoCodec(), currentDownlink.getAudioCodec(), currentDownlink.getPacketLossRate(), currentDownlink.getFramesDecoded(), currentDownlink.getFramesEncoded(),
                        currentDownlink.getFreezeCount(), currentDownlink.getTotalFreezesDurationMs(), currentDownlink.getInterruptionCount(), currentDownlink.getTotalInterruptionDurationMs(), currentDownlink.getQualityLimitationReason(),
                        decoder,
                        isHardwareDecode,
                        currentDownlink.getPacketLossRatePct(), deltaCount, deltaDuration,
                        Long.valueOf(this.totalFreezeCount),
                        Long.valueOf(this.totalFreezeDurationMs),
                        decoderInfo,
                        currentDownlink.getAudioReceived(),
                        currentDownlink.getVideoReceived()
                );

        return base.copy(
                base.getTimestampNs(),
                base.getUplink(),
                copiedDownlink,
                base.getRttMs(),
                base.getExtras(),
                base.getTimestampMs(),
                isLoading
        );
    }
}
