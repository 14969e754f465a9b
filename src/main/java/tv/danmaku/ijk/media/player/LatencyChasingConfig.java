/*
 * Holds the settings that LatencyChasingController reads: sampling and smoothing, tier hysteresis
 * and hold time, reconnect threshold and cooldown, speed ramping, a list of latency tiers with
 * their speeds, and player options. All fields are public and set directly. speedyDefaults fills
 * in the tiers and options, and applyPlayerOptions writes the options to a player.
 */
package tv.danmaku.ijk.media.player;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class LatencyChasingConfig {
    public boolean enabled = true;
    public long sampleIntervalMs = 300;
    public int smoothingWindow = 5;
    public long hysteresisMs = 300;
    public long minHoldMs = 1200;
    public boolean disableWhenBuffering = true;
    public boolean disableBeforeFirstFrame = true;
    public long reconnectThresholdMs = 10000;
    public long reconnectCooldownMs = 10000;
    public boolean resetSpeedOnReconnect = true;
    public boolean autoStartAfterReconnect = true;
    public boolean speedRampEnabled = true;
    public float speedRampStep = 0.1f;
    public long speedRampIntervalMs = 300;
    /**
     * The controller picks the first tier whose maxLatencyMs is at least the averaged latency, and
     * the last tier for anything higher, so list order decides the outcome.
     */
    public final List<Tier> tiers = new ArrayList<>();
    /**
     * Insertion-ordered maps, so options are applied in the order they were added.
     */
    public final Map<String, Long> playerOptionsLong = new LinkedHashMap<>();
    public final Map<String, String> playerOptionsString = new LinkedHashMap<>();

    public static final class Tier {
        public final long maxLatencyMs;
        public final float speed;

        public Tier(long maxLatencyMs, float speed) {
            this.maxLatencyMs = maxLatencyMs;
            this.speed = speed;
        }
    }

    /**
     * With these tiers, an averaged latency of 3000 ms falls in the 4000 tier and plays at 1.2x.
     * An average of 10000 ms or more reaches reconnectThresholdMs, so the controller reconnects
     * before it picks a tier.
     */
    public static LatencyChasingConfig speedyDefaults() {
        LatencyChasingConfig config = new LatencyChasingConfig();
        config.tiers.add(new Tier(2000, 1.0f));
        config.tiers.add(new Tier(4000, 1.2f));
        config.tiers.add(new Tier(7000, 1.4f));
        config.tiers.add(new Tier(10000, 2.0f));
        config.playerOptionsLong.put("start-on-prepared", 1L);
        config.playerOptionsLong.put("packet-buffering", 1L);
        config.playerOptionsLong.put("infbuf", 0L);
        config.playerOptionsLong.put("framedrop", 1L);
        config.playerOptionsLong.put("max-fps", 31L);
        config.playerOptionsLong.put("min-frames", 2L);
        config.playerOptionsLong.put("max-buffer-size", 2097152L);
        config.playerOptionsLong.put("first-high-water-mark-ms", 200L);
        config.playerOptionsLong.put("next-high-water-mark-ms", 1000L);
        config.playerOptionsLong.put("last-high-water-mark-ms", 3000L);
        config.playerOptionsLong.put("soundtouch", 1L);
        return config;
    }

    /**
     * Long options are set before string options under the same category 4, so a key present in
     * both maps ends with its string value. A null player is ignored.
     */
    public void applyPlayerOptions(IjkMediaPlayer player) {
        if (player == null) {
            return;
        }
        for (Map.Entry<String, Long> entry : playerOptionsLong.entrySet()) {
            player.setOption(4, entry.getKey(), entry.getValue().longValue());
        }
        for (Map.Entry<String, String> entry : playerOptionsString.entrySet()) {
            player.setOption(4, entry.getKey(), entry.getValue());
        }
    }
}
