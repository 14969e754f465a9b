package privatechat;

import android.os.Handler;
import android.os.Looper;
import android.view.TextureView;
import android.view.ViewGroup;
import io.agora.rtc2.RtcConnection;
import io.agora.rtc2.RtcEngine;
import io.agora.rtc2.RtcEngineEx;
import io.agora.rtc2.video.VideoCanvas;
import java.util.HashSet;
import java.util.Set;

import video.VideoViewManager;
import app.video.VideoViewSlot;

import logging.Logger;

import channel.ChannelInfo;

/*
 * ChannelManager manages the Agora RTC channels and the binding of remote
 * video views, including the secondary channel used in PK (player vs player)
 * scenarios where two hosts communicate across different channels.
 */
public class ChannelManager extends InitializableSingleton {

    // Core Agora engine references
    public RtcEngine rtcEngine;

    // Dual-channel support (PK scenarios)
    public RtcEngineEx engineEx;
    /**
     * The localUid of this connection is reused by bindSecondaryVideoNow when it builds its own
     * connection.
     */
    public RtcConnection secondaryConnection;
    public ChannelInfo secondaryChannel;

    // Main channel remote view
    public TextureView remoteView;
    /**
     * This is written together with remoteView, and only after a successful main-channel bind.
     */
    public int remoteUid;

    // Flags for controlling channel/video behavior
    public volatile boolean forceLeaving = false;
    public boolean audioEnabled = true;
    public volatile boolean joinInProgress = false;
    public boolean joiningSecondary = false;
    /**
     * This class only ever sets this to true, after the main-channel bind succeeds.
     */
    public boolean mainVideoSetup = false;

    // UIDs on the muted list
    public final Set<Integer> mutedUids = new HashSet<>();

    // Pending secondary channel join
    public PendingJoin pendingJoin = null;

    /**
     * processPendingJoin snapshots this value to detect a room switch during its delay.
     */
    public volatile String currentRoomId = "";

    // Utility instances
    public EventManager settings = EventManager.getInstance();
    public Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Holds the arguments of a deferred joinSecondaryChannel call until processPendingJoin runs
     * it.
     */
    public static class PendingJoin {
        public String channelId;
        public String token;
        public int uid;
        public ChannelInfo.ClientRole role;

        public PendingJoin(String channelId, String token, int uid, ChannelInfo.ClientRole role) {
            this.channelId = channelId;
            this.token = token;
            this.uid = uid;
            this.role = role;
        }
    }

