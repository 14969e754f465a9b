package app.privatechat;

import android.view.TextureView;
import android.view.View;

import com.example.flutter_player_kit_v2.layout.PlayerLayoutContainer;
import io.agora.rtc2.video.VideoCanvas;

import logging.Logger;

import video.VideoViewManager;

/**
 * Holds the state of one private chat and places local and remote video into the main and small
 * TextureViews. The volatile fields are written and read from more than one thread, and volatile
 * makes each write visible to other threads.
 */
public class PrivateChatController {

    /** Set once the video canvases were cleared, so stopLocalPreview can skip a second cleanup */
    public static volatile boolean canvasCleared = false;


    /** Canvas setup state */
    public enum CanvasState {
        NOT_SET,        // not set
        SETTING,        // being set
        SET_LOCAL_ONLY, // only the local video is set
        SET_REMOTE_ONLY,// only the remote video is set
        SET_COMPLETE    // both are set
    }

    public ChannelManager channelManager;     // channel manager
    public boolean privateChatActive = false;// whether a private chat is active
    public boolean localOnRight = false;     // true: local video in the main window, remote video in the small window
    public volatile CanvasState canvasState = CanvasState.NOT_SET;  // canvas setup state
    public volatile long lastUpdateTime = 0L;  // time of the last state update
    public volatile int retryCount = 0;       // retry counter
    public String targetName = "";  // peer's name
    public String targetAvatarUrl = "";  // peer's avatar URL
    public int targetUid = 0;  // peer's UID
    public volatile boolean remoteUserJoined = false;  // whether onUserJoined was received
    public volatile boolean fromPreviewMode = false;  // whether we switched over from preview mode

