/*
 * Polls an IjkMediaPlayer on a Handler and changes its playback speed to cut live latency, taken
 * as buffered media duration. Each run takes one sample, averages it over a ring buffer, and
 * reconnects if the average reaches the threshold outside the cooldown. Otherwise it picks a tier,
 * using hysteresis and a hold time, and ramps toward that tier's speed. start posts the first run
 * and each run reschedules itself; stop cancels it and restores normal speed. State lives in plain
 * fields without synchronization, and run executes on the handler's looper.
 */
package tv.danmaku.ijk.media.player;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.List;

import tv.danmaku.ijk.media.player.pragma.DebugLog;

public final class LatencyChasingController implements Runnable {
    private final Handler handler;
    /**
     * Held weakly so the controller does not keep the player alive; run ends the loop once it is
     * collected.
     */
    private final WeakReference<IjkMediaPlayer> playerRef;
    private LatencyChasingConfig config;
    private ReconnectCallback reconnectCallback;
    private boolean running;
    /**
     * Ring buffer of recent latency samples: windowIndex is the next slot to write, windowCount
     * the filled slots (at most window.length), and windowSum their total.
     */
    private long[] window;
    private int windowIndex;
    private int windowCount;
    private long windowSum;
    private int currentTierIndex;
    /**
     * The last speed set through ensureSpeed, used to skip redundant setSpeed calls and as the
     * ramp's starting point.
     */
    private float currentSpeed = 1.0f;
    private long lastSpeedChangeAt;
    /**
     * Long.MIN_VALUE means no reconnect has happened yet.
     */
    private long lastReconnectAt = Long.MIN_VALUE;
    private long lastRampAt;

    public interface ReconnectCallback {
        void onLatencyReconnect(IjkMediaPlayer player, long latencyMs);
    }

    public LatencyChasingController(IjkMediaPlayer player, LatencyChasingConfig config) {
        this(player, config, Looper.getMainLooper());
    }

    public LatencyChasingController(IjkMediaPlayer player, LatencyChasingConfig config, Looper looper) {
        this.playerRef = new WeakReference<>(player);
        this.handler = new Handler(looper);
        setConfig(config);
    }

    /**
     * A null config falls back to speedyDefaults. An empty tier list gets one 1.0x tier at the
     * reconnect threshold, added to the caller's own list, so tier lookups always find an entry.
     * All tracking state resets, cooldown included. The window keeps at least one slot, so the
     * modulo in addLatencySample never divides by zero.
     */
    public void setConfig(LatencyChasingConfig config) {
        if (config == null) {
            this.config = LatencyChasingConfig.speedyDefaults();
        } else {
            this.config = config;
        }
        if (this.config.tiers.isEmpty()) {
            this.config.tiers.add(new LatencyChasingConfig.Tier(Math.max(0L, this.config.reconnectThresholdMs), 1.0f));
        }
        this.window = new long[Math.max(1, this.config.smoothingWindow)];
        this.windowIndex = 0;
        this.windowCount = 0;
        this.windowSum = 0L;
        this.currentTierIndex = 0;
        this.currentSpeed = 1.0f;
        this.lastSpeedChangeAt = 0L;
        this.lastReconnectAt = Long.MIN_VALUE;
        this.lastRampAt = 0L;
    }

    public void setReconnectCallback(ReconnectCallback callback) {
        this.reconnectCallback = callback;
    }

    /**
     * The running flag keeps repeated calls from starting a second polling loop.
     */
    public void start() {
        if (this.running) {
            return;
        }
        this.running = true;
        this.handler.post(this);
    }

    public void stop() {
        this.running = false;
        this.handler.removeCallbacks(this);
        IjkMediaPlayer player = this.playerRef.get();
        if (player != null) {
            player.setSpeed(1.0f);
        }
    }