    /**
     * Binds remote video to a TextureView for the specified channel and UID.
     * Handles both main channel and secondary channel (Ex) paths.
     * On the main channel, restores the parent alpha unless a PK room is initializing.
     *
     * @param textureView The TextureView to render remote video to
     * @param isMainChannel Whether this is the main channel or secondary channel
     * @param targetUid The UID of the remote user to display
     */
    public void bindRemoteVideo(TextureView textureView, boolean isMainChannel, int targetUid) {
        Logger.info("\ud83d\udcfa === SETUP REMOTE VIDEO START ===");
        Logger.info("\ud83d\udcfa Channel: " + (isMainChannel ? "MAIN" : "SECONDARY") + ", Target UID: " + targetUid);

        // Check texture view validity
        Logger.info("\ud83d\udcfa TextureView: " + (textureView != null ? "\u2705 NOT NULL" : "\u274c NULL"));

        // Detailed UID tracking for diagnosis
        if (isMainChannel) {
            Logger.info("\ud83d\udcfa \u2705 \u4e3b\u9891\u9053\u7ed1\u5b9aUID: " + targetUid + " (\u5e94\u8be5\u662f\u4e3b\u64adID)");
        } else {
            Logger.info("\ud83d\udcfa \u2705 \u526f\u9891\u9053\u7ed1\u5b9aUID: " + targetUid
                    + " (\u5e94\u8be5\u662f\u5bf9\u65b9\u4e3b\u64adID)");
        }

        // Validate input parameters
        if (textureView == null) {
            Logger.error("\u274c TextureView is null, cannot setup remote video");
            return;
        }

        boolean textureAvailable = textureView.isAvailable();
        Logger.info("\ud83d\udcfa TextureView.isAvailable(): " + (textureAvailable ? "\u2705 TRUE" : "\u274c FALSE"));
        Logger.info("\ud83d\udcfa TextureView.getSurfaceTexture(): " + (textureView.getSurfaceTexture() != null ? "\u2705 NOT NULL" : "\u274c NULL"));
        Logger.info("\ud83d\udcfa TextureView Size: " + textureView.getWidth() + "x" + textureView.getHeight());

        // If surface is not available, warn but continue
        if (!textureAvailable) {
            Logger.warn("\u26a0\ufe0f TextureView surface not available yet, but continuing setup");
        }

        try {
            // RENDER_MODE_HIDDEN fills the view and crops any overflow, keeping the view free of
            // letterbox bars.
            VideoCanvas canvas = new VideoCanvas(textureView, VideoCanvas.RENDER_MODE_HIDDEN, targetUid);
            Logger.debug("\ud83d\udcfa VideoCanvas created with RENDER_MODE_HIDDEN for UID: " + targetUid);

            if (isMainChannel) {
                // Main channel uses setupRemoteVideo (non-Ex) without a connection parameter
                Logger.info("PKV2-FIX: [ChannelManager] \u2705 \u4e3b\u9891\u9053\u7edf\u4e00\u4f7f\u7528setupRemoteVideo()\uff08\u975eEx\u7248\u672c\uff09");
                Logger.info("PKV2-FIX:   - \u4e3b\u9891\u9053\u901a\u8fc7joinChannel()\u52a0\u5165\uff0c\u4e0d\u9700\u8981connection\u53c2\u6570");

                Logger.info("PKV2-I: [ChannelManager] \ud83d\udd0a \u624b\u52a8\u8ba2\u9605\u4e3b\u9891\u9053\u76ee\u6807\u7528\u6237\u97f3\u89c6\u9891 - uid: " + targetUid);

                // Remove the target UID from the muted set
                if (mutedUids.remove(targetUid)) {
                    Logger.info("PKV2-FIX: [ChannelManager] \ud83e\uddf9 \u4ece\u7981\u8a00\u5217\u8868\u79fb\u9664\u4e3b\u9891\u9053\u76ee\u6807UID: " + targetUid);
                }

                // Main channel: unmute the remote video stream and bind the view
                rtcEngine.muteRemoteVideoStream(targetUid, false);
                allowAudioRecovery(targetUid, "setupVideoForTargetUser-main");
                int result = rtcEngine.setupRemoteVideo(canvas);

                Logger.info("\ud83d\udcfa Main channel setupRemoteVideo result: " + result + (result == 0 ? " \u2705SUCCESS" : " \u274cFAILED"));

                // remoteView, remoteUid and mainVideoSetup change only when the engine accepts the
                // canvas. A failed bind keeps the previous binding recorded.
                if (result == 0) {
                    Logger.info("\u2705 Main channel remote video setup SUCCESS for UID: " + targetUid);

                    // Mark main channel video as setup
                    mainVideoSetup = true;
                    this.remoteView = textureView;
                    this.remoteUid = targetUid;

                    Logger.warn("\ud83d\udea8\ud83d\udea8\ud83d\udea8 [RTC-FIRSTFRAME] mainVideoSetupSuccess = true\uff08setupRemoteVideo\u6210\u529f\uff09");
                    Logger.warn("\ud83d\udea8   - targetUid: " + targetUid);
                    Logger.warn("\ud83d\udea8   - currentRoomId: " + currentRoomId);

                    // PlayerManager is told the main remote video is ready before the alpha checks
                    // run.
                    PlayerManager playerManager = PlayerManager.getInstance();
                    if (playerManager != null) {
                        playerManager.markMainRemoteVideoReady(targetUid);
                    }

                    // Only fix alpha if NOT in the PK room initialization phase
                    PlayerManager pm = PlayerManager.getInstance();
                    // A missing PlayerManager is treated as play mode 0 with no target UID.
                    int currentPlayMode = (pm != null) ? pm.getCurrentPlayMode() : 0;
                    int dstTargetUid = (pm != null) ? pm.getDstTargetRemoteUid2() : 0;

                    // PK mode (playMode 0-2) with dstTargetUid configured = initializing
                    boolean isPKInitializing = (dstTargetUid > 0) && (currentPlayMode >= 0 && currentPlayMode <= 2);

                    ViewGroup parent = (ViewGroup) textureView.getParent();
                    if (parent != null) {
                        Logger.info("\ud83d\udd0d TextureView parent: " + parent.getClass().getSimpleName() +
                                   ", parent visibility=" + parent.getVisibility() +
                                   ", parent alpha=" + parent.getAlpha() +
                                   ", parent size=" + parent.getWidth() + "x" + parent.getHeight());

                        // Fix alpha values affecting TextureView visibility
                        float currentParentAlpha = parent.getAlpha();
                        boolean needAlphaFix = currentParentAlpha < 1.0f;

                        Logger.info("\ud83d\udd27 [Alpha\u68c0\u67e5] parentAlpha=" + currentParentAlpha +
                                   ", needFix=" + needAlphaFix +
                                   ", isPKInitializing=" + isPKInitializing);

                        // Skip alpha fix during PK room initialization
                        if (needAlphaFix) {
                            if (isPKInitializing) {
                                Logger.warn("\ud83d\udd27 [PK\u521d\u59cb\u5316\u4fdd\u62a4] \u8df3\u8fc7alpha\u4fee\u590d - dstTargetUid=" + dstTargetUid +
                                           ", playMode=" + currentPlayMode);
                                Logger.warn("\ud83d\udd27   \u539f\u56e0\uff1aPK\u623f\u95f4\u521d\u59cb\u5316\u4e2d\uff0cFlutter\u5c01\u9762\u6b63\u5728\u4fdd\u62a4\u753b\u9762\uff0c\u4fee\u590dalpha\u4f1a\u5bfc\u81f4\u95ea\u5168\u5c4f");
                            } else {
                                // Normal scenario: restore alpha to 1.0f
                                parent.setAlpha(1.0f);
                                Logger.warn("\ud83d\udd27 \u4fee\u590dTextureView parent alpha: " + currentParentAlpha + " \u2192 1.0");
                            }
                        }

                        // Only the parent and grandparent are checked. Ancestors further up keep
                        // whatever alpha they have.
                        ViewGroup grandparent = (ViewGroup) parent.getParent();
                        if (grandparent != null) {
                            Logger.info("\ud83d\udd0d TextureView grandparent: " + grandparent.getClass().getSimpleName() +
                                       ", visibility=" + grandparent.getVisibility() +
                                       ", alpha=" + grandparent.getAlpha() +
                                       ", size=" + grandparent.getWidth() + "x" + grandparent.getHeight());

                            float grandparentAlpha = grandparent.getAlpha();
                            if (grandparentAlpha < 1.0f) {
                                if (isPKInitializing) {
                                    Logger.warn("\ud83d\udd27 [PK\u521d\u59cb\u5316\u4fdd\u62a4] \u8df3\u8fc7grandparent alpha\u4fee\u590d");
                                } else {
                                    grandparent.setAlpha(1.0f);
                                    Logger.warn("\ud83d\udd27 \u4fee\u590dTextureView grandparent alpha: " + grandparentAlpha + " \u2192 1.0");
                                }
                            }
                        }
                    }
                } else {
                    Logger.error("\u274c Main channel remote video setup FAILED for UID: " + targetUid + ", error: " + result);
                }
            } else {
                // Secondary channel: bind through setupRemoteVideoEx with the secondary connection
                if (secondaryChannel == null || secondaryConnection == null) {
                    Logger.error("\u274c \u526f\u9891\u9053\u6216\u8fde\u63a5\u5bf9\u8c61\u4e3a\u7a7a\uff0c\u65e0\u6cd5\u8bbe\u7f6e\u526f\u9891\u9053\u8fdc\u7a0b\u89c6\u9891");
                    Logger.error("\u274c secondaryChannel: " + (secondaryChannel != null ? "\u5b58\u5728" : "\u7a7a\u503c"));
                    Logger.error("\u274c secondaryConnection: " + (secondaryConnection != null ? "\u5b58\u5728" : "\u7a7a\u503c"));
                    return;
                }

                Logger.info("\ud83d\udcfa === \u4f7f\u7528setupRemoteVideoEx\u6269\u5c55\u63a5\u53e3 ===");
                Logger.info("\ud83d\udcfa \u526f\u9891\u9053: " + secondaryChannel.getChannelName());
                Logger.info("\ud83d\udcfa Connection.channelId: " + secondaryConnection.channelId);
                Logger.info("\ud83d\udcfa Connection.localUid: " + secondaryConnection.localUid);
                Logger.info("\ud83d\udcfa \u76ee\u6807UID: " + targetUid);

                // Verify that RtcEngineEx is available
                if (engineEx == null) {
                    Logger.error("\u274c RtcEngineEx\u4e0d\u53ef\u7528\uff0c\u65e0\u6cd5\u8bbe\u7f6e\u526f\u9891\u9053\u8fdc\u7a0b\u89c6\u9891");
                    return;
                }

                Logger.info("PKV2-I: [ChannelManager] \ud83d\udd0a \u624b\u52a8\u8ba2\u9605\u526f\u9891\u9053\u76ee\u6807\u7528\u6237\u97f3\u89c6\u9891 - uid: " + targetUid);
                // The stream is unmuted and audio recovery allowed before the view is bound,
                // mirroring the main-channel order.
                engineEx.muteRemoteVideoStreamEx(targetUid, false, secondaryConnection);
                allowAudioRecoveryEx(targetUid, secondaryConnection, "setupVideoForTargetUser-secondary");
                int result = engineEx.setupRemoteVideoEx(canvas, secondaryConnection);

                Logger.info("\ud83d\udcfa setupRemoteVideoEx\u7ed3\u679c: " + result + (result == 0 ? " \u2705\u6210\u529f" : " \u274c\u5931\u8d25"));

                if (result == 0) {
                    Logger.info("\u2705 \u526f\u9891\u9053\u8fdc\u7a0b\u89c6\u9891\u8bbe\u7f6e\u6210\u529f\uff0cUID: " + targetUid);
                    Logger.info("\u2705 \u4f7f\u7528\u5355\u5f15\u64cesetupRemoteVideoEx\u6269\u5c55\u63a5\u53e3");
                    // Unlike bindSecondaryVideoNow, this path resets joiningSecondary to false
                    // when the bind fails.
                    joiningSecondary = true;
                } else {
                    Logger.error("\u274c \u526f\u9891\u9053\u8fdc\u7a0b\u89c6\u9891\u8bbe\u7f6e\u5931\u8d25\uff0cUID: " + targetUid + ", \u9519\u8bef: " + result);
                    joiningSecondary = false;
                }
            }

            Logger.info("\ud83d\udcfa === SETUP REMOTE VIDEO END ===");

        } catch (Exception e) {
            Logger.exception("\u274c Exception setting up remote video", e);
        }
    }