    /**
     * Sets up the private chat video canvases.
     */
    public void setupPrivateChatCanvas() {
        Logger.info("PKV2-DEBUG: [PrivateChat] ========== \u5f00\u59cb\u8bbe\u7f6e\u79c1\u804a\u89c6\u9891\u753b\u5e03 ==========");
        Logger.info("[PrivateChat] \ud83c\udfad \u8bbe\u7f6e\u79c1\u804a\u89c6\u9891\u753b\u5e03 - isVideoPositionRight=" + localOnRight);

        // mark the canvas as being set
        canvasState = CanvasState.SETTING;
        // Stamped at the start of every attempt, including attempts that fail right after.
        lastUpdateTime = System.currentTimeMillis();
        // Only feeds the summary log at the end.
        boolean remoteSetupDone = false;
        // Reset on every call. This method never increments it.
        retryCount = 0;
        Logger.info("PKV2-DEBUG: [PrivateChat] \ud83d\udcca Canvas\u8bbe\u7f6e\u72b6\u6001\u5df2\u66f4\u65b0: SETTING, \u65f6\u95f4: " + lastUpdateTime);

        // 1. ChannelManager and RTC engine must be ready
        if (channelManager == null || channelManager.getEngine() == null) {
            Logger.error("[PrivateChat] ChannelManager\u6216RTC\u5f15\u64ce\u4e3a\u7a7a\uff0c\u65e0\u6cd5\u8bbe\u7f6e\u89c6\u9891\u753b\u5e03");
            // Reset from SETTING so this early return does not leave the state looking in
            // progress.
            canvasState = CanvasState.NOT_SET;
            Logger.info("PKV2-DEBUG: [PrivateChat] ========== Canvas\u8bbe\u7f6e\u5931\u8d25\uff08RTC\u5f15\u64ce\u4e3a\u7a7a\uff09 ==========");
            return;
        }
        Logger.info("PKV2-DEBUG: [PrivateChat] \u2705 ChannelManager\u548cRTC\u5f15\u64ce\u68c0\u67e5\u901a\u8fc7");

        try {
            // 2. clear a stale fromPreviewMode flag left over without an active private chat
            if (fromPreviewMode && !privateChatActive) {
                Logger.warn("PKV2-W: [PrivateChat] \u26a0\ufe0f \u68c0\u6d4b\u5230\u6b8b\u7559\u7684isFromPreviewMode\u6807\u5fd7\uff0c\u6e05\u7406");
                Logger.warn("PKV2-W: [PrivateChat]   isPrivateChatActive=false, isFromPreviewMode=true");
                fromPreviewMode = false;
            } else {
                Logger.info("PKV2-I: [PrivateChat] \u4fdd\u6301isFromPreviewMode\u6807\u5fd7: " + fromPreviewMode + " (isPrivateChatActive=" + privateChatActive + ")");
            }

            // still in preview mode (play mode 8): keep the local video in the main window for now
            if (!fromPreviewMode) {
                PlayerManager playerManager = PlayerManager.getInstance();
                // A null PlayerManager counts as mode 0, so it is treated as not being in preview.
                boolean isPreview = (playerManager != null ? playerManager.getCurrentPlayMode() : 0) == 8;
                if (isPreview) {
                    Logger.info("PKV2-I: [PrivateChat] \ud83d\udd25 \u68c0\u6d4b\u5230\u5f53\u524d\u4ecd\u662f\u9884\u89c8\u6a21\u5f0f\uff0c\u6682\u65f6\u4fdd\u6301\u672c\u5730\u89c6\u9891\u5728\u4e3b\u7a97\u53e3\uff0c\u7b49\u5f85\u8fdc\u7a0b\u7528\u6237\u52a0\u5165\u540e\u8fc1\u79fb");
                    fromPreviewMode = true;
                }
            }
            
            // Log only. The preview handling itself happens in the canvas branch below.
            if (fromPreviewMode) {
                Logger.info("PKV2-I: [PrivateChat] \ud83d\udd25 \u4ece\u9884\u89c8\u6a21\u5f0f\u5207\u6362\uff1a\u6682\u65f6\u4fdd\u6301\u672c\u5730\u89c6\u9891\u5728\u4e3b\u7a97\u53e3\uff0c\u7b49\u5f85\u8fdc\u7a0b\u7528\u6237\u52a0\u5165\u540e\u8fc1\u79fb");
            }

            // 3. apply the private chat layout
            applyPrivateChatLayout();

            // 4. get the VideoViewManager
            VideoViewManager videoViewManager = VideoViewManager.getInstance();
            if (videoViewManager == null) {
                Logger.error("[PrivateChat] VideoViewManager\u4e3a\u7a7a\uff0c\u65e0\u6cd5\u8bbe\u7f6e\u89c6\u9891\u753b\u5e03");
                // Returning here leaves canvasState at SETTING, with fromPreviewMode as adjusted
                // above.
                return;
            }
            
            // 5. log the state before setting the canvas (checks only, no visibility changes)
            try {
                // Diagnostics only, in their own try so a failure here cannot stop the canvas
                // setup that follows.
                PlayerLayoutContainer container = PlayerLayoutContainer.getCurrentInstance();
                if (container != null) {
                    View rightContainer = container.getRightVideoContainer();
                    if (rightContainer != null) {
                        int width = rightContainer.getWidth();
                        int height = rightContainer.getHeight();
                        int visibility = rightContainer.getVisibility();
                        Logger.info("PKV2-I: [PrivateChat] \ud83d\udd0d \u5e03\u5c40\u5bb9\u5668\u72b6\u6001\u68c0\u67e5: \u53ef\u89c1\u6027=" + visibilityName(visibility) + 
                                    ", \u5c3a\u5bf8=" + width + "x" + height);
                        
                        // Width and height stay 0 until the view has been laid out, so a visible
                        // container can still fail this check.
                        if (width > 0 && height > 0 && visibility == View.VISIBLE) {
                            Logger.info("PKV2-I: [PrivateChat] \u2705 \u5e03\u5c40\u5df2\u5b8c\u6210\uff0c\u53ef\u89c1\u6027\u5df2\u6b63\u786e\u8bbe\u7f6e");
                        } else {
                            Logger.info("PKV2-I: [PrivateChat] \u23f3 \u5e03\u5c40\u672a\u5b8c\u6210\u6216\u5bb9\u5668\u672a\u663e\u793a\uff0c\u53ef\u89c1\u6027\u5c06\u7531 showSmallWindowWithBorder() \u63a7\u5236");
                        }
                    }
                }
                
                TextureView smallTextureView = videoViewManager.getSmallTextureViewForMode(PlayMode.PRIVATE_CHAT);
                TextureView mainTextureView = videoViewManager.getMainTextureView();
                
                // visibility of the TextureViews is controlled by showSmallWindowWithBorder()
                if (smallTextureView != null) {
                    boolean hasSurface = smallTextureView.isAvailable();
                    Logger.info("PKV2-DEBUG: [PrivateChat] \ud83d\udcca \u5c0f\u7a97TextureView\u72b6\u6001: \u53ef\u89c1\u6027=" + visibilityName(smallTextureView.getVisibility()) + 
                               ", \u5c3a\u5bf8=" + smallTextureView.getWidth() + "x" + smallTextureView.getHeight() + 
                               ", Surface\u53ef\u7528=" + hasSurface);
                    Logger.info("PKV2-I: [PrivateChat] \u23f3 TextureView\u53ef\u89c1\u6027\u5c06\u7531 showSmallWindowWithBorder() \u7edf\u4e00\u63a7\u5236");
                } else {
                    Logger.warn("PKV2-W: [PrivateChat] \u26a0\ufe0f \u5c0f\u7a97TextureView\u4e3a\u7a7a");
                }
                
                if (mainTextureView != null) {
                    boolean hasSurface = mainTextureView.isAvailable();
                    Logger.info("PKV2-DEBUG: [PrivateChat] \ud83d\udcca \u4e3b\u7a97TextureView\u72b6\u6001: \u53ef\u89c1\u6027=" + visibilityName(mainTextureView.getVisibility()) + 
                               ", \u5c3a\u5bf8=" + mainTextureView.getWidth() + "x" + mainTextureView.getHeight() + 
                               ", Surface\u53ef\u7528=" + hasSurface);
                } else {
                    Logger.warn("PKV2-W: [PrivateChat] \u26a0\ufe0f \u4e3b\u7a97TextureView\u4e3a\u7a7a");
                }
            } catch (Exception e) {
                Logger.warn("PKV2-W: [PrivateChat] \u68c0\u67e5\u5c0f\u7a97\u53e3\u72b6\u6001\u65f6\u5f02\u5e38: " + e.getMessage());
            }

            // 6. set the canvases
            Logger.info("PKV2-DEBUG: [PrivateChat] \ud83d\udcca \u51c6\u5907\u8bbe\u7f6eCanvas - isVideoPositionRight=" + localOnRight + 
                       ", targetUid=" + targetUid + ", isFromPreviewMode=" + fromPreviewMode);

            // Assigned on every branch below before the summary log reads it.
            boolean localSetupDone;
            // localOnRight is checked before fromPreviewMode, so it wins even when fromPreviewMode
            // is true. The preview branch below runs only when the local video is not on the
            // right.
            if (localOnRight) {
                // local video in the main window, remote video in the small window
                setupLocalVideoToMainView(videoViewManager);
                // Local video is bound at this point. The state is raised further only if the
                // remote canvas is set too.
                canvasState = CanvasState.SET_LOCAL_ONLY;
                
                // With targetUid 0 or remoteUserJoined false, the remote canvas is left unset and
                // canvasState stays SET_LOCAL_ONLY.
                if (targetUid != 0) {
                    // the remote canvas is only set once the remote user has joined
                    if (remoteUserJoined) {
                        Logger.info("PKV2-FIX: [PrivateChat] \u2705 \u8fdc\u7a0b\u7528\u6237\u5df2\u52a0\u5165\uff0c\u8bbe\u7f6e\u8fdc\u7a0b\u89c6\u9891\u2192\u5c0f\u7a97");
                        setupRemoteVideoToSmallView(videoViewManager, targetUid);
                        canvasState = CanvasState.SET_COMPLETE;
                        remoteSetupDone = true;
                    } else {
                        Logger.info("PKV2-FIX: [PrivateChat] \u23f3 \u8fdc\u7a0b\u7528\u6237\u5c1a\u672a\u52a0\u5165\uff0c\u7b49\u5f85onUserJoined\u56de\u8c03");
                        canvasState = CanvasState.SET_LOCAL_ONLY;
                    }
                } else {
                    canvasState = CanvasState.SET_LOCAL_ONLY;
                }
                
                Logger.info("[PrivateChat] \ud83d\udd04 \u914d\u7f6e\u5b8c\u6210: \u672c\u5730\u89c6\u9891\u2192\u5927\u7a97\u53e3, \u8fdc\u7a0b\u89c6\u9891\u2192\u5c0f\u7a97\u53e3");
                localSetupDone = true;
            } else if (!fromPreviewMode) {
                // local video in the small window; wait if its surface is not ready yet
                TextureView smallView = videoViewManager.getSmallTextureViewForMode(PlayMode.PRIVATE_CHAT);
                // Only a non-null small view without a surface defers the local canvas. A null
                // small view falls through to setLocalVideoToSmallWindow like a ready one.
                if (smallView != null && !smallView.isAvailable()) {
                    Logger.warn("PKV2-FIX: [PrivateChat] \u26a0\ufe0f \u5c0f\u7a97Surface\u672a\u51c6\u5907\u597d\uff0c\u4f7f\u7528\u5e26\u7b49\u5f85\u673a\u5236\u7684Canvas\u8bbe\u7f6e");
                    // In this branch canvasState ends as SETTING whenever the local canvas was
                    // deferred, even if the remote video is routed below. It ends as SET_COMPLETE
                    // only when both sides were bound, and as SET_LOCAL_ONLY when only the local
                    // side was.
                    canvasState = CanvasState.SETTING;
                    Logger.info("PKV2-FIX: [PrivateChat] \u23f3 Canvas\u8bbe\u7f6e\u8fdb\u5165\u7b49\u5f85\u72b6\u6001\uff0c\u7b49\u5f85Surface\u51c6\u5907\u597d");
                    localSetupDone = false;
                } else {
                    setLocalVideoToSmallWindow(videoViewManager, false);
                    canvasState = CanvasState.SET_LOCAL_ONLY;
                    localSetupDone = true;
                }
                
                if (targetUid != 0) {
                    if (remoteUserJoined) {
                        Logger.info("PKV2-FIX: [PrivateChat] \u2705 \u8fdc\u7a0b\u7528\u6237\u5df2\u52a0\u5165\uff0c\u8bbe\u7f6e\u8fdc\u7a0b\u89c6\u9891\u2192\u5927\u7a97");
                        routeRemoteVideoToMain(videoViewManager, targetUid);
                        if (localSetupDone) {
                            canvasState = CanvasState.SET_COMPLETE;
                        }
                        remoteSetupDone = true;
                    } else {
                        Logger.info("PKV2-FIX: [PrivateChat] \u23f3 \u8fdc\u7a0b\u7528\u6237\u5c1a\u672a\u52a0\u5165\uff0c\u7b49\u5f85onUserJoined\u56de\u8c03");
                    }
                } else if (!localSetupDone) {
                    canvasState = CanvasState.SETTING;
                } else {
                    canvasState = CanvasState.SET_LOCAL_ONLY;
                }
                
                Logger.info("[PrivateChat] \ud83d\udd04 \u914d\u7f6e\u5b8c\u6210: \u672c\u5730\u89c6\u9891\u2192\u5c0f\u7a97\u53e3, \u8fdc\u7a0b\u89c6\u9891\u2192\u5927\u7a97\u53e3");
            } else {
                // coming from preview mode: keep the local video in the main window for now
                Logger.info("PKV2-I: [PrivateChat] \ud83d\udd25 \u4ece\u9884\u89c8\u6a21\u5f0f\u5207\u6362\uff1a\u6682\u65f6\u4fdd\u6301\u672c\u5730\u89c6\u9891\u5728\u4e3b\u7a97\u53e3\uff0c\u7b49\u5f85\u8fdc\u7a0b\u7528\u6237\u52a0\u5165\u540e\u8fc1\u79fb");
                canvasState = CanvasState.SET_LOCAL_ONLY;
                
                if (targetUid != 0) {
                    if (remoteUserJoined) {
                        Logger.info("PKV2-FIX: [PrivateChat] \u2705 \u8fdc\u7a0b\u7528\u6237\u5df2\u52a0\u5165\uff0c\u8bbe\u7f6e\u8fdc\u7a0b\u89c6\u9891\u2192\u5927\u7a97");
                        // Even from preview mode, the remote video goes to the main window once
                        // the peer has joined.
                        routeRemoteVideoToMain(videoViewManager, targetUid);
                        canvasState = CanvasState.SET_COMPLETE;
                        remoteSetupDone = true;
                    } else {
                        Logger.info("PKV2-FIX: [PrivateChat] \u23f3 \u8fdc\u7a0b\u7528\u6237\u5c1a\u672a\u52a0\u5165\uff0c\u7b49\u5f85onUserJoined\u56de\u8c03");
                    }
                }
                
                Logger.info("[PrivateChat] \ud83d\udd04 \u914d\u7f6e\u5b8c\u6210\uff08\u4ece\u9884\u89c8\u6a21\u5f0f\uff09: \u672c\u5730\u89c6\u9891\u2192\u5927\u7a97\u53e3\uff08\u4fdd\u6301\uff09, \u8fdc\u7a0b\u89c6\u9891\u2192\u5927\u7a97\u53e3\uff08\u7b49\u5f85\u8fc1\u79fb\uff09");
                localSetupDone = true;
            }

            Logger.info("PKV2-DEBUG: [PrivateChat] \u2705 Canvas\u8bbe\u7f6e\u5b8c\u6210 - \u72b6\u6001: " + canvasState + 
                       ", \u672c\u5730=" + localSetupDone + 
                       ", \u8fdc\u7a0b=" + remoteSetupDone);
            Logger.info("PKV2-DEBUG: [PrivateChat] ========== Canvas\u8bbe\u7f6e\u5b8c\u6210 ==========");
        } catch (Exception e) {
            Logger.error("[PrivateChat] \u8bbe\u7f6e\u89c6\u9891\u753b\u5e03\u5f02\u5e38: " + e.getMessage());
            e.printStackTrace();
            // Any exception, including one thrown after a canvas was already bound, resets the
            // state to NOT_SET.
            canvasState = CanvasState.NOT_SET;
            Logger.info("PKV2-DEBUG: [PrivateChat] ========== Canvas\u8bbe\u7f6e\u5931\u8d25\uff08\u5f02\u5e38\uff09 ==========");
        }
    }

