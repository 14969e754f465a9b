package privatechat;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.example.flutter_player_kit_v2.layout.PlayerLayoutContainer;
import java.util.ArrayList;
import java.util.List;

import player.RtmpPlayer;
import player.UnifiedPlayer;

import logging.Logger;

import app.video.PlayerVideoView;
import video.VideoViewManager;
import app.video.VideoViewSlot;

public class PlayerManager extends BasePlayer {

    public UnifiedPlayer primaryPlayer;
    public UnifiedPlayer secondaryPlayer;
    public PlayerVideoView videoView;
    public ChannelManager channelManager;
    public Context context;
    /**
     * Typed as Object. Only RtmpPlayer instances are resumed or stopped here; other values are
     * left alone.
     */
    public Object rtmpPlayer1;
    public Object rtmpPlayer2;

    public long lastActionTime = 0;
    public int retryCount = 0;

    public volatile int playState = 0;

    public volatile boolean isJoiningSecondaryChannel = false;
    public volatile long lastEventTime = 0;

    /**
     * Bound to the main looper, so retry tasks run on the UI thread where the TextureView is
     * checked and bound.
     */
    public Handler mainHandler = new android.os.Handler(Looper.getMainLooper());
    public List<Runnable> pendingRunnables = new ArrayList<>();  // ✅ 跟踪所有待执行的Runnable
    public Runnable cleanupRunnable = null;

    public boolean enabled = true;
    public boolean destroyed = false;

    /**
     * These stay null until set. A PK layout repair touches the container only when cachedTop and
     * cachedHeight are both set. cachedWidth may still be null when it is passed.
     */
    public Double cachedTop = null;
    public Double cachedHeight = null;
    public Double cachedWidth = null;


