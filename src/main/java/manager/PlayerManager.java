package manager;

import android.view.View;

import com.example.flutter_player_kit_v2.layout.PlayerLayoutContainer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import logging.Logger;
import player.StreamPlayer;
import app.video.PlayerVideoView;
import video.VideoViewManager;

/**
 * Keeps the play mode, the players and the guards that decide whether a mode change is applied,
 * refused or deferred.
 */
public class PlayerManager extends InitializableSingleton {

    public long lastActionTime = 0L;
    public int retryCount = 0;
    public int playMode = 0;
    public int pendingMode = -1;              // 待设置的播放模式
    public StreamPlayer primaryPlayer;
    public StreamPlayer secondaryPlayer;
    public VideoViewManager videoViewManager;
    public PlayerVideoView videoView;
    public ChannelManager channelManager;
    public EventManager eventManager;
    public int mainUid = 0;
    public int dstTargetRemoteUid = 0;

    public volatile int playState = 0;
    public volatile long lastEventTime = 0L;

    public Object rtcPlayer;

    public Callback listener = null;
    public boolean enabled = true;
    public String statusText = "";

    // 缓存的房间信息
    public int defaultRoomId = 0;
    public int defaultSessionId = 0;

    // 双PK升级播放保护机制
    public volatile boolean pkProtecting = false;
    public volatile int pkProtectMode = -1;
    public volatile long protectStartTime = 0L;
    public volatile String sessionId = null;  // 会话ID

    // 房间切换清理状态同步
    public final Object lock = new Object();
    public volatile boolean roomSwitching = false;
    public volatile long roomSwitchTime = 0L;

    // FD监控相关字段
    public volatile long lastFdCleanupTime = 0L;
    public int lastFdCount = 0;

    public Double cachedWidth = null;

    /**
     * This is a concurrent map because it is reached from the callbacks of different threads.
     */
    public final Map players = new ConcurrentHashMap<>();

