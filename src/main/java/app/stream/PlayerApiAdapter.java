/*
 * Implements PlayerApi over one RtmpPlayer given at construction and kept for the adapter's whole
 * life. Most methods forward arguments and results unchanged, so timing, threading and error
 * behaviour come from the player. Logic is added in three places: some entry points reject null
 * arguments before calling the player, swapSurface reads the current surface token before setting
 * the new surface, and seekTo derives the player's third seek argument from the second.
 */
package app.stream;

import android.view.Surface;

import app.rtc.stats.RtmpMediaEndpoint;

import com.dc.dcsdk.MediaSource;
import com.dc.dcsdk.RtmpPlayer;

import java.util.List;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

import lb.EventSink;
import lb.RenderListener;

public final class PlayerApiAdapter implements PlayerApi {

    /**
     * Final and set once, so every call on one adapter reaches the same player instance.
     */
    public final RtmpPlayer player;

    public PlayerApiAdapter(RtmpPlayer player) {
        // A null player fails at construction, so no method needs a null check on the field later.
        player.getClass();
        this.player = player;
    }

    @Override
    public void setOnPreparedCallback(Function0 function0) {
        // No null check here, unlike the start and buffering-start setters; a null callback
        // reaches the player as is.
        player.setOnPreparedCallback(function0);
    }

    @Override
    public void setDataSource(MediaSource mediaSource, boolean z) {
        // A null media source throws NullPointerException here, before the player sees it.
        mediaSource.getClass();
        player.setDataSource(mediaSource, z);
    }

    @Override
    public int getVideoWidth() {
        return player.getVideoWidth();
    }

    @Override
    public void setOnSeekCompleteCallback(Function0 function0) {
        player.setOnSeekCompleteCallback(function0);
    }

    @Override
    public int getVideoHeight() {
        return player.getVideoHeight();
    }

    @Override
    public void setPlaybackSpeed(float f) {
        // No range check is made here; any limit on the rate is left to the player or the caller.
        player.setPlaybackSpeed(f);
    }

    @Override
    public RtmpMediaEndpoint getState() {
        return player.getState();
    }

    @Override
    public void prepareAsync() {
        player.prepareAsync();
    }

    @Override
    public boolean isPrepared() {
        return player.isPrepared();
    }

    @Override
    public void setOnErrorListener(Function1 function1) {
        player.setOnErrorListener(function1);
    }

    @Override
    public void addRenderListener(RenderListener listener) {
        player.addRenderListener(listener);
    }

    @Override
    public void setTrackSelector(ErrorCallback errorCallback) {
        player.setTrackSelector(errorCallback);
    }

    @Override
    public void removeRenderListener(RenderListener listener) {
        player.removeRenderListener(listener);
    }

    @Override
    public List getTracks() {
        // The adapter makes no copy of the list, so callers get whatever collection the player
        // returns.
        return player.getTracks();
    }

    // Returns the token of the surface in use before the new one is set
    @Override
    public long swapSurface(Surface surface) {
        // A null surface is passed on unchecked, unlike bindSurface, which throws for null.
        long previousToken = player.getSurfaceToken();
        player.setSurface(surface);
        return previousToken;
    }

    @Override
    public void resume() {
        player.resume();
    }

    @Override
    public boolean isSeeking() {
        return player.isSeeking();
    }

    @Override
    public long getPosition() {
        return player.getPosition();
    }

    @Override
    public void setOnVideoSizeChangedListener(Function1 function1) {
        player.setOnVideoSizeChangedListener(function1);
    }

    @Override
    public boolean isLive() {
        return player.isLive();
    }

    @Override
    public boolean isMuted() {
        return player.isMuted();
    }

    @Override
    public void setOnInfoListener(Function1 function1) {
        player.setOnInfoListener(function1);
    }

    @Override
    public long bindSurface(Surface surface) {
        // Only bindSurface rejects null; a null surface can reach the player through setSurface or
        // swapSurface.
        surface.getClass();
        return player.bindSurface(surface);
    }

    @Override
    public void setOnStartListener(Function0 function0) {
        // The start listener must be non-null; passing null to clear it throws
        // NullPointerException here.
        function0.getClass();
        player.setOnStartListener(function0);
    }

    @Override
    public void setOnSeekListener(Function0 function0) {
        player.setOnSeekListener(function0);
    }

    @Override
    public void setOnProgressListener(Function2 function2) {
        player.setOnProgressListener(function2);
    }

    @Override
    public boolean isReady() {
        return player.isReady();
    }

    @Override
    public void setOnBufferingStartListener(Function0 function0) {
        // Same non-null rule as the start listener; the buffering-end setter has no such check.
        function0.getClass();
        player.setOnBufferingStartListener(function0);
    }

    @Override
    public void setOnBufferingEndListener(Function0 function0) {
        player.setOnBufferingEndListener(function0);
    }

    @Override
    public void setOnStopListener(Function0 function0) {
        player.setOnStopListener(function0);
    }