    /**
     * 网络恢复时调用：智能恢复播放器（检测状态不一致并修复）
     * @return 恢复的播放器数量
     */
    public int recoverPlayers() {
        Logger.d("🌐 [网络恢复] ========== 开始 ==========");
        int recoveredCount = 0;

        // Players are resumed before the layout is checked, so every early return below still
        // reports how many players resumed. An exception anywhere returns the count reached so
        // far.
        try {
            // ✅ 第一步：恢复RTMP播放器（不依赖VideoViewManager）
            Logger.d("🌐 [网络恢复] 步骤1：恢复RTMP播放器");

            // 恢复主播放器
            if (primaryPlayer != null) {
                boolean ok = primaryPlayer.resumeFromNetwork();
                if (ok) recoveredCount++;

            }

            // 恢复副播放器
            if (secondaryPlayer != null) {
                boolean ok = secondaryPlayer.resumeFromNetwork();
                if (ok) recoveredCount++;
            }

            // The count can reach 4 when both unified players and both RTMP players report
            // success.
            if (rtmpPlayer1 != null) {
                if ( rtmpPlayer1 instanceof RtmpPlayer)
                {
                    boolean ok = ((RtmpPlayer) rtmpPlayer1).resume();
                    if (ok) {
                        recoveredCount++;
                        Logger.d("🌐 [网络恢复]   ✅ 主播放器(rtmp_player_1)已恢复");
                    }
                }

            }

            if (rtmpPlayer2 != null) {
                if ( rtmpPlayer2 instanceof RtmpPlayer)
                {
                    boolean ok = ((RtmpPlayer) rtmpPlayer2).resume();
                    if (ok) {
                        recoveredCount++;
                        Logger.d("🌐 [网络恢复]   ✅ 副播放器(rtmp_player_2)已恢复（待验证是否应保留）");
                    }
                }

            }

            // ✅ 第二步：检测并修复布局状态不一致
            Logger.d("🌐 [网络恢复] 步骤2：检查布局状态同步");

            int currentPlayMode = getCurrentPlayMode();
            boolean isPK = isPkMode(currentPlayMode);

            Logger.d("🌐 [网络恢复]   - 当前PlayMode: " + currentPlayMode +
                    " (" + (isPK ? "PK模式" : "单播模式") + ")");
            Logger.d("🌐 [网络恢复]   - 恢复的播放器数量: " + recoveredCount);

            VideoViewManager vvm = VideoViewManager.getOrCreate(context);
            if (vvm == null) {
                Logger.w("🌐 [网络恢复] ⚠️ VideoViewManager为null，跳过布局检查");
                Logger.d("🌐 [网络恢复] ========== 结束（无法检查布局） ==========");
                return recoveredCount;
            }

            VideoViewSlot mainSlot = vvm.getMainSlot();
            VideoViewSlot subSlot = vvm.getSubSlotChecked();
            if (mainSlot == null) {
                Logger.w("🌐 [网络恢复] ⚠️ mainSlot为null，跳过布局检查");
                Logger.d("🌐 [网络恢复] ========== 结束（无主槽位） ==========");
                return recoveredCount;
            }

            VideoViewSlot.LayoutMode mainLayout = mainSlot.getLayoutMode();
            VideoViewSlot.LayoutMode subLayout = subSlot != null ? subSlot.getLayoutMode() : null;

            Logger.d("🌐 [网络恢复]   - mainSlot布局: " + mainLayout);
            if (subSlot != null) {
                Logger.d("🌐 [网络恢复]   - subSlot布局: " + subLayout);
            }

            // ✅ 第三步：检查并修复不一致
            boolean mainSlotMismatch = false;
            String mismatchReason = "";

            // Only LEFT_HALF counts as a mismatch in single mode, and only FULL_SCREEN counts in
            // PK mode. Any other layout is left as it is.
            if (!isPK) {
                // 期望：单播模式，mainSlot应为FULL_SCREEN
                if (mainLayout == VideoViewSlot.LayoutMode.LEFT_HALF) {
                    mainSlotMismatch = true;
                    mismatchReason = "单播模式但mainSlot是LEFT_HALF，应为FULL_SCREEN";

                    Logger.w("🌐 [网络恢复] ⚠️⚠️⚠️ 检测到严重的布局不一致！");
                    Logger.w("🌐 [网络恢复]   - PlayMode: " + currentPlayMode + " (单播)");
                    Logger.w("🌐 [网络恢复]   - mainSlot: " + mainLayout + " (PK半屏)");
                    Logger.w("🌐 [网络恢复]   - 诊断：断网期间PK结束，布局未同步");

                    // 停止副频道
                    if (rtmpPlayer2 != null) {
                        Logger.w("🌐 [网络恢复] 🧹 单播模式不应有副频道，强制停止");
                        try {
                            if (rtmpPlayer2 instanceof RtmpPlayer) {
                                ((RtmpPlayer) rtmpPlayer2).stop();
                                Logger.d("🌐 [网络恢复]   ✅ 副频道已停止");
                            }
                            // The field is cleared only if stop() does not throw. On an exception
                            // the player stays referenced and the count is not lowered.
                            rtmpPlayer2 = null;
                            // The secondary channel is no longer counted once it has been dropped
                            // in single mode.
                            recoveredCount--;
                        } catch (Exception e) {
                            Logger.e("🌐 [网络恢复] ❌ 停止副频道失败: " + e.getMessage());
                        }
                    }

                    // 隐藏副槽位
                    if (subSlot != null) {
                        Logger.d("🌐 [网络恢复] 🧹 强制隐藏副槽位");
                        subSlot.setVisible2(false);
                        // The hidden sub slot is also reset to FULL_SCREEN, so a later PK repair
                        // finds it in the same state as any non-PK slot.
                        subSlot.setLayoutMode(VideoViewSlot.LayoutMode.FULL_SCREEN);
                    }
                }
            } else {
                // 期望：PK模式，mainSlot应为LEFT_HALF
                if (mainLayout == VideoViewSlot.LayoutMode.FULL_SCREEN) {
                    mainSlotMismatch = true;
                    mismatchReason = "PK模式但mainSlot是FULL_SCREEN，应为LEFT_HALF";

                    Logger.w("🌐 [网络恢复] ⚠️ 检测到布局不一致：PK模式但mainSlot是FULL_SCREEN，应为LEFT_HALF");
                }
            }

            // ✅ 第四步：如果检测到不一致，立即修复
            if (mainSlotMismatch) {
                Logger.d("🌐 [网络恢复] 🔧🔧🔧 开始修复布局不一致");
                Logger.d("🌐 [网络恢复]   - 修复原因: " + mismatchReason);

                if (!isPK) {
                    // 修复为：单播模式，FULL_SCREEN
                    Logger.d("🌐 [网络恢复] 🔧 步骤4.1：直接更新VideoViewSlot为FULL_SCREEN");
                    mainSlot.setLayoutMode(VideoViewSlot.LayoutMode.FULL_SCREEN);
                    mainSlot.setVisible2(true);

                    Logger.d("🌐 [网络恢复] 🔧 步骤4.2：更新PlayerLayoutContainer为全屏");
                    if (videoView != null) {
                        PlayerLayoutContainer container = videoView.getLayoutContainer();
                        if (container != null) {
                            container.applyFullScreenLayout();
                            Logger.d("🌐 [网络恢复]   ✅ PlayerLayoutContainer已恢复全屏");
                        } else {
                            Logger.w("🌐 [网络恢复]   ⚠️ PlayerLayoutContainer为null");
                        }
                    } else {
                        Logger.w("🌐 [网络恢复]   ⚠️ currentVideoView为null，无法更新容器");
                    }

                    Logger.d("🌐 [网络恢复] ✅✅✅ 全屏布局修复完成");

                } else {
                    // 修复为：PK模式，LEFT_HALF + RIGHT_HALF
                    Logger.d("🌐 [网络恢复] 🔧 恢复PK布局");

                    // 更新VideoViewSlot
                    mainSlot.setLayoutMode(VideoViewSlot.LayoutMode.LEFT_HALF);
                    // Without a sub slot, only the main slot moves to LEFT_HALF and the right half
                    // stays unset.
                    if (subSlot != null) {
                        subSlot.setLayoutMode(VideoViewSlot.LayoutMode.RIGHT_HALF);
                        subSlot.setVisible2(true);
                    }

                    // 使用缓存的布局参数更新PlayerLayoutContainer
                    if (videoView != null) {
                        PlayerLayoutContainer container = videoView.getLayoutContainer();
                        if (container != null && cachedTop != null && cachedHeight != null) {
                            // 使用缓存参数重新应用PK布局
                            container.applyPkLayout(cachedTop, cachedHeight, cachedWidth);
                            Logger.d("🌐 [网络恢复]   ✅ PlayerLayoutContainer已恢复PK布局");
                        }
                    }

                    Logger.d("🌐 [网络恢复] ✅ PK布局修复完成");
                }
            } else {
                Logger.d("🌐 [网络恢复] ✅ 布局状态一致，无需调整");
                Logger.d("🌐 [网络恢复]   - PlayMode: " + currentPlayMode + " (isPK=" + isPK + ")");
                Logger.d("🌐 [网络恢复]   - mainSlot: " + mainLayout + " (正确)");
                Logger.d("🌐 [网络恢复] ========== 结束（状态正常） ==========");
                return recoveredCount;
            }

            Logger.d("🌐 [网络恢复] ========== 结束 ==========");
            Logger.d("🌐 [网络恢复]   - 最终恢复播放器数: " + recoveredCount);
            Logger.d("🌐 [网络恢复]   - 布局已同步: " + "是（已修复）");

        } catch (Exception e) {
            Logger.e("🌐 [网络恢复] ❌ 网络恢复处理异常: " + e.getMessage(), e);
        }

        return recoveredCount;
    }

