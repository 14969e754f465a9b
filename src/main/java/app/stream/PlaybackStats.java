package app.stream;

import rtc.RtcStatsModels.DirectionStats;
import rtc.RtcStatsModels.RtcStats;
import va.h_2;

/**
 * Tracks freezes, either from peer-connection counters or from local buffering transitions.
 */
public final class PlaybackStats {
    public boolean buffering = false;
    public Long bufferingStartMs = null;
    public long bufferingCount = 0L;
    public long bufferingDurationMs = 0L;
    public long totalFreezeCount = 0L;
    public long totalFreezeDurationMs = 0L;
    public Long lastFreezeCount = null;
    public Long lastFreezeDurationMs = null;

    // Returns the locally tracked buffering count and duration since the last call and resets them.
    public final h_2 drainLocalFreezes(long nowMs) {
        long durationMs = 0L;

        // While still buffering, the elapsed part is counted and the start moves to now. Started
        // at 1000 and drained at 1600, this counts 600 ms and restarts from 1600.
        if (this.bufferingStartMs != null) {
            durationMs = rb.j_2.d(nowMs - this.bufferingStartMs, 0L);
            this.bufferingStartMs = nowMs;
        }

        long count = this.bufferingCount;
        long dur = this.bufferingDurationMs + durationMs;

        this.bufferingCount = 0L;
        this.bufferingDurationMs = 0L;

        return va.n_2.a(count, dur);
    }

    // Difference of a cumulative counter to its last seen value; a counter that went backwards counts from zero.
    public final Long deltaSince(Long current, Long last) {
        if (current == null) return null;
        if (last == null) return rb.j_2.d(current, 0L);

        return current >= last
                ? current - last
                : rb.j_2.d(current, 0L);
    }

    public final void setBuffering(boolean isBuffering, long nowMs) {
        // Repeating the same state is ignored, so the count rises once per entry into buffering.
        if (this.buffering == isBuffering) return;

        this.buffering = isBuffering;

        if (isBuffering) {
            this.bufferingCount++;
            this.bufferingStartMs = nowMs;
        } else {
            if (this.bufferingStartMs != null) {
                this.bufferingDurationMs += rb.j_2.d(nowMs - this.bufferingStartMs, 0L);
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
     * Totals are kept, but the next peer sample is then counted in full, since there is no
     * baseline.
     */
    public final void resetLastValues() {
        this.lastFreezeCount = null;
        this.lastFreezeDurationMs = null;
    }

    public final RtcStats withUpdatedStats(
            RtcStats base,
            boolean isRoomJoined,
            VideoDecoderInfo decoderInfo,
            long nowMs
    ) {
        // Room joined: cumulative peer counters are diffed. Otherwise local buffering samples are
        // drained.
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

            // A missing reading keeps the old baseline, so a gap in stats does not reset the
            // delta.
            this.lastFreezeCount = base.getDownlink().getFreezeCount() != null
                    ? base.getDownlink().getFreezeCount()
                    : this.lastFreezeCount;

            this.lastFreezeDurationMs = base.getDownlink().getTotalFreezesDurationMs() != null
                    ? base.getDownlink().getTotalFreezesDurationMs()
                    : this.lastFreezeDurationMs;
        } else {

            h_2 samples = this.drainLocalFreezes(nowMs);
            deltaCount = (Long) samples.a();
            deltaDuration = (Long) samples.b();
        }

        if (deltaCount != null) {
            this.totalFreezeCount += deltaCount;
        }

        if (deltaDuration != null) {
            this.totalFreezeDurationMs += deltaDuration;
        }

        // Peer mode treats growth in freeze duration during this interval as loading; local mode
        // uses the current buffering state.
        boolean isLoading =
                base.isLoading() ||
                        (usePeerStats
                                ? (deltaDuration != null && deltaDuration > 0L)
                                : this.buffering);

        DirectionStats currentDownlink = base.getDownlink();

        // Decoder details from decoderInfo take precedence, and the base downlink is used when
        // they are null.
        String decoder =
                decoderInfo.getVideoDecoder() != null
                        ? decoderInfo.getVideoDecoder()
                        : base.getDownlink().getVideoDecoder();

        Boolean isHardwareDecode =
                decoderInfo.getIsHardwareDecode() != null
                        ? decoderInfo.getIsHardwareDecode()
                        : base.getDownlink().isHardwareDecode();

        DirectionStats copiedDownlink =
                DirectionStats.copy$default(
                        currentDownlink,
                        null, null, null,
                        0, 0,
                        null, null, null, null, null,
                        null, null, null, null, null,
                        decoder,
                        isHardwareDecode,
                        null, deltaCount, deltaDuration,
                        Long.valueOf(this.totalFreezeCount),
                        Long.valueOf(this.totalFreezeDurationMs),
                        decoderInfo,
                        163839,
                        null
                );

        return RtcStats.copy$default(
                base,
                0L,
                null,
                copiedDownlink,
                null,
                null,
                0L,
                isLoading,
                59,
                null
        );
    }
}