    @Override
    public void run() {
        if (!this.running) {
            return;
        }
        IjkMediaPlayer player = this.playerRef.get();
        // A lost player or a disabled config ends the loop without rescheduling; running is
        // cleared so start can resume it.
        if (player == null || !this.config.enabled) {
            if (player != null) {
                player.setSpeed(1.0f);
                this.currentSpeed = 1.0f;
            }
            this.running = false;
            return;
        }
        // While paused, polling continues without sampling or changing the speed.
        if (!player.isPlaying()) {
            scheduleNext();
        } else if (this.config.disableWhenBuffering && player.isBuffering()) {
            ensureSpeed(player, 1.0f);
            scheduleNext();
        } else if (this.config.disableBeforeFirstFrame && !player.hasFirstFrameRendered()) {
            ensureSpeed(player, 1.0f);
            scheduleNext();
        } else {
            long sample = measureLatencyMs(player);
            addLatencySample(sample);
            long avg = getLatencyAverage();
            long now = System.currentTimeMillis();
            // Long.MIN_VALUE marks "never reconnected"; subtracting it would overflow.
            if (avg >= this.config.reconnectThresholdMs && (this.lastReconnectAt == Long.MIN_VALUE || now - this.lastReconnectAt >= this.config.reconnectCooldownMs)) {
                // The tier and the sample window are reset so the old high samples cannot trigger
                // another reconnect straight away; with both defaults at 10000 ms, reconnects are
                // at least 10 s apart.
                this.lastReconnectAt = now;
                this.currentTierIndex = 0;
                clearWindow();
                if (this.config.resetSpeedOnReconnect) {
                    ensureSpeed(player, 1.0f);
                }
                triggerReconnect(player, avg);
                scheduleNext();
                return;
            }
            // Example with the default tiers: from tier 0, an average of 4500 ms targets tier 2,
            // since 4500 is above 4000 and not above 7000. It passes the upward check (4500 >=
            // 2000 + 300), so the target speed is 1.4.
            int targetTierIndex = getTierIndex(avg, this.config.tiers);
            int selectedTierIndex = resolveTierSwitch(targetTierIndex, avg, now);
            float targetSpeed = this.config.tiers.get(selectedTierIndex).speed;
            ensureSpeed(player, applyRamp(now, targetSpeed));
            // The tier is recorded even if the ramp has not yet reached its speed.
            this.currentTierIndex = selectedTierIndex;
            scheduleNext();
        }
    }

    private void scheduleNext() {
        // Polls at least every 100 ms, whatever sampleIntervalMs says.
        this.handler.postDelayed(this, Math.max(100L, this.config.sampleIntervalMs));
    }

    /**
     * Every real change, ramp steps included, restarts the minHoldMs timer that resolveTierSwitch
     * checks.
     */
    private void ensureSpeed(IjkMediaPlayer player, float speed) {
        if (Math.abs(speed - this.currentSpeed) < 1.0E-4f) {
            return;
        }
        player.setSpeed(speed);
        this.currentSpeed = speed;
        this.lastSpeedChangeAt = System.currentTimeMillis();
    }

    // Switches tiers only after the minimum hold time and once the latency clears the hysteresis margin.
    private int resolveTierSwitch(int targetTier, long latency, long now) {
        if (targetTier == this.currentTierIndex) {
            return this.currentTierIndex;
        }
        if (now - this.lastSpeedChangeAt < this.config.minHoldMs) {
            return this.currentTierIndex;
        }
        if (targetTier > this.currentTierIndex) {
            // Moving up needs the latency to pass the current tier's ceiling by the hysteresis;
            // from the 2000 ms tier with 300 ms that means at least 2300.
            if (latency >= this.config.tiers.get(this.currentTierIndex).maxLatencyMs + this.config.hysteresisMs) {
                return targetTier;
            }
            return this.currentTierIndex;
        }
        long prevMax = 0;
        if (this.currentTierIndex > 0) {
            prevMax = this.config.tiers.get(this.currentTierIndex - 1).maxLatencyMs;
        }
        // Moving down needs the latency to drop below the lower tier's ceiling by the hysteresis;
        // from the 7000 ms tier that means at most 4000 - 300 = 3700.
        if (latency <= prevMax - this.config.hysteresisMs) {
            return targetTier;
        }
        return this.currentTierIndex;
    }