    @Override
    public void setOnTrackChangedListener(Function1 function1) {
        player.setOnTrackChangedListener(function1);
    }

    @Override
    public long getLatency() {
        return player.getLatency();
    }

    @Override
    public boolean isPositionCached(long j) {
        return player.isPositionCached(j);
    }

    @Override
    public Surface getSurface() {
        return player.getSurface();
    }

    @Override
    public void destroy() {
        // The adapter keeps its player reference after destroy, so later calls still go to the
        // same player.
        player.destroy();
    }

    @Override
    public boolean seekTo(long j, boolean z) {
        // The flag and its negation are both passed, so one of the player's two boolean seek
        // options is set and the other cleared: seekTo(5000, true) calls seekTo(5000, true,
        // false), and seekTo(5000, false) calls seekTo(5000, false, true).
        return player.seekTo(j, z, !z);
    }

    @Override
    public long getCachedBytes() {
        return player.getCachedBytes();
    }

    @Override
    public PlaybackRateResult applySpeed(float f) {
        // Forwards the rate untouched and returns the player's result object as it comes.
        return player.applySpeed(f);
    }

    @Override
    public void reset() {
        player.reset();
    }

    @Override
    public void setOnTimedTextListener(Function1 function1) {
        player.setOnTimedTextListener(function1);
    }

    @Override
    public RawVideoGeometry getPlaybackInfo() {
        return player.getPlaybackInfo();
    }

    @Override
    public int getBufferedPercentage() {
        return player.getBufferedPercentage();
    }

    @Override
    public long getCurrentPosition() {
        return player.getCurrentPosition();
    }

    @Override
    public long getDuration() {
        return player.getDuration();
    }

    @Override
    public DCVideoDecoderInfo getVideoInfo() {
        return player.getVideoInfo();
    }

    @Override
    public void setOnAudioChangedListener(Function1 function1) {
        player.setOnAudioChangedListener(function1);
    }

    @Override
    public boolean isStalled() {
        return player.isStalled();
    }

    @Override
    public void setOnBandwidthListener(Function2 function2) {
        player.setOnBandwidthListener(function2);
    }

    @Override
    public int getAudioSessionId() {
        return player.getAudioSessionId();
    }

    @Override
    public void setLooping(boolean z) {
        player.setLooping(z);
    }

    @Override
    public int getRotation() {
        return player.getRotation();
    }

    @Override
    public VideoDecodeStrategy getStreamStats() {
        return player.getStreamStats();
    }

    @Override
    public void setOnDrmListener(Function1 function1) {
        player.setOnDrmListener(function1);
    }

    @Override
    public long getStartTime() {
        return player.getStartTime();
    }

    @Override
    public void addErrorSink(RenderListener listener) {
        player.addErrorSink(listener);
    }

    @Override
    public int trySeek(long j, boolean z) {
        // Both arguments go through unchanged; unlike seekTo, no negated flag is added.
        return player.trySeek(j, z);
    }

    @Override
    public void setOnFrameListener(Function1 function1) {
        player.setOnFrameListener(function1);
    }

    @Override
    public void setPreloadWindow(long j, int i) {
        player.setPreloadWindow(j, i);
    }

    @Override
    public void setMuted(boolean z) {
        player.setMuted(z);
    }

    @Override
    public void setOnReleaseListener(Function0 function0) {
        player.setOnReleaseListener(function0);
    }

    @Override
    public void setOnSnapshotListener(Function1 function1) {
        player.setOnSnapshotListener(function1);
    }

    @Override
    public void pause() {
        player.pause();
    }

    @Override
    public void setOnLoadingListener(Function1 function1) {
        player.setOnLoadingListener(function1);
    }

    @Override
    public void setEventSink(EventSink sink) {
        player.setEventSink(sink);
    }

    @Override
    public void setOnRepeatListener(Function0 function0) {
        player.setOnRepeatListener(function0);
    }

    @Override
    public void setSurface(Surface surface) {
        // Plain replacement with no token read; swapSurface is the variant that returns the
        // previous token.
        player.setSurface(surface);
    }

    @Override
    public void start() {
        player.start();
    }

    @Override
    public void stop() {
        player.stop();
    }

    @Override
    public void setScalingEnabled(boolean z) {
        player.setScalingEnabled(z);
    }

    @Override
    public void setOnMetadataListener(Function1 function1) {
        player.setOnMetadataListener(function1);
    }

    @Override
    public void setOnCaptionListener(Function1 function1) {
        player.setOnCaptionListener(function1);
    }

    @Override
    public VodBackendFailureEvidence getDecoderInfo() {
        return player.getDecoderInfo();
    }

    @Override
    public void setOnCodecListener(Function1 function1) {
        player.setOnCodecListener(function1);
    }

    @Override
    public void setOnVideoFrameListener(Function1 function1) {
        player.setOnVideoFrameListener(function1);
    }

    @Override
    public Long getLastUpdateTime() {
        // The boxed value is returned as is, so a null from the player reaches the caller.
        return player.getLastUpdateTime();
    }
}
