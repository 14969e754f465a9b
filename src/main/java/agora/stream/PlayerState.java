/*
 * A mutable record of one player slot's state: stream and session settings, playback counters,
 * Android views and layout params, the engine and player references, and helper objects. Every
 * field is public and also has plain accessors, so reads and writes through either path hit the
 * same storage. No setter checks its argument or triggers other work; callers must keep related
 * fields consistent themselves. reset() restores only a small subset of fields, and all other
 * values, views and references survive it.
 */
package agora.stream;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.view.TextureView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.example.flutter_plugin_player.AudioHelper;
import com.example.flutter_plugin_player.Utils;

import io.agora.rtc2.RtcEngine;
import io.flutter.plugin.common.MethodChannel;

public class PlayerState {
    /**
     * Holds the fully qualified class name, "agora.stream.PlayerState", for use as a tag or key.
     */
    public static final String CLASS_NAME = PlayerState.class.getName();
    /**
     * Static, so one value is shared by every PlayerState instance rather than stored per slot.
     */
    public static boolean enabled = true;
    public int index = 0;
    /**
     * ready, active, autoReconnect and keepAlive start true; the other boolean flags start false
     * and the numeric fields start at 0 until a setter runs.
     */
    public boolean ready = true;
    public boolean active = true;
    public int cacheSize;
    public boolean autoReconnect = true;
    public boolean keepAlive = true;
    public boolean recording = false;
    /**
     * Shares its name with the hasError() accessor below, which Java allows because fields and
     * methods live in separate namespaces.
     */
    public boolean hasError = false;
    public String streamUrl;
    /**
     * Null until reset() or setMainHandler() runs, so code that posts to it before either call
     * gets a NullPointerException.
     */
    public Handler mainHandler;
    public View rootView;
    public TextView label;
    public ImageView thumbnail;
    public ImageView coverImage;
    /**
     * Only references are kept here; this class neither copies nor recycles these bitmaps, so
     * whoever replaces a frame decides what happens to the old one.
     */
    public Bitmap previousFrame;
    public Bitmap currentFrame;
    public TextView statusText;
    public FrameLayout localContainer;
    public TextureView localTextureView;
    public FrameLayout remoteContainer;
    public TextureView remoteTextureView;
    /**
     * Stored separately from the containers, so changing these params has no effect on layout
     * until the caller applies them to a view.
     */
    public FrameLayout.LayoutParams localLayoutParams;
    public FrameLayout.LayoutParams remoteLayoutParams;
    public FrameLayout overlayContainer;
    public int smallWidth;
    public int smallHeight;
    public String sourceUrl;
    public String streamName;
    public int qualityLevel;
    public int width;
    public int height;
    public int bitrate;
    public int fps;
    public int sampleRate;
    public int audioChannels;
    public int bufferSize;
    public int retryCount;
    public int retryDelay;
    public int bufferTime;
    public int paddingTop;
    public int displayWidth;
    public int offset;
    public int renderTime;
    public int frameRate;
    public int skipCount;
    public int droppedFrames;
    public int frameCount;
    public int sequence;
    public int playbackPosition;
    public int zoomLevel;
    public int rotation;
    public int videoWidth;
    public int videoHeight;
    public String cacheKey;
    public String errorCode;
    public String errorMessage;
    public int statusCode;

    public MethodChannel channel;
    /**
     * Each helper is built eagerly when the state object is created, so every slot owns its own
     * instances; the getters hand back those same objects, and there are no setters for them, only
     * the public fields.
     */
    public AudioHelper audioHelper = new AudioHelper();
    public BroadcastController eventHelper = new BroadcastController();
    public VideoLayoutController callbackHelper = new VideoLayoutController();
    public Utils utils = new Utils();
    public RtmpPushManager statsHelper = new RtmpPushManager();
    public int networkDelay;
    public int pendingCount;
    public int volumeLevel;
    public boolean muted;
    public boolean paused;
    public int lastPosition;
    public int seekPosition;