    /**
     * Control local preview video on/off.
     *
     * @param enabled true to enable preview, false to disable
     * @return 0 if success, error code otherwise
     */
    public int setPreviewEnabled(boolean enabled) {
        // Return codes: 3 when there is no engine, 1 when an exception escapes, otherwise the
        // engine result, where 0 means success.
        if (rtcEngine == null) {
            Logger.error("PKV2-E: [Preview] RtcEngine not initialized, cannot control preview video");
            return 3;
        }

        try
        {
            Logger.info("PKV2-I: [Preview] \ud83d\udcf9 \u8bbe\u7f6e\u9884\u89c8\u89c6\u9891\u5f00\u5173: " + (enabled ? "\u5f00\u542f" : "\u5173\u95ed"));
        
            // Save preview video status for later use
            audioEnabled = enabled;
            Logger.info("PKV2-I: [Preview] \ud83d\udcbe \u9884\u89c8\u89c6\u9891\u72b6\u6001\u5df2\u4fdd\u5b58: " + audioEnabled);
            
            // Control preview video using enableLocalVideo API
            int result;
            if (enabled) {
                // Unmute the local video stream before re-enabling preview; on failure, retry enabling once
                try {
                    Logger.info("PKV2-I: [Preview] \ud83d\udd04 \u542f\u7528\u89c6\u9891\u524d\u91cd\u7f6e\u63a8\u6d41\u72b6\u6001\uff0c\u786e\u4fdd\u63a8\u6d41\u6b63\u5e38");
                    rtcEngine.muteLocalVideoStream(false);
                    Logger.info("PKV2-I: [Preview] \u2705 \u5df2\u786e\u4fdd\u89c6\u9891\u6d41\u672a\u88ab\u9759\u97f3");

                    // Enable local video and preview
                    result = rtcEngine.enableLocalVideo(true);
                    // startPreview is attempted only when enableLocalVideo returned 0. Otherwise
                    // that error code is what gets returned.
                    if (result == 0) {
                        result = rtcEngine.startPreview();
                        Logger.info("PKV2-I: [Preview] \ud83d\udcf9 \u91cd\u65b0\u5f00\u542f\u9884\u89c8\uff0c\u7ed3\u679c: " + result);
                    }
                } catch (Exception e) {
                    Logger.warn("PKV2-W: [Preview] \u91cd\u7f6e\u63a8\u6d41\u72b6\u6001\u65f6\u5f02\u5e38\uff08\u53ef\u5ffd\u7565\uff09: " + e.getMessage());
                    result = rtcEngine.enableLocalVideo(true);
                    if (result == 0) {
                        result = rtcEngine.startPreview();
                    }
                }
            } else {
                // Disable local video but keep preview window
                result = rtcEngine.enableLocalVideo(false);
                Logger.info("PKV2-I: [Preview] \ud83d\udcf9 \u7981\u7528\u672c\u5730\u89c6\u9891\uff0c\u4fdd\u6301\u9884\u89c8\u7a97\u53e3\uff0c\u7ed3\u679c: " + result);
            }
            
            Logger.info("PKV2-I: [Preview] \ud83d\udcf9 \u9884\u89c8\u89c6\u9891\u5f00\u5173\u8bbe\u7f6e\u5b8c\u6210\uff0c\u7ed3\u679c: " + result + (result == 0 ? " (\u6210\u529f)" : " (\u5931\u8d25)"));
            
            if (result == 0) {
                Logger.info("PKV2-I: [Preview] \u2705 \u9884\u89c8\u89c6\u9891\u5f00\u5173\u8bbe\u7f6e\u6210\u529f: " + (enabled ? "\u5f00\u542f\u6444\u50cf\u5934" : "\u5173\u95ed\u6444\u50cf\u5934"));
                // The state is broadcast only on success, so listeners never hear about a change
                // the engine rejected.
                sendPreviewVideoState(enabled);
            } else {
                Logger.error("PKV2-E: [Preview] \u274c \u9884\u89c8\u89c6\u9891\u5f00\u5173\u8bbe\u7f6e\u5931\u8d25: " + result);
            }
            
            return result;
        } catch (Exception e) {
            Logger.error("PKV2-E: [Preview] \u9884\u89c8\u89c6\u9891\u5f00\u5173\u8bbe\u7f6e\u5f02\u5e38: " + e.getMessage());
            return 1;
        }
    }