    public int setPlayMode2(int newMode) {
        Logger.info("Setting play mode: " + newMode);

        Logger.info("PKV2-LAYOUT-DEBUG: [PlayerManager.setPlayMode] " + playMode + " → " + newMode +
                 ", isRoomSwitch=" + roomSwitching + ", videoView=" + (videoView != null ? "bound" : "null"));
        if (videoView != null && videoView.getLayoutContainer() != null) {
            PlayerLayoutContainer container = videoView.getLayoutContainer();
            Logger.info("PKV2-LAYOUT-DEBUG: [PlayerManager.setPlayMode] containerMode=" + container.getCurrentMode());
            if (container.getLeftVideoContainer() != null) {
                View leftVC = container.getLeftVideoContainer();
                Logger.info("PKV2-LAYOUT-DEBUG: [PlayerManager.setPlayMode] leftContainer: " +
                         "size=" + leftVC.getWidth() + "x" + leftVC.getHeight() +
                         ", pos=(" + leftVC.getX() + "," + leftVC.getY() + ")");
            }
        }

        // 检查是否是房间切换中的setPlayMode（记录进入时的状态，后面还会用到）
        boolean wasRoomSwitching = roomSwitching;
        if (wasRoomSwitching) {
            Logger.info("PKV2-FIX: [PlayerManager] 🔄 检测到房间切换中的setPlayMode调用");
        }

        // 检测私聊转预览模式切换
        int oldMode = playMode;
        // Going from 7 to 8 forces a reset of the private chat state before the new mode is
        // applied.
        if (oldMode == 7 && newMode == 8) {
            Logger.warn("PKV2-FIX: [PlayerManager] ⚠️ 检测到从私聊模式切换到预览模式（可能是第二次接听）");
            Logger.warn("PKV2-FIX: [PlayerManager]   oldMode=7, newMode=8");
            Logger.warn("PKV2-FIX: [PlayerManager]   强制清理私聊状态，防止状态残留");

            // 强制清理私聊状态
            PrivateChatController privateChatMgr = PrivateChatController.getInstance();
            if (privateChatMgr != null) {
                privateChatMgr.forceReset();
                Logger.info("PKV2-FIX: [PlayerManager] ✅ 已调用PrivateChatManager.forceCleanupState()");
            } else {
                Logger.error("PKV2-E: [PlayerManager] ❌ PrivateChatManager为null，无法清理状态");
            }
        }

        // 智能首帧清理：只在必要时清理，避免影响主频道
        if (shouldClearFirstFrame(oldMode, newMode)) {
            resetRtmpFirstFrame();
            Logger.info("PKV2-FIX: [PlayerManager] 🔄 首帧清理: " + oldMode + " → " + newMode +
                    "（主播放器类型变化）");
        } else {
            Logger.warn("PKV2-FIX: [PlayerManager] 🛡️ 跳过首帧清理: " + oldMode + " → " + newMode +
                    "（主频道继续播放）");
        }

        // 监控文件描述符数量
        monitorFileDescriptors();

        // 竞争防护：防止非NONE模式刚设置后被立即重置为NONE；房间切换中则放行
        if (newMode == 0 && playMode != 0) {
            long currentTime = System.currentTimeMillis();
            long timeSinceLastAction = currentTime - lastActionTime;

            if (roomSwitching) {
                Logger.warn("PKV2-RACE: [PlayerManager] ✅ 房间切换中，强制允许 setPlayMode(0)（绕过竞争保护）");
            } else if (timeSinceLastAction < 300) { // 300ms内有动作时才产生竞争保护
                Logger.warn("PKV2-RACE: [PlayerManager] ⛔ 竞争保护：拒绝 setPlayMode(0)，因为 " +
                      timeSinceLastAction + "ms 前刚设置过非 NONE 模式 " + playMode);
                Logger.warn("PKV2-RACE: [PlayerManager] 这通常是房间切换时的清理和初始化竞争导致的，忽略这个 setPlayMode(0) 调用");
                return 0; // 返回成功但不执行重置
            }
        }

        // 记录本次重要操作的时间（排除NONE模式重置）
        if (newMode != 0) {
            // This is stamped before the PK protection check, so a call refused there still
            // restarts the 300 ms window.
            lastActionTime = System.currentTimeMillis();
        }

        // 同步PK升级保护机制，防止PK升级过程中被意外重置
        synchronized (lock) {
            // Protection checks and endProtection run under lock so two callers cannot both read
            // and clear the protection fields. A reset to 0 always ends protection.
            if (newMode == 0 && pkProtecting) {
                Logger.info("PKV2-PROTECT: [PlayerManager] playMode=0重置操作，强制清理PK保护机制 - 会话ID: " + sessionId);
                endProtection();
                // 继续执行setPlayMode操作
            } else if (pkProtecting && !isPkMode(newMode)) {
                // PK保护：保护期内拒绝非PK模式设置
                long currentTime = System.currentTimeMillis();
                // 检测时间戳异常
                if (protectStartTime > currentTime) {
                    Logger.error("PKV2-PROTECT: [PlayerManager] 检测到时间戳异常！开始时间 " + protectStartTime +
                            " > 当前时间 " + currentTime + ", 强制重置保护状态");
                    endProtection();
                    // 继续执行
                } else {
                    long elapsed = currentTime - protectStartTime;
                    // Inside 3000 ms every non-PK mode is refused with 0. For example,
                    // protectStartTime 10000 and now 11200 leaves 1800 ms. PK modes are never
                    // refused here.
                    if (elapsed < 3000) { // 3秒保护期
                        // 从PK模式降级到1或2时单独记录，可能是旧事件导致的
                        if (isPkMode(playMode) && (newMode == 1 || newMode == 2)) {
                            Logger.warn("PKV2-PROTECT: [PlayerManager] ⛔ PK升级保护期内，拒绝PK降级操作（" + playMode + " -> " + newMode + "），可能是旧事件导致 - 剩余保护时间: " + (3000 - elapsed) + "ms" + ", 会话ID: " + sessionId);
                        } else {
                            Logger.warn("PKV2-PROTECT: [PlayerManager] PK升级保护期内，拒绝非PK模式设置 - 当前保护模式: " + pkProtectMode + ", 拒绝模式: " + newMode + ", 剩余保护时间: " + (3000 - elapsed) + "ms" + ", 会话ID: " + sessionId);
                        }
                        return 0; // 返回成功但不执行
                    } else {
                        // 超时，自动解除保护
                        Logger.info("PKV2-PROTECT: [PlayerManager] PK升级保护期超时，自动解除保护 - 会话ID: " + sessionId);
                        endProtection();
                        // 继续执行
                    }
                }
            }
        }

        // 当前播放模式和请求的模式相同
        if (playMode == newMode) {
            Logger.debug("Play mode already set to: " + newMode);

            // 🔥 阻止重复的PlayMode设置，避免不必要的清理
            if (!roomSwitching) {
                // 重复的PK模式只重绑当前布局，不重新创建播放器
                if (isPkMode(newMode)) {
                    Logger.info("PKV2-FIX: 相同PK PlayMode重新绑定当前房间几何: " + newMode);
                    PlayerVideoView currentVideoView = videoView;
                    if (currentVideoView == null || currentVideoView.getLayoutContainer() == null) {
                        Logger.error("PKV2-E: 相同PK PlayMode重绑失败，当前视频视图尚未就绪");
                        return 1;
                    }
                    int rebindResult = updateVideoLayout(true, true);
                    if (rebindResult != 0) {
                        Logger.error("PKV2-E: 相同PK PlayMode重绑布局失败: " + rebindResult);
                        return rebindResult;
                    }
                    notifyPlayModeChanged(oldMode, newMode);
                } else {
                    Logger.info("🔥 阻止重复的PlayMode设置: " + newMode + "，避免不必要的清理操作");
                }
                return 0;
            } else {
                Logger.info("🔥 检测到房间切换后的相同PlayMode设置 - PlayMode: " + newMode +
                        ", 距离切换: " + (System.currentTimeMillis() - roomSwitchTime) + "ms");

                // Only the first same-mode call after a room switch clears the flag and falls
                // through to full reinitialization. Later repeats take the branch above.
                roomSwitching = false;
                Logger.info("🔥 房间切换标识已清除，后续重复设置将被阻止");

                // 房间切换后的第一次调用继续执行重新初始化
                Logger.info("🔥 房间切换后重新初始化播放器，即使PlayMode相同");
            }
        }

        // 为 false 时视为智能升级，跳过清理
        boolean skipCleanup = isPkModeReady(oldMode, newMode);

        // skipCleanup is true on the ordinary path that tears down and rebuilds players. False
        // means a smart upgrade, and cleanup is skipped.
        Logger.error("🚨🚨🚨 SMART_UPGRADE_CHECK: oldMode=" + oldMode + ", newMode=" + newMode + ", isSmartUpgrade=" + !skipCleanup);
        if (!skipCleanup) {
            Logger.error("🚨🚨🚨 PKV2-SMART: [PlayerManager] ⚡ 检测到智能升级，跳过所有清理操作！");
        } else {
            Logger.error("🚨🚨🚨 将执行常规清理操作");
        }

        // 🔥🔥🔥 立即同步播放模式
        playMode = newMode;
        Logger.info("PKV2-I: [Native] 播放模式立即更新: " + oldMode + " -> " + playMode);

        // 如果切换到PK模式，开始保护机制
        if (isPkMode(newMode)) {
            // Every PK set that reaches here restarts protection, including the room-switch reinit
            // of the same mode.
            beginPkProtection(newMode);
        }

        // 通知 EventManager 播放模式变化
        EventManager currentEventManager = eventManager;
        // The field is read once so the null check and the call use the same reference.
        if (currentEventManager != null) {
            currentEventManager.updateFirstFrameUid(newMode);
            Logger.info("PKV2-I: [Native] EventManager播放模式已同步: " + newMode);
        }

        // 需要清理时：先异步清理，清理完成后再初始化新模式
        if (skipCleanup && isPkModeReady(oldMode, newMode)) {
            Logger.info("🧹 从模式 " + oldMode + " 切换到 " + newMode + "，执行异步清理");

            // 保存待设置的目标模式，确保在清理过程中不会被重置
            pendingMode = newMode;
            Logger.info("🔥 设置待设置目标模式: " + pendingMode + "，防止清理时错误重置");

            cleanupForRoomSwitch(new Callback() {
                @Override
                public void onComplete() {
                    Logger.info("🧹 异步清理完成，应用布局和视图更改: " + newMode);
                    Logger.info("PKV2-I: [Native] 🎯 清理完成，初始化新模式播放器: " + newMode);

                    int initResult = PlayerManager.resolveMode(PlayerManager.this, newMode);
                    if (initResult == 0) {
                        Logger.info("PKV2-I: [Native] ✅ 播放器初始化成功");
                    } else {
                        Logger.error("PKV2-E: [Native] ❌ 播放器初始化失败: " + initResult);
                    }

                    // 无论初始化结果如何，都通知VideoView恢复模式
                    if (PlayerManager.getVideoView(PlayerManager.this) != null) {
                        Logger.info("PKV2-I: [Native] 🎯 关键修复：通知VideoView恢复模式 " + newMode + " 的视频槽位");
                        // The view is told the mode even when initialization failed, so its slots
                        // match playMode.
                        PlayerManager.getVideoView(PlayerManager.this).setPlayMode(newMode);
                        Logger.info("PKV2-I: [Native] ✅ VideoView模式恢复完成，视频槽位应该可见");
                    } else {
                        Logger.warn("PKV2-W: [Native] VideoView未绑定，无法恢复视频槽位");
                    }

                    // 当前模式已是目标模式时传 0，否则传当前模式
                    PlayerManager manager = PlayerManager.this;
                    // The first argument is 0 when playMode still equals newMode after cleanup.
                    // Otherwise it is whatever mode is current by then. For example, if another
                    // call moved playMode to 3 during cleanup, applyLayout gets (3, newMode).
                    PlayerManager.applyLayout(manager,
                            PlayerManager.getPlayMode(manager) == newMode ? 0 : PlayerManager.getPlayMode(PlayerManager.this),
                            newMode);
                }
            });

            // The async path returns 0 before initialization runs. resolveMode's result is only
            // logged, and notifyPlayModeChanged is not called on this path.
            return 0;
        }

        if (!skipCleanup) {
            Logger.info("PKV2-SMART: [PlayerManager] ⚡ 执行智能升级切换: " + oldMode + " -> " + newMode);
            // 只在房间切换场景重置首帧状态，智能降级时保持首帧状态
            boolean smartDowngrade = isSmartDowngrade(oldMode, newMode);
            if (!smartDowngrade && (wasRoomSwitching || oldMode == 0) && videoViewManager != null) {
                Logger.info("PKV2-FIX: [PlayerManager] 🧹 智能升级但检测到房间切换场景，重置首帧状态");
                Logger.info("PKV2-FIX: [PlayerManager]   - wasRoomSwitchInProgress=" + wasRoomSwitching);
                Logger.info("PKV2-FIX: [PlayerManager]   - oldPlayMode=" + oldMode + " (0=NONE表示刚房间切换)");
                Logger.info("PKV2-FIX: [PlayerManager]   - isSmartDowngrade=" + smartDowngrade);
                Logger.info("PKV2-FIX: [PlayerManager] 🔧 只重置副槽位首帧状态（保护主频道）");
                // 只重置副槽位状态，主频道保持独立
                videoViewManager.resetSubFirstFrames();
            } else if (smartDowngrade) {
                Logger.info("PKV2-FIX: [PlayerManager] 🛡️ 智能降级场景，跳过首帧状态重置（主播放器继续运行）");
                Logger.info("PKV2-FIX: [PlayerManager]   - oldPlayMode=" + oldMode + ", newPlayMode=" + newMode);
            }

            // 智能升级时立即设置 pendingMode
            pendingMode = newMode;
            Logger.info("🔥 智能升级保护：设置pendingTargetPlayMode=" + newMode + "，防止升级期间被房间切换清理");

            switchMode(oldMode, newMode);
        } else {
            // Coming from 0 there is nothing to tear down, so switchMode is skipped.
            if (oldMode != 0) {
                Logger.info("🎯 常规模式切换: " + oldMode + " -> " + newMode + "，需要清理");
                switchMode(oldMode, newMode);
            } else {
                Logger.info("🚀 初始设置模式为 " + newMode + "，跳过清理");
            }
        }

        retryCount = newMode;

        // 配置RTC频道
        configureChannelPlayMode(newMode);

        // Notify PlayerVideoView to update its layout
        if (videoView != null) {
            Logger.info("Notifying VideoView to update layout for mode: " + newMode);
            videoView.setPlayMode(newMode);
        } else {
            Logger.warn("VideoView not bound, layout will be set when VideoView is created");
        }

        int result = initPlayersForMode(newMode);

        // 通知状态变化
        if (result == 0) {
            notifyPlayModeChanged(oldMode, newMode);
        }

        return result;
    }