    /**
     * Stays null until setRtcEngine() is called; this class never creates, joins or releases the
     * engine.
     */
    public RtcEngine rtcEngine;
    public RtmpPlayer player;
    /**
     * A bare int with no constants in this class, so its values mean only what the callers assign.
     */
    public int playerState;

    public String appId;
    public String channelName;
    public String token;
    public String userId;
    public String nickname;
    public String sessionId;

    /**
     * Sets only the session id, volume, last and seek positions, stream URL and main handler;
     * views, engine, player, error state and counters keep their values.
     */
    public void reset() {
        // Empty strings rather than null, so string methods called on these fields after reset do
        // not throw.
        setSessionId("");
        setVolumeLevel(0);
        setLastPosition(0);
        setSeekPosition(0);
        setStreamUrl("");
        // A fresh Handler is created on every call; messages already posted through the old one
        // still run, because both share the main looper's queue.
        setMainHandler(new Handler(Looper.getMainLooper()));

    }
    public FrameLayout getRemoteContainer() {
        return remoteContainer;
    }

    public void setErrorMessage(String msg) {
        errorMessage = msg;
    }

    public void setSmallWidth(int i) {
        smallWidth = i;
    }

    public MethodChannel getChannel() {
        return channel;
    }

    public void setErrorCode(String code) {
        errorCode = code;
    }

    public void setSmallHeight(int i) {
        smallHeight = i;
    }

    public int getPlayerState() {
        return playerState;
    }

    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    public void setCacheKey(String str) {
        cacheKey = str;
    }

    public ImageView getCoverImage() {
        return coverImage;
    }

    public void setToken(String str) {
        token = str;
    }

    public void setSourceUrl(String str) {
        sourceUrl = str;
    }

    public TextView getStatusText() {
        return statusText;
    }

    public void setFrameRate(int i) {
        frameRate = i;
    }

    public void setBufferTime(int i) {
        bufferTime = i;
    }

    public FrameLayout.LayoutParams getLocalLayoutParams() {
        return localLayoutParams;
    }

    public void setAppId(String str) {
        appId = str;
    }

    public void setFps(int i) {
        fps = i;
    }

    public TextureView getLocalTextureView() {
        return localTextureView;
    }

    public void setZoomLevel(int i) {
        zoomLevel = i;
    }

    public void setUserId(String str) {
        userId = str;
    }

    public FrameLayout getLocalContainer() {
        return localContainer;
    }

    public void setOffset(int i) {
        offset = i;
    }

    public void setVideoHeight(int i) {
        videoHeight = i;
    }

    public int getPlaybackPosition() {
        return playbackPosition;
    }

    public void setMainHandler(Handler handler) {
        mainHandler = handler;
    }

    public void setChannelName(String str) {
        channelName = str;
    }

    public int getNetworkDelay() {
        return networkDelay;
    }

    public void setRetryCount(int i) {
        retryCount = i;
    }

    public void setAudioChannels(int i) {
        audioChannels = i;
    }

    public int getCacheSize() {
        return cacheSize;
    }

    /**
     * Unboxes the argument, so passing a null Boolean throws a NullPointerException instead of
     * storing a default.
     */
    public void setKeepAlive(Boolean bool) {
        keepAlive = bool.booleanValue();
    }

    public void setNickname(String str) {
        nickname = str;
    }

    public int getSeekPosition() {
        return seekPosition;
    }

    public void setVolumeLevel(int i) {
        volumeLevel = i;
    }

    public void setSampleRate(int i) {
        sampleRate = i;
    }

    public int getPendingCount() {
        return pendingCount;
    }

    /**
     * Same unboxing as setKeepAlive: a null argument throws a NullPointerException.
     */
    public void setAutoReconnect(Boolean bool) {
        autoReconnect = bool.booleanValue();
    }

    public void setBitrate(int i) {
        bitrate = i;
    }

    public int getRenderTime() {
        return renderTime;
    }

