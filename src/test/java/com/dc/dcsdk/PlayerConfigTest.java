/*
 * Checks which options PlayerConfig.applyOptions writes into an ijk player for each decode
 * strategy and for latency chasing. RecordingPlayer captures every long or String setOption call
 * into a map keyed by name, ignoring the category. A later write of the same name therefore
 * replaces an earlier one, and the assertions see only the final value.
 */
package com.dc.dcsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import app.stream.LatencyChasingOptions;
import app.stream.VideoDecodeStrategy;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tv.danmaku.ijk.media.player.IjkMediaPlayer;

/** The ijk options PlayerConfig sets for each decode strategy and latency-chasing setting. */
@RunWith(RobolectricTestRunner.class)
public class PlayerConfigTest {

    private static final class RecordingPlayer extends IjkMediaPlayer {
        final Map<String, Object> options = new HashMap<>();

        /**
         * Values are stored boxed as Long, so assertions compare against long literals such as 1L.
         * An int literal would never be equal.
         */
        @Override public void setOption(int category, String name, long value) { options.put(name, value); }

        @Override public void setOption(int category, String name, String value) { options.put(name, value); }
    }

    /**
     * Uses a fresh player for each call, so strategies applied one after another never share
     * entries.
     */
    private static Map<String, Object> apply(PlayerConfig config, VideoDecodeStrategy strategy) {
        RecordingPlayer player = new RecordingPlayer();
        config.applyOptions(player, strategy);
        return player.options;
    }

    @Test
    public void decodeStrategyPicksMediaCodecAndFallback() {
        PlayerConfig config = PlayerConfig.Companion.createDefault();
        // HARDWARE_ONLY turns mediacodec on with fallback off, sets a frame-rate value of 30, and
        // sets a buffer of 20 x 1024 x 1024 = 20971520 bytes.
        Map<String, Object> hardware = apply(config, VideoDecodeStrategy.HARDWARE_ONLY);
        assertEquals(1L, hardware.get("mediacodec"));
        assertEquals(1L, hardware.get("mediacodec-no-fallback"));
        assertEquals(30L, hardware.get("mediacodec-frame-rate"));
        assertEquals(20L * 1024 * 1024, hardware.get("max-buffer-size"));
        // AUTO keeps HEVC on mediacodec but allows fallback.
        Map<String, Object> auto = apply(config, VideoDecodeStrategy.AUTO);
        assertEquals(1L, auto.get("mediacodec-hevc"));
        assertEquals(0L, auto.get("mediacodec-no-fallback"));
        Map<String, Object> software = apply(config, VideoDecodeStrategy.SOFTWARE_ONLY);
        assertEquals(0L, software.get("mediacodec"));
        assertEquals(0L, software.get("mediacodec-hevc"));
        // This explicit argument list resolves to SOFTWARE_ONLY, the same strategy
        // createSoftwareOnly gives.
        assertEquals(VideoDecodeStrategy.SOFTWARE_ONLY,
                new PlayerConfig(false, false, 0, false, true, 30, 0, 0, true, false, 0L, 0L, 0, true,
                        new LatencyChasingOptions(), true, false, 0, 0L, "", null).getDecodeStrategy());
        assertEquals(VideoDecodeStrategy.SOFTWARE_ONLY, PlayerConfig.Companion.createSoftwareOnly().getDecodeStrategy());
    }

    @Test
    public void latencyChasingClampsThresholdAndTarget() {
        PlayerConfig config = new PlayerConfig(true, false, 0x32335652, false, true, 30, 0, 0, true, false,
                256 * 1024L, 50_000L, 1, true, new LatencyChasingOptions(300L, 600L, true, 500L, false),
                true, false, 0, 3000L, "", null);
        // From these arguments applyOptions writes a 500 ms chasing threshold, a 300 ms target and
        // a 10000 ms reload threshold. rw_timeout is ffmpeg's read/write timeout in microseconds,
        // so 15000000 is 15 s.
        Map<String, Object> options = apply(config, VideoDecodeStrategy.AUTO);
        assertEquals(1L, options.get("chasing-enabled"));
        assertEquals(500L, options.get("chasing-threshold-ms"));
        assertEquals(300L, options.get("chasing-target-ms"));
        assertEquals(10000L, options.get("chasing-reload-threshold-ms"));
        assertEquals(15_000_000L, options.get("rw_timeout"));
        // These two keys are left out entirely rather than written as zero or empty.
        assertFalse(options.containsKey("connect_timeout"));
        assertFalse(options.containsKey("selly_xor_key"));

        // With createSoftwareOnly, chasing is written as disabled, soundtouch as off, and no
        // target is written at all.
        Map<String, Object> off = apply(PlayerConfig.Companion.createSoftwareOnly(), VideoDecodeStrategy.AUTO);
        assertEquals(0L, off.get("chasing-enabled"));
        assertEquals(0L, off.get("soundtouch"));
        assertFalse(off.containsKey("chasing-target-ms"));
    }
}
