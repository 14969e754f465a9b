/*
 * Drives an RtcEngine held by a shared PlayerState from Flutter method calls. Each entry point
 * copies call arguments into PlayerState setters, then sets up the encoder, preview, local canvas,
 * cross-channel media relay, and either a channel join or a direct CDN push. Every method reads
 * through the context field, so setContext must run before any other call. joinChannelRelay stores
 * the relay values that startChannelRelay reads back. scheduleRelayStart keeps its runnable in
 * delayedTask, so stopChannelRelay can cancel it before it restores a 15 fps portrait preview.
 */
package agora.stream;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.util.Log;

import io.agora.rtc2.ChannelMediaOptions;
import io.agora.rtc2.Constants;
import io.agora.rtc2.DirectCdnStreamingError;
import io.agora.rtc2.DirectCdnStreamingMediaOptions;
import io.agora.rtc2.DirectCdnStreamingState;
import io.agora.rtc2.DirectCdnStreamingStats;
import io.agora.rtc2.IDirectCdnStreamingEventHandler;
import io.agora.rtc2.RtcEngine;
import io.agora.rtc2.video.ChannelMediaInfo;
import io.agora.rtc2.video.ChannelMediaRelayConfiguration;
import io.agora.rtc2.video.VideoCanvas;
import io.agora.rtc2.video.VideoEncoderConfiguration;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;
import java.util.Map;

/**
 * Also registered as a SensorEventListener, but both sensor callbacks have empty bodies, so sensor
 * events have no effect here.
 */
public class BroadcastController implements SensorEventListener {
    /**
     * Pending relay start posted by scheduleRelayStart, kept so stopChannelRelay can remove it
     * from the main handler. Each schedule replaces it, so only the most recent post can be
     * cancelled.
     */
    public Runnable delayedTask;
    /**
     * The tag is the PlaybackHost class name, which all three classes here use as their tag.
     */
    public static final String logTag = PlaybackHost.class.getName();
    /**
     * Null until setContext is called, and every method dereferences it.
     */
    public PlayerState context;

    /**
     * Passed to startDirectCdnStreaming in startPush. Both callbacks are empty, so CDN state
     * changes and stats are not acted on.
     */
    public final IDirectCdnStreamingEventHandler cdnStreamingHandler = new IDirectCdnStreamingEventHandler() {
        @Override public void onDirectCdnStreamingStateChanged(DirectCdnStreamingState state,
                                                               DirectCdnStreamingError error,
                                                               String message) {
        }

        @Override public void onDirectCdnStreamingStats(DirectCdnStreamingStats stats) {

        }
    };

    /**
     * Expects a Map whose enable is a Boolean and whose volume is an Integer; a missing key or
     * other type throws on cast or unboxing. The volume is sent only when monitoring is turned on,
     * so turning it off sends no volume.
     */
    public void setInEarMonitoring(MethodCall call) {
        Log.i(logTag, "---- enableInEarMonitoring ----");
        final Map<String, Object> arguments = (Map) call.arguments;
        final boolean on = (boolean) arguments.get("enable");
        final int volume = (int) arguments.get("volume");
        // Enables in-ear monitoring.
        context.getRtcEngine().enableInEarMonitoring(on);
        if (on) {
            context.getRtcEngine().setInEarMonitoringVolume(volume);
        }
    }

    @Override public void onSensorChanged(SensorEvent event) {

    }

    @Override public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    /**
     * Empty hook that setupLocalPreview calls before it configures the encoder.
     */
    public void prepareEngine() {

    }

    /**
     * The source comes from getCacheKey, getSourceUrl and getBufferTime. The destination is
     * keyed by the getErrorMessage value. Returns the engine's result code unchanged.
     */
    public int startChannelRelay() {
        // The source info uses values that joinChannelRelay stored: getCacheKey holds
        // srcChannelId, getSourceUrl holds srcToken and getBufferTime holds srcUid.
        ChannelMediaRelayConfiguration configuration = new ChannelMediaRelayConfiguration();
        ChannelMediaInfo srcChannelInfo = new ChannelMediaInfo(context.getCacheKey(),
            context.getSourceUrl(),
            context.getBufferTime());
        configuration.setSrcChannelInfo(srcChannelInfo);
        // joinChannelRelay also filled these: getErrorMessage holds desChannelId, getErrorCode
        // holds desToken and getStatusCode holds desUid.
        ChannelMediaInfo info = new ChannelMediaInfo(context.getErrorMessage(),
            context.getErrorCode(),
            context.getStatusCode());
        configuration.setDestChannelInfo(context.getErrorMessage(), info);
        // 启动跨频道媒体流转发
        return context.getRtcEngine()
            .startChannelMediaRelay(configuration);
    }

