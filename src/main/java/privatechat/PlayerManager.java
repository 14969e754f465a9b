package privatechat;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import app.privatechat.EffectManager;
import java.util.ArrayList;
import java.util.List;
import logging.Logger;

/**
 * Holds playback and room-switch state. The volatile fields are read across threads, since cleanup
 * completes on the main thread or in channel leave callbacks.
 */
public class PlayerManager extends BasePlayer {
    public Context context;
    public Object rtmpPlayer1;
    public Object rtmpPlayer2;
    public int retryCount = 0;
    public int mainUid = 0;

    public volatile int playState = 0;
    public volatile boolean isJoiningSecondaryChannel = false;
    public volatile long lastEventTime = 0;
    public volatile String currentRoomId = null;
    public ChannelManager channelManager;
    public EffectManager effectConfig;
    public ChannelInfo channelInfo;
    public Handler mainHandler = new Handler(Looper.getMainLooper());
    public List<Runnable> pendingRunnables = new ArrayList<>();
    public Runnable cleanupRunnable = null;  // 追踪 cleanup Runnable
    public String statusText = "";

    // Callback接口定义
    public interface Callback {
        void onComplete();
    }

    /**
     * Callback of the cleanup in progress. Whichever path completes the cleanup takes it and sets
     * it to null.
     */
    public Callback listener = null;

    public volatile long protectStartTime = 0;

    // 房间切换中标志
    public volatile boolean roomSwitching = false;

    // 房间切换开始时间戳
    public volatile long roomSwitchTime = 0;

    public volatile int currentRoomNumber = 0; // 当前房间ID
    public volatile int targetRoomId = 0; // 目标房间ID

    public Double pitch = null;
    public int playMode = 0;

