/*
 * Adds a two-view call layout to the broadcast controller. setVideoArgs stores dp sizes and four
 * label strings in PlayerState, sets an unmirrored encoder and joins the channel. bindVideoViews
 * binds the remote and local canvases and makes the small local window draggable. A tap on that
 * window flips isReady, then rebinds the engine canvases between the two texture views and swaps
 * the cover and thumbnail labels. Both layout methods do nothing when getDisplayWidth is 1, and
 * they post their engine and view changes to the main looper.
 */
package agora.stream;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import io.agora.rtc2.Constants;
import io.agora.rtc2.video.VideoCanvas;
import io.agora.rtc2.video.VideoEncoderConfiguration;
import io.flutter.plugin.common.MethodCall;

import java.util.Map;

public class VideoLayoutController extends BroadcastController {
    /**
     * Same tag value as the inherited logTag.
     */
    public static final String logTag2 = PlaybackHost.class.getName();

    public VideoLayoutController() {
        super();
        if (getContext() != null) {
            getContext().setUserId("");
            getContext().setChannelName("");
            getContext().setAppId("");
            getContext().setToken("");
        }
    }

    /**
     * Static forwarders that the touch listener calls; openCount becomes the uid of the remote
     * canvas.
     */
    public static void swapLayout(VideoLayoutController layout, int openCount) {
        layout.applySwappedLayout(openCount);
    }

    public static void restoreLayout(VideoLayoutController layout, int openCount) {
        layout.applyDefaultLayout(openCount);
    }