    /**
     * Stops the relay and cancels any pending scheduled start. It then resets the encoder to
     * getSequence by getFrameCount at 15 fps, fixed portrait with no mirror argument, restarts the
     * preview and rebuilds the video view. Only the stopChannelMediaRelay code is returned; the
     * results of the later calls are ignored.
     */
    public final int stopChannelRelay() {
        int ret = context.getRtcEngine().stopChannelMediaRelay();
        // Without this, a start that was posted but has not yet run would begin the relay again
        // after it was stopped.
        if (delayedTask != null) {
            context.getMainHandler().removeCallbacks(delayedTask);
        }
        context.getRtcEngine()
            .setVideoEncoderConfiguration(new VideoEncoderConfiguration(
                new VideoEncoderConfiguration.VideoDimensions(context.getSequence(), context.getFrameCount()),
                context.getUtils().toFrameRate(15),
                0,
                VideoEncoderConfiguration.ORIENTATION_MODE.ORIENTATION_MODE_FIXED_PORTRAIT));
        context.getRtcEngine().startPreview();
        context.getUtils().setupVideoView(false, 0);
        // Sets back to 0 the volume level that startPk sets to 1.
        context.setVolumeLevel(0);
        return ret;
    }

    /**
     * Posts startChannelRelay to the main handler with a 1 ms delay, so the relay starts on the
     * main thread after the current message. Its result code is discarded.
     */
    public void scheduleRelayStart() {
        delayedTask = new Runnable() {
            @Override public void run() {
                startChannelRelay();
            }
        };
        context.getMainHandler().postDelayed(delayedTask, 1);
    }

    /**
     * Arguments must be a HashMap. srcToken, srcChannelId, desToken and desChannelId are Strings,
     * and srcUid and desUid are Integers. They are stored before the relay starts at once, because
     * startChannelRelay reads them back from the context.
     */
    public void joinChannelRelay(MethodCall call, MethodChannel.Result result) {
        Log.i(logTag, "---- joinChannelMediaRelay ----");
        context.getAudioHelper().reset();
        HashMap<String, Object> arguments = (HashMap<String, Object>) call.arguments;
        context.setSourceUrl((String)arguments.get("srcToken"));
            context.setCacheKey((String)arguments.get("srcChannelId"));
            context.setBufferTime((Integer)arguments.get("srcUid"));
        context.setErrorCode((String)arguments.get("desToken"));
            context.setErrorMessage((String)arguments.get("desChannelId"));
            context.setStatusCode((Integer)arguments.get("desUid"));
        // srcHeight is read only when srcWidth is present, and then it must be present too. Both
        // are dp values converted with dpToPx.
        if(arguments.get("srcWidth") != null) {
            // srcWidth is stored through setAudioChannels and srcHeight through setFps, the same
            // setters startPk uses for its converted width and height.
            context.setAudioChannels(context.getUtils().dpToPx(((Double)arguments.get("srcWidth")).intValue()));
            context.setFps(context.getUtils().dpToPx(((Double)arguments.get("srcHeight")).intValue()));

        }
        // The int code goes straight to result.success, so Flutter receives engine failures as
        // numbers rather than as errors.
        result.success(startChannelRelay());
    }

    /**
     * After the audio helper reset, Flutter receives the relay-stop code from stopChannelRelay.
     */
    public void stopChannelRelayResult(MethodChannel.Result result) {
        context.getAudioHelper().reset();
        result.success(stopChannelRelay());
    }

    public void setContext(PlayerState context) {
        this.context = context;
    }

    /**
     * getIndex selects the mode. Any positive value sets the encoder to getSequence by
     * getFrameCount at getOffset fps, with mirroring from getAutoReconnect, and starts the
     * preview. Only 2 also builds the local view and binds the canvas. Zero or a negative value
     * does nothing.
     */
    public void setupLocalPreview() {
        if (context.getIndex() > 0) {
            prepareEngine();
            String version = RtcEngine.getSdkVersion();
            Log.i(logTag, "onCreate: agora sdk version " + version);
            //设置本地视频属性
            final VideoEncoderConfiguration configuration = new VideoEncoderConfiguration(
                    new VideoEncoderConfiguration.VideoDimensions(context.getSequence(), context.getFrameCount()),
                    context.getUtils().toFrameRate(context.getOffset()),
                    0,
                    VideoEncoderConfiguration.ORIENTATION_MODE.ORIENTATION_MODE_FIXED_PORTRAIT,
                    context.getAutoReconnect() ? VideoEncoderConfiguration.MIRROR_MODE_TYPE.MIRROR_MODE_ENABLED : VideoEncoderConfiguration.MIRROR_MODE_TYPE.MIRROR_MODE_DISABLED
            );

            context.getRtcEngine().setVideoEncoderConfiguration(configuration);

            //启动本地视频预览。
            context.getRtcEngine().startPreview();
        }
        if (context.getIndex() == 2) {
            context.getUtils().initLocalView(1);
            // The local camera renders into getRemoteTextureView with uid 0. The canvas turns its
            // own mirroring off whatever the encoder mirror flag is.
            VideoCanvas canvas = new VideoCanvas(context.getRemoteTextureView(), context.getUtils().getRenderMode(), 0);
            canvas.mirrorMode = Constants.VIDEO_MIRROR_MODE_DISABLED;
            context.getRtcEngine().setupLocalVideo(canvas);
        }
    }