    /**
     * Clears all video canvases by binding empty views to the local and remote video.
     */
    public void clearVideoCanvas2() {
        Logger.info("PKV2-I: [PrivateChat] \ud83d\udd04 \u6e05\u9664\u6240\u6709\u89c6\u9891\u753b\u5e03");

        try {
            // Falls back to the singleton so clearing still works when channelManager was never
            // assigned.
            ChannelManager cm = channelManager != null ? channelManager : ChannelManager.getInstance();
            if (cm == null || cm.getEngine() == null) {
                Logger.warn("PKV2-I: [PrivateChat] \u26a0\ufe0f ChannelManager\u6216RtcEngine\u4e3a\u7a7a\uff0c\u65e0\u6cd5\u6e05\u9664\u89c6\u9891\u753b\u5e03");
                return;
            }


            // clear the local video canvas
            VideoCanvas localCanvas = new VideoCanvas(null, VideoCanvas.RENDER_MODE_HIDDEN, 0);
            cm.getEngine().setupLocalVideo(localCanvas);

            // clear the remote video canvas
            if (targetUid != 0) {
                VideoCanvas remoteCanvas = new VideoCanvas(null, VideoCanvas.RENDER_MODE_HIDDEN, targetUid);
                cm.getEngine().setupRemoteVideo(remoteCanvas);
            }

            Logger.info("PKV2-I: [PrivateChat] \u2705 \u89c6\u9891\u753b\u5e03\u6e05\u9664\u5b8c\u6210");
            
            // lets stopLocalPreview skip a second cleanup
            canvasCleared = true;
            Logger.info("PKV2-FIX: [PrivateChat] \ud83d\udd12 \u5df2\u8bbe\u7f6e\u89c6\u9891\u753b\u5e03\u6e05\u7406\u6807\u5fd7\uff0cstopLocalPreview\u5c06\u8df3\u8fc7\u91cd\u590d\u6e05\u7406");

        } catch (Exception e) {
            Logger.error("PKV2-I: [PrivateChat] \u274c \u6e05\u9664\u89c6\u9891\u753b\u5e03\u5931\u8d25: " + e.getMessage());
        }
    }

