/*
 * Player control surface that callers program against. It covers data source and surface setup,
 * the prepare, start, pause, resume and stop lifecycle, seeking, speed, mute and looping, and
 * queries for position, duration, video size, buffering, latency and decoder details. Event
 * listeners are registered as Kotlin function objects, whose argument types this interface leaves
 * open. PlayerFactory returns instances of it, and PlayerApiAdapter implements it by forwarding
 * calls to an RtmpPlayer.
 */
package app.stream;

import android.view.Surface;

import app.rtc.stats.RtmpMediaEndpoint;

import com.dc.dcsdk.MediaSource;

import java.util.List;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

import lb.EventSink;
import lb.RenderListener;

public interface PlayerApi {
    /**
     * Returns a result object for the speed change, whereas setPlaybackSpeed returns nothing.
     */
    PlaybackRateResult applySpeed(float f);

    void reset();

    void setOnTimedTextListener(Function1 function1);

    RawVideoGeometry getPlaybackInfo();

    int getBufferedPercentage();

    long getCurrentPosition();

    long getDuration();

    DCVideoDecoderInfo getVideoInfo();

    void setOnAudioChangedListener(Function1 function1);

    boolean isStalled();

    void setOnBandwidthListener(Function2 function2);

    int getAudioSessionId();

    void setLooping(boolean z);

    int getRotation();

    VideoDecodeStrategy getStreamStats();

    void setOnDrmListener(Function1 function1);

    long getStartTime();

    void addErrorSink(RenderListener listener);

    /**
     * Returns an int, while seekTo returns a boolean; the two take the same argument types.
     */
    int trySeek(long j, boolean z);

    void setOnFrameListener(Function1 function1);

    void setPreloadWindow(long j, int i);

    void setMuted(boolean z);

    void setOnReleaseListener(Function0 function0);

    void setOnSnapshotListener(Function1 function1);

    void setOnLoadingListener(Function1 function1);

    void setEventSink(EventSink sink);

    void setOnRepeatListener(Function0 function0);

    void setScalingEnabled(boolean z);

    void setOnMetadataListener(Function1 function1);

    void setOnCaptionListener(Function1 function1);

    void pause();

    VodBackendFailureEvidence getDecoderInfo();

    void setOnCodecListener(Function1 function1);

    void setOnVideoFrameListener(Function1 function1);

    void setSurface(Surface surface);

    void start();

    void stop();

    /**
     * Boxed return type, so an implementation can return null.
     */
    Long getLastUpdateTime();

    void setOnPreparedCallback(Function0 function0);

    void setDataSource(MediaSource mediaSource, boolean z);

    int getVideoWidth();

    void setOnSeekCompleteCallback(Function0 function0);

    int getVideoHeight();

    void setPlaybackSpeed(float f);

    RtmpMediaEndpoint getState();

    void prepareAsync();

    boolean isPrepared();

    void setOnErrorListener(Function1 function1);

    void addRenderListener(RenderListener listener);

    void setTrackSelector(ErrorCallback errorCallback);

    void removeRenderListener(RenderListener listener);

    List getTracks();

    /**
     * Returns a long, unlike setSurface, so callers can keep a token while replacing the surface.
     */
    long swapSurface(Surface surface);

    void resume();

    boolean isSeeking();

    long getPosition();

    void setOnVideoSizeChangedListener(Function1 function1);

    boolean isLive();

    boolean isMuted();

    void setOnInfoListener(Function1 function1);

    long bindSurface(Surface surface);

    void setOnStartListener(Function0 function0);

    void setOnSeekListener(Function0 function0);

    void setOnProgressListener(Function2 function2);

    boolean isReady();

    void setOnBufferingStartListener(Function0 function0);

    void setOnBufferingEndListener(Function0 function0);

    void setOnStopListener(Function0 function0);

    void setOnTrackChangedListener(Function1 function1);

    long getLatency();

    boolean isPositionCached(long j);

    Surface getSurface();

    void destroy();

    boolean seekTo(long j, boolean z);

    long getCachedBytes();
}