    /**
     * Binds the secondary slot's TextureView to the remote user on the given channel
     * right away, using setupRemoteVideoEx with a connection for that channel.
     */
    public final void bindSecondaryVideoNow(String channelName, int remoteUid) {
        try {
            Logger.info("\ud83d\udd25\ud83d\udd25\ud83d\udd25 [\u65b9\u6848E] setupSecondaryRemoteVideoImmediately\u5f00\u59cb");
            Logger.info("  - channelId: " + channelName);
            Logger.info("  - targetUid: " + remoteUid);

            // Get the VideoViewManager and the secondary slot
            VideoViewManager mgr = VideoViewManager.getInstance();
            if (mgr == null) {
                Logger.warn("  - \u274c VideoViewManager\u4e3anull");
                return;
            }

            VideoViewSlot subSlot = mgr.getSecondarySlot();
            if (subSlot == null) {
                Logger.warn("  - \u274c \u526f\u69fd\u4f4d\u4e3anull");
                return;
            }

            Logger.info("  - \u2705 \u83b7\u53d6\u5230\u526f\u69fd\u4f4d: " + subSlot.getName());

            // Get the TextureView
            TextureView tv = subSlot.getTextureView();
            if (tv == null) {
                Logger.warn("  - \u274c TextureView\u4e3anull");
                return;
            }

            Logger.info("  - \u2705 \u83b7\u53d6\u5230TextureView: " + Integer.toHexString(tv.hashCode()));
            Logger.info("  - Surface available: " + tv.isAvailable());

            // Create the VideoCanvas
            VideoCanvas canvas = new VideoCanvas(tv, VideoCanvas.RENDER_MODE_HIDDEN, remoteUid);

            // Create the RtcConnection
            RtcConnection connection = new RtcConnection();
            connection.channelId = channelName;
            // This builds a fresh connection from channelName instead of reusing
            // secondaryConnection; only localUid is borrowed from it. If there is no secondary
            // connection yet, localUid falls back to 0.
            connection.localUid = (this.secondaryConnection != null) ? this.secondaryConnection.localUid : 0;

            Logger.info("  - \u8c03\u7528setupRemoteVideoEx");
            Logger.info("    - canvas.view: " + (canvas.view != null ? "\u5b58\u5728" : "null"));
            Logger.info("    - canvas.uid: " + canvas.uid);
            Logger.info("    - connection.channelId: " + connection.channelId);
            Logger.info("    - connection.localUid: " + connection.localUid);

            // Unlike the secondary path of bindRemoteVideo, this neither unmutes the remote stream
            // nor allows audio recovery. It only binds the view.
            int result = this.engineEx.setupRemoteVideoEx(canvas, connection);

            if (result == 0) {
                Logger.info("\ud83d\udd25\ud83d\udd25\ud83d\udd25 [\u65b9\u6848E] \u2705 \u526f\u9891\u9053\u89c6\u56fe\u7acb\u5373\u7ed1\u5b9a\u6210\u529f");
                // joiningSecondary is only set here on success. A failed bind leaves the previous
                // value unchanged.
                this.joiningSecondary = true;
            } else {
                Logger.warn("  - \u274c setupRemoteVideoEx\u5931\u8d25\uff0c\u9519\u8bef\u7801: " + result);
            }

        } catch (Exception e) {
            Logger.exception("\ud83d\udd25\ud83d\udd25\ud83d\udd25 [\u65b9\u6848E] \u274c \u7acb\u5373\u7ed1\u5b9a\u5f02\u5e38: " + e.getMessage(), e);
        }
    }

