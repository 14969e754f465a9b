package privatechat;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.example.flutter_player_kit_v2.layout.PlayerLayoutContainer;
import io.agora.rtc2.video.VideoCanvas;
import io.agora.rtc2.video.VideoEncoderConfiguration;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import logging.Logger;

import video.VideoViewManager;
import app.video.VideoViewSlot;

/**
 * Manages private chat video state and related UI updates.
 */
public class PrivateChatManager {
    
    public ChannelManager channelManager;
    public PlayerLayoutContainer layoutContainer;
    public boolean privateChatActive = false;

    public boolean localOnRight = false;

    public volatile CanvasState canvasState = CanvasState.NOT_SET;
    public volatile long lastUpdateTime = 0L;
    public volatile int retryCount = 0;
    
    // Avatar info shown when a camera is off
    public String selfName = "";
    public String selfAvatarUrl = "";
    public String targetName = "";
    public String targetAvatarUrl = "";

    public boolean stateFlag = false;
    
    // Avatar image sizes
    public int leftHeadWidth = 0;
    public int leftHeadHeight = 0;
    public int rightHeadWidth = 0;
    public int rightHeadHeight = 0;

    public String targetChannelId = "";
    public int selfUid = 0;
    public int targetUid = 0;
    public int videoWidth = 1280;
    public int videoHeight = 720;
    public int frameRate = 15;
    
    public volatile boolean remoteUserJoined = false;
    
    public boolean frontCamera = true;
    
    public boolean remoteCameraOn = true;

    public volatile boolean positionSwapping = false;

    public final AtomicBoolean busy = new AtomicBoolean(false);

    // Canvas setup state
    public enum CanvasState {
        NOT_SET,
        SETTING,
        SET_LOCAL_ONLY,
        SET_REMOTE_ONLY,
        SET_COMPLETE
    }