    /**
     * Tears down playback and channels for a room switch, then calls callback once cleanup
     * finishes. Depending on state, that happens synchronously, on the main thread after 100 ms,
     * or from the channel leave listener. callback may be null.
     */
    public void cleanupForRoomSwitch(Callback callback) {
        Logger.info("🧹 [CLEANUP] ========== cleanupForRoomSwitch 方法入口 ==========");
        Logger.info("🧹 [CLEANUP] 🏠 清理目标房间ID: " + targetRoomId + "，当前房间ID: " + currentRoomNumber);
        Logger.info("🧹 [CLEANUP] callback是否为null: " + (callback == null));
        Logger.info("🧹 [CLEANUP] 当前线程: " + Thread.currentThread().getName());
        Logger.info("🧹 [CLEANUP] isRoomSwitchInProgress: " + roomSwitching);
        Logger.info("🧹 [CLEANUP] currentCleanupRunnable是否为null: " + (cleanupRunnable == null));
        Logger.info("PKV2-I: [ROOM_SWITCH] Start cleanup - CurrentMode: " + playMode);
        Logger.info("PKV2-I: [ROOM_SWITCH] RtmpPlayer1 state: " + (rtmpPlayer1 != null ? "exists" : "null"));
        Logger.info("PKV2-I: [ROOM_SWITCH] RtmpPlayer2 state: " + (rtmpPlayer2 != null ? "exists" : "null"));

        // 如果正在清理中，合并新的 callback，避免覆盖旧的
        if (roomSwitching && cleanupRunnable != null) {
            Logger.warn("🧹 [CLEANUP] ⚠️ 检测到 cleanup 正在进行中，合并 callback");

            // Captured now so repeated merges nest. Three calls in a row run their callbacks in
            // call order, first to last, each in its own try so one throwing does not skip the
            // others.
            final Callback previousCallback = this.listener;

            // 创建新的 callback，先调用旧的，再调用新的
            this.listener = new Callback() {
                @Override
                public void onComplete() {
                    Logger.info("🧹 [CLEANUP] 合并的callback执行 - 先调用旧callback");
                    if (previousCallback != null) {
                        try {
                            previousCallback.onComplete();
                        } catch (Exception e) {
                            Logger.exception("🧹 [CLEANUP] 旧callback异常: " + e.getMessage(), e);
                        }
                    }
                    Logger.info("🧹 [CLEANUP] 合并的callback执行 - 再调用新callback");
                    if (callback != null) {
                        try {
                            callback.onComplete();
                        } catch (Exception e) {
                            Logger.exception("🧹 [CLEANUP] 新callback异常: " + e.getMessage(), e);
                        }
                    }
                }
            };

            Logger.info("🧹 [CLEANUP] ✅ callback已合并，等待当前cleanup完成");
            return;
        }
        // Set before any teardown so a call made during cleanup takes the merge path above.
        roomSwitching = true;
        roomSwitchTime = System.currentTimeMillis();
        // 保存回调到变量，供异步回调使用
        this.listener = callback;
        // CurrentMode保持不变，不重置
        Logger.info("🧹 [CLEANUP] 执行房间切换清理（异步模式）");
        // This local shadows the field, and the field is not read in this method.
        ChannelManager channelManager = ChannelManager.getInstance();

        if (channelManager != null) {
            // 记录房间切换时的频道序列号
            channelManager.logCleanupTarget();
            Logger.info("🧹 [CLEANUP] ✅ 已记录清理目标序列号");
        } else {
            Logger.error("🧹 [CLEANUP] ❌ ChannelManager为null，无法记录序列号！");
        }

        // Runs before the new cleanup Runnable is queued below, so it cannot cancel that one.
        cancelPendingRunnables();

        // 根据当前模式停止相应的播放器
        channelInfo = null;
        playState = 0;

        // In PK mode the players are only muted, not stopped, so their views stay bound. Both
        // branches clear the forbidden uids.
        if (isPkMode(playMode)) {
            Logger.warn("PKV2-FIX: [ROOM_SWITCH] 🛡️ 当前是PK模式(" + playMode + ")，跳过停止播放器，避免副频道画面消失");
            Logger.info("PKV2-FIX: [ROOM_SWITCH] 只静音，不停止播放器，保持视图绑定");
            muteAllPlayers(true);
            ChannelManager cm = ChannelManager.getInstance();
            if (cm != null) {
                cm.clearForbiddenUids();
            }
        } else {
            Logger.info("🧹 停止所有播放器（房间切换场景，立即清理）");
            stopAllPlayers(true);
            ChannelManager cm = ChannelManager.getInstance();
            if (cm != null) {
                cm.clearForbiddenUids();
            }
        }

        if (channelManager != null) {
            // 计数器变量，用于追踪需要离开的频道数量
            final int[] pendingLeaveCount = {0};

            if (channelManager.isMainChannelActive()) {
                pendingLeaveCount[0]++;
            }
            if (isSideChannelActive()) {
                pendingLeaveCount[0]++;
            }

            if (pendingLeaveCount[0] == 0) {
                Logger.info("🧹 没有RTC频道需要离开，检查RTMP播放器状态");

                boolean needCleanup = false;

                // 根据playMode判断需要清理哪些播放器
                if (playMode == 2 ||
                    playMode == 5 ||
                    playMode == 4 ||
                    playMode == 6) {
                    needCleanup = true;
                }

                // 如果需要RTMP清理，使用异步回调
                if (needCleanup) {
                    Logger.info("🧹 [CLEANUP] 有RTMP播放器，模拟异步清理回调");
                    Logger.info("🧹 [CLEANUP] callback是否为null: " + (callback == null));
                    Logger.info("🧹 [CLEANUP] mainHandler是否为null: " + (mainHandler == null));

                    final Runnable cleanupRunnable = new Runnable() {
                        @Override
                        public void run() {
                            Logger.info("🧹 [CLEANUP] ========== RTMP清理Runnable执行 ==========");
                            Logger.info("🧹 [CLEANUP] Runnable线程: " + Thread.currentThread().getName());
                            Logger.info("🧹 [CLEANUP] RTMP清理完成（模拟回调）");
                            // RTMP 清理完成后，清除 currentCleanupRunnable 引用
                            PlayerManager.setCleanupRunnable(PlayerManager.this, null);
                            Logger.info("🧹 [CLEANUP] 已清除 currentCleanupRunnable 引用");
                            // 获取当前保存的 callback
                            Callback currentCallback = PlayerManager.getCallback(PlayerManager.this);
                            PlayerManager.setCallback(PlayerManager.this, null);

                            Logger.info("🧹 [CLEANUP] 获取保存的callback: " +
                                (currentCallback != null ? "不为null" : "null"));

                            // 从 pending 列表中移除
                            if (PlayerManager.getPendingRunnables(PlayerManager.this) != null) {
                                PlayerManager.getPendingRunnables(PlayerManager.this).remove(this);
                                Logger.info("🧹 [CLEANUP] 从pendingRunnables移除Runnable");
                            }
                            Logger.info("🧹 [CLEANUP] 调用finishCleanup");
                            PlayerManager.invokeRoomCleanup(PlayerManager.this);
                            Logger.info("🧹 [CLEANUP] finishCleanup完成，准备调用callback");

                            // 调用回调
                            if (currentCallback != null) {
                                Logger.info("🧹 [CLEANUP] callback不为null，调用onCleanupCompleted");
                                try {
                                    currentCallback.onComplete();
                                    Logger.info("🧹 [CLEANUP] ✅ callback.onCleanupCompleted调用成功");
                                } catch (Exception e) {
                                    Logger.exception("🧹 [CLEANUP] ❌ callback.onCleanupCompleted异常: " + e.getMessage(), e);
                                }
                            } else {
                                Logger.warn("🧹 [CLEANUP] ⚠️ callback为null，无法调用onCleanupCompleted");
                            }
                            // Reset last, only after finishCleanup and the callback have run.
                            PlayerManager.setRoomSwitching(PlayerManager.this, false);
                            Logger.info("🧹 [CLEANUP] 已重置 isRoomSwitchInProgress = false");
                            Logger.info("🧹 [CLEANUP] ========== RTMP清理Runnable执行完成 ==========");
                        }
                    };
                    // Assigns the field; the local of the same name shadows it here.
                    PlayerManager.this.cleanupRunnable = cleanupRunnable;
                    Logger.info("🧹 [CLEANUP] 保存 cleanupRunnable 到 currentCleanupRunnable");
                    Logger.info("🧹 [CLEANUP] 保存 callback 到 currentCleanupCallback: " +
                            (callback != null ? "不为null" : "null"));

                    // 将 Runnable 添加到待执行列表
                    if (pendingRunnables != null) {
                        pendingRunnables.add(cleanupRunnable);
                        Logger.info("🧹 [CLEANUP] 将Runnable加入pendingRunnables");
                    }

                    // 使用 mainHandler 延迟执行，模拟异步回调
                    if (mainHandler != null) {
                        Logger.info("🧹 [CLEANUP] 使用mainHandler.postDelayed，延迟100ms");
                        // Posted to the main looper, so the Runnable and the callback run on the
                        // main thread 100 ms from now.
                        mainHandler.postDelayed(cleanupRunnable, 100);
                    } else {
                        // 降级方案：使用新的 Handler
                        Logger.info("🧹 [CLEANUP] mainHandler为null，创建新Handler.postDelayed，延迟100ms");
                        new Handler(Looper.getMainLooper()).postDelayed(cleanupRunnable, 100);
                    }

                    Logger.info("🧹 [CLEANUP] 已提交延迟Runnable，等待100ms后执行");
                } else {
                    Logger.info("🧹 [CLEANUP] 没有任何播放器需要清理，直接完成");
                    Logger.info("🧹 [CLEANUP] callback是否为null: " + (callback == null));
                    Logger.info("🧹 [CLEANUP] 当前线程: " + Thread.currentThread().getName());

                    // Synchronous completion: the callback runs on the caller's thread before this
                    // method returns.
                    Callback currentCallback = PlayerManager.this.listener;
                    PlayerManager.this.listener = null;
                    PlayerManager.this.cleanupRunnable = null;

                    Logger.info("🧹 [CLEANUP] 获取保存的callback: " +
                            (currentCallback != null ? "不为null" : "null"));

                    Logger.info("🧹 [CLEANUP] 调用finishCleanup");
                    finishCleanup();
                    Logger.info("🧹 [CLEANUP] finishCleanup完成，准备调用callback");

                    // 调用回调
                    if (currentCallback != null) {
                        Logger.info("🧹 [CLEANUP] callback不为null，直接调用onCleanupCompleted");
                        try {
                            currentCallback.onComplete();
                            Logger.info("🧹 [CLEANUP] ✅ callback.onCleanupCompleted调用成功（直接调用）");
                        } catch (Exception e) {
                            Logger.exception("🧹 [CLEANUP] ❌ callback.onCleanupCompleted异常（直接调用）: " + e.getMessage(), e);
                        }
                    } else {
                        Logger.warn("🧹 [CLEANUP] ⚠️ callback为null，无法调用onCleanupCompleted（直接调用）");
                    }
                }
            } else {
                // 设置回调
                Logger.info("🧹 [CLEANUP] 设置离开频道回调，pendingLeaveCount: " + pendingLeaveCount[0]);
                // Registered before any leave call below, so a completion reported during
                // leaveMainChannel or leaveSecondaryChannel is still counted.
                channelManager.setCallback(new ChannelManager.ChannelLeaveListener() {
                    @Override
                    public void onChannelLeft(String channelType) {
                        Logger.info("🧹 [CLEANUP] ========== 收到离开频道完成回调 ==========");
                        Logger.info("🧹 [CLEANUP] 频道类型: " + channelType);
                        Logger.info("🧹 [CLEANUP] 回调线程: " + Thread.currentThread().getName());

                        Logger.info("🧹 [CLEANUP] 收到离开频道完成回调: " + channelType);
                        Logger.info("🧹 [CLEANUP] pendingLeaveCount之前: " + pendingLeaveCount[0]);

                        // With both channels active the count starts at 2. The first leave
                        // callback brings it to 1 and waits; the second brings it to 0 and
                        // finishes. The <= test also finishes if more callbacks arrive than were
                        // counted.
                        pendingLeaveCount[0]--;
                        Logger.info("🧹 [CLEANUP] pendingLeaveCount之后: " + pendingLeaveCount[0]);

                        if (pendingLeaveCount[0] <= 0) {
                            Logger.info("🧹 [CLEANUP] ✅ 所有频道已离开，执行最终清理");
                            Logger.info("🧹 [CLEANUP] callback是否为null: " + (callback == null));

                            // Unregistered first so later leave events cannot run finishCleanup
                            // and the callback a second time.
                            channelManager.setCallback(null);
                            Logger.info("🧹 [CLEANUP] 已清除leaveChannelCallback");

                            Logger.info("🧹 [CLEANUP] 调用finishCleanup");
                            PlayerManager.invokeRoomCleanup(PlayerManager.this);
                            Logger.info("🧹 [CLEANUP] finishCleanup完成，准备调用callback");

                            // 获取当前保存的 callback
                            Callback currentCallback = PlayerManager.getCallback(PlayerManager.this);
                            PlayerManager.setCallback(PlayerManager.this, null);
                            PlayerManager.setCleanupRunnable(PlayerManager.this, null);

                            Logger.info("🧹 [CLEANUP] 已清除 currentCleanupRunnable 引用（频道离开完成）");

                            Logger.info("🧹 [CLEANUP] 获取保存的callback: " +
                                    (currentCallback != null ? "不为null" : "null"));

                            // 调用回调
                            if (currentCallback != null) {
                                Logger.info("🧹 [CLEANUP] callback不为null，调用onCleanupCompleted");
                                try {
                                    currentCallback.onComplete();
                                    Logger.info("🧹 [CLEANUP] ✅ callback.onCleanupCompleted调用成功（频道离开完成）");
                                } catch (Exception e) {
                                    Logger.exception("🧹 [CLEANUP] ❌ callback.onCleanupCompleted异常（频道离开完成）: " + e.getMessage(), e);
                                }
                            } else {
                                Logger.warn("🧹 [CLEANUP] ⚠️ callback为null，无法调用onCleanupCompleted（频道离开完成）");
                            }
                        } else {
                            Logger.info("🧹 [CLEANUP] 还有 " + pendingLeaveCount[0] + " 个频道待离开，继续等待");
                        }
                        Logger.info("🧹 [CLEANUP] ========== 离开频道完成回调处理结束 ==========");
                    }
                });

                // 并发离开所有频道
                if (channelManager.isMainChannelActive()) {
                    Logger.info("🧹 离开主频道");
                    channelManager.leaveMainChannel();
                }
                if (isSideChannelActive()) {
                    Logger.info("🧹 离开副频道");
                    channelManager.leaveSecondaryChannel();
                }
            }
        } else {
            // ChannelManager 为 null，直接完成
            Logger.info("🧹 [CLEANUP] ChannelManager为null，直接完成清理");
            Logger.info("🧹 [CLEANUP] callback是否为null: " + (callback == null));
            Logger.info("🧹 [CLEANUP] 当前线程: " + Thread.currentThread().getName());

            Callback currentCallback = PlayerManager.this.listener;
            PlayerManager.this.listener = null;
            PlayerManager.this.cleanupRunnable = null;

            Logger.info("🧹 [CLEANUP] 获取保存的callback: " +
                    (currentCallback != null ? "不为null" : "null"));

            Logger.info("🧹 [CLEANUP] 调用finishCleanup");
            finishCleanup();
            Logger.info("🧹 [CLEANUP] finishCleanup完成，准备调用callback");

            if (currentCallback != null) {
                Logger.info("🧹 [CLEANUP] callback不为null，直接调用onCleanupCompleted");
                try {
                    currentCallback.onComplete();
                    Logger.info("🧹 [CLEANUP] ✅ callback.onCleanupCompleted调用成功（ChannelManager为null）");
                } catch (Exception e) {
                    Logger.exception("🧹 [CLEANUP] ❌ callback.onCleanupCompleted异常（ChannelManager为null）: " + e.getMessage(), e);
                }
            } else {
                Logger.warn("🧹 [CLEANUP] ⚠️ callback为null，无法调用onCleanupCompleted（ChannelManager为null）");
            }
        }
    }

    /**
     * True only for modes 1, 3 and 4. Mode 4 is also one of the RTMP cleanup modes in
     * cleanupForRoomSwitch.
     */
    public final boolean isPkMode2(int mode) {
        return mode == 1
            || mode == 3
            || mode == 4;
    }

}