    /**
     * Process pending secondary channel join if queued.
     * Executed with a 100ms delay on the main handler.
     */
    public final void processPendingJoin() {
        if (pendingJoin != null) {
            PendingJoin pj = pendingJoin;
            // The field is cleared before posting, so a second call before the delay ends finds
            // nothing and cannot queue the same join twice.
            pendingJoin = null;

            Logger.info("PKV2-FIX: [ChannelManager] \u2705 \u53d1\u73b0\u7b49\u5f85\u7684\u52a0\u5165\u8bf7\u6c42\uff0c\u5ef6\u8fdf100ms\u540e\u6267\u884c");
            // The room id is captured now and compared when the task runs 100ms later. If the room
            // changed in between, the join is dropped rather than applied to the new room.
            final String roomId = currentRoomId;

            if (mainHandler != null) {
                // The task is posted to the main looper, so the join runs on the UI thread.
                mainHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Safety check: room must not have switched
                        if (!roomId.equals(getRoomId(ChannelManager.this))) {
                            Logger.warn("PKV2-FIX: [ChannelManager] \ud83d\udeab \u526f\u9891\u9053\u52a0\u5165\u88ab\u53d6\u6d88\uff08\u623f\u95f4\u5df2\u5207\u6362: " +
                                       roomId + " \u2192 " + getRoomId(ChannelManager.this) + "\uff09");
                            return;
                        }

                        Logger.info("PKV2-FIX: [ChannelManager] \ud83d\ude80 \u6267\u884c\u5ef6\u8fdf\u7684\u526f\u9891\u9053\u52a0\u5165: " + pj.channelId);
                        joinSecondaryChannel(pj.channelId, pj.token, pj.uid, pj.role);
                    }
                }, 100L);
            }
        }
    }
}