    public void setBufferSize(int i) {
        bufferSize = i;
    }

    public void setActive(boolean z) {
        active = z;
    }

    public int getDroppedFrames() {
        return droppedFrames;
    }

    public void setHasError(boolean z) {
        hasError = z;
    }

    public void setOverlayContainer(FrameLayout frameLayout) {
        overlayContainer = frameLayout;
    }

    public RtcEngine getRtcEngine() {
        return rtcEngine;
    }

    public void setPaused(boolean z) {
        paused = z;
    }

    public void setCurrentFrame(Bitmap bitmap) {
        currentFrame = bitmap;
    }

    public View getRootView() {
        return rootView;
    }

    public void setIndex(int i) {
        index = i;
    }

    public void setPreviousFrame(Bitmap bitmap) {
        previousFrame = bitmap;
    }

    public int getHeight() {
        return height;
    }

    public void setDisplayWidth(int i) {
        displayWidth = i;
    }

    public void setMuted(boolean z) {
        muted = z;
    }

    public int getWidth() {
        return width;
    }

    public void setPaddingTop(int i) {
        paddingTop = i;
    }

    public void setRotation(int i) {
        rotation = i;
    }

    public String getStreamName() {
        return streamName;
    }

    public void setRetryDelay(int i) {
        retryDelay = i;
    }

    public void setVideoWidth(int i) {
        videoWidth = i;
    }

    public RtmpPlayer getPlayer() {
        return player;
    }

    public void setQualityLevel(int i) {
        qualityLevel = i;
    }

    public int getFrameCount() {
        return frameCount;
    }

    public void setLastPosition(int i) {
        lastPosition = i;
    }

    public int getSequence() {
        return sequence;
    }

    public void setSkipCount(int i) {
        skipCount = i;
    }

    public int getSmallWidth() {
        return smallWidth;
    }

    public void setThumbnail(ImageView imageView) {
        thumbnail = imageView;
    }

    public int getSmallHeight() {
        return smallHeight;
    }

    public void setLabel(TextView textView) {
        label = textView;
    }

    public String getCacheKey() {
        return cacheKey;
    }

    public void setRemoteLayoutParams(FrameLayout.LayoutParams layoutParams) {
        remoteLayoutParams = layoutParams;
    }

    public String getSessionId() {
        return sessionId;
    }

    public String getSourceUrl() {
        return sourceUrl;
    }