    public final void resetVideoCanvases(VideoViewManager videoManager) {
        Logger.info("PKV2-I: [PrivateChat] \ud83d\udd04 \u5f00\u59cb\u6267\u884c\u5df2\u63a5\u901a\u72b6\u6001\u7684\u89c6\u56fe\u5207\u6362");
        
        if (channelManager == null || channelManager.getEngine() == null) {
            Logger.error("PKV2-E: [PrivateChat] channelManager\u6216rtcEngine\u4e3anull\uff0c\u65e0\u6cd5\u5207\u6362\u89c6\u56fe");
            return;
        }

        Logger.info("PKV2-I: [PrivateChat] Step 1: \u6e05\u7a7a\u5927\u7a97\u7684\u672c\u5730\u9884\u89c8\u7ed1\u5b9a");

        try {
            // A null view with uid 0 detaches the local preview from the big window without
            // binding a new one.
            VideoCanvas emptyLocalCanvas = new VideoCanvas(null, VideoCanvas.RENDER_MODE_HIDDEN, 0);
            int result = channelManager.getEngine().setupLocalVideo(emptyLocalCanvas);
            Logger.info("PKV2-I: [PrivateChat] \u2705 \u5927\u7a97\u672c\u5730\u9884\u89c8\u6e05\u7a7a\u7ed3\u679c: " + result);
        } catch (Exception e) {
            Logger.error("PKV2-E: [PrivateChat] \u6e05\u7a7a\u5927\u7a97\u672c\u5730\u9884\u89c8\u5931\u8d25: " + e.getMessage());
        }

        Logger.info("PKV2-I: [PrivateChat] Step 2: \u6e05\u7a7a\u8fdc\u7a0b\u89c6\u9891\u7684\u65e7\u7ed1\u5b9a (targetUid=" + targetUid + ")");
        // Each unbinding has its own try, so a failure clearing the local preview still lets the
        // remote binding be cleared.
        try {
            VideoCanvas emptyRemoteCanvas = new VideoCanvas(null, VideoCanvas.RENDER_MODE_HIDDEN, targetUid);
            int result = channelManager.getEngine().setupRemoteVideo(emptyRemoteCanvas);
            Logger.info("PKV2-I: [PrivateChat] \u2705 \u8fdc\u7a0b\u89c6\u9891\u65e7\u7ed1\u5b9a\u6e05\u7a7a\u7ed3\u679c: " + result);
        } catch (Exception e) {
            Logger.error("PKV2-E: [PrivateChat] \u6e05\u7a7a\u8fdc\u7a0b\u89c6\u9891\u65e7\u7ed1\u5b9a\u5931\u8d25: " + e.getMessage());
        }

        // Runs on the main thread 100 ms after both bindings above are cleared. The early return
        // above skips it when there is no engine.
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            switchVideoMode(videoManager);
        }, 100);
    }

    public void forceReset() {
        Logger.info("PKV2-FIX: [PrivateChat] \ud83d\udd25 \u5f3a\u5236\u6e05\u7406\u72b6\u6001\uff08\u7531\u5916\u90e8\u8c03\u7528\uff09");
        
        remoteUserJoined = false;
        // Keep targetUid while a private chat is starting up
        if (targetUid <= 0 || remoteUserJoined || targetChannelId == null || targetChannelId.isEmpty()) {
            targetUid = 0;
            Logger.info("PKV2-FIX: [PrivateChat]   - targetUid: 0\uff08\u5df2\u6e05\u7406\uff09");
        } else {
            Logger.info("PKV2-FIX: [PrivateChat]   - targetUid: " + targetUid + "\uff08\u4fdd\u7559\uff0c\u79c1\u804a\u542f\u52a8\u4e2d\uff09");
        }
        // Setting NOT_SET makes the next canvas setup start from scratch. The timing and retry
        // counters restart with it.
        canvasState = CanvasState.NOT_SET;
        lastUpdateTime = 0;
        retryCount = 0;
        Logger.info("PKV2-FIX: [PrivateChat] \u2705 \u5f3a\u5236\u6e05\u7406\u5b8c\u6210");
        Logger.info("PKV2-FIX: [PrivateChat]   - isRemoteUserJoined: " + remoteUserJoined);
        Logger.info("PKV2-FIX: [PrivateChat]   - canvasSetupState: " + canvasState);
    }

    /**
     * Called when both cameras are off. The finally clears positionSwapping even if
     * sendPositionSwitched throws, so the next swap is not blocked.
     */
    public final void completeVideoSwap() {
        try {
            sendPositionSwitched();
            Logger.info("\u2705 \u65e0\u95ea\u70c1\u89c6\u9891\u4f4d\u7f6e\u5207\u6362\u5b8c\u6210\uff08\u53cc\u65b9\u6444\u50cf\u5934\u5173\u95ed\uff09");
        } finally {
            // Release the swap lock so later swaps can run
            positionSwapping = false;
        }
    }

    public void switchVideoPosition() {
        if (!privateChatActive) {
            Logger.warn("\u26a0\ufe0f \u79c1\u804a\u672a\u6fc0\u6d3b\uff0c\u65e0\u6cd5\u5207\u6362\u89c6\u9891\u4f4d\u7f6e");
            return;
        }
        Logger.info("\ud83d\udd04 \u5207\u6362\u89c6\u9891\u4f4d\u7f6e: ".concat(localOnRight ? "\u53f3->\u5de6" : "\u5de6->\u53f3"));
        boolean bothCamerasOff = true;
        // Set before the flip. Only completeVideoSwap clears it here.
        positionSwapping = true;
        // XOR with true flips the side, so two calls return the layout to where it started.
        localOnRight ^= true;
        PlayerLayoutContainer container = PlayerLayoutContainer.getCurrentInstance();
        // With no current container the side flag still changes, and the posted switch below
        // receives null.
        if (container != null) {
            container.setVideoPositionRight(localOnRight);
        }
        ChannelManager cm = channelManager;
        if (cm == null) {
            cm = ChannelManager.getInstance();
        }
        // Defaults to true when no ChannelManager can be found, so a missing manager never counts
        // as camera off.
        boolean cameraOn = true;
        if (cm != null) {
            cameraOn = cm.getAudioEnabled();
        }
        // bothCamerasOff stays true only when the local and remote values are both false.
        if (cameraOn || remoteCameraOn) {
            bothCamerasOff = false;
        }
        Logger.info("PKV2-I: [PrivateChat] \ud83c\udfa5 \u6444\u50cf\u5934\u72b6\u6001 - \u672c\u5730:" + cameraOn
                + ", \u8fdc\u7a0b:" + remoteCameraOn + ", \u53cc\u5173:" + bothCamerasOff);
        final boolean finalBothCamerasOff = bothCamerasOff;
        // The actual switch is posted to the main looper, so it runs after this method returns
        // even when called on the main thread.
        new Handler(Looper.getMainLooper()).post(() -> performPositionSwitch(finalBothCamerasOff, container));
    }

    /**
     * Maps engine result codes to user-facing text. 0 has its own entry. Any unlisted code falls
     * through to the default, which appends the numeric code.
     */
    public final String errorCodeToMessage(int code) {
        switch (code) {
            case -134:
                return "\u6444\u50cf\u5934\u542f\u52a8\u5931\u8d25";
            case -117:
                return "\u9891\u9053\u8fde\u63a5\u5931\u8d25";
            case -120:
                return "\u9891\u9053\u8fde\u63a5\u88ab\u4e2d\u65ad";
            case -119:
                return "\u9891\u9053\u8fde\u63a5\u8d85\u65f6";
            case -1204:
                return "\u505c\u6b62\u6444\u50cf\u5934\u5931\u8d25";
            case -1203:
                return "\u542f\u52a8\u6444\u50cf\u5934\u5931\u8d25";
            case -1202:
                return "\u521d\u59cb\u5316\u6444\u50cf\u5934\u5931\u8d25";
            case -1201:
                return "\u6253\u5f00\u6444\u50cf\u5934\u5931\u8d25";
            case -1011:
                return "\u505c\u6b62\u97f3\u9891\u64ad\u653e\u5931\u8d25";
            case -1010:
                return "\u542f\u52a8\u97f3\u9891\u64ad\u653e\u5931\u8d25";
            case -1009:
                return "\u505c\u6b62\u97f3\u9891\u5f55\u5236\u5931\u8d25";
            case -1008:
                return "\u542f\u52a8\u97f3\u9891\u5f55\u5236\u5931\u8d25";
            case -1007:
                return "\u505c\u6b62\u97f3\u9891\u8bbe\u5907\u5931\u8d25";
            case -1006:
                return "\u542f\u52a8\u97f3\u9891\u8bbe\u5907\u5931\u8d25";
            case -1005:
                return "\u521d\u59cb\u5316\u97f3\u9891\u8bbe\u5907\u5931\u8d25";
            case -1004:
                return "\u6253\u5f00\u97f3\u9891\u8bbe\u5907\u5931\u8d25";
            case -1003:
                return "\u8bbe\u7f6e\u9891\u9053Profile\u5931\u8d25";
            case -1002:
                return "\u8bbe\u7f6eApp ID\u5931\u8d25";
            case -1001:
                return "\u52a0\u8f7d\u52a8\u6001\u5e93\u5931\u8d25";
            case -114:
                return "\u62d2\u7edd\u8bbf\u95ee\u9891\u9053";
            case -113:
                return "\u67e5\u627e\u9891\u9053\u5931\u8d25";
            case -112:
                return "\u7f51\u7edc\u8fde\u63a5\u4e22\u5931";
            case -111:
                return "\u7f51\u7edc\u8fde\u63a5\u4e2d\u65ad";
            case -110:
                return "\u65e0\u6548\u7684Token";
            case -109:
                return "Token\u5df2\u8fc7\u671f";
            case -103:
                return "\u65e0\u6548\u7684Token";
            case -102:
                return "\u65e0\u6548\u7684\u9891\u9053\u540d";
            case -101:
                return "\u65e0\u6548\u7684App ID";
            case -7:
                return "SDK\u672a\u521d\u59cb\u5316";
            case -6:
                return "SDK\u7f13\u51b2\u533a\u8fc7\u5c0f";
            case -5:
                return "SDK\u62d2\u7edd";
            case -4:
                return "SDK\u4e0d\u652f\u6301";
            case -3:
                return "SDK\u672a\u51c6\u5907\u597d";
            case -2:
                return "\u65e0\u6548\u53c2\u6570";
            case -1:
                return "\u4e00\u822c\u9519\u8bef";
            case 0:
                return "\u6210\u529f";
            default:
                return "\u672a\u77e5\u9519\u8bef\u7801: " + code;
        }
    }

    public final void updateVideoIfEnabled() {
        if (privateChatActive) {
            refreshUiAfterSwitch();
        }
    }

    /**
     * The container from getCurrentInstance wins, and the layoutContainer field is only a
     * fallback. All exceptions are logged and swallowed.
     */
    public final void updateAvatarDisplay() {
        try {
            Logger.info("PKV2-I: \ud83d\udc64 \u66f4\u65b0\u5934\u50cf\u663e\u793a - \u81ea\u5df1: " + selfName + "(" + selfAvatarUrl
                    + "), \u5bf9\u65b9: " + targetName + "(" + targetAvatarUrl + ")");
            
            PlayerLayoutContainer container = PlayerLayoutContainer.getCurrentInstance();
            if (container == null) {
                container = layoutContainer;
            }
            
            if (container == null) {
                Logger.warn("PKV2-W: PlayerLayoutContainer\u4e3a\u7a7a\uff0c\u65e0\u6cd5\u66f4\u65b0\u5934\u50cf\u663e\u793a");
                return;
            }
            
            if (localOnRight) {
                // Arguments: left name/avatar, right name/avatar, left size, right size
                container.setAvatarInfo(
                    selfName, selfAvatarUrl,
                    targetName, targetAvatarUrl,
                    leftHeadWidth, leftHeadHeight,
                    rightHeadWidth, rightHeadHeight
                );
                Logger.info("PKV2-I: \ud83d\udc64 \u53f3\u4fa7\u6a21\u5f0f\uff1a\u5de6\u4fa7=\u81ea\u5df1(" + leftHeadWidth + "x" + leftHeadHeight
                        + "px)\uff0c\u53f3\u4fa7=\u5bf9\u65b9(" + rightHeadWidth + "x" + rightHeadHeight + "px)");
            } else {
                // The head sizes belong to a screen side, not to a person. That is why they are
                // passed in the same order in both branches while names and URLs swap.
                container.setAvatarInfo(
                    targetName, targetAvatarUrl,
                    selfName, selfAvatarUrl,
                    leftHeadWidth, leftHeadHeight,
                    rightHeadWidth, rightHeadHeight
                );
                Logger.info("PKV2-I: \ud83d\udc64 \u5de6\u4fa7\u6a21\u5f0f\uff1a\u5de6\u4fa7=\u5bf9\u65b9(" + leftHeadWidth + "x" + leftHeadHeight
                        + "px)\uff0c\u53f3\u4fa7=\u81ea\u5df1(" + rightHeadWidth + "x" + rightHeadHeight + "px)");
            }
            
            Logger.info("PKV2-I: \ud83d\udc64 \u5934\u50cf\u663e\u793a\u66f4\u65b0\u5b8c\u6210 - \u5df2\u9884\u521d\u59cb\u5316\u5934\u50cf\u89c6\u56fe");
            
        } catch (Exception e) {
            Logger.error("PKV2-E: \u274c \u66f4\u65b0\u5934\u50cf\u663e\u793a\u5931\u8d25: " + e.getMessage());
        }
    }

    public ChannelManager getChannelManager() {
        return channelManager;
    }

    /**
     * cameraOn is the value captured by the caller. remoteCameraOn is read when this runs, so a
     * remote change during the delay is reflected.
     */
    public final void delayedUiUpdate(PlayerLayoutContainer container, boolean cameraOn) {
        if (container != null) {
            Logger.info("PKV2-I: [PrivateChat] \ud83d\udd27 \u5ef6\u8fdf\u66f4\u65b0UI\u72b6\u6001\uff0c\u786e\u4fdd\u5934\u50cf\u663e\u793a\u6b63\u786e");
            container.setVideoVisible(cameraOn, remoteCameraOn);
        }
    }

    public final void applyEncoderMirror() {
        if (channelManager == null || channelManager.getEngine() == null) {
            Logger.warn("[PrivateChat] \u26a0\ufe0f \u65e0\u6cd5\u8bbe\u7f6e\u7f16\u7801\u5668\u955c\u50cf\uff1aChannelManager\u6216RtcEngine\u4e3a\u7a7a");
            return;
        }
        
        try {
            // Front camera mirrors the encoded stream, rear camera does not
            VideoEncoderConfiguration.MIRROR_MODE_TYPE mirrorMode;
            // The mirror mode is applied to the encoded stream. The front camera enables it and
            // the rear camera disables it.
            if (frontCamera) {
                mirrorMode = VideoEncoderConfiguration.MIRROR_MODE_TYPE.MIRROR_MODE_ENABLED;
            } else {
                mirrorMode = VideoEncoderConfiguration.MIRROR_MODE_TYPE.MIRROR_MODE_DISABLED;
            }
            
            VideoEncoderConfiguration.VideoDimensions dimensions =
                new VideoEncoderConfiguration.VideoDimensions(videoWidth, videoHeight);
            // The enum name is built from frameRate, so 15 gives FRAME_RATE_FPS_15. A rate with no
            // matching constant throws IllegalArgumentException, which is caught below, and no
            // encoder configuration is applied.
            VideoEncoderConfiguration.FRAME_RATE fps =
                VideoEncoderConfiguration.FRAME_RATE.valueOf("FRAME_RATE_FPS_" + frameRate);
                
            VideoEncoderConfiguration config = new VideoEncoderConfiguration(
                dimensions,
                fps,
                0,
                VideoEncoderConfiguration.ORIENTATION_MODE.ORIENTATION_MODE_FIXED_PORTRAIT,
                mirrorMode
            );
            
            // This replaces the whole encoder configuration, so videoWidth, videoHeight and
            // frameRate are re-sent along with the mirror mode.
            int result = channelManager.getEngine().setVideoEncoderConfiguration(config);
            
            String mirrorModeStr = mirrorMode == VideoEncoderConfiguration.MIRROR_MODE_TYPE.MIRROR_MODE_DISABLED 
                ? "DISABLED" : "ENABLED";
            Logger.info("[PrivateChat] \ud83d\udd04 \u7f16\u7801\u5668\u955c\u50cf\u8bbe\u7f6e: \u6444\u50cf\u5934="
                    + (frontCamera ? "\u524d\u7f6e" : "\u540e\u7f6e") + ", \u7f16\u7801\u5668=" + mirrorModeStr
                    + " (\u5bf9\u65b9\u770b\u975e\u955c\u50cf) - \u7ed3\u679c: " + result);
            
        } catch (Exception e) {
            Logger.error("[PrivateChat] \u274c \u8bbe\u7f6e\u7f16\u7801\u5668\u955c\u50cf\u5f02\u5e38: " + e.getMessage());
        }
    }

    /**
     * Any Number is widened to double, so Integer 3 gives 3.0. A missing key, a null value or a
     * non-numeric value returns defaultValue. A null params map throws.
     */
    public final double getDoubleOr(Map<String, Object> params, String key, double defaultValue) {
        Object obj = params.get(key);
        if (obj instanceof Number) {
            return ((Number) obj).doubleValue();
        }
        return defaultValue;
    }

    public final void refreshContainerLayout(View adjustable, VideoViewSlot rightSlot) {
        // The layout pass is requested before the alpha of the right slot is restored.
        adjustable.requestLayout();
        Logger.info("PKV2-I: [PrivateChat] \u2705 \u53f3\u4fa7\u5bb9\u5668\u5e03\u5c40\u5df2\u5237\u65b0\uff08\u9a8c\u8bc1\u4fee\u590d\uff09");
        restoreSubSlotAlpha(rightSlot, adjustable);
    }

    public void refreshUiState() {
        Logger.info("PKV2-I: [PrivateChat] \ud83d\udd04 \u5f00\u59cb\u66f4\u65b0UI\u4ee5\u53cd\u6620\u5f53\u524d\u89c6\u9891\u72b6\u6001");

        try {
            ChannelManager cm = channelManager;
            if (cm == null) {
                cm = ChannelManager.getInstance();
            }
            
            // Same fallback as in switchVideoPosition: with no ChannelManager the local side
            // counts as on.
            boolean cameraOn = true;
            if (cm != null) {
                cameraOn = cm.getAudioEnabled();
            }

            Logger.info("PKV2-I: [PrivateChat] \u5f53\u524d\u9884\u89c8\u89c6\u9891\u72b6\u6001: " + cameraOn);

            Logger.info("PKV2-I: [PrivateChat] \u5f53\u524d\u89c6\u9891\u4f4d\u7f6e: "
                    .concat(localOnRight ? "\u53f3\u4fa7(\u5927\u7a97\u53e3)" : "\u5de6\u4fa7(\u5c0f\u7a97\u53e3)"));

            PlayerLayoutContainer container = PlayerLayoutContainer.getCurrentInstance();

            if (container != null) {
                // Avatars need to be set again after the positions are swapped
                if (targetName != null || targetAvatarUrl != null || selfName != null || selfAvatarUrl != null) {
                    Logger.info("PKV2-I: [PrivateChat] \ud83d\udd27 \u4ea4\u6362\u4f4d\u7f6e\u540e\uff0c\u786e\u4fdd\u5934\u50cf\u4fe1\u606f\u5df2\u8bbe\u7f6e");
                    updateAvatarDisplay();

                    final boolean finalCameraOn = cameraOn;
                    // Visibility is applied now and again 100 ms later, after the avatar views
                    // have been set up again.
                    new Handler(Looper.getMainLooper()).postDelayed(() -> {
                        delayedUiUpdate(container, finalCameraOn);
                    }, 100);
                }
                
                // This runs whether or not the avatar branch above was taken.
                container.setVideoVisible(cameraOn, remoteCameraOn);
                
                if (localOnRight) {
                    Logger.info("PKV2-I: [PrivateChat] \ud83d\udd04 \u53f3\u4fa7\u6a21\u5f0f - \u672c\u5730(\u53f3\u4fa7): "
                            + cameraOn + ", \u8fdc\u7a0b(\u5de6\u4fa7): " + remoteCameraOn);
                } else {
                    Logger.info("PKV2-I: [PrivateChat] \ud83d\udd04 \u5de6\u4fa7\u6a21\u5f0f - \u672c\u5730(\u5de6\u4fa7): "
                            + cameraOn + ", \u8fdc\u7a0b(\u53f3\u4fa7): " + remoteCameraOn);
                }

                Logger.info("PKV2-I: [PrivateChat] \u2705 \u89c6\u9891\u53ef\u89c1\u6027\u5df2\u66f4\u65b0 - \u672c\u5730: "
                        + cameraOn + ", \u8fdc\u7a0b: " + remoteCameraOn);
            } else {
                Logger.warn("PKV2-I: [PrivateChat] \u26a0\ufe0f PlayerLayoutContainer\u4e3a\u7a7a\uff0c\u65e0\u6cd5\u66f4\u65b0\u89c6\u9891\u53ef\u89c1\u6027");
            }

            Logger.info("PKV2-I: [PrivateChat] \u2705 UI\u72b6\u6001\u66f4\u65b0\u5b8c\u6210");

        } catch (Exception e) {
            Logger.error("PKV2-I: [PrivateChat] \u274c \u66f4\u65b0UI\u72b6\u6001\u5931\u8d25: " + e.getMessage());
        }
    }

    public final void scheduleCanvasSetup(VideoViewManager videoManager) {
        Logger.info("PKV2-DIAG: [PrivateChat] \ud83c\udfaf \u6267\u884c\u5ef6\u8fdf\u7684\u89c6\u9891Canvas\u8bbe\u7f6e");
        setupCanvasPositions(videoManager);
    }
}