    /**
     * Remote camera turned off: updates the UI only.
     * @param isLocalCameraOn state of the local camera
     */
    public final void onRemoteCameraOff(boolean isLocalCameraOn) {
        try {
            Logger.info("[PrivateChat] \ud83c\udfa8 \u8fdc\u7a0b\u6444\u50cf\u5934\u5173\u95ed \u2192 \u89e6\u53d1UI\u66f4\u65b0\u663e\u793a\u7d2b\u8272\u80cc\u666f+\u5934\u50cf+\u540d\u5b57 (\u4e3b\u7ebf\u7a0b)");
            
            // make sure the peer's name and avatar are shown
            com.example.flutter_player_kit_v2.layout.PlayerLayoutContainer container = 
                com.example.flutter_player_kit_v2.layout.PlayerLayoutContainer.getCurrentInstance();
            // targetName and targetAvatarUrl start as empty strings, so this passes whenever a
            // container exists, unless both were set to null.
            if (container != null && (targetName != null || targetAvatarUrl != null)) {
                Logger.info("[PrivateChat] \ud83d\udd27 \u786e\u4fdd\u5934\u50cf\u4fe1\u606f\u5df2\u8bbe\u7f6e - \u5bf9\u65b9\u540d\u5b57: " + targetName + ", \u5934\u50cfURL: " + targetAvatarUrl);
                updateAvatarDisplay();
            }
            
            // the remote video is off
            applyVideoVisibility(isLocalCameraOn, false);
            Logger.info("[PrivateChat] \u2705 UI\u66f4\u65b0\u89e6\u53d1\u5b8c\u6210 - \u672c\u5730: " + isLocalCameraOn
                    + ", \u8fdc\u7a0b: false");
            
        } catch (Exception e) {
            Logger.error("[PrivateChat] \u274c UI\u66f4\u65b0\u5931\u8d25: " + e.getMessage(), e);
        }
    }