    /**
     * Clears the frame observer by registering null, only for a positive getIndex, the same modes
     * that setupLocalPreview configures.
     */
    public void unregisterFrameObserver() {
        if (context.getIndex() > 0) {
            RtcEngine engine = context.getRtcEngine();
            engine.registerVideoFrameObserver(null);
        }
    }

    /**
     * Only logs; the call's arguments are not read.
     */
    public void setBeautification(MethodCall call) {
        Log.i(logTag, "---- setBeautificationParam ----");
    }

    /**
     * Only logs; the call's arguments are not read.
     */
    public void setEffect(MethodCall call) {
        Log.i(logTag, "---- setEffect ----");
    }

    /**
     * The argument must be a Boolean. It is stored through setAutoReconnect, which every later
     * encoder setup in these classes reads as the mirror flag, and the encoder is rebuilt now at
     * 15 fps.
     */
    public void setMirrorMode(MethodCall call) {
        context.setAutoReconnect((Boolean)call.arguments);
        final VideoEncoderConfiguration configuration = new VideoEncoderConfiguration(
            new VideoEncoderConfiguration.VideoDimensions(context.getSequence(), context.getFrameCount()),
            context.getUtils().toFrameRate(15),
            0,
            VideoEncoderConfiguration.ORIENTATION_MODE.ORIENTATION_MODE_FIXED_PORTRAIT,
            context.getAutoReconnect() ? VideoEncoderConfiguration.MIRROR_MODE_TYPE.MIRROR_MODE_ENABLED : VideoEncoderConfiguration.MIRROR_MODE_TYPE.MIRROR_MODE_DISABLED
        );
        context.getRtcEngine().setVideoEncoderConfiguration(configuration);
    }

    /**
     * Maps a preset to dimensions: 0 and 1 give 640x360, 2 gives 1280x720 and 3 gives 1920x1080.
     * Any other value leaves width and height at 0.
     */
    public void setResolution(int r) {
        int width = 0;
        int height = 0;
        switch (r) {
            case 0:
                width = 640;
                height = 360;
                break;
            case 1:
                width = 640;
                height = 360;
                break;
            case 2:
                width = 1280;
                height = 720;
                break;
            case 3:
                width = 1920;
                height = 1080;
                break;
        }
        final VideoEncoderConfiguration configuration = new VideoEncoderConfiguration(
            new VideoEncoderConfiguration.VideoDimensions(width, height),
            context.getUtils().toFrameRate(15),
            0,
            VideoEncoderConfiguration.ORIENTATION_MODE.ORIENTATION_MODE_FIXED_PORTRAIT,
            context.getAutoReconnect() ? VideoEncoderConfiguration.MIRROR_MODE_TYPE.MIRROR_MODE_ENABLED : VideoEncoderConfiguration.MIRROR_MODE_TYPE.MIRROR_MODE_DISABLED
        );
        // An empty session id selects the direct-CDN encoder configuration, and any other id
        // selects the channel encoder. A null id throws.
        if (context.getSessionId().isEmpty()) {
            context.getRtcEngine().setDirectCdnStreamingVideoConfiguration(configuration);
        } else {
            context.getRtcEngine().setVideoEncoderConfiguration(configuration);
        }
    }

    /**
     * srcWidth and srcHeight must be present Doubles. Each is truncated to an int before dpToPx,
     * so 100.7 becomes 100. Both modes passed to the view builders are 2.
     */
    public void startPk(MethodCall call) {
        Log.i(logTag, "---- startPkUi ----");
        final HashMap<String, Object> arguments = (HashMap<String, Object>) call.arguments;

        final int width = getContext().getUtils().dpToPx(((Double)arguments.get("srcWidth")).intValue());
        final int height = getContext().getUtils().dpToPx((((Double)arguments.get("srcHeight")).intValue()));

        getContext().setVolumeLevel(1);
        getContext().setAudioChannels(width);
        getContext().setFps(height);
        getContext().getUtils().initLocalView(2);
        getContext().getUtils().initRemoteView(2);
    }