    /**
     * Moves at most speedRampStep per speedRampIntervalMs and otherwise keeps the current speed.
     * From 1.0 toward 1.4 with step 0.1 it gives about 1.1, 1.2, 1.3, then snaps to the target
     * once within one step. With lastRampAt at 0, the first step is taken at once.
     */
    private float applyRamp(long now, float targetSpeed) {
        if (!this.config.speedRampEnabled) {
            return targetSpeed;
        }
        if (now - this.lastRampAt < this.config.speedRampIntervalMs) {
            return this.currentSpeed;
        }
        this.lastRampAt = now;
        float diff = targetSpeed - this.currentSpeed;
        if (Math.abs(diff) <= this.config.speedRampStep) {
            return targetSpeed;
        }
        if (targetSpeed > this.currentSpeed) {
            return this.currentSpeed + this.config.speedRampStep;
        }
        return this.currentSpeed - this.config.speedRampStep;
    }

    /**
     * A registered callback replaces the default reconnect entirely.
     */
    private void triggerReconnect(IjkMediaPlayer player, long latency) {
        ReconnectCallback callback = this.reconnectCallback;
        if (callback != null) {
            callback.onLatencyReconnect(player, latency);
        } else {
            defaultReconnect(player);
        }
    }

    /**
     * Reopens the same URL: reset, reapply the configured options, set the source, prepare, and
     * start if configured. A missing URL skips it. Errors are only logged, so polling goes on.
     */
    private void defaultReconnect(IjkMediaPlayer player) {
        String url = player.getDataSource();
        if (url == null || url.length() == 0) {
            return;
        }
        try {
            player.reset();
            this.config.applyPlayerOptions(player);
            player.setDataSource(url);
            player.prepareAsync();
            if (this.config.autoStartAfterReconnect) {
                player.start();
            }
        } catch (IllegalStateException e) {
            DebugLog.e("LatencyChasing", "reconnect IllegalStateException", e);
        } catch (IOException e) {
            DebugLog.e("LatencyChasing", "reconnect IOException", e);
        } catch (Exception e) {
            DebugLog.e("LatencyChasing", "reconnect error", e);
        }
    }

    /**
     * Returns the first tier whose ceiling is at least the latency, or the last tier when the
     * latency is above every ceiling.
     */
    private int getTierIndex(long latency, List<LatencyChasingConfig.Tier> tiers) {
        if (tiers == null || tiers.isEmpty()) {
            return 0;
        }
        for (int i = 0; i < tiers.size(); i++) {
            if (latency <= tiers.get(i).maxLatencyMs) {
                return i;
            }
        }
        return tiers.size() - 1;
    }

    // Ring buffer of the most recent samples with a running sum.
    private void addLatencySample(long latency) {
        if (this.windowCount < this.window.length) {
            this.windowCount++;
        } else {
            // When the buffer is full, the oldest sample is overwritten; with 5 slots, the 6th
            // sample replaces slot 0 and its value leaves the sum.
            this.windowSum -= this.window[this.windowIndex];
        }
        this.window[this.windowIndex] = latency;
        this.windowSum += latency;
        this.windowIndex = (this.windowIndex + 1) % this.window.length;
    }

    private long getLatencyAverage() {
        if (this.windowCount <= 0) {
            return 0;
        }
        // Integer average, so samples of 1000 and 1001 give 1000.
        return this.windowSum / this.windowCount;
    }

    private void clearWindow() {
        for (int i = 0; i < this.window.length; i++) {
            this.window[i] = 0;
        }
        this.windowIndex = 0;
        this.windowCount = 0;
        this.windowSum = 0L;
    }

    /**
     * Both caches positive gives the smaller one, for example video 1800 and audio 2500 give 1800.
     * If neither is positive the result is 0, which lands in the first tier.
     */
    private long measureLatencyMs(IjkMediaPlayer player) {
        long videoCache = player.getVideoCachedDuration();
        long audioCache = player.getAudioCachedDuration();
        if (videoCache > 0 && audioCache > 0) {
            return Math.min(videoCache, audioCache);
        }
        if (videoCache > 0) {
            return videoCache;
        }
        if (audioCache > 0) {
            return audioCache;
        }
        return 0L;
    }
}