    /**
     * Convenience method to set room ids from a Map
     */
    public final void setRoomFromMap(Map args) {
        // A null map is ignored and leaves the stored room ids unchanged.
        if (args == null) return;
        setRoomIds(getInt(args, "roomId"), getInt(args, "roomSessionId"));
    }

    /**
     * 检查是否可以进行PK模式转换
     * @param fromMode 当前模式
     * @param toMode 目标模式
     * @return true=可以进行转换，false=不应该转换
     */
    public final boolean canTransitionPk(int fromMode, int toMode) {
        // PK升级条件：从单频道模式切换到PK模式
        boolean isPkTransition = isSingleChannelMode(fromMode) && isPkMode(toMode);

        return isPkTransition;
    }

    /**
     * 设置播放模式，可选先清除PK升级保护期
     */
    public int setPlayModeAndClear(int mode, boolean forceClearProtection) {
        // The flag clear happens before setPlayMode2, so the mode change runs after it.
        // setPlayMode2 still applies its own pkProtecting check.
        if (forceClearProtection) {
            Logger.warn("PKV2-FIX: [PlayerManager] 🔓 forceClearProtection=true，清除 PK 升级保护期");
            FeatureFlags.getInstance().clearProtection("setPlayMode_forceClear", false);
        }

        // 正常设置模式（包括清理）
        return setPlayMode2(mode);
    }