    public void setRemoteTextureView(TextureView textureView) {
        remoteTextureView = textureView;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public int getBufferTime() {
        return bufferTime;
    }

    public void setRemoteContainer(FrameLayout frameLayout) {
        remoteContainer = frameLayout;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public int getFps() {
        return fps;
    }

    /**
     * Writes the static field, so calling this on any one instance changes what isEnabled()
     * returns on all of them.
     */
    public void setEnabled(boolean z) {
        enabled = z;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getUserId() {
        return userId;
    }

    /**
     * Only stores the channel; nothing here registers a handler on it or sends messages.
     */
    public void setChannel(MethodChannel methodChannel) {
        channel = methodChannel;
    }

    public String getToken() {
        return token;
    }

    public int getVideoHeight() {
        return videoHeight;
    }

    public void setPlayerState(int i) {
        playerState = i;
    }

    public int getFrameRate() {
        return frameRate;
    }

    public String getChannelName() {
        return channelName;
    }

    public void setCoverImage(ImageView imageView) {
        coverImage = imageView;
    }

    public String getAppId() {
        return appId;
    }

    public int getAudioChannels() {
        return audioChannels;
    }

    public void setStatusText(TextView textView) {
        statusText = textView;
    }

    public int getZoomLevel() {
        return zoomLevel;
    }

    public String getNickname() {
        return nickname;
    }

    public void setLocalLayoutParams(FrameLayout.LayoutParams layoutParams) {
        localLayoutParams = layoutParams;
    }

    public int getOffset() {
        return offset;
    }

    public int getSampleRate() {
        return sampleRate;
    }

    public void setLocalTextureView(TextureView textureView) {
        localTextureView = textureView;
    }

    public Handler getMainHandler() {
        return mainHandler;
    }

    /**
     * Returns the instance created at construction, so changes made through it are seen by every
     * caller of this getter.
     */
    public Utils getUtils() {
        return utils;
    }

    public void setLocalContainer(FrameLayout frameLayout) {
        localContainer = frameLayout;
    }

    public int getRetryCount() {
        return retryCount;
    }

    public AudioHelper getAudioHelper() {
        return audioHelper;
    }

    public void setReady(boolean z) {
        ready = z;
    }

    public int getVolumeLevel() {
        return volumeLevel;
    }

    public RtmpPushManager getStatsHelper() {
        return statsHelper;
    }

    public void setPlaybackPosition(int i) {
        playbackPosition = i;
    }

    /**
     * Autoboxes the primitive field, so the result is never null even though the return type is
     * Boolean.
     */
    public Boolean getAutoReconnect() {
        return autoReconnect;
    }

    public BroadcastController getEventHelper() {
        return eventHelper;
    }

    public void setNetworkDelay(int i) {
        networkDelay = i;
    }

    public int getBufferSize() {
        return bufferSize;
    }

    public VideoLayoutController getCallbackHelper() {
        return callbackHelper;
    }

    public void setCacheSize(int i) {
        cacheSize = i;
    }

    public boolean isPaused() {
        return paused;
    }

    public FrameLayout getOverlayContainer() {
        return overlayContainer;
    }

    public void setSeekPosition(int i) {
        seekPosition = i;
    }

    public int getIndex() {
        return index;
    }

    public Bitmap getCurrentFrame() {
        return currentFrame;
    }

    public void setPendingCount(int i) {
        pendingCount = i;
    }

    public int getDisplayWidth() {
        return displayWidth;
    }

    public Bitmap getPreviousFrame() {
        return previousFrame;
    }

    public void setRenderTime(int i) {
        renderTime = i;
    }

    public int getPaddingTop() {
        return paddingTop;
    }

    public boolean isMuted() {
        return muted;
    }

    public void setDroppedFrames(int i) {
        droppedFrames = i;
    }

    public int getRetryDelay() {
        return retryDelay;
    }

    public int getRotation() {
        return rotation;
    }

    /**
     * Stores the reference only; calling this does not stop or destroy any engine previously held.
     */
    public void setRtcEngine(RtcEngine rtcEngine) {
        this.rtcEngine = rtcEngine;
    }

    public int getQualityLevel() {
        return qualityLevel;
    }

    public int getLastPosition() {
        return lastPosition;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setHeight(int i) {
        height = i;
    }

    public int getSkipCount() {
        return skipCount;
    }

    public void setWidth(int i) {
        width = i;
    }

    /**
     * Reads the flag set by setHasError(); nothing in this class sets it on its own, so it stays
     * true until a caller clears it.
     */
    public boolean hasError() {
        return hasError;
    }

    public ImageView getThumbnail() {
        return thumbnail;
    }

    public boolean isReady() {
        return ready;
    }

    public void setStreamName(String str) {
        streamName = str;
    }

    public TextView getLabel() {
        return label;
    }

    public boolean isActive() {
        return active;
    }

    /**
     * Stores the reference only; the previous player is not stopped or released here, and no view
     * is bound.
     */
    public void setPlayer(RtmpPlayer p) {
        player = p;
    }

    public FrameLayout.LayoutParams getRemoteLayoutParams() {
        return remoteLayoutParams;
    }

    public void setStreamUrl(String str) {
        streamUrl = str;
    }

    public void setFrameCount(int i) {
        frameCount = i;
    }

    public TextureView getRemoteTextureView() {
        return remoteTextureView;
    }

    public void setSessionId(String str) {
        sessionId = str;
    }

    public void setSequence(int i) {
        sequence = i;
    }
}