    /**
     * Both canvases are cleared, then rebound: the local camera goes into getLocalTextureView and
     * remote uid openCount into getRemoteTextureView. The labels are blanked, then the cover gets
     * token and appId and the thumbnail gets userId and channelName, the reverse of
     * applyDefaultLayout.
     */
    public final void applySwappedLayout(int openCount) {
        if (getContext().getDisplayWidth() != 1) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    getContext().getRtcEngine()
                            .setupLocalVideo(null);
                    getContext().getRtcEngine()
                            .setupRemoteVideo(
                                    null);
                    getContext().getRtcEngine()
                            .setupLocalVideo(
                                    new VideoCanvas(getContext().getLocalTextureView(), Constants.RENDER_MODE_HIDDEN, 0));
                    final VideoCanvas remote = new VideoCanvas(getContext().getRemoteTextureView(),
                            Constants.RENDER_MODE_HIDDEN, openCount);
                    getContext().getRtcEngine().setupRemoteVideo(remote);
                    getContext().getUtils().updateCover("", "");
                    getContext().getUtils().updateThumbnail("", "");
                    getContext().getUtils().updateCover(getContext().getToken(), getContext().getAppId());
                    getContext().getUtils().updateThumbnail(getContext().getUserId(), getContext().getChannelName());
                }
            });
            // Visibility changes happen only in mode 1, once getLastPosition or getSeekPosition is
            // positive, and only while at least one view is not INVISIBLE. setVideoArgs sets the
            // seek position to 1.
            if(getContext().getIndex() == 1 && (getContext().getLastPosition() > 0 || getContext().getSeekPosition() > 0)) {
                if (getContext().getRemoteTextureView().getVisibility() != View.INVISIBLE || getContext().getLocalTextureView().getVisibility() != View.INVISIBLE) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            // If the local view is INVISIBLE, it is shown and a visible remote
                            // view is hidden. Otherwise the local view is hidden directly, not
                            // through setTextureVisibility, and an invisible remote view is shown.
                            final boolean visible = getContext().getLocalTextureView().getVisibility() == View.INVISIBLE;
                            if (visible) {
                                getContext().getUtils().setTextureVisibility(getContext().getLocalTextureView(), View.VISIBLE);
                                if (getContext().getRemoteTextureView().getVisibility() == View.VISIBLE)
                                    getContext().getUtils().setTextureVisibility(getContext().getRemoteTextureView(), View.INVISIBLE);
                            } else {
                                getContext().getLocalTextureView().setVisibility(View.INVISIBLE);
                                if (getContext().getRemoteTextureView().getVisibility() == View.INVISIBLE)
                                    getContext().getUtils().setTextureVisibility(getContext().getRemoteTextureView(), View.VISIBLE);
                            }
                        }

                    });
                }
            }
        }
    }

    /**
     * The reverse binding: remote uid openCount renders into getLocalTextureView and the local
     * camera into getRemoteTextureView. The cover gets userId and channelName and the thumbnail
     * gets token and appId, the same pairing that setVideoArgs and updateUrls use.
     */
    public final void applyDefaultLayout(int openCount) {
        if (getContext().getDisplayWidth() != 1) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    getContext().getRtcEngine()
                            .setupLocalVideo(null);
                    getContext().getRtcEngine()
                            .setupRemoteVideo(
                                    null);
                    getContext().getRtcEngine()
                            .setupRemoteVideo(
                                    new VideoCanvas(getContext().getLocalTextureView(), Constants.RENDER_MODE_HIDDEN, openCount));
                    final VideoCanvas local = new VideoCanvas(getContext().getRemoteTextureView(),
                            Constants.RENDER_MODE_HIDDEN, 0);
                    getContext().getRtcEngine().setupLocalVideo(local);
                    getContext().getUtils().updateCover("", "");
                    getContext().getUtils().updateThumbnail("", "");
                    getContext().getUtils().updateCover(getContext().getUserId(), getContext().getChannelName());
                    getContext().getUtils().updateThumbnail(getContext().getToken(), getContext().getAppId());
                }

            });
            if(getContext().getIndex() == 1 && (getContext().getLastPosition() > 0 || getContext().getSeekPosition() > 0)) {
                if (getContext().getRemoteTextureView().getVisibility() != View.INVISIBLE || getContext().getLocalTextureView().getVisibility() != View.INVISIBLE) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            // This branch tests for VISIBLE. A visible local view is hidden and an
                            // invisible remote view shown; otherwise the local view is shown and a
                            // visible remote view hidden, all through setTextureVisibility.
                            final boolean visible = getContext().getLocalTextureView().getVisibility() == View.VISIBLE;
                            if (visible) {
                                getContext().getUtils().setTextureVisibility(getContext().getLocalTextureView(), View.INVISIBLE);
                                if (getContext().getRemoteTextureView().getVisibility() == View.INVISIBLE)
                                    getContext().getUtils().setTextureVisibility(getContext().getRemoteTextureView(), View.VISIBLE);
                            } else {
                                getContext().getUtils().setTextureVisibility(getContext().getLocalTextureView(), View.VISIBLE);
                                if (getContext().getRemoteTextureView().getVisibility() == View.VISIBLE)
                                    getContext().getUtils().setTextureVisibility(getContext().getRemoteTextureView(), View.INVISIBLE);
                            }
                        }

                    });
                }
            }
        }
    }

    /**
     * The remote canvas is built from getRemoteTextureView after that view is set to null and
     * initLocalView(1) has run, so it uses whatever view that call leaves there.
     */
    public void bindVideoViews(int openCount) {
        getContext().setRemoteTextureView(null);
        getContext().getUtils().initLocalView(1);
        final VideoCanvas remote = new VideoCanvas(getContext().getRemoteTextureView(),
                Constants.RENDER_MODE_HIDDEN, openCount);
        getContext().getRtcEngine().setupRemoteVideo(remote);
        // A tap on the remote container only sends onViewHide to Flutter, with no arguments.
        getContext().getRemoteContainer().setOnClickListener(this::onOverlayClick);
        getContext().getUtils().initRemoteView(4);
        final VideoCanvas local = new VideoCanvas(getContext().getLocalTextureView(),
            Constants.RENDER_MODE_HIDDEN, 0);

        getContext().getRtcEngine().setupLocalVideo(local);
        // 小窗可拖动，轻点时切换大小画面
        getContext().getLocalContainer().setOnTouchListener(new View.OnTouchListener() {
            // Captured on ACTION_DOWN: the view's position and the finger's raw screen position.
            // Moves are applied as offsets from these values, so the window follows the finger
            // without jumping.
            public float startViewX;
            public float startViewY;
            public int startRawX;
            public int startRawY;
            @Override public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // 记录按下时的初始位置
                        startViewX = v.getX();
                        startViewY = v.getY();
                        startRawX = (int) event.getRawX();
                        startRawY = (int) event.getRawY();
                        return true;

                    case MotionEvent.ACTION_MOVE:
                        // 计算新位置并实时更新 View 位置
                        float newX = startViewX + (event.getRawX() - startRawX);
                        float newY = startViewY + (event.getRawY() - startRawY);

                        // The context's getWidth and getHeight act as the container bounds. With a
                        // 1080 px container and a 300 px window, x stays within 0 to 780.
                        float containerWidth = getContext().getWidth();
                        float containerHeight = getContext().getHeight();

                        // 限制在容器范围内
                        newX = Math.max(0, Math.min(newX, containerWidth - v.getWidth()));
                        newY = Math.max(0, Math.min(newY, containerHeight - v.getHeight()));
                        v.setX(newX);
                        v.setY(newY);
                        return true;

                    case MotionEvent.ACTION_UP:
                        // 判断是否为点击事件
                        if (Math.abs(event.getRawX() - startRawX) < 10 &&
                                Math.abs(event.getRawY() - startRawY) < 10) {
                            // A release within 10 px of the press on both axes counts as a tap, so
                            // a 6 px drift still toggles the layout. The tap is ignored when
                            // getDisplayWidth is 1, the same case in which both layout methods do
                            // nothing.
                            if(getContext().getDisplayWidth() == 1) return true;
                            // isReady is the layout flag: true selects the swapped binding and
                            // false restores the default one.
                            getContext().setReady(!getContext().isReady());
                            getContext().getUtils().initLocalView(1);
                            // 处理点击事件
                            getContext().getUtils().initRemoteView(4);
                            if (getContext().isReady()) {
                                swapLayout(VideoLayoutController.this, openCount);
                            } else {
                                restoreLayout(VideoLayoutController.this, openCount);
                            }
                        }
                        return true;
                }
                // Any other action, such as ACTION_CANCEL, is not consumed.
                return false;
            }
        });


    }

    public final void onOverlayClick(View view) {
        getContext().getChannel().invokeMethod("onViewHide", null);
    }

    /**
     * width, height, fps and uid must be ints. The small-window, head, position and font values
     * must be Double dp values converted with dpToPx. A missing key throws.
     */
    @SuppressWarnings("unchecked") public void setVideoArgs(MethodCall call) {
        Log.i(logTag2, "---- setVideoArgs ----");
        final Map<String, Object> arguments = (Map) call.arguments;
        final int width = (int) arguments.get("width");
        final int height = (int) arguments.get("height");
        final int fps = (int) arguments.get("fps");
        // token, channelId and uid are kept for the startPush call below, whose empty sourceUrl
        // forces a channel join.
        final String token = (String) arguments.get("token");
        final String sessionId = (String) arguments.get("channelId");
        final int offset = (int) arguments.get("uid");
        getContext().setSmallWidth(getContext().getUtils().dpToPx(((Double)arguments.get("smallW")).intValue()));
        getContext().setSmallHeight(getContext().getUtils().dpToPx(((Double)arguments.get("smallH")).intValue()));
        // Each label string is filled only while it is empty, and userId and token also when they
        // are null, so later calls keep the first values. updateUrls is the way to replace the two
        // URL values.
        if ("".equals(getContext().getChannelName())) getContext().setChannelName((String) arguments.get("srcInfoUrl"));
        if ("".equals(getContext().getUserId()) || getContext().getUserId() == null) getContext().setUserId((String)arguments.get("srcInfoName"));
        if("".equals(getContext().getToken()) || getContext().getToken() == null) getContext().setToken((String)arguments.get("dstInfoName"));
        if("".equals(getContext().getAppId())) getContext().setAppId((String) arguments.get("dstInfoUrl"));
        // Ten more truncated dp values are converted and stored through PlayerState setters; none
        // of them is read back in this class.
        getContext().setQualityLevel(getContext().getUtils().dpToPx(((Double) arguments.get("leftHeadWidth")).intValue()));
        getContext().setRetryDelay(getContext().getUtils().dpToPx(((Double) arguments.get("leftHeadHeigth")).intValue()));
        getContext().setCacheSize(getContext().getUtils().dpToPx(((Double) arguments.get("rightHeadWidth")).intValue()));
        getContext().setNetworkDelay(getContext().getUtils().dpToPx(((Double) arguments.get("rightHeadHeigth")).intValue()));
        getContext().setDroppedFrames(getContext().getUtils().dpToPx(((Double) arguments.get("rightViewTop")).intValue()));
        getContext().setRenderTime(getContext().getUtils().dpToPx(((Double) arguments.get("rightViewPos")).intValue()));
        getContext().setSkipCount(getContext().getUtils().dpToPx(((Double) arguments.get("leftTextPos")).intValue()));
        getContext().setPendingCount(getContext().getUtils().dpToPx(((Double) arguments.get("rightTextPos")).intValue()));
        getContext().setPaddingTop(getContext().getUtils().dpToPx(((Double) arguments.get("leftFontSize")).intValue()));
        getContext().setPlaybackPosition(getContext().getUtils().dpToPx(((Double) arguments.get("rightFontSize")).intValue()));
        getContext().getUtils().updateCover(getContext().getUserId(), getContext().getChannelName());
        getContext().getUtils().updateThumbnail(getContext().getToken(), getContext().getAppId());
        final VideoEncoderConfiguration configuration = new VideoEncoderConfiguration(
                new VideoEncoderConfiguration.VideoDimensions(width, height),
                getContext().getUtils().toFrameRate(fps),
                0,
                VideoEncoderConfiguration.ORIENTATION_MODE.ORIENTATION_MODE_FIXED_PORTRAIT,
                VideoEncoderConfiguration.MIRROR_MODE_TYPE.MIRROR_MODE_DISABLED
        );
        // Only this result gates the view setup below. The startPush result is ignored, so the
        // views are arranged even if the join fails.
        int ret = getContext().getRtcEngine().setVideoEncoderConfiguration(configuration);
        getContext().getRtcEngine().enableVideo();
        getContext().getRtcEngine().startPreview();
        getContext().getRtcEngine().setDefaultAudioRoutetoSpeakerphone(false);
        startPush(token, sessionId, offset, "");
        // In a publishing mode, seek position 1 lets the layout methods toggle visibility when
        // getIndex is 1. The remote view is then hidden and the local view enlarged.
        if (ret == 0 && getContext().getIndex() > 0) {
            getContext().setSeekPosition(1);
            getContext().getUtils().setTextureVisibility(getContext().getRemoteTextureView(), View.INVISIBLE);
            getContext().getUtils().setupViewsForUid(offset);
            getContext().getUtils().enlargeLocalView();
        }

    }

    /**
     * Replaces channelName and appId even when they are already set, unlike setVideoArgs. Cover
     * and thumbnail are refreshed in the default-layout pairing even while the swapped layout is
     * shown.
     */
    public void updateUrls(MethodCall call) {
        final Map<String, Object> arguments = (Map) call.arguments;
        getContext().setChannelName((String) arguments.get("srcInfoUrl"));
        getContext().setAppId((String) arguments.get("dstInfoUrl"));
        getContext().getUtils().updateCover(getContext().getUserId(), getContext().getChannelName());
        getContext().getUtils().updateThumbnail(getContext().getToken(), getContext().getAppId());
    }
}