    /**
     * Sets up the canvases at once if both surfaces are available, otherwise waits for them.
     */
    public final void setupCanvasWithSurface() {
        Logger.info("PKV2-I: [PrivateChat] \ud83c\udfad \u8bbe\u7f6e\u79c1\u804a\u89c6\u9891\u753b\u5e03\uff08\u5e26Surface\u7b49\u5f85\uff09- isVideoPositionRight=" + localOnRight);

        // 1. ChannelManager and RTC engine must be ready
        if (channelManager == null || channelManager.getEngine() == null) {
            // Returns without touching canvasState.
            Logger.error("PKV2-E: [PrivateChat] ChannelManager\u6216RTC\u5f15\u64ce\u4e3a\u7a7a\uff0c\u65e0\u6cd5\u8bbe\u7f6e\u89c6\u9891\u753b\u5e03");
            return;
        }

        try {
            // 2. get the VideoViewManager
            VideoViewManager videoViewManager = VideoViewManager.getInstance();
            if (videoViewManager == null) {
                Logger.error("PKV2-E: [PrivateChat] VideoViewManager\u4e3a\u7a7a\uff0c\u65e0\u6cd5\u8bbe\u7f6e\u89c6\u9891\u753b\u5e03");
                return;
            }

            // 3. check the surfaces of both TextureViews
            TextureView mainTextureView = videoViewManager.getMainTextureView();
            TextureView smallTextureView = videoViewManager.getSmallTextureViewForMode(PlayMode.PRIVATE_CHAT);
            
            // Both views are required. If either is null, this returns without waiting or
            // retrying.
            if (mainTextureView == null || smallTextureView == null) {
                Logger.error("PKV2-E: [PrivateChat] TextureView\u4e3a\u7a7a\uff0c\u65e0\u6cd5\u8bbe\u7f6e\u89c6\u9891\u753b\u5e03");
                return;
            }
            
            boolean mainAvailable = mainTextureView.isAvailable();
            boolean smallAvailable = smallTextureView.isAvailable();

            Logger.info("PKV2-DIAG: [PrivateChat] \ud83d\udd0d Surface\u72b6\u6001\u68c0\u67e5: \u4e3b\u7a97\u53e3=" + (mainAvailable ? "\u2705\u53ef\u7528" : "\u274c\u4e0d\u53ef\u7528") + 
                         ", \u5c0f\u7a97\u53e3=" + (smallAvailable ? "\u2705\u53ef\u7528" : "\u274c\u4e0d\u53ef\u7528"));
            Logger.info("PKV2-DIAG: [PrivateChat] \ud83d\udcca TextureView\u5c3a\u5bf8: \u4e3b=" + mainTextureView.getWidth() + "x" + mainTextureView.getHeight() + 
                         ", \u5c0f=" + smallTextureView.getWidth() + "x" + smallTextureView.getHeight());
            
            // Canvases are placed at once only when both surfaces exist. If only one is ready, the
            // call still goes to waitForSurfaces.
            if (mainAvailable && smallAvailable) {
                // both surfaces ready: set the canvases now
                Logger.info("PKV2-DIAG: [PrivateChat] \u2705 \u4e24\u4e2aSurface\u90fd\u5df2\u51c6\u5907\u597d\uff0c\u7acb\u5373\u8bbe\u7f6eCanvas");
                setupCanvasPositions(videoViewManager);
            } else {
                // some surface not ready: register listeners and wait
                Logger.warn("PKV2-DIAG: [PrivateChat] \u26a0\ufe0f \u90e8\u5206Surface\u672a\u51c6\u5907\u597d\uff0c\u6ce8\u518c\u76d1\u542c\u5668\u7b49\u5f85");
                Logger.warn("PKV2-DIAG: [PrivateChat] \u26a0\ufe0f \u89c6\u9891\u63a8\u6d41\u53ef\u80fd\u5ef6\u8fdf\u542f\u52a8\uff0c\u5bf9\u65b9\u53ef\u80fd\u770b\u4e0d\u5230\u6211\u65b9\u753b\u9762\uff01");
                // Until both surfaces are available, the canvases stay unbound.
                waitForSurfaces(videoViewManager, mainTextureView, smallTextureView);
            }
            
        } catch (Exception e) {
            Logger.error("PKV2-E: [PrivateChat] \u8bbe\u7f6e\u89c6\u9891\u753b\u5e03\u5f02\u5e38: " + e.getMessage());
        }
    }

}