    /**
     * 检查首屏是否已绑定
     */
    public boolean isFirstFrameReady() {
        // 通过检查VideoViewManager中的绑定状态来判断
        VideoViewManager manager = videoViewManager;
        if (manager != null) {
            // With no VideoViewManager the first frame is reported as not ready.
            return manager.isAllViewBindingsOk();
        }
        return false;
    }

    /**
     * 检查是否正在进行房间切换清理
     * @return true=正在房间切换，false=正常状态
     */
    public boolean isRoomSwitching() {
        return roomSwitching;
    }

    /**
     * 设置远程UID
     */
    public void setRemoteUid(int remoteUid) {
        this.mainUid = remoteUid;
        Logger.info("Target remote UID updated to: " + remoteUid);
    }

    /**
     * 监控文件描述符数量
     * - 仅在FD数量显著变化或较高时输出
     * - 警告高FD数量
     * - FD严重过高时触发紧急清理
     */
    public final void monitorFileDescriptors() {
        try {
            int currentFdCount = getOpenFdCount();
            // A negative count means the count could not be read, so nothing is logged or
            // released.
            if (currentFdCount < 0) return;

            // 仅在FD数量显著变化或达到关注度时输出日志
            if (Math.abs(currentFdCount - lastFdCount) > 1000 || currentFdCount > 15000) {
                Logger.info("PKV2-FD: [FD Monitor] 当前FD数量: " + currentFdCount);
                lastFdCount = currentFdCount;
            }

            // FD警告阈值
            if (currentFdCount > 15000 && currentFdCount <= 25000) {
                Logger.warn("PKV2-FD: ⚠️ [FD Monitor] FD数量较高: " + currentFdCount + "，建议关注资源释放");
            }

            // FD紧急清理阈值
            if (currentFdCount > 25000) {
                Logger.error("PKV2-FD: 🚨 [FD Monitor] FD数量严重过高: " + currentFdCount + "，触发紧急清理!");
                forceReleaseResources();
            }

        } catch (Exception e) {
            Logger.warn("PKV2-FD: FD检查异常: " + e.getMessage());
        }
    }