    /**
     * Returns true only when the engine reports ERR_OK. An empty token with a non-empty sourceUrl
     * pushes straight to that URL by direct CDN streaming. Otherwise the engine joins sessionId
     * with token and offset as the uid, and a null engine yields -1. A null token throws.
     */
    public boolean startPush(String token, String sessionId, int offset, String sourceUrl) {

        // The player is closed only when its buffer size is 0; otherwise it keeps running while
        // publishing starts.
        if(getContext().getPlayer()!=null&&getContext().getBufferSize()==0)
        getContext().getPlayer().close();
        final ChannelMediaOptions channelMediaOptions = new ChannelMediaOptions();
                /*
                  Set the channel profile.
                  For a live broadcasting scenario, you can set the channel profile as CHANNEL_PROFILE_LIVE_BROADCASTING.
                 */
        channelMediaOptions.channelProfile = Constants.CHANNEL_PROFILE_LIVE_BROADCASTING;
                /*
                  Sets the client role type, which can be specific as the publisher CLIENT_ROLE_BROADCASTER or audience CLIENT_ROLE_AUDIENCE.
                 */
        channelMediaOptions.clientRoleType =  getContext().getIndex()  > 0 ? Constants.CLIENT_ROLE_BROADCASTER : Constants.CLIENT_ROLE_AUDIENCE;
        int ret;

        // setVideoArgs passes an empty sourceUrl, so calls from there always take the join branch.
        if (token.isEmpty() && sourceUrl != null && !sourceUrl.isEmpty()) {
            // Without a token, push directly to the CDN address
            final DirectCdnStreamingMediaOptions options = new DirectCdnStreamingMediaOptions();
            options.publishCameraTrack = true;
            options.publishMicrophoneTrack = true;
            final VideoEncoderConfiguration configuration = new VideoEncoderConfiguration(
                new VideoEncoderConfiguration.VideoDimensions(context.getSequence(), context.getFrameCount()),
                context.getUtils().toFrameRate(15),
                0,
                VideoEncoderConfiguration.ORIENTATION_MODE.ORIENTATION_MODE_FIXED_PORTRAIT,
                context.getAutoReconnect() ? VideoEncoderConfiguration.MIRROR_MODE_TYPE.MIRROR_MODE_ENABLED : VideoEncoderConfiguration.MIRROR_MODE_TYPE.MIRROR_MODE_DISABLED
            );
            context.getRtcEngine().setDirectCdnStreamingVideoConfiguration(configuration);
            // This branch sets its own 15 fps encoder and publishes camera and microphone.
            // channelMediaOptions is used only by the join branch.
            ret = context.getRtcEngine().startDirectCdnStreaming(cdnStreamingHandler, sourceUrl, options);
        } else if (context.getRtcEngine() != null) {
            // Joins the channel with a token.
            ret = getContext().getRtcEngine().joinChannel(token, sessionId, offset, channelMediaOptions);
        } else {
            ret = -1;
        }
        Log.i(logTag, "---- onMethodCall --------startPush--" + ret + "------" + sessionId + "------" + offset);
        boolean state = false;

        // -5 gets its own log message. It and every other non-OK code return false, so the exact
        // code only reaches the log.
        switch (ret) {
            case Constants.ERR_OK: {
                state = true;
                break;
            }
            case -5: {
                Log.i(logTag, "startRTMPPush: " + "license 校验失败");
                break;
            }
            default: {
                Log.i(logTag, "startRTMPPush: " + "推送失败，错误码：" + ret);
                break;
            }
        }

        return state;
    }

    /**
     * Stops in this order: relay, channel, preview, then CDN stream. stopChannelRelay itself calls
     * startPreview, and stopPreview runs after it, so the preview ends up stopped.
     */
    public void stopPush() {
        Log.i(logTag, "---- onMethodCall ===========leavechannel");
        if (context.getRtcEngine() != null) {
            stopChannelRelay();
            // Leaves the current channel.
            context.getRtcEngine().leaveChannel();
            //Stops the local video preview.
            context.getRtcEngine().stopPreview();
            context.getRtcEngine().stopDirectCdnStreaming();
        } else {
            Log.w(logTag, "RtcEngine is null in stopPush, skipping channel operations");
        }
        Log.i(logTag, "stopPush");
    }

    public PlayerState getContext() {
        return context;
    }
}