    /**
     * 对两个统一播放器调用 resumeFromBackground，返回成功的数量
     */
    public int countActivePlayers() {
        int count = 0;
        if (primaryPlayer != null && primaryPlayer.resumeFromBackground()) {
            count++;
        }
        if (secondaryPlayer != null && secondaryPlayer.resumeFromBackground()) {
            count++;
        }
        return count;
    }

    public boolean isDestroyed() {
        return destroyed;
    }

    /** 重试设置远程视频（TextureView 未就绪时） */
    public final void retrySetRemoteVideo(int uid, int attempt) {
        // An attempt value of 5 or more returns before anything is posted, which is what ends the
        // retry chain.
        if (attempt >= 5) {
            Logger.e("❌ 重试次数已达上限(5)，放弃设置远程视频");
            return;
        }

        // Each attempt waits 300 ms and attempts run from 0 to 4, so a view that never becomes
        // ready is given up on after five tries, about 1.5 s in total.
        Runnable retryTask = new Runnable() {
            @Override
            public void run() {
                try {
                    // 再次检查 TextureView 是否就绪
                    if (PlayerManager.getVideoView(PlayerManager.this) != null
                            && PlayerManager.getVideoView(PlayerManager.this).getTextureView() != null
                            && PlayerManager.getVideoView(PlayerManager.this).getTextureView().isAvailable()) {
                        ChannelManager rtcSession = PlayerManager.getRtcSession(PlayerManager.this);
                        if (rtcSession != null && rtcSession.isMainChannelActive()) {
                            Logger.d("🔄 重试(" + (attempt + 1) + "/5)：设置主频道远程视频 - uid: " + uid);
                            rtcSession.bindRemoteVideo(PlayerManager.getVideoView(PlayerManager.this).getTextureView(), true, uid);
                            Logger.d("✅ 主频道远程视频重试设置成功");
                            PlayerManager.getPendingRunnables(PlayerManager.this).remove(this);
                            return;
                        }
                    }
                    Logger.w("⚠️ 重试(" + (attempt + 1) + "/5)失败，TextureView 仍未就绪");
                    // The next attempt is scheduled with attempt + 1, so a failure or an exception
                    // here moves the chain one step closer to the limit of 5.
                    PlayerManager.applyPkLayout(PlayerManager.this, uid, attempt + 1);  // 继续重试
                } catch (Exception e) {
                    Logger.e("❌ 重试(" + (attempt + 1) + "/5)异常", e);
                    PlayerManager.applyPkLayout(PlayerManager.this, uid, attempt + 1);
                } finally {
                    // This also runs after a successful bind that already removed the task.
                    // Removing it again from the ArrayList finds nothing and changes nothing.
                    PlayerManager.getPendingRunnables(PlayerManager.this).remove(this);
                }
            }
        };

        // The task is recorded before it is posted, so the list holds every retry that has been
        // posted and has not finished yet.
        pendingRunnables.add(retryTask);
        mainHandler.postDelayed(retryTask, 300);  // 延迟 300ms 重试
    }

    public interface Callback {
        void onComplete();
    }

    public static class ChannelInfo {
        public final String channelId;
        public final String token;
        public final int uid;
        public final rtc.RtcClient.ClientRole role;

        public ChannelInfo(String channelId, String token, int uid, rtc.RtcClient.ClientRole role) {
            this.channelId = channelId;
            this.token = token;
            this.uid = uid;
            this.role = role;
        }
    }
}