    /**
     * Modes 1, 3, 4, 6 and 7 count as video; every other value returns false.
     */
    public final boolean isVideoMode(int mode) {
        return mode == 1 || mode == 3 || mode == 4 || mode == 6 || mode == 7;
    }

    /**
     * 绑定RTC视图
     */
    public final void bindRtcViews() {
        if (channelManager != null) {
            // These flags feed only the log line below and are not returned.
            boolean firsOk = true;
            boolean secondOk = true;

            // 检查主频道Surface是否准备好
            if (videoView.getMainTextureView() != null) {
                if (videoView.getMainTextureView().isAvailable()) {
                    // The main view is bound to mainUid and the sub view to dstTargetRemoteUid. A
                    // view whose surface is not yet available is left unbound.
                    getChannelManager().bindRemoteVideo(videoView.getMainTextureView(), true, mainUid);
                    Logger.info("✅ 主频道绑定UID: " + mainUid);
                } else {
                    Logger.warn("⚠️ 主频道TextureView Surface未准备好，延迟重试");
                    firsOk = false;
                }
            } else {
                firsOk = false;
            }

            // 检查副频道Surface是否准备好
            if (videoView.getSubTextureView() != null) {
                if (videoView.getSubTextureView().isAvailable()) {
                    getChannelManager().bindRemoteVideo(videoView.getSubTextureView(), false, dstTargetRemoteUid);
                    Logger.info("✅ 副频道绑定UID: " + dstTargetRemoteUid);
                } else {
                    Logger.warn("⚠️ 副频道TextureView Surface未准备好，延迟重试");
                    secondOk = false;
                }
            } else {
                secondOk = false;
            }

            Logger.debug("Dual RTC video output configured after channel join - " +
                    "主频道UID: " + mainUid + ", 副频道UID: " + dstTargetRemoteUid +
                    ", view1=" + firsOk + ", view2=" + secondOk);
            return;
        }
        Logger.warn("Cannot setup dual RTC: channelManager is null");
    }

    /**
     * 通用回调接口
     */
    public interface Callback {
        void onComplete();
    }
}
