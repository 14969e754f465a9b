/*
 * Keeps six reusable video view slots (indices 0–2 for main pictures, 3–5 for sub pictures) and
 * decides which two are live, how they are laid out and which are visible for the current play
 * mode. A mode change enters through updatePlayMode or applyPlayModeChange, runs under layoutLock
 * in doForceLayout, and branches to forcePkLayout, forceSingleLayout or a hide-all step before
 * verifyFinalLayout checks the result. Several steps are posted to the main looper and run after
 * the lock is released, so they re-read the shared mode fields before acting. Room switching
 * rotates the live indices and drops to a full-screen single layout until a new mode arrives.
 */
package app.video;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;

import com.example.flutter_player_kit_v2.layout.PlayerLayoutContainer;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import app.privatechat.EventManager;
import app.privatechat.LayoutGateway;
import app.privatechat.LayoutStateMachine;
import app.privatechat.PlayMode;
import app.privatechat.PlayerManager;
import app.privatechat.PrivateChatController;
import app.privatechat.TimingController;
import app.privatechat.VisibilityGateway;

import logging.Logger;

/**
 * 视图管理器：管理 3 个主画面槽位和 3 个副画面槽位，并按播放模式控制布局与可见性
 */
public class VideoViewManager {

    // 静态单例
    public static VideoViewManager sInstance;
    // 全屏布局容器
    public PlayerLayoutContainer layoutContainer;
    // 视图槽位 (3组主画面 + 3组副画面)
    public final VideoViewSlot[] slots = new VideoViewSlot[6];
    // 当前主画面和副画面槽位索引
    public int mainSlotIndex = 0;
    /**
     * mainSlotIndex normally stays in 0–2 and subSlotIndex in 3–5, but swapMainSub exchanges them,
     * so after an RTMP_RTC ↔ RTC_RTMP switch the main index can be 3–5 and the sub index 0–2;
     * getSubSlotChecked relies on this when deciding whether a sub index below 3 is acceptable.
     */
    public int subSlotIndex = 3;
    // 当前播放模式
    public PlayMode playMode = PlayMode.NONE;
    /**
     * isPKMode is true only for the four two-channel modes, while needsSmallWindow is also true
     * for PRIVATE_CHAT; both are recomputed from the mode by doForceLayout and updatePlayMode and
     * cleared by room switching.
     */
    public boolean isPKMode = false;
    /**
     * Read by getSubSlot, updateVisibility and checkAllViewBindings to decide whether the sub slot
     * takes part at all; when false, getSubSlot returns null even though the slot object exists.
     */
    public boolean needsSmallWindow = false;
    // 房间切换中
    public boolean roomSwitching = false;
    // 房间ID到槽位索引的映射
    public final Map<String, Integer> roomSlotMap = new HashMap<>();
    /**
     * Held for the whole of doForceLayout so two layout switches cannot interleave; the posted
     * follow-up steps run later outside this lock.
     */
    public final Object layoutLock = new Object();
    // 布局切换进行中标志
    public volatile boolean layoutInProgress = false;
    // 延迟的PK布局模式，等待副频道首帧
    public PlayMode pendingPlayMode = null;
    /**
     * Set together with pendingPlayMode when forcePkLayout defers a single-to-PK upgrade because
     * the sub slot has no first frame yet; applyPendingLayout consumes and clears both.
     */
    public boolean pendingLayout = false;
    /**
     * Source mode of the switch that doForceLayout is running. Null outside doForceLayout.
     */
    private PlayMode layoutFromMode = null;
    /**
     * Application context, so the slots created in initSlots do not hold on to the Context passed
     * by the caller.
     */
    public final Context appContext;

    /**
     * Builds all six slots immediately, so every entry of slots is non-null from construction on
     * unless replaced elsewhere.
     */
    public VideoViewManager(Context context) {
        this.appContext = context.getApplicationContext();
        initSlots();
    }

    @androidx.annotation.Nullable
    public static VideoViewManager getInstance() {
        // Returns null until getOrCreate has run once; callers that only read the singleton must
        // handle that.
        return sInstance;
    }

    /**
     * Synchronized on the class so two first callers cannot each create an instance; later calls
     * ignore the context and return the existing manager.
     */
    public static synchronized VideoViewManager getOrCreate(Context context) {
        if (sInstance == null) {
            sInstance = new VideoViewManager(context);
        }
        return sInstance;
    }

    /**
     * 获取主槽位索引
     */
    public int getMainSlotIndex() {
        return mainSlotIndex;
    }
    
    /**
     * 获取副槽位（仅在需要小窗口时）
     */
    public VideoViewSlot getSubSlot() {
        // Returns null whenever the current mode needs no small window, so callers of this variant
        // must null-check; getSubSlotChecked always returns a slot instead.
        return needsSmallWindow ? slots[subSlotIndex] : null;
    }
    
    /**
     * 获取副槽位（带索引验证和自动修复）
     * 防止副槽位索引被错误设置为小于 3
     */
    public VideoViewSlot getSubSlotChecked() {
        // 边界检查：主副槽位未交换时，副槽位索引必须 >= 3
        if (subSlotIndex < 3 && mainSlotIndex < 3) {
            // Runs only when both indices are below 3, which can happen only through a bad
            // assignment, because a swap moves the main index to 3–5 at the same time. The sub
            // index is reset to 3 (slot sub_0) as a side effect of this getter.
            Logger.error("PKV2-VideoViewManager", "PKV2-FIX: ❌ BUG检测：currentSubSlotIndex=" + subSlotIndex + " < 3");
            Logger.error("PKV2-VideoViewManager", "PKV2-FIX:   - 副槽位索引必须 >= 3");
            Logger.error("PKV2-VideoViewManager", "PKV2-FIX:   - 当前错误指向: " + (subSlotIndex < 3 ? "main_" : "sub_") + (subSlotIndex < 3 ? subSlotIndex : subSlotIndex - 3));
            
            // 自动修复：重置为默认值
            int oldIndex = subSlotIndex;
            subSlotIndex = 3;
            Logger.error("PKV2-VideoViewManager", "PKV2-FIX:   - 已修复：" + oldIndex + " → " + subSlotIndex);
            Logger.error("PKV2-VideoViewManager", "PKV2-FIX:   - 修复后指向: sub_0");
        }
        
        return slots[subSlotIndex];
    }

    public VideoViewSlot getMainSlot() {
        return slots[mainSlotIndex];
    }

    public PlayMode getPendingPlayMode() {
        return pendingPlayMode;
    }

    public Map<String, Integer> getRoomSlotMap() {
        return roomSlotMap;
    }
    
    /**
     * 将播放模式映射到主槽位的单播模式
     */
    public final PlayMode mapToSingleMode(PlayMode mode) {
        // Picks the decoder type for the main slot: RTC-led modes, PRIVATE_CHAT and LOCAL_PREVIEW
        // give SINGLE_RTC, RTMP-led modes give SINGLE_RTMP, anything else NONE. For RTC_RTMP the
        // main slot becomes SINGLE_RTC.
        switch (mode) {
            case RTC_RTMP:
            case RTC_RTC:
            case PRIVATE_CHAT:
            case SINGLE_RTC:
            case LOCAL_PREVIEW:
                return PlayMode.SINGLE_RTC;
                
            case RTMP_RTC:
            case RTMP_RTMP:
            case SINGLE_RTMP:
                return PlayMode.SINGLE_RTMP;
                
            default:
                return PlayMode.NONE;
        }
    }

    /**
     * 将播放模式映射到副槽位的单播模式
     */
    public final PlayMode mapToSecondaryMode(PlayMode mode) {
        // Picks the decoder type for the sub slot from the second half of the mode name, e.g.
        // RTC_RTMP gives SINGLE_RTMP and RTMP_RTC gives SINGLE_RTC; single modes and LOCAL_PREVIEW
        // give NONE because they have no second channel.
        switch (mode) {
            case RTC_RTMP:
            case RTMP_RTMP:
                return PlayMode.SINGLE_RTMP;

            case RTMP_RTC:
            case RTC_RTC:
            case PRIVATE_CHAT:
                return PlayMode.SINGLE_RTC;

            default:
                return PlayMode.NONE;
        }
    }
    
    /**
     * 获取主画面TextureView
     */
    public TextureView getMainTextureView() {
        // Reads the slot at mainSlotIndex, which after a swap may be one of the sub_ slots.
        VideoViewSlot mainSlot = getMainSlot();
        Logger.info("PKV2-VideoViewManager", "PKV2-I: [VideoViewManager] getMainTextureView - currentMainSlotIndex=" + mainSlotIndex);
        return mainSlot != null ? mainSlot.getTextureView() : null;
    }

    /**
     * 获取小窗口TextureView
     */
    public TextureView getSmallTextureView() {
        Logger.info("PKV2-VideoViewManager", "PKV2-I: [VideoViewManager] getSmallTextureView - currentMainSlotIndex=" + mainSlotIndex);
        Logger.info("PKV2-VideoViewManager", "PKV2-I: [VideoViewManager] getSmallTextureView - currentSubSlotIndex=" + subSlotIndex);
        Logger.info("PKV2-VideoViewManager", "PKV2-I: [VideoViewManager] getSmallTextureView - isPKMode=" + isPKMode);
        Logger.info("PKV2-VideoViewManager", "PKV2-I: [VideoViewManager] getSmallTextureView - needsSmallWindow=" + needsSmallWindow);
        Logger.info("PKV2-VideoViewManager", "PKV2-I: [VideoViewManager] getSmallTextureView - currentPlayMode=" + playMode);
        
        VideoViewSlot smallSlot;
        // PRIVATE_CHAT always goes to getSubSlot; since doForceLayout and updatePlayMode set
        // needsSmallWindow for that mode, this returns the sub slot once the mode has been
        // applied, otherwise null.
        if (playMode == PlayMode.PRIVATE_CHAT) {
            // 私聊模式强制使用副槽位
            smallSlot = getSubSlot();
            Logger.info("PKV2-VideoViewManager", "PKV2-I: [VideoViewManager] getSmallTextureView - 私聊模式，强制使用副槽位 slots[" + subSlotIndex + "]");
        } else {
            // Outside private chat, a single mode hands back the main slot's view, so the caller
            // receives the full-screen view rather than null.
            if (needsSmallWindow) {
                smallSlot = getSubSlot();
                Logger.info("PKV2-VideoViewManager", "PKV2-I: [VideoViewManager] getSmallTextureView - 使用副槽位 slots[" + subSlotIndex + "]");
            } else {
                // 单播模式，使用主槽位
                smallSlot = getMainSlot();
                Logger.info("PKV2-VideoViewManager", "PKV2-I: [VideoViewManager] getSmallTextureView - 单人模式,使用主槽位 slots[" + mainSlotIndex + "]");
            }
        }
        
        if (smallSlot != null) {
            TextureView textureView = smallSlot.getTextureView();
            Logger.info("PKV2-VideoViewManager", "PKV2-I: [VideoViewManager] getSmallTextureView - TextureView获取成功: " + (textureView != null ? "存在" : "null"));
            return textureView;
        } else {
            Logger.error("PKV2-VideoViewManager", "PKV2-E: [VideoViewManager] getSmallTextureView - 小窗口槽位为null!");
            return null;
        }
    }

    /**
     * 按目标模式获取小窗口TextureView（忽略当前播放模式）
     */
    public TextureView getSmallTextureViewForMode(PlayMode targetMode) {
        // Unlike getSmallTextureView, this decides from the passed mode alone, so it can be used
        // before playMode and needsSmallWindow have been updated to that mode.
        Logger.info("PKV2-VideoViewManager", "PKV2-FIX: [VideoViewManager] getSmallTextureViewForMode - targetMode=" + targetMode);
        Logger.info("PKV2-VideoViewManager", "PKV2-FIX: [VideoViewManager] getSmallTextureViewForMode - currentPlayMode=" + playMode + " (被忽略，使用targetMode)");
        Logger.info("PKV2-VideoViewManager", "PKV2-FIX: [VideoViewManager] getSmallTextureViewForMode - currentSubSlotIndex=" + subSlotIndex);
        Logger.info("PKV2-VideoViewManager", "PKV2-FIX: [VideoViewManager] getSmallTextureViewForMode - needsSmallWindow=" + needsSmallWindow + " (被忽略，直接访问槽位)");

        VideoViewSlot smallSlot;
        // Only PRIVATE_CHAT and RTMP_RTC read the sub slot directly, bypassing needsSmallWindow;
        // every other mode, including RTC_RTMP, returns the main slot's view. The bounds check
        // guards the raw array access because getSubSlotChecked is not used here.
        if (targetMode != PlayMode.PRIVATE_CHAT && targetMode != PlayMode.RTMP_RTC) {
            smallSlot = getMainSlot();
            Logger.info("PKV2-VideoViewManager", "PKV2-FIX: [VideoViewManager] getSmallTextureViewForMode - 目标模式=" + targetMode + "，使用主槽位 slots[" + mainSlotIndex + "]");
        } else if (subSlotIndex >= 0 && subSlotIndex < slots.length) {
            smallSlot = slots[subSlotIndex];
            Logger.info("PKV2-VideoViewManager", "PKV2-FIX: [VideoViewManager] getSmallTextureViewForMode - 目标模式=" + targetMode + "，直接访问副槽位 slots[" + subSlotIndex + "] = " + (smallSlot != null ? "存在" : "null"));
        } else {
            Logger.error("PKV2-VideoViewManager", "PKV2-FIX: [VideoViewManager] getSmallTextureViewForMode - 副槽位索引越界: " + subSlotIndex);
            smallSlot = null;
        }

        if (smallSlot != null) {
            TextureView textureView = smallSlot.getTextureView();
            Logger.info("PKV2-VideoViewManager", "PKV2-FIX: [VideoViewManager] getSmallTextureViewForMode - TextureView获取成功: " + (textureView != null ? "存在 hashCode=" + textureView.hashCode() : "null"));
            return textureView;
        }
        Logger.error("PKV2-VideoViewManager", "PKV2-E: [VideoViewManager] getSmallTextureViewForMode - 小窗口槽位为null!");
        return null;
    }

    // 初始化所有视图槽位
    public final void initSlots() {
        // Slot ids are fixed here and used everywhere else: indices 0–2 become main_0..main_2 and
        // 3–5 become sub_0..sub_2, e.g. index 4 is sub_1. findSlotByTag and
        // resetSubFirstFrameStates match on these strings.
        Logger.debug("PKV2-VideoViewManager", "初始化视图槽位");
        for (int i = 0; i < 3; i++) {
            String tag = "main_" + i;
            slots[i] = new VideoViewSlot(appContext, tag);
            Logger.debug("PKV2-VideoViewManager", "创建主画面槽位: " + tag);
        }
        for (int i = 3; i < 6; i++) {
            String tag = "sub_" + (i - 3);
            slots[i] = new VideoViewSlot(appContext, tag);
            Logger.debug("PKV2-VideoViewManager", "创建副画面槽位: " + tag);
        }
    }

    /**
     * Hides through setVisible2 on each slot with no null check, so it relies on initSlots having
     * filled every entry.
     */
    public void hideAllSlots() {
        Logger.debug("PKV2-VideoViewManager", "隐藏所有视频槽位");
        for (VideoViewSlot slot : slots) {
            slot.setVisible2(false);
        }
    }

    /**
     * Matching is by slot id string, so passing an id that no slot has hides all six.
     */
    public void hideAllSlotsExcept(String slotId) {
        Logger.debug("PKV2-VideoViewManager", "隐藏所有视频槽位，除了: " + slotId);
        for (VideoViewSlot slot : slots) {
            if (!slot.getSlotId().equals(slotId)) {
                slot.setVisible2(false);
            }
        }
    }

    /**
     * 判断是否为PK播放模式
     */
    public final boolean isPkMode(PlayMode mode) {
        // Counts only the four two-channel modes; PRIVATE_CHAT is deliberately outside this set
        // but inside isPkSceneMode.
        return mode == PlayMode.RTC_RTMP || mode == PlayMode.RTMP_RTC || mode == PlayMode.RTC_RTC || mode == PlayMode.RTMP_RTMP;
    }

    /**
     * 判断是否为单播到PK的升级
     */
    public final boolean isSingleToPkUpgrade(PlayMode fromMode, PlayMode toMode) {
        // Exactly four pairs count as an upgrade, each keeping the main channel type: SINGLE_RTC
        // to RTC_RTMP or RTC_RTC, SINGLE_RTMP to RTMP_RTMP or RTMP_RTC. SINGLE_RTC to RTMP_RTC is
        // not an upgrade.
        if (fromMode == PlayMode.SINGLE_RTC && toMode == PlayMode.RTC_RTMP) {
            return true;
        }
        if (fromMode == PlayMode.SINGLE_RTC && toMode == PlayMode.RTC_RTC) {
            return true;
        }
        if (fromMode == PlayMode.SINGLE_RTMP && toMode == PlayMode.RTMP_RTMP) {
            return true;
        }
        return fromMode == PlayMode.SINGLE_RTMP && toMode == PlayMode.RTMP_RTC;
    }
    
    /**
     * 应用播放模式变更（非强制执行）
     */
    public void applyPlayModeChange(@androidx.annotation.NonNull PlayMode from,
                                    @androidx.annotation.NonNull PlayMode to,
                                    @androidx.annotation.NonNull String reason) {
        // The non-forced entry point: the gateway checks inside forcePkLayout and
        // forceSingleLayout stay active.
        forceLayoutControl(from, to, reason, false);
    }

    /**
     * 中心化布局控制：在布局锁内执行布局切换
     * 
     * @param fromMode 当前模式
     * @param toMode 目标模式
     * @param reason 变更原因（用于日志）
     * @param forceExecute 是否强制执行（跳过 LayoutGateway 检查，但仍在锁内执行）
     */
    public void forceLayoutControl(@androidx.annotation.NonNull PlayMode fromMode,
                                   @androidx.annotation.NonNull PlayMode toMode,
                                   @androidx.annotation.NonNull String reason,
                                   boolean forceExecute) {
        // forceExecute only controls whether LayoutGateway is consulted; the switch itself always
        // runs under layoutLock.
        Logger.info("PKV2-LAYOUT-DEBUG", "[VideoViewManager.forceLayoutControl] " + fromMode + " → " + toMode + 
            ", reason=" + reason + ", forceExecute=" + forceExecute);
        
        // layoutInProgress is volatile so other threads can see that a switch is running; the
        // finally block clears it even if doForceLayout throws, otherwise it would stay true for
        // good.
        synchronized (layoutLock) {
            layoutInProgress = true;
            try {
                doForceLayout(fromMode, toMode, reason, forceExecute);
            } finally {
                // 即使发生异常也要释放标志
                layoutInProgress = false;
                Logger.info("PKV2-VideoViewManager", "🛡️ [JNI-SAFE] 布局切换锁已释放");
            }
        }
    }

    /**
     * 执行实际的布局控制逻辑：
     * 1. 更新模式状态
     * 2. 判断是否需要重置槽位
     * 3. 根据模式执行布局
     * 4. 验证最终状态
     */
    public final void doForceLayout(@androidx.annotation.NonNull PlayMode fromMode,
                               @androidx.annotation.NonNull PlayMode toMode,
                               @androidx.annotation.NonNull String reason,
                               boolean forceExecute) {
        // Expected to be called with layoutLock held, through forceLayoutControl; the steps are
        // state update, optional slot reset, per-mode layout, verification.
        Logger.info("PKV2-VideoViewManager", "PKV2-I: [VideoViewManager] 🔒 强制布局控制开始 - 原因: " + reason + ", 模式切换: " + fromMode + " -> " + toMode + ", forceExecute: " + forceExecute);
        
        // 更新模式状态
        PlayMode oldPlayMode = this.playMode;
        boolean oldIsPKMode = this.isPKMode;
        
        // playMode is overwritten with the target before forcePkLayout runs, so the source mode is
        // parked in layoutFromMode; forcePkLayout reads it to detect a single-to-PK upgrade.
        // Example: SINGLE_RTC to RTC_RTMP leaves playMode RTC_RTMP and layoutFromMode SINGLE_RTC.
        this.layoutFromMode = fromMode;
        this.playMode = toMode;
        this.isPKMode = isPkMode(toMode);
        this.needsSmallWindow = isPkSceneMode(toMode);
        
        Logger.info("PKV2-VideoViewManager", "PKV2-I: [VideoViewManager] 🔄 模式状态同步更新: " + oldPlayMode + " -> " + toMode + 
                   ", PK模式: " + oldIsPKMode + " -> " + isPKMode + 
                   ", 需要小窗口: " + needsSmallWindow);
        
        // 只在必要时重置槽位
        if (needsLayoutReset(fromMode, toMode)) {
            // needsLayoutReset may itself swap the main and sub indices for RTMP_RTC ↔ RTC_RTMP,
            // so the slots used by the layout step below can already differ from those before this
            // call.
            Logger.info("PKV2-VideoViewManager", "PKV2-I: [VideoViewManager] 🔄 需要重置槽位: " + fromMode + " -> " + toMode);
            resetAllSlots();
        } else {
            Logger.info("PKV2-VideoViewManager", "PKV2-I: [VideoViewManager] 🎯 跳过槽位重置，直接切换布局: " + fromMode + " -> " + toMode);
        }
        
        // PRIVATE_CHAT falls through without any layout call from this class; LOCAL_PREVIEW shares
        // the single full-screen path.
        switch (toMode) {
            case RTC_RTMP:
            case RTMP_RTC:
            case RTC_RTC:
            case RTMP_RTMP:
                // PK模式: 左右分屏
                forcePkLayout(toMode, forceExecute);
                break;
            case PRIVATE_CHAT:
                // 私聊模式不走PK布局，由PrivateChatManager管理布局
                Logger.info("PKV2-VideoViewManager", "PKV2-FIX: [VideoViewManager] 🛡️ 私聊模式(playMode=7)，跳过forcePKLayout，由PrivateChatManager管理布局");
                break;
            case SINGLE_RTC:
            case SINGLE_RTMP:
            case LOCAL_PREVIEW:  // 本地预览也使用单播全屏布局
                forceSingleLayout(toMode, forceExecute);
                break;
            case NONE:
                // NONE模式下立即隐藏所有槽位
                Logger.warn("PKV2-VideoViewManager", "PKV2-FIX: [VideoViewManager] 🔒 playMode=NONE，立即隐藏所有槽位防止黑屏");
                // For NONE the containers' alpha is zeroed directly instead of going through
                // setVisible2, so the slots' own visibility state is not changed here.
                for (VideoViewSlot slot : slots) {
                    if (slot != null && slot.getContainer() != null && slot.getContainer().getAlpha() > 0) {
                        // 立即设置透明度，跳过淡出动画
                        slot.getContainer().setAlpha(0f);
                        Logger.info("PKV2-VideoViewManager", "PKV2-FIX: [VideoViewManager] 🎬 槽位 " + slot.getSlotId() + " alpha -> 0");
                    }
                }
                break;
            default:
                break;
        }
        
        // 验证最终状态
        verifyFinalLayout(toMode);
        // Cleared only after verifyFinalLayout, so a fallback PK layout triggered by verification
        // still sees the real source mode; outside doForceLayout forcePkLayout falls back to
        // playMode.
        this.layoutFromMode = null;
        
        logBindingState("强制布局控制后(" + reason + ")");
        Logger.info("PKV2-VideoViewManager", "PKV2-I: [VideoViewManager] ✅ 强制布局控制完成");
    }
    
    /**
     * 判断是否需要重置槽位
     */
    public final boolean needsLayoutReset(@androidx.annotation.NonNull PlayMode fromMode, @androidx.annotation.NonNull PlayMode toMode) {
        // Decision order: same mode, then smart upgrade or downgrade, then PK-to-PK, then
        // PK/non-PK crossing, then two different non-PK modes. Examples: SINGLE_RTC to SINGLE_RTMP
        // resets; SINGLE_RTC to PRIVATE_CHAT also resets, because both count as non-PK.
        if (fromMode == toMode) {
            Logger.info("PKV2-VideoViewManager", "PKV2-I: [VideoViewManager] ⏭️ 相同模式，跳过重置: " + fromMode);
            return false;
        }
        
        // 单播 ↔ PK 的智能切换场景
        if (isIntelligentDowngrade(fromMode, toMode)) {
            Logger.info("PKV2-VideoViewManager", "PKV2-I: [VideoViewManager] 🎯 检测到智能升级场景(" + fromMode + "→" + toMode + ")，跳过重置避免容器撑大问题");
            return false;
        }
        
        // Reached only when neither a same-mode nor a smart single/PK case matched.
        boolean fromIsPK = isPkMode(fromMode);
        boolean toIsPK = isPkMode(toMode);
        
        if (fromIsPK && toIsPK) {
            // RTMP_RTC ↔ RTC_RTMP 切换，只需要交换槽位索引
            if ((fromMode == PlayMode.RTMP_RTC && toMode == PlayMode.RTC_RTMP) ||
                (fromMode == PlayMode.RTC_RTMP && toMode == PlayMode.RTMP_RTC)) {
                // This method has a side effect here: it swaps mainSlotIndex and subSlotIndex and
                // their half-screen modes before returning false, so the left and right channels
                // trade places without a reset.
                Logger.info("PKV2-VideoViewManager", "PKV2-I: [VideoViewManager] 🔄 RTMP_RTC ↔ RTC_RTMP 切换，通过交换槽位索引实现，避免重置导致的全屏问题");
                swapMainSub();
                return false;
            }
            Logger.info("PKV2-VideoViewManager", "PKV2-I: [VideoViewManager] 🔄 不同PK模式切换，需要重置槽位: " + fromMode + " -> " + toMode);
            return true;
        }
        
        // One side PK and the other not, e.g. RTC_RTC to PRIVATE_CHAT or a PK mode to NONE; the
        // matching smart downgrades were already excluded above.
        if (fromIsPK != toIsPK) {
            Logger.info("PKV2-VideoViewManager", "PKV2-I: [VideoViewManager] 🔄 PK/非PK模式切换，需要重置槽位: " + fromMode + " -> " + toMode);
            return true;
        }
        
        if (!fromIsPK && !toIsPK && fromMode != toMode) {
            Logger.info("PKV2-VideoViewManager", "PKV2-I: [VideoViewManager] 🔄 不同非PK模式切换，需要重置槽位: " + fromMode + " -> " + toMode);
            return true;
        }
        
        return false;
    }

    /**
     * 检查所有视图的绑定状态
     */
    public boolean checkAllViewBindings() {
        // Only null slots make the result false; a slot that exists but is hidden still passes,
        // and the sub slot is checked only while needsSmallWindow is set.
        Logger.info("PKV2-VideoViewManager", "PKV2-DEBUG: [VideoViewManager] 🔍 checkAllViewBindings 检查开始");
        boolean allOk = true;
        
        // 检查主槽位
        VideoViewSlot mainSlot = getMainSlot();
        if (mainSlot == null) {
            Logger.warn("PKV2-VideoViewManager", "PKV2-DEBUG: [VideoViewManager] ⚠️ 主槽位为空");
            allOk = false;
        } else {
            Logger.info("PKV2-VideoViewManager", "PKV2-DEBUG: [VideoViewManager] 主槽位状态: visible=" + mainSlot.isVisible() + ", layoutMode=" + mainSlot.getLayoutMode());
        }
        
        // 检查副槽位
        if (needsSmallWindow) {
            VideoViewSlot subSlot = getSubSlot();
            if (subSlot == null) {
                Logger.warn("PKV2-VideoViewManager", "PKV2-DEBUG: [VideoViewManager] ⚠️ 副槽位为空（但需要显示小窗口）");
                allOk = false;
            } else {
                Logger.info("PKV2-VideoViewManager", "PKV2-DEBUG: [VideoViewManager] 副槽位状态: visible=" + subSlot.isVisible() + ", layoutMode=" + subSlot.getLayoutMode());
            }
        }
        
        Logger.info("PKV2-VideoViewManager", "PKV2-DEBUG: [VideoViewManager] 🔍 checkAllViewBindings 结果: " + allOk);
        return allOk;
    }

    /**
     * 记录绑定状态用于验证
     */
    public final void logBindingState(String action) {
        // Logging helper, but getSubSlotChecked can correct subSlotIndex as a side effect when
        // both indices are below 3.
        Logger.info("PKV2-VideoViewManager", "PKV2-DEBUG: [VideoViewManager] 🔍 绑定状态验证 - " + action);
        VideoViewSlot mainSlot = getMainSlot();
        Logger.info("PKV2-VideoViewManager", "PKV2-DEBUG:   主槽位: " + mainSlot.getSlotId() + ", 可见: " + mainSlot.isVisible());
        
        if (needsSmallWindow) {
            VideoViewSlot subSlot = getSubSlotChecked();
            Logger.info("PKV2-VideoViewManager", "PKV2-DEBUG:   副槽位: " + subSlot.getSlotId() + ", 可见: " + subSlot.isVisible());
        }
        
        Logger.info("PKV2-VideoViewManager", "PKV2-DEBUG:   当前模式: " + playMode + ", PK模式: " + isPKMode + ", 需要小窗口: " + needsSmallWindow);
    }
    
    /**
     * 验证最终布局状态
     * 
     * @param targetMode 目标播放模式
     */
    public final void verifyFinalLayout(@androidx.annotation.NonNull PlayMode targetMode) {
        // Only the PK modes are actually checked, and only on the sub slot's visible flag; the
        // other modes just log.
        Logger.info("PKV2-VideoViewManager", "PKV2-I: [VideoViewManager] 🔍 最终布局验证 - 模式: " + targetMode);
        
        VideoViewSlot mainSlot = getMainSlot();
        
        switch (targetMode) {
            case RTC_RTMP:
            case RTMP_RTC:
            case RTC_RTC:
            case RTMP_RTMP:
                VideoViewSlot subSlot = getSubSlotChecked();
                Logger.debug("PKV2-VideoViewManager", "PKV2-DEBUG: [VideoViewManager] PK模式验证 - 副可见: " + 
                    subSlot.isVisible());
                // The sub slot stays hidden when forcePkLayout returned early, either because the
                // gateway refused or because the layout was deferred for a missing first frame;
                // the fallback then runs the same path again.
                if (!subSlot.isVisible()) {
                    Logger.error("PKV2-VideoViewManager", "PKV2-E: [VideoViewManager] 🚨 PK模式验证失败！再次强制修复");
                    forcePkLayoutFallback(targetMode);
                } else {
                    Logger.info("PKV2-VideoViewManager", "PKV2-I: [VideoViewManager] ✅ PK模式验证通过");
                }
                break;
                
            case PRIVATE_CHAT:
            case SINGLE_RTC:
            case SINGLE_RTMP:
            case LOCAL_PREVIEW:
                Logger.info("PKV2-VideoViewManager", "PKV2-I: [VideoViewManager] ✅ 单播模式验证通过");
                break;
            case NONE:
                Logger.info("PKV2-VideoViewManager", "PKV2-I: [VideoViewManager] ℹ️ 无播放模式，跳过验证");
                break;
            default:
                break;
        }
    }
    
    /**
     * PK模式的强制fallback布局，用于验证失败时的再次修复
     */
    public final void forcePkLayoutFallback(@androidx.annotation.NonNull PlayMode fallbackMode) {
        // Passes forceExecute=false, so the retry always asks LayoutGateway again even if the
        // first attempt was forced.
        forcePkLayout(fallbackMode, false);
    }
    
    /**
     * 强制PK布局
     * 
     * @param targetMode PK 模式
     * @param forceExecute 是否强制执行，跳过 LayoutGateway 检查
     */
    public final void forcePkLayout(@androidx.annotation.NonNull PlayMode targetMode, boolean forceExecute) {
        // Order matters: clear the single cooldown, notify the state machine, check the gateway,
        // then maybe defer, then container layout, then visibility, then per-slot view modes. The
        // state machine is notified even when the gateway later refuses.
        Logger.info("PKV2-VideoViewManager", "PKV2-I: [VideoViewManager] 🔥 强制PK布局 - 模式: " + targetMode + ", forceExecute: " + forceExecute);
        
        // 强制PK布局时清除单播冷却期
        TimingController timingController = TimingController.getInstance();
        // A still-running single cooldown window in TimingController is cleared first, so a PK
        // layout request is not held back by a recent single confirmation.
        if (timingController.isInSingleCooldownWindow()) {
            Logger.warn("PKV2-VideoViewManager", "PKV2-FIX: [VideoViewManager] 🔥 检测到 SINGLE 冷却期，清除以允许 PK 布局");
            timingController.clearSingleConfirmTime();
        }
        
        // 通知状态机
        LayoutStateMachine.getInstance().requestLayout(
            /* playMode = */ targetMode.getCode(),
            /* source = */ "VideoViewManager.forcePKLayout"
        );
        
        // When the gateway refuses, nothing about the slots or the container changes.
        if (!forceExecute) {
            LayoutGateway gateway = LayoutGateway.getInstance();
            boolean allowed = gateway.requestPkLayout(0f, 0f, 0f, "VideoViewManager.forcePKLayout");
            if (!allowed) {
                Logger.warn("PKV2-VideoViewManager", "PKV2-GATEWAY: [VideoViewManager] ⛔ LayoutGateway 拒绝 PK 布局请求");
                return;
            }
        } else {
            Logger.warn("PKV2-VideoViewManager", "PKV2-FORCE: [VideoViewManager] 🚀 forceExecute=true，跳过 LayoutGateway 检查，强制执行PK布局");
        }
        
        // getSubSlotChecked is used so a sub slot is always available here even if
        // needsSmallWindow has not been set.
        VideoViewSlot mainSlot = getMainSlot();
        VideoViewSlot subSlot = getSubSlotChecked();
        
        // 单播→PK时，如果副频道未收到首帧，延迟PK布局
        PlayMode upgradeFrom = layoutFromMode != null ? layoutFromMode : playMode;
        // For an upgrade such as SINGLE_RTMP to RTMP_RTC with no first frame on the sub slot, the
        // main picture stays full screen and the target mode is parked; applyPendingLayout later
        // applies it through applyDelayedPkLayout. The sub slot is not made visible in this case.
        if (isSingleToPkUpgrade(upgradeFrom, targetMode)) {
            if (subSlot != null && !subSlot.hasFirstFrame()) {
                Logger.info("PKV2-VideoViewManager", "PKV2-FIX: [VideoViewManager] 🎯 智能升级场景检测：副频道无首帧，延迟应用PK布局");
                Logger.info("PKV2-VideoViewManager", "PKV2-FIX: [VideoViewManager] 🎯 当前模式: " + playMode + " → 目标模式: " + targetMode);
                Logger.info("PKV2-VideoViewManager", "PKV2-FIX: [VideoViewManager] 🎯 主频道保持全屏，副频道在后台连接...");
                
                // 设置延迟PK布局标志
                pendingPlayMode = targetMode;
                pendingLayout = true;
                
                Logger.info("PKV2-VideoViewManager", "PKV2-FIX: [VideoViewManager] ✅ 已设置延迟PK布局标志，等待副频道首帧");
                return;
            }
        }
        
        // 先应用容器布局
        if (layoutContainer != null) {
            // The container is switched to its half-screen or private-chat arrangement before the
            // slots are shown, so the slot views are not first laid out at full size.
            if (targetMode == PlayMode.PRIVATE_CHAT) {
                Logger.info("PKV2-VideoViewManager", "PKV2-I: [VideoViewManager] 🔥 [时序修复] 步骤1：先应用私聊布局");
                layoutContainer.applyPrivateChatLayout();
            } else {
                // 多频道PK模式：应用半屏布局
                Logger.info("PKV2-VideoViewManager", "PKV2-I: [VideoViewManager] 🔥 [时序修复] 步骤1：先应用PK布局，设置容器为半屏");
                layoutContainer.forceApplyPKLayout();
            }
        } else {
            Logger.warn("PKV2-VideoViewManager", "PKV2-W: [VideoViewManager] ⚠️ PlayerLayoutContainer引用为空，跳过容器预设置");
        }
        
        // 单播RTMP升级到PK且主RTMP正在播放时，强制设置主槽位首帧状态
        if (upgradeFrom == PlayMode.SINGLE_RTMP && (targetMode == PlayMode.RTMP_RTMP || targetMode == PlayMode.RTMP_RTC)) {
            // Only for SINGLE_RTMP upgrades: when PlayerManager reports the main RTMP player
            // running, the main slot is marked as having a first frame so the already-playing
            // picture is treated as ready after the layout change. A null PlayerManager counts as
            // not playing.
            PlayerManager pm = PlayerManager.getInstance();
            boolean mainRtmpPlaying = pm != null && pm.isMainRtmpPlaying();
            if (mainRtmpPlaying) {
                Logger.info("PKV2-VideoViewManager", "PKV2-FIX: [VideoViewManager] 🔥🔥🔥 [RTMP智能升级] 检测到主频道RTMP正在播放");
                Logger.info("PKV2-VideoViewManager", "PKV2-FIX: [VideoViewManager] 🔥   - 模式切换: " + playMode + " → " + targetMode);
                Logger.info("PKV2-VideoViewManager", "PKV2-FIX: [VideoViewManager] 🔥   - 主频道槽位: " + mainSlot.getSlotId());
                Logger.info("PKV2-VideoViewManager", "PKV2-FIX: [VideoViewManager] 🔥   - 当前hasFirstFrame: " + mainSlot.hasFirstFrame());
                mainSlot.forceMarkFirstFrameReceived();
                Logger.info("PKV2-VideoViewManager", "PKV2-FIX: [VideoViewManager] 🔥 [RTMP智能升级] 主频道首帧状态已强制设置");
            } else {
                Logger.info("PKV2-VideoViewManager", "PKV2-FIX: [VideoViewManager] ⚠️ [RTMP智能升级] 主RTMP播放器未在播放，跳过首帧强制设置");
            }
        }
        
        // 同步设置主副槽位可见
        mainSlot.setVisible2(true);
        // Both slots are made visible now, while their view modes are set later, once the
        // container layout has taken effect.
        subSlot.setVisible2(true);
        Logger.info("PKV2-VideoViewManager", "PKV2-I: [VideoViewManager] ✅ 同步设置槽位可见性完成（主+副），等待视图创建");
        
        // The capture of isPKMode and targetMode lets the posted step compare against the state at
        // posting time; layoutLock is already released when it runs.
        if (layoutContainer != null) {
            boolean isPK = isPKMode;
            // 在容器布局生效后创建视图
            layoutContainer.post(() -> verifyForcedPkLayoutDeferred(targetMode, isPK, mainSlot, targetMode, subSlot));
        } else {
            // 如果容器不存在，直接创建视图并布局
            Logger.info("PKV2-VideoViewManager", "PKV2-I: [VideoViewManager] 无容器，直接创建视图");
            // Without a container there is nothing to wait for, so views are created and laid out
            // in the same call.
            mainSlot.switchToMode(mapToSingleMode(targetMode));
            subSlot.switchToMode(mapToSecondaryMode(targetMode));
            applyLayoutForMode(targetMode, mainSlot, subSlot);
        }
    }

    /**
     * 容器布局生效后的步骤2：确认状态未变化后创建视图
     */
    public final void verifyForcedPkLayoutDeferred(PlayMode capturedMode, boolean capturedIsPKMode,
                                                   VideoViewSlot mainSlot, PlayMode targetMode, VideoViewSlot subSlot) {
        // Runs on the container's message queue after the lock was released; if a room switch or
        // another mode change happened in between (room switching clears isPKMode), the stale
        // layout is dropped instead of applied.
        if (!isPKMode) {
            Logger.warn("PKV2-VideoViewManager", "PKV2-FIX: [VideoViewManager] ⚠️ [时序修复] 步骤2被跳过：isPKMode已变为false（可能是槽位轮转导致）");
            Logger.warn("PKV2-VideoViewManager", "PKV2-FIX: [VideoViewManager] ⚠️ 捕获时: playMode=" + capturedMode + ", isPKMode=" + capturedIsPKMode);
            Logger.warn("PKV2-VideoViewManager", "PKV2-FIX: [VideoViewManager] ⚠️ 当前: currentPlayMode=" + playMode + ", isPKMode=" + isPKMode);
            return;
        }
        // capturedMode and targetMode are the same value when posted from forcePkLayout; a mode
        // change since posting cancels this step.
        if (playMode != capturedMode) {
            Logger.warn("PKV2-VideoViewManager", "PKV2-FIX: [VideoViewManager] ⚠️ [时序修复] 步骤2被跳过：播放模式已变化");
            Logger.warn("PKV2-VideoViewManager", "PKV2-FIX: [VideoViewManager] ⚠️ 捕获时: " + capturedMode + ", 当前: " + playMode);
            return;
        }
        Logger.info("PKV2-VideoViewManager", "PKV2-I: [VideoViewManager] 🔥 [时序修复] 步骤2：布局生效后，开始创建视图");
        // Main and sub get their own decoder type, e.g. RTC_RTMP gives SINGLE_RTC on the main slot
        // and SINGLE_RTMP on the sub slot.
        mainSlot.switchToMode(mapToSingleMode(targetMode));
        subSlot.switchToMode(mapToSecondaryMode(targetMode));
        applyLayoutForMode(targetMode, mainSlot, subSlot);
    }

    /**
     * 按模式设置主副槽位的布局模式并检查容器
     */
    public final void applyLayoutForMode(PlayMode mode, VideoViewSlot mainSlot, VideoViewSlot subSlot) {
        // Private chat puts both slots in FULL_SCREEN and leaves the small window's size to the
        // private-chat container layout; every other mode gets LEFT_HALF for the main slot and
        // RIGHT_HALF for the sub slot.
        if (mode == PlayMode.PRIVATE_CHAT) {
            Logger.info("PKV2-VideoViewManager", "PKV2-I: [VideoViewManager] 🔥 私聊模式：主槽位全屏 + 副槽位自定义尺寸");
            mainSlot.setLayoutMode(VideoViewSlot.LayoutMode.FULL_SCREEN);
            subSlot.setLayoutMode(VideoViewSlot.LayoutMode.FULL_SCREEN);
            Logger.info("PKV2-VideoViewManager", "PKV2-I: [VideoViewManager] 🔥 私聊模式：副槽位尺寸将由PRIVATE_CHAT布局控制");
        } else {
            Logger.info("PKV2-VideoViewManager", "PKV2-I: [VideoViewManager] 🔥 PK模式：使用LEFT_HALF + RIGHT_HALF布局");
            mainSlot.setLayoutMode(VideoViewSlot.LayoutMode.LEFT_HALF);
            subSlot.setLayoutMode(VideoViewSlot.LayoutMode.RIGHT_HALF);
            Logger.info("PKV2-VideoViewManager", "PKV2-I: [VideoViewManager] 🔥 [Android修复] PK布局模式已设置");
        }

        // This check only logs a warning when either slot container has no parent; it does not
        // attach anything.
        if (layoutContainer != null) {
            Logger.info("PKV2-VideoViewManager", "PKV2-I: [VideoViewManager] 🔥 [Android修复] 确保槽位已添加到容器");
            ViewGroup mainParent = (ViewGroup) mainSlot.getContainer().getParent();
            ViewGroup subParent = (ViewGroup) subSlot.getContainer().getParent();
            if (mainParent == null || subParent == null) {
                Logger.warn("PKV2-VideoViewManager", "PKV2-W: [VideoViewManager] 🔥 [Android修复] 槽位未添加到容器，立即添加");
            }
        }

        // The delayed checks run on the main looper: 50 ms later for private chat, which re-checks
        // the mode before showing the small window, 100 ms later for PK, which asks the container
        // to validate its PK layout.
        if (layoutContainer != null) {
            if (mode == PlayMode.PRIVATE_CHAT) {
                Logger.info("PKV2-VideoViewManager", "PKV2-I: [VideoViewManager] 🔥 私聊模式布局已应用");
                new Handler(Looper.getMainLooper()).postDelayed(() -> verifyContainerLayoutPrivate(), 50L);
            } else {
                Logger.info("PKV2-VideoViewManager", "PKV2-I: [VideoViewManager] 🔥 PK模式布局已应用，将进行验证");
                new Handler(Looper.getMainLooper()).postDelayed(() -> verifyContainerLayoutPk(), 100L);
            }
        } else {
            Logger.warn("PKV2-VideoViewManager", "PKV2-W: [VideoViewManager] ⚠️ PlayerLayoutContainer引用为空，无法调整容器布局");
        }

        if (mode == PlayMode.PRIVATE_CHAT) {
            Logger.info("PKV2-VideoViewManager", "PKV2-I: [VideoViewManager] ✅ 私聊布局槽位设置 - 主: " + mainSlot.getSlotId() + "(FULL_SCREEN全屏), 副: " + subSlot.getSlotId() + "(FULL_SCREEN待小窗控制)");
        } else {
            Logger.info("PKV2-VideoViewManager", "PKV2-I: [VideoViewManager] ✅ PK布局强制应用 - 主: " + mainSlot.getSlotId() + "(LEFT_HALF), 副: " + subSlot.getSlotId() + "(RIGHT_HALF)");
        }

        Logger.info("PKV2-VideoViewManager", "PKV2-CONTAINER: [VideoViewManager] 容器状态检查:");
        logContainerState(mainSlot, "主槽位");
        logContainerState(subSlot, "副槽位");
        // The half-screen verification is posted for every mode, including private chat, 50 ms
        // after this call.
        new Handler(Looper.getMainLooper()).postDelayed(() -> runPkLayoutVerification(mainSlot, subSlot), 50L);
    }

    public final void verifyContainerLayoutPrivate() {
        // The mode is read again when the delayed runnable runs, so leaving private chat within
        // the delay skips showing the small window and the canvas check.
        if (playMode == PlayMode.PRIVATE_CHAT) {
            Logger.info("PKV2-VideoViewManager", "PKV2-FIX: [VideoViewManager] 🔧 私聊模式布局完成，主动确保小窗显示和Canvas绑定");
            showPrivateSubSlot();
            ensureCanvasSetup();
        }
    }

    public final void verifyContainerLayoutPk() {
        // Dereferences layoutContainer without a check; it is only posted from applyLayoutForMode
        // when the container was non-null at posting time.
        layoutContainer.validatePkLayout();
        Logger.info("PKV2-VideoViewManager", "PKV2-I: [VideoViewManager] ✅ PK容器布局验证完成");
    }

    public final void runPkLayoutVerification(VideoViewSlot mainSlot, VideoViewSlot subSlot) {
        // Indirection used as the posted runnable target.
        verifyForcedPkLayout(mainSlot, subSlot);
    }

    /**
     * 验证主副槽位的布局参数，不符合时再次设置布局模式
     */
    public final void verifyForcedPkLayout(VideoViewSlot mainSlot, VideoViewSlot subSlot) {
        // Reads the slot containers' current layout params, which is why it runs delayed, after
        // setLayoutMode has had a chance to update them.
        ViewGroup.LayoutParams mainParams = mainSlot.getContainer().getLayoutParams();
        ViewGroup.LayoutParams subParams = subSlot.getContainer().getLayoutParams();
        Logger.info("PKV2-VideoViewManager", "PKV2-I: [VideoViewManager] 🔍 验证强制PK布局");
        // A slot fails when its params are FrameLayout params with a positive fixed width; any
        // other params type or a width of zero or below counts as passing. A failing slot just
        // gets its half-screen mode set once more, with no further retry.
        boolean mainOk = !(mainParams instanceof FrameLayout.LayoutParams && ((FrameLayout.LayoutParams) mainParams).width > 0);
        boolean subOk = !(subParams instanceof FrameLayout.LayoutParams && ((FrameLayout.LayoutParams) subParams).width > 0);
        if (!mainOk) {
            Logger.error("PKV2-VideoViewManager", "PKV2-E: [VideoViewManager] ⚠️ 主槽位布局验证失败，再次强制修复");
            mainSlot.setLayoutMode(VideoViewSlot.LayoutMode.LEFT_HALF);
        }
        if (!subOk) {
            Logger.error("PKV2-VideoViewManager", "PKV2-E: [VideoViewManager] ⚠️ 副槽位布局验证失败，再次强制修复");
            subSlot.setLayoutMode(VideoViewSlot.LayoutMode.RIGHT_HALF);
        }
        if (mainOk && subOk) {
            Logger.info("PKV2-VideoViewManager", "PKV2-I: [VideoViewManager] ✅ PK布局强制验证通过");
        }
    }

    public final void logContainerState(VideoViewSlot slot, String label) {
        // Pure logging of measured size, params, visibility, alpha and child count; measured width
        // and height read 0 until the container has been laid out.
        FrameLayout container = slot.getContainer();
        ViewGroup.LayoutParams params = container.getLayoutParams();
        Logger.info("PKV2-VideoViewManager", "PKV2-CONTAINER:   " + label + "(" + slot.getSlotId() + "):");
        Logger.info("PKV2-VideoViewManager", "PKV2-CONTAINER:     - 容器宽高: " + container.getWidth() + "x" + container.getHeight());
        if (params != null) {
            Logger.info("PKV2-VideoViewManager", "PKV2-CONTAINER:     - 布局参数: " + params.width + "x" + params.height);
        }
        Logger.info("PKV2-VideoViewManager", "PKV2-CONTAINER:     - 容器可见性: " + (container.getVisibility() == View.VISIBLE));
        Logger.info("PKV2-VideoViewManager", "PKV2-CONTAINER:     - 容器透明度: " + container.getAlpha());
        Logger.info("PKV2-VideoViewManager", "PKV2-CONTAINER:     - 容器子视图数: " + container.getChildCount());
        Logger.info("PKV2-VideoViewManager", "PKV2-CONTAINER:     - 槽位可见性: " + slot.isVisible());
    }

    /**
     * 应用延迟的PK布局
     */
    public final void applyDelayedPkLayout(PlayMode mode) {
        // Unlike forcePkLayout, this path skips the gateway, the state machine and the per-slot
        // switchToMode calls; it only shows both slots and applies the layout modes.
        Logger.info("PKV2-VideoViewManager", "PKV2-FIX: [VideoViewManager] 🎬 开始应用延迟的PK布局: " + mode);
        VideoViewSlot mainSlot = getMainSlot();
        VideoViewSlot subSlot = getSubSlotChecked();
        mainSlot.setVisible2(true);
        subSlot.setVisible2(true);
        applyLayoutForMode(mode, mainSlot, subSlot);
        // A second PK validation 100 ms later, in addition to the one applyLayoutForMode already
        // posts for non-private modes.
        if (layoutContainer != null) {
            new Handler(Looper.getMainLooper()).postDelayed(() -> verifyDeferredPkLayout(), 100L);
        }
    }

    public final void verifyDeferredPkLayout() {
        // Assumes layoutContainer is still set when the delayed runnable fires.
        layoutContainer.validatePkLayout();
        Logger.info("PKV2-VideoViewManager", "PKV2-FIX: [VideoViewManager] ✅ 延迟PK布局验证完成");
    }

    /**
     * 副频道首帧到达后，如有延迟的PK布局则立即应用
     */
    public void applyPendingLayout() {
        // Does nothing until both the flag and the parked mode are set and the sub slot reports a
        // first frame; calling it early leaves the pending state intact for a later call.
        if (pendingLayout && pendingPlayMode != null) {
            VideoViewSlot subSlot = getSubSlotChecked();
            
            if (subSlot != null && subSlot.hasFirstFrame()) {
                Logger.info("PKV2-VideoViewManager", "PKV2-FIX: [VideoViewManager] ✅ 副频道首帧已到达，立即应用延迟的PK布局: " + this.pendingPlayMode);
                
                // The pending fields are cleared before the layout is applied, so a repeated call
                // during or after applyDelayedPkLayout finds nothing pending and cannot apply it
                // twice.
                pendingLayout = false;
                PlayMode modeToApply = pendingPlayMode;
                pendingPlayMode = null;
                applyDelayedPkLayout(modeToApply);
            }
        }
    }
    
    /**
     * 显示私聊副槽位（小窗）
     */
    public void showPrivateSubSlot() {
        // The order is: confirm private chat, move the sub container under the right-hand
        // container if needed, force its texture view and container visible, then mark the slot
        // visible.
        Logger.info("PKV2-VideoViewManager", "PKV2-I: [VideoViewManager] 🔥 显示私聊副槽位（小窗）");
        Logger.info("PKV2-VideoViewManager", "PKV2-DEBUG: [VideoViewManager] 当前播放模式: " + playMode);
        Logger.info("PKV2-VideoViewManager", "PKV2-DEBUG: [VideoViewManager] 当前主槽位索引: " + mainSlotIndex);
        Logger.info("PKV2-VideoViewManager", "PKV2-DEBUG: [VideoViewManager] 当前副槽位索引: " + subSlotIndex);
        Logger.info("PKV2-VideoViewManager", "PKV2-DEBUG: [VideoViewManager] 是否PK模式: " + isPKMode);
        
        // 优先使用PlayerManager的播放模式
        PlayMode modeToCheck;
        // The PlayerManager mode code wins over the local playMode, so this works even before this
        // manager's mode has been updated; the local field is used only when PlayerManager is
        // null.
        PlayerManager playerManager = PlayerManager.getInstance();
        if (playerManager != null) {
            modeToCheck = PlayMode.fromCode(playerManager.getCurrentPlayMode());
        } else {
            modeToCheck = playMode;
        }
        Logger.info("PKV2-VideoViewManager", "PKV2-FIX: [VideoViewManager] 🔍 playMode检查 - 本地: " + playMode + ", PlayerManager: " + modeToCheck);
        
        // Any mode other than PRIVATE_CHAT returns before touching the views.
        if (modeToCheck != PlayMode.PRIVATE_CHAT) {
            Logger.warn("PKV2-VideoViewManager", "PKV2-W: [VideoViewManager] 当前不是私聊模式，跳过显示副槽位");
            Logger.warn("PKV2-VideoViewManager", "PKV2-W: [VideoViewManager] 期望模式: PRIVATE_CHAT, 实际模式: " + modeToCheck);
            return;
        }
        
        Logger.info("PKV2-VideoViewManager", "PKV2-FIX: [VideoViewManager] ✅ playMode检查通过，继续显示副槽位");
        
        VideoViewSlot subSlot = getSubSlotChecked();
        Logger.info("PKV2-VideoViewManager", "PKV2-DEBUG: [VideoViewManager] 副槽位对象: " + (subSlot != null ? subSlot.getSlotId() : "null"));
        
        if (subSlot != null) {
            Logger.info("PKV2-VideoViewManager", "PKV2-DEBUG: [VideoViewManager] 副槽位显示前状态: " + subSlot.isVisible());
            Logger.info("PKV2-VideoViewManager", "PKV2-DEBUG: [VideoViewManager] 副槽位容器: " + subSlot.getContainer());
            
            // 确保副槽位容器在右侧容器中
            FrameLayout container = subSlot.getContainer();
            if (container != null) {
                Logger.info("PKV2-VideoViewManager", "PKV2-DEBUG: [VideoViewManager] 容器可见性: " + container.getVisibility());
                Logger.info("PKV2-VideoViewManager", "PKV2-DEBUG: [VideoViewManager] 容器透明度: " + container.getAlpha());
                Logger.info("PKV2-VideoViewManager", "PKV2-DEBUG: [VideoViewManager] 容器尺寸: " + container.getWidth() + "x" + container.getHeight());
                Logger.info("PKV2-VideoViewManager", "PKV2-DEBUG: [VideoViewManager] 容器子视图数量: " + container.getChildCount());
                
                // The current parent decides whether the container must be re-parented; comparison
                // is by identity with the layout container's right-hand container.
                ViewParent parent = container.getParent();
                
                if (layoutContainer != null) {
                    ViewGroup rightContainer = layoutContainer.getRightVideoContainer();
                    boolean placed = true;
                    // Nothing moves if it is already there; otherwise it is removed from any
                    // ViewGroup parent first, because a view can only have one parent, then added
                    // with MATCH_PARENT in both directions.
                    if (parent == rightContainer) {
                        Logger.info("PKV2-VideoViewManager", "PKV2-I: [VideoViewManager] ✅ 副槽位容器已在右侧容器中");
                    } else {
                        Logger.warn("PKV2-VideoViewManager", "PKV2-W: [VideoViewManager] ⚠️ 副槽位容器不在右侧容器中，父容器: " + 
                            (parent != null ? parent.getClass().getSimpleName() : "null"));
                        if (rightContainer == null) {
                            Logger.error("PKV2-VideoViewManager", "PKV2-E: [VideoViewManager] ❌ 右侧容器为空或类型错误，无法添加副槽位");
                            placed = false;
                        } else {
                            // 从旧父容器移除
                            if (parent != null && parent instanceof ViewGroup) {
                                ((ViewGroup) parent).removeView(container);
                                Logger.info("PKV2-VideoViewManager", "PKV2-I: [VideoViewManager] 🔧 从旧父容器移除副槽位");
                            }
                            // 添加到右侧容器
                            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.MATCH_PARENT
                            );
                            // The container fills the right-hand container; the private-chat
                            // layout of that container determines the small window's actual size.
                            rightContainer.addView(container, params);
                            Logger.info("PKV2-VideoViewManager", "PKV2-I: [VideoViewManager] ✅ 副槽位容器已添加到右侧容器");
                        }
                    }
                    // placed is false only when the right-hand container was missing; then the
                    // view-level forcing is skipped but setVisible2 below still runs.
                    if (placed) {
                        // 强制设置TextureView可见性并置于上层
                        TextureView textureView = subSlot.getTextureView();
                        if (textureView != null) {
                            textureView.setVisibility(View.VISIBLE);
                            textureView.setZ(10.0f);
                            Logger.info("PKV2-VideoViewManager", "PKV2-I: [VideoViewManager] ✅ TextureView可见性已设置");
                        }

                        // 强制设置容器可见性和透明度
                        container.setVisibility(View.VISIBLE);
                        container.setAlpha(1.0f);
                        Logger.info("PKV2-VideoViewManager", "PKV2-FIX: [VideoViewManager] ✅ 私聊模式：强制设置副槽位容器alpha=1.0（本地视频无需等待首帧）");
                    }
                } else {
                    Logger.warn("PKV2-VideoViewManager", "PKV2-W: [VideoViewManager] ⚠️ PlayerLayoutContainer为空，无法检查副槽位位置");
                }
            }
            
            // Runs whenever a sub slot exists, even when layoutContainer is null or placement
            // failed.
            subSlot.setVisible2(true);
            Logger.info("PKV2-VideoViewManager", "PKV2-I: [VideoViewManager] ✅ 副槽位已设置为可见");
            Logger.info("PKV2-VideoViewManager", "PKV2-DEBUG: [VideoViewManager] 副槽位显示后状态: " + subSlot.isVisible());
            if (container != null) {
                Logger.info("PKV2-VideoViewManager", "PKV2-DEBUG: [VideoViewManager] setVisible后容器可见性: " + container.getVisibility());
                Logger.info("PKV2-VideoViewManager", "PKV2-DEBUG: [VideoViewManager] setVisible后容器透明度: " + container.getAlpha());
            }
        } else {
            Logger.error("PKV2-VideoViewManager", "PKV2-E: [VideoViewManager] ❌ 副槽位为null！");
        }
    }
    
    /**
     * 更新播放模式（从外部调用，如 PlayerManager）
     */
    public void updatePlayMode(@androidx.annotation.NonNull PlayMode newPlayMode) {
        // Updates the mode fields itself before deciding whether a layout switch is needed, then
        // passes the previous mode as the source to applyPlayModeChange.
        Logger.info("PKV2-LAYOUT-DEBUG", "[VideoViewManager.updatePlayMode] " + playMode + " → " + newPlayMode);
        
        PlayMode oldMode = this.playMode;
        boolean oldIsPKMode = this.isPKMode;
        
        // doForceLayout assigns the same three values again; setting them here first lets
        // isLayoutMatchingMode and the sub slot check below see the new mode.
        this.playMode = newPlayMode;
        this.isPKMode = isPkMode(newPlayMode);
        this.needsSmallWindow = isPkSceneMode(newPlayMode);
        
        Logger.info("PKV2-VideoViewManager", "PKV2-I: [VideoViewManager] 🎮 播放模式变更 - " + oldMode + " -> " + newPlayMode + 
                   ", PK模式: " + oldIsPKMode + " -> " + isPKMode + 
                   ", 需要小窗口: " + needsSmallWindow);
        
        // 检查是否已经是目标模式且布局正确
        boolean sameMode = (oldMode == newPlayMode && oldIsPKMode == this.isPKMode);
        // A room rotation clears isPKMode but keeps playMode, so a later call with the same PK
        // mode sees oldIsPKMode false against true and sameMode false, which re-runs the full
        // layout.
        boolean layoutOk = isLayoutMatchingMode(newPlayMode);
        boolean needForceFix = false;
        
        // PK/私聊模式下副槽位不可见时强制执行布局
        if (needsSmallWindow) {
            // For PK and private chat a hidden sub slot forces a new layout even if the mode and
            // main slot layout already match.
            VideoViewSlot subSlot = getSubSlotChecked();
            if (subSlot != null) {
                boolean subVisible = subSlot.isVisible();
                if (!subVisible) {
                    Logger.warn("PKV2-VideoViewManager", "PKV2-FIX: [VideoViewManager] 🔥 " + 
                        (isPKMode ? "PK模式" : "私聊模式") + "但副槽位不可见，强制执行布局！");
                    needForceFix = true;
                }
            }
        }
        
        // 模式相同 且 布局正确 才跳过
        if (sameMode && layoutOk && !needForceFix) {
            // Even the skip path refreshes visibility, so slot visibility still follows the
            // current indices.
            Logger.info("PKV2-VideoViewManager", "PKV2-I: [VideoViewManager] ⚡ 相同模式且布局正确，跳过强制布局控制 - " + newPlayMode);
            updateVisibility();
            return;
        }
        
        // Goes through the non-forced path, so the gateway checks apply; visibility is refreshed
        // afterwards in both branches.
        applyPlayModeChange(oldMode, newPlayMode, "播放模式变更");
        
        updateVisibility();
    }
    
    /**
     * 确保所有视图绑定正确
     */
    public void ensureViewBindings() {
        // Repair is attempted only when checkAllViewBindings reports a missing slot object; hidden
        // but existing slots do not trigger it.
        Logger.info("PKV2-VideoViewManager", "PKV2-FIX: [VideoViewManager] 🔧 ensureAllViewBindings 开始");
        if (checkAllViewBindings()) {
            Logger.info("PKV2-VideoViewManager", "PKV2-FIX: [VideoViewManager] ✅ 所有绑定正常，无需修复");
            return;
        }
        
        try {
            // 重新应用可见性设置
            updateVisibility();
            
            // The container is pushed back to the arrangement matching needsSmallWindow, PK
            // validation for two pictures or full screen for one; exceptions are logged and
            // swallowed.
            if (layoutContainer != null) {
                if (needsSmallWindow) {
                    layoutContainer.validatePkLayout();
                } else {
                    layoutContainer.updateLayoutForFullScreen();
                }
            }
            
            Logger.info("PKV2-VideoViewManager", "PKV2-FIX: [VideoViewManager] ✅ 视图绑定修复完成");
        } catch (Exception e) {
            Logger.error("PKV2-VideoViewManager", "PKV2-E: [VideoViewManager] ensureAllViewBindings 异常: " + e.getMessage());
        }
    }
    
    /**
     * 更新可见性：只显示当前主槽位（以及需要小窗口时的副槽位）
     */
    public final void updateVisibility() {
        // Visibility is computed from indices only, not from slot ids, so after a swap the main
        // picture can be a sub_ slot and it is still the one shown.
        VisibilityGateway gateway = VisibilityGateway.getInstance();
        
        // 必须显示的槽位索引
        Set<Integer> visibleSlots = new HashSet<>();
        // Example: main 1 and sub 4 with needsSmallWindow set make slots 1 and 4 visible and 0, 2,
        // 3, 5 hidden; without the small window only slot 1 stays visible.
        visibleSlots.add(mainSlotIndex);
        if (needsSmallWindow) {
            visibleSlots.add(subSlotIndex);
        }
        
        for (int i = 0; i < slots.length; i++) {
            VideoViewSlot slot = slots[i];
            if (slot != null) {
                boolean shouldBeVisible = visibleSlots.contains(i);
                boolean isCurrentlyVisible = slot.isVisible();
                // isMainSlot follows the array position (0–2), not the current role, when passed
                // to the gateway.
                boolean isMainSlot = (i < 3);  // 0-2 是主槽位
                
                // 只有当需要改变可见性时才通过 Gateway 检查
                if (shouldBeVisible != isCurrentlyVisible) {
                    // Only actual changes are sent to VisibilityGateway; a refused change leaves
                    // that slot as it was while the other slots are still processed.
                    if (gateway.checkVisibility(i, shouldBeVisible, isMainSlot, "VideoViewManager.updateVisibility")) {
                        slot.setVisible2(shouldBeVisible);
                    } else {
                        Logger.warn("PKV2-VideoViewManager", "PKV2-GATEWAY: [VideoViewManager] ⛔ VisibilityGateway 拒绝槽位 " + i + " 可见性变更: " + isCurrentlyVisible + " -> " + shouldBeVisible);
                    }
                }
            }
        }
        
        Logger.debug("PKV2-VideoViewManager", "更新可见性 - 主画面槽位: " + mainSlotIndex + 
            ", PK模式: " + isPKMode + 
            ", 需要小窗口: " + needsSmallWindow +
            (needsSmallWindow ? ", 副画面槽位: " + subSlotIndex : ""));
    }
    
    /**
     * 确保Canvas正确设置 (私聊模式专用)
     */
    public final void ensureCanvasSetup() {
        // Exceptions from the controller lookup or posting are logged and swallowed.
        try {
            if (playMode != PlayMode.PRIVATE_CHAT) {
                Logger.debug("PKV2-VideoViewManager", "PKV2-DEBUG: [VideoViewManager] 当前模式不是PRIVATE_CHAT，跳过Canvas设置");
                return;
            }
            
            // 检查私聊管理器是否已激活
            PrivateChatController privateChatMgr = PrivateChatController.getInstance();
            // The controller is checked twice: now, and again after the 100 ms delay in
            // checkPrivateChatCanvas, since the mode or activity can change in between.
            if (privateChatMgr != null && privateChatMgr.getActive()) {
                // 延迟检查Canvas（确保槽位已完全初始化）
                new Handler(Looper.getMainLooper()).postDelayed(() -> checkPrivateChatCanvas(privateChatMgr), 100L);
                return;
            }
            Logger.debug("PKV2-VideoViewManager", "PKV2-DEBUG: [VideoViewManager] PrivateChatManager未激活，跳过Canvas设置");
        } catch (Exception e) {
            Logger.error("PKV2-VideoViewManager", "PKV2-E: [VideoViewManager] 确保Canvas设置异常: " + e.getMessage());
        }
    }

    public final void checkPrivateChatCanvas(PrivateChatController privateChatMgr) {
        // Mode and active state are re-read when the delayed runnable runs; if either changed,
        // nothing is done.
        if (playMode == PlayMode.PRIVATE_CHAT && privateChatMgr.getActive()) {
            Logger.info("PKV2-VideoViewManager", "PKV2-FIX: [VideoViewManager] 🔧 进入私聊模式，检查并确保Canvas设置执行");
            privateChatMgr.checkCanvasSetup();
        }
    }
    
    /**
     * 清理视图管理器资源
     */
    public void release() {
        // Each slot is cleaned up, then the indices, mode, PK flag and room map return to their
        // construction values.
        Logger.debug("PKV2-VideoViewManager", "清理视图管理器资源");
        for (VideoViewSlot slot : slots) {
            if (slot != null) {
                slot.cleanup();
            }
        }
        // Index defaults match a fresh instance: main_0 as main and sub_0 as sub.
        mainSlotIndex = 0;
        subSlotIndex = 3;
        playMode = PlayMode.NONE;  // 重置为初始状态
        isPKMode = false;
        roomSlotMap.clear();
    }
    
    /**
     * 切换到下一个房间：轮转主副槽位
     */
    public void switchNextRoom(String roomId) {
        // Sequence: clean up the old live slots, rotate indices, rebuild the room map, prepare the
        // new slots, then fall back to a full-screen single picture until a new mode arrives
        // through updatePlayMode.
        Logger.info("PKV2-VideoViewManager", "PKV2-I: [VideoViewManager] 切换到下一个房间: " + roomId);
        
        // 私聊/本地预览模式下跳过槽位轮转
        if (playMode == PlayMode.LOCAL_PREVIEW || playMode == PlayMode.PRIVATE_CHAT) {
            Logger.warn("PKV2-VideoViewManager", "PKV2-FIX: [VideoViewManager] 🔒 私聊/本地预览模式下跳过槽位轮转，保持当前槽位 (playMode=" + playMode + ")");
            return;
        }
        
        // Old indices are kept because the map cleanup and logging below need them after rotation.
        int oldMainSlotIndex = mainSlotIndex;
        int oldSubSlotIndex = subSlotIndex;
        
        // 清理旧主槽位
        VideoViewSlot oldMainSlot = slots[oldMainSlotIndex];
        Logger.info("PKV2-VideoViewManager", "PKV2-FIX: [VideoViewManager] 🧹 清理旧主槽位: " + oldMainSlot.getSlotId());
        // The old main slot is prepared for reuse, hidden and cleaned up, in that order; the sub
        // slot gets the same treatment only in PK mode.
        oldMainSlot.prepareForReuse();
        oldMainSlot.setVisible2(false);
        oldMainSlot.cleanup();
        
        // 清理旧副槽位
        if (isPKMode) {
            VideoViewSlot oldSubSlot = slots[oldSubSlotIndex];
            Logger.info("PKV2-VideoViewManager", "PKV2-FIX: [VideoViewManager] 🧹 清理旧副槽位: " + oldSubSlot.getSlotId());
            oldSubSlot.prepareForReuse();
            oldSubSlot.setVisible2(false);
            oldSubSlot.cleanup();
        }
        // 切换到下一个主画面槽位
        mainSlotIndex = (mainSlotIndex + 1) % 3;
        // Main steps forward through 0→1→2→0; in PK mode the sub index follows ((sub − 2) % 3) +
        // 3, giving 3→4, 4→5, 5→3. Outside PK mode the sub index stays where it was.
        if (isPKMode) {
            // 切换到下一个副画面槽位
            subSlotIndex = ((subSlotIndex - 2) % 3) + 3;  // 在3-5中循环
        }
        
        // The map cleanup removes every room mapped to the old main or old sub index, even outside
        // PK mode, before the new room is mapped to the new main index.
        Logger.info("PKV2-VideoViewManager", "PKV2-I: [VideoViewManager] 槽位轮转 - 主: " + oldMainSlotIndex + "→" + mainSlotIndex  + ", 副: " + oldSubSlotIndex + "→" + subSlotIndex);
        
        // 移除旧槽位的房间映射
        roomSlotMap.values().removeIf(slotIndex -> (slotIndex == oldMainSlotIndex || slotIndex == oldSubSlotIndex));
        Logger.info("PKV2-VideoViewManager", "PKV2-FIX: [VideoViewManager] 🧹 已清理旧槽位映射: main_" + oldMainSlotIndex + (isPKMode ? ", sub_" + (oldSubSlotIndex - 3) : ""));
        
        // 建立新房间与主槽位的映射
        roomSlotMap.put(roomId, mainSlotIndex);
        Logger.info("PKV2-VideoViewManager", "PKV2-FIX: [VideoViewManager] 📌 新房间映射: " + roomId + " → 槽位 " + mainSlotIndex);
        Logger.info("PKV2-VideoViewManager", "PKV2-FIX: [VideoViewManager] 🔥 槽位切换，准备复用（与iOS同步）");
        
        // 准备新主槽位
        VideoViewSlot newMainSlot = slots[mainSlotIndex];
        if (newMainSlot != null) {
            newMainSlot.prepareForReuse();
            Logger.info("PKV2-VideoViewManager", "PKV2-FIX: [VideoViewManager] ✅ 主槽位 " + newMainSlot.getSlotId() + " 已准备复用");
        }
        
        // 准备新副槽位（如果需要）
        if (isPKMode) {
            VideoViewSlot newSubSlot = slots[subSlotIndex];
            if (newSubSlot != null) {
                newSubSlot.prepareForReuse();
                Logger.info("PKV2-VideoViewManager", "PKV2-FIX: [VideoViewManager] ✅ 副槽位 " + newSubSlot.getSlotId() + " 已准备复用");
            }
        }
        
        // playMode itself is left unchanged here; only the PK and small-window flags are cleared.
        Logger.info("PKV2-VideoViewManager", "PKV2-I: [VideoViewManager] 🔥 槽位轮转：始终重置为全屏布局（等待Flutter更新正确模式）");
        
        // 房间切换初期全屏显示主槽位，等待 Flutter 通知新房间的模式
        boolean oldIsPKMode = isPKMode;
        boolean oldNeedsSmallWindow = needsSmallWindow;
        // With needsSmallWindow false, updateVisibility below shows only the new main slot, and
        // pending PK layout steps see isPKMode false and skip.
        isPKMode = false;
        needsSmallWindow = false;
        Logger.info("PKV2-VideoViewManager", "PKV2-I: [VideoViewManager] 🔥 槽位轮转：重置PK标志 - isPKMode: " + oldIsPKMode + " -> " + isPKMode + ", needsSmallWindow: " + oldNeedsSmallWindow + " -> " + needsSmallWindow);
        
        // Not null-checked like the block above; it relies on every slot being present.
        newMainSlot.setLayoutMode(VideoViewSlot.LayoutMode.FULL_SCREEN);
        
        // 隐藏副槽位，等待 Flutter 通知后再根据正确模式显示
        VideoViewSlot newSubSlot = slots[subSlotIndex];
        // Hidden explicitly as well, since updateVisibility only changes slots whose flag differs
        // and is subject to the gateway.
        if (newSubSlot != null) {
            newSubSlot.setVisible2(false);
            Logger.info("PKV2-VideoViewManager", "PKV2-I: [VideoViewManager] 🔥 隐藏副槽位（等待Flutter确认是否需要PK布局）");
        }
        
        // Visibility is applied before the event, so listeners of onSlotChanged see the indices
        // that are already in effect.
        updateVisibility();
        notifySlotChanged();
    }

    /**
     * 房间切换时清理副频道槽位
     */
    public void clearSubChannelSlots() {
        // Works on all three sub slots (3–5) regardless of which one is live, then points the sub
        // index back to sub_0.
        Logger.info("PKV2-VideoViewManager", "🧹 [房间切换] 开始清理副频道槽位");
        
        for (int i = 3; i < 6; i++) {
            VideoViewSlot slot = slots[i];
            if (slot != null) {
                String slotId = slot.getSlotId();
                Logger.info("PKV2-VideoViewManager", "🧹 [房间切换] 清理副频道槽位: " + slotId);
                
                // Cleanup, hide, then reset the first-frame state together with the alpha, so a
                // reused slot starts hidden and without a first frame.
                slots[i].cleanup();
                slots[i].setVisible2(false);
                slots[i].forceResetFirstFrameStateWithAlpha();
                
                Logger.info("PKV2-VideoViewManager", "🧹 [房间切换] 副频道槽位清理完成: " + slotId);
            }
        }
        
        // 重置副槽位索引到默认
        subSlotIndex = 3;
        Logger.info("PKV2-VideoViewManager", "🧹 [房间切换] 副频道槽位清理完成，currentSubSlotIndex重置为: " + subSlotIndex);
    }
    
    /**
     * 切换到上一个房间：反向轮转主副槽位
     */
    public void switchPrevRoom(String roomId) {
        // Mirrors switchNextRoom but rotates backwards.
        Logger.info("PKV2-VideoViewManager", "PKV2-I: [VideoViewManager] 切换到上一个房间: " + roomId);
        
        int oldMainSlotIndex = mainSlotIndex;
        int oldSubSlotIndex = subSlotIndex;
        
        // 清理旧主槽位
        VideoViewSlot oldMainSlot = slots[oldMainSlotIndex];
        Logger.info("PKV2-VideoViewManager", "PKV2-FIX: [VideoViewManager] 🧹 清理旧主槽位: " + oldMainSlot.getSlotId());
        oldMainSlot.prepareForReuse();
        oldMainSlot.setVisible2(false);
        oldMainSlot.cleanup();
        
        // 清理旧副槽位
        if (isPKMode) {
            VideoViewSlot oldSubSlot = slots[oldSubSlotIndex];
            Logger.info("PKV2-VideoViewManager", "PKV2-FIX: [VideoViewManager] 🧹 清理旧副槽位: " + oldSubSlot.getSlotId());
            oldSubSlot.prepareForReuse();
            oldSubSlot.setVisible2(false);
            oldSubSlot.cleanup();
        }
        // 切换到上一个主画面槽位
        mainSlotIndex = (mainSlotIndex + 2) % 3;
        // Main steps back through 0→2→1→0 via (main + 2) % 3; in PK mode the sub index follows
        // ((sub − 1) % 3) + 3, giving 3→5, 4→3, 5→4.
        if (isPKMode) {
            // 切换到上一个副画面槽位
            subSlotIndex = ((subSlotIndex - 1) % 3) + 3;
        }
        
        // As in switchNextRoom, rooms mapped to either old index are dropped before the new room
        // is mapped to the new main index.
        Logger.info("PKV2-VideoViewManager", "PKV2-I: [VideoViewManager] 槽位轮转(向前) - 主: " + oldMainSlotIndex + "→" + mainSlotIndex  + ", 副: " + oldSubSlotIndex + "→" + subSlotIndex);
        
        // 移除旧槽位的房间映射
        roomSlotMap.values().removeIf(slotIndex -> (slotIndex == oldMainSlotIndex || slotIndex == oldSubSlotIndex));
        Logger.info("PKV2-VideoViewManager", "PKV2-FIX: [VideoViewManager] 🧹 已清理旧槽位映射: main_" + oldMainSlotIndex + (isPKMode ? ", sub_" + (oldSubSlotIndex - 3) : ""));
        
        // 建立新房间与主槽位的映射
        roomSlotMap.put(roomId, mainSlotIndex);
        Logger.info("PKV2-VideoViewManager", "PKV2-FIX: [VideoViewManager] 📌 新房间映射: " + roomId + " → 槽位 " + mainSlotIndex);
        Logger.info("PKV2-VideoViewManager", "PKV2-FIX: [VideoViewManager] 🔥 槽位切换(向前)，准备复用（与iOS同步）");
        
        // 准备新主槽位
        VideoViewSlot newMainSlot = slots[mainSlotIndex];
        if (newMainSlot != null) {
            newMainSlot.prepareForReuse();
            Logger.info("PKV2-VideoViewManager", "PKV2-FIX: [VideoViewManager] ✅ 主槽位 " + newMainSlot.getSlotId() + " 已准备复用");
        }
        
        // 准备新副槽位（如果需要）
        if (isPKMode) {
            VideoViewSlot newSubSlot = slots[subSlotIndex];
            if (newSubSlot != null) {
                newSubSlot.prepareForReuse();
                Logger.info("PKV2-VideoViewManager", "PKV2-FIX: [VideoViewManager] ✅ 副槽位 " + newSubSlot.getSlotId() + " 已准备复用");
            }
        }
        
        Logger.info("PKV2-VideoViewManager", "PKV2-I: [VideoViewManager] 🔥 槽位轮转(向前)：始终重置为全屏布局（等待Flutter更新正确模式）");
        
        // 房间切换初期全屏显示主槽位，等待 Flutter 通知新房间的模式
        boolean oldIsPKMode1 = isPKMode;
        boolean oldNeedsSmallWindow1 = needsSmallWindow;
        // Same reset to a non-PK, single-picture state as in switchNextRoom, waiting for the next
        // mode update.
        isPKMode = false;
        needsSmallWindow = false;
        Logger.info("PKV2-VideoViewManager", "PKV2-I: [VideoViewManager] 🔥 槽位轮转：重置PK标志 - isPKMode: " + oldIsPKMode1 + " -> " + isPKMode + ", needsSmallWindow: " + oldNeedsSmallWindow1 + " -> " + needsSmallWindow);
        
        newMainSlot.setLayoutMode(VideoViewSlot.LayoutMode.FULL_SCREEN);
        
        // 隐藏副槽位，等待 Flutter 通知后再根据正确模式显示
        VideoViewSlot newSubSlot = slots[subSlotIndex];
        if (newSubSlot != null) {
            newSubSlot.setVisible2(false);
            Logger.info("PKV2-VideoViewManager", "PKV2-I: [VideoViewManager] 🔥 隐藏副槽位（等待Flutter确认是否需要PK布局）");
        }
        
        // The event is sent after visibility has been applied with the rotated indices.
        updateVisibility();
        notifySlotChanged();
    }
    
    /**
     * 判断主槽位当前布局是否符合指定模式
     */
    public final boolean isLayoutMatchingMode(@androidx.annotation.NonNull PlayMode mode) {
        // Only the main slot's layout mode is inspected; the sub slot is not considered.
        VideoViewSlot mainSlot = getMainSlot();
        if (mainSlot == null) return false;
        
        VideoViewSlot.LayoutMode currentLayout = mainSlot.getLayoutMode();
        
        // PK modes and PRIVATE_CHAT expect LEFT_HALF, while single modes, LOCAL_PREVIEW and NONE
        // expect FULL_SCREEN; updatePlayMode uses this to decide whether a same-mode call can skip
        // the layout switch.
        switch (mode) {
            case RTC_RTMP:
            case RTMP_RTC:
            case RTC_RTC:
            case RTMP_RTMP:
            case PRIVATE_CHAT:
                // PK/私聊模式期望LEFT_HALF布局
                return currentLayout == VideoViewSlot.LayoutMode.LEFT_HALF;
            case SINGLE_RTC:
            case SINGLE_RTMP:
            case LOCAL_PREVIEW:
            case NONE:
                // 单播模式期望FULL_SCREEN布局
                return currentLayout == VideoViewSlot.LayoutMode.FULL_SCREEN;
            default:
                return false;
        }
    }
    
    /**
     * 根据槽位ID查找对应的视图槽位
     */
    @androidx.annotation.Nullable
    public VideoViewSlot findSlotByTag(@androidx.annotation.Nullable String tag) {
        // A null tag returns null without scanning or logging; valid tags are main_0..main_2 and
        // sub_0..sub_2 as set in initSlots.
        if (tag == null) return null;
        for (VideoViewSlot slot : slots) {
            if (slot != null && tag.equals(slot.getSlotId())) {
                return slot;
            }
        }
        Logger.warn("PKV2-VideoViewManager", "未找到槽位: " + tag);
        return null;
    }
    
    /**
     * 判断是否为需要小窗口的播放场景（PK或私聊）
     */
    public final boolean isPkSceneMode(@androidx.annotation.NonNull PlayMode mode) {
        // The four PK modes plus PRIVATE_CHAT; this is the source of needsSmallWindow in both
        // doForceLayout and updatePlayMode.
        return mode == PlayMode.RTC_RTC 
            || mode == PlayMode.RTC_RTMP 
            || mode == PlayMode.RTMP_RTMP 
            || mode == PlayMode.RTMP_RTC
            || mode == PlayMode.PRIVATE_CHAT;
    }
    
    /**
     * 发送槽位变更事件到Flutter层
     */
    public final void notifySlotChanged() {
        // Sends the current indices, the PK flag and the mode name under onSlotChanged; when
        // EventManager has no instance the event is dropped silently.
        EventManager eventManager = EventManager.getInstance();
        if (eventManager != null) {
            Map<String, Object> eventParams = new HashMap<>();
            eventParams.put("mainSlotIndex", mainSlotIndex);
            eventParams.put("subSlotIndex", subSlotIndex);
            eventParams.put("isPKMode", isPKMode);
            eventParams.put("playMode", playMode.toString());
            eventManager.dispatchEvent("onSlotChanged", eventParams);
        }
    }
    
    /**
     * 重新创建主槽位TextureView
     */
    public void recreateMainTextureView() {
        // Rebuilds the view of whichever slot is currently at mainSlotIndex.
        VideoViewSlot mainSlot = getMainSlot();
        if (mainSlot != null) {
            Logger.info("PKV2-VideoViewManager", "PKV2-FIX: [VideoViewManager] 🔥🔥🔥 [2025-12-28修复] 重新创建主槽位TextureView: " + mainSlot.getSlotId());
            mainSlot.recreateTextureView();
        } else {
            Logger.warn("PKV2-VideoViewManager", "PKV2-FIX: [VideoViewManager] ⚠️ 当前主槽位为空，无法重新创建TextureView");
        }
    }
    
    /**
     * 判断是否为无需重置槽位的单播↔PK切换。
     * PK降级到单播时，主槽位尚无首帧则不视为智能降级。
     */
    public final boolean isIntelligentDowngrade(@androidx.annotation.NonNull PlayMode fromMode, @androidx.annotation.NonNull PlayMode toMode) {
        // The upgrade pairs are the same four as isSingleToPkUpgrade; each downgrade pair keeps
        // the main channel type, e.g. RTC_RTC to SINGLE_RTC.
        boolean singleToPkUpgrade = (fromMode == PlayMode.SINGLE_RTC && toMode == PlayMode.RTC_RTMP) ||
                                    (fromMode == PlayMode.SINGLE_RTC && toMode == PlayMode.RTC_RTC) ||
                                    (fromMode == PlayMode.SINGLE_RTMP && toMode == PlayMode.RTMP_RTC) ||
                                    (fromMode == PlayMode.SINGLE_RTMP && toMode == PlayMode.RTMP_RTMP);

        boolean pkToSingleDowngrade = (fromMode == PlayMode.RTMP_RTMP && toMode == PlayMode.SINGLE_RTMP) ||
                                      (fromMode == PlayMode.RTMP_RTC && toMode == PlayMode.SINGLE_RTMP) ||
                                      (fromMode == PlayMode.RTC_RTMP && toMode == PlayMode.SINGLE_RTC) ||
                                      (fromMode == PlayMode.RTC_RTC && toMode == PlayMode.SINGLE_RTC);

        // A downgrade counts as smart only when the main slot already shows a first frame;
        // otherwise false is returned and needsLayoutReset goes on to request a full reset.
        // Example: RTMP_RTC to SINGLE_RTMP during start-up with no first frame resets.
        if (pkToSingleDowngrade) {
            VideoViewSlot mainSlot = getMainSlot();
            if (mainSlot == null || !mainSlot.hasFirstFrame()) {
                Logger.warn("PKV2-VideoViewManager", "PKV2-FIX: [VideoViewManager] 🚨 检测到初始化期间的PK快速降级(" + fromMode + "→" + toMode + ")");
                Logger.warn("PKV2-VideoViewManager", "PKV2-FIX: [VideoViewManager] 🚨 主槽位无首帧，不当作智能降级，执行完整布局重置");
                return false;
            }
            Logger.info("PKV2-VideoViewManager", "PKV2-I: [VideoViewManager] 🎯 检测到智能降级场景(" + fromMode + "→" + toMode + ")，主槽位有首帧，跳过重置避免画面闪烁");
        }
        
        return singleToPkUpgrade || pkToSingleDowngrade;
    }

    /**
     * 将主副槽位索引互换，用于 RTMP_RTC ↔ RTC_RTMP 切换
     */
    public final void swapMainSub() {
        // Example: main 0 and sub 3 become main 3 and sub 0, so sub_0 is now the left half and
        // main_0 the right half.
        Logger.info("PKV2-VideoViewManager", "PKV2-I: [VideoViewManager] 🔄 交换主副槽位索引");

        VideoViewSlot[] localSlots = this.slots;
        int oldMainIndex = this.mainSlotIndex;
        VideoViewSlot oldMainSlot = localSlots[oldMainIndex];
        int oldSubIndex = this.subSlotIndex;
        VideoViewSlot oldSubSlot = localSlots[oldSubIndex];

        // 交换索引
        this.mainSlotIndex = oldSubIndex;
        this.subSlotIndex = oldMainIndex;

        // Indices are swapped even if a slot were null; layout modes change only when both exist.
        if (oldSubSlot != null && oldMainSlot != null) {
            // 交换布局模式：新主频道=左半屏, 新副频道=右半屏
            oldSubSlot.setLayoutMode(VideoViewSlot.LayoutMode.LEFT_HALF);
            oldMainSlot.setLayoutMode(VideoViewSlot.LayoutMode.RIGHT_HALF);
            Logger.info("PKV2-VideoViewManager", "PKV2-I: [VideoViewManager] ✅ 槽位交换完成");
            Logger.info("PKV2-VideoViewManager", "PKV2-I: [VideoViewManager]   原主槽位(" + oldMainSlot.getSlotId() + ") -> 现副槽位(RIGHT)");
            Logger.info("PKV2-VideoViewManager", "PKV2-I: [VideoViewManager]   原副槽位(" + oldSubSlot.getSlotId() + ") -> 现主槽位(LEFT)");
        }
    }

    /**
     * 重置所有槽位的首帧状态；主频道RTMP正在播放或有槽位正在显示时保护其首帧状态
     */
    public void resetAllFirstFrameStates() {
        // Priority: a running main RTMP protects the main slots; otherwise NONE or a room switch
        // resets everything; otherwise any visible slot with a first frame blocks every reset.
        Logger.debug("PKV2-VideoViewManager", "🔄 重置所有视频槽位的首帧状态（尊重保护期）");
        PlayerManager playerManager = PlayerManager.getInstance();
        // Only indices 3–5 are reset, so main_0..main_2 keep their first-frame state while
        // PlayerManager reports the main RTMP player running.
        if (playerManager != null && playerManager.isMainRtmpPlaying()) {
            Logger.warn("PKV2-VideoViewManager", "PKV2-FIX: [VideoViewManager] 🛡️ 检测到主频道RTMP正在播放，保护主槽位首帧状态");
            Logger.info("PKV2-VideoViewManager", "PKV2-FIX: [VideoViewManager]   - 只重置副槽位（sub_0, sub_1, sub_2）");
            Logger.info("PKV2-VideoViewManager", "PKV2-FIX: [VideoViewManager]   - 跳过主槽位（main_0, main_1, main_2）以防止画面消失");
            for (int i = 3; i < slots.length; i++) {
                VideoViewSlot slot = slots[i];
                if (slot != null) {
                    slot.resetFirstFrameState();
                }
            }
            return;
        }

        // playMode NONE resets every slot unconditionally, ahead of the room switching and visible
        // slot checks.
        if (playMode == PlayMode.NONE) {
            Logger.warn("PKV2-VideoViewManager", "🚨 当前playMode=NONE，强制重置所有首帧（新初始化场景）");
            Logger.warn("PKV2-VideoViewManager", "🚨   - 原因：playMode=NONE表示播放器已停止，应重新初始化");
            Logger.warn("PKV2-VideoViewManager", "🚨   - 跳过智能升级保护，无条件重置");
            for (VideoViewSlot slot : slots) {
                slot.resetFirstFrameState();
            }
        } else if (roomSwitching) {
            Logger.info("PKV2-VideoViewManager", "PKV2-FIX: [VideoViewManager] 🔄 房间切换中，强制重置所有首帧状态");
            for (VideoViewSlot slot : slots) {
                slot.resetFirstFrameState();
            }
        } else {
            // A single visible slot that already has a first frame cancels the whole reset,
            // including slots that are hidden.
            for (VideoViewSlot slot : slots) {
                if (slot != null && slot.isVisible() && slot.hasFirstFrame()) {
                    Logger.warn("PKV2-VideoViewManager", "PKV2-FIX: [VideoViewManager] 🛡️ 检测到槽位 " + slot.getSlotId() + " 正在播放（hasFirstFrame=true, isVisible=true），跳过所有首帧重置！");
                    return;
                }
            }
            for (VideoViewSlot slot : slots) {
                slot.resetFirstFrameState();
            }
        }
    }

    /**
     * 重置所有槽位为全屏布局模式
     */
    public final void resetAllSlots() {
        // Called from doForceLayout when needsLayoutReset asks for a reset; visibility is not
        // touched, only layout modes.
        Logger.info("PKV2-VideoViewManager", "PKV2-I: [VideoViewManager] 🔄 重置所有槽位为默认状态");
        for (VideoViewSlot slot : slots) {
            if (slot != null) {
                slot.setLayoutMode(VideoViewSlot.LayoutMode.FULL_SCREEN);
                Logger.debug("PKV2-VideoViewManager", "PKV2-DEBUG: [VideoViewManager] 重置槽位: " + slot.getSlotId() + " -> FULL_SCREEN");
            }
        }
    }

    /**
     * 房间切换：重置播放模式和所有槽位布局，并标记房间切换中
     */
    public void resetForRoomSwitch() {
        // Drops to NONE and clears both PK flags without going through doForceLayout, so no
        // gateway or state machine call happens here.
        Logger.info("PKV2-VideoViewManager", "PKV2-FIX: [VideoViewManager] 🔄 房间切换，重置播放模式: " + playMode + " -> NONE");
        playMode = PlayMode.NONE;
        isPKMode = false;
        needsSmallWindow = false;
        Logger.info("PKV2-VideoViewManager", "PKV2-FIX: [VideoViewManager] 🔄 同时重置所有槽位布局为FULL_SCREEN");
        for (VideoViewSlot slot : slots) {
            if (slot != null) {
                VideoViewSlot.LayoutMode currentLayout = slot.getCurrentLayoutMode();
                if (currentLayout != VideoViewSlot.LayoutMode.FULL_SCREEN) {
                    Logger.debug("PKV2-VideoViewManager", "  - 槽位 " + slot.getSlotId() + ": " + currentLayout + " → FULL_SCREEN");
                    slot.setLayoutMode(VideoViewSlot.LayoutMode.FULL_SCREEN);
                } else {
                    Logger.debug("PKV2-VideoViewManager", "  - 槽位 " + slot.getSlotId() + ": 已是FULL_SCREEN，无需重置");
                }
            }
        }
        Logger.info("PKV2-VideoViewManager", "PKV2-FIX: [VideoViewManager] ✅ 槽位布局重置完成");
        // Stays set until setRoomSwitching(false); while set, resetAllFirstFrameStates resets
        // every slot.
        roomSwitching = true;
    }

    /**
     * 只重置副频道槽位的首帧状态
     */
    public void resetSubFirstFrameStates() {
        // Selection is by slot id prefix, so after a swap the sub_ slot serving as main is also
        // reset.
        Logger.debug("PKV2-VideoViewManager", "🔄 只重置副频道槽位的首帧状态（智能升级保护主频道）");
        for (VideoViewSlot slot : slots) {
            String slotId = slot.getSlotId();
            if (slotId != null && slotId.startsWith("sub_")) {
                slot.resetFirstFrameState();
            } else {
                Logger.debug("PKV2-VideoViewManager", "  - 保护主槽位 " + slotId + " 的首帧状态（hasFirstFrame=" + slot.hasFirstFrame() + "）");
            }
        }
    }

    /**
     * 设置所有槽位的透明度；私聊模式下不把可见的副槽位设为透明
     */
    public void setAllSlotsAlpha(float alpha) {
        // With alpha exactly 0 in private chat, a visible sub slot whose container is fully opaque
        // is skipped, so the small window is not blanked; any other alpha is applied to all slots.
        Logger.debug("PKV2-VideoViewManager", "🛡️ 设置所有视频槽位Alpha: " + alpha);
        VideoViewSlot protectedSlot = null;
        if (alpha == 0.0f && playMode == PlayMode.PRIVATE_CHAT) {
            VideoViewSlot subSlot = getSubSlotChecked();
            if (subSlot != null && subSlot.isVisible() && subSlot.getContainer().getAlpha() >= 1.0f) {
                Logger.warn("PKV2-VideoViewManager", "PKV2-FIX: [VideoViewManager] 🛡️ 保护私聊模式下的sub_0，避免被重置为透明");
                protectedSlot = subSlot;
            }
        }
        // Identity comparison with the protected slot; when none was chosen it is null, which no
        // slot equals.
        for (VideoViewSlot slot : slots) {
            if (slot == protectedSlot) {
                Logger.debug("PKV2-VideoViewManager", "PKV2-FIX: [VideoViewManager] 🛡️ 跳过设置被保护的sub_0 alpha（保持当前值: " + slot.getContainer().getAlpha() + "）");
            } else {
                slot.setContainerAlpha(alpha);
            }
        }
    }

    /**
     * The only shown way to clear the flag that resetForRoomSwitch sets.
     */
    public void setRoomSwitching(boolean switching) {
        Logger.info("PKV2-VideoViewManager", "PKV2-FIX: [VideoViewManager] 设置房间切换状态: " + switching);
        this.roomSwitching = switching;
    }

    /**
     * 将槽位视图添加到容器
     */
    public void attachSlotsToContainer(ViewGroup container) {
        // Two paths: a PlayerLayoutContainer arranges the live views itself; any other ViewGroup
        // gets all six containers added directly and hidden.
        Logger.debug("PKV2-VideoViewManager", "🔗 开始将槽位添加到容器: " + container.getClass().getSimpleName());
        boolean isLayoutContainer = container instanceof PlayerLayoutContainer;
        Logger.debug("PKV2-VideoViewManager", "🔗 容器类型检查 - 是否是PlayerLayoutContainer: " + isLayoutContainer);
        // The passed container also becomes layoutContainer, which the layout and verification
        // steps elsewhere depend on.
        if (isLayoutContainer) {
            layoutContainer = (PlayerLayoutContainer) container;
            View[] views = new View[2];
            VideoViewSlot mainSlot = getMainSlot();
            VideoViewSlot subSlot = getSubSlot();
            if (mainSlot != null) {
                views[0] = mainSlot.getContainer();
            }
            if (subSlot != null) {
                views[1] = subSlot.getContainer();
            }
            // views[1] stays null when no small window is needed, since getSubSlot returns null
            // then.
            layoutContainer.layoutViewsDefault(views);
            // 其余槽位添加到容器并隐藏
            for (int i = 0; i < slots.length; i++) {
                // Every slot other than the current main and sub indices is detached from its old
                // parent and added hidden, because addView on a view that still has a parent
                // fails.
                if (i != mainSlotIndex && i != subSlotIndex) {
                    View view = slots[i].getContainer();
                    if (view.getParent() != null) {
                        ((ViewGroup) view.getParent()).removeView(view);
                    }
                    container.addView(view);
                    slots[i].setVisible2(false);
                }
            }
        } else {
            // All children are removed first, so the six slot containers end up as the only
            // children.
            container.removeAllViews();
            for (VideoViewSlot slot : slots) {
                View view = slot.getContainer();
                if (view.getParent() != null) {
                    Logger.debug("PKV2-VideoViewManager", "槽位 " + slot.getSlotId() + " 已有父容器，先移除");
                    ((ViewGroup) view.getParent()).removeView(view);
                }
                container.addView(view);
                slot.setVisible2(false);
            }
        }
        Logger.debug("PKV2-VideoViewManager", "🔗 添加完成，容器现有子视图数: " + container.getChildCount());
        // Visibility is recomputed from the indices once the views are attached.
        updateVisibility();
    }

    /**
     * 强制重置所有槽位的首帧状态（房间切换场景）
     */
    public void forceResetAllFirstFrames() {
        // Unlike resetAllFirstFrameStates there are no protection rules; every slot is reset along
        // with its alpha.
        Logger.info("PKV2-VideoViewManager", "PKV2-FIX: [VideoViewManager] 🔄 强制重置所有首帧状态（房间切换场景）");
        for (VideoViewSlot slot : slots) {
            if (slot != null) {
                boolean hadFirstFrame = slot.hasFirstFrame();
                slot.forceResetFirstFrameStateWithAlpha();
                if (hadFirstFrame) {
                    Logger.info("PKV2-VideoViewManager", "PKV2-FIX: [VideoViewManager] ✅ 槽位 " + slot.getSlotId() + " 首帧状态已重置 (之前: true → 现在: false)");
                }
            }
        }
    }

    /**
     * 强制单播布局：主槽位全屏，副槽位全隐藏
     */
    public final void forceSingleLayout(PlayMode targetMode, boolean forceExecute) {
        // Order: state machine, gateway, main slot full screen and visible, all sub slots hidden,
        // container full screen, then a delayed size sync.
        Logger.info("PKV2-VideoViewManager", "PKV2-I: [VideoViewManager] 🔥 强制单播布局 - 模式: " + targetMode + ", forceExecute: " + forceExecute);
        LayoutStateMachine.getInstance().requestLayout(targetMode.getCode(), "VideoViewManager.forceSingleLayout");
        // A refusal returns before any slot changes; the state machine has already been told about
        // the request.
        if (!forceExecute) {
            if (!LayoutGateway.getInstance().requestSingleLayout("VideoViewManager.forceSingleLayout")) {
                Logger.warn("PKV2-VideoViewManager", "PKV2-GATEWAY: [VideoViewManager] ⛔ LayoutGateway 拒绝单播布局请求");
                return;
            }
        } else {
            Logger.warn("PKV2-VideoViewManager", "PKV2-FORCE: [VideoViewManager] 🚀 forceExecute=true，跳过 LayoutGateway 检查，强制执行单播布局");
        }

        // The main slot's decoder type follows mapToSingleMode, e.g. LOCAL_PREVIEW gives
        // SINGLE_RTC.
        VideoViewSlot mainSlot = getMainSlot();
        mainSlot.switchToMode(mapToSingleMode(targetMode));
        mainSlot.setLayoutMode(VideoViewSlot.LayoutMode.FULL_SCREEN);
        mainSlot.setVisible2(true);
        if (!mainSlot.hasFirstFrame()) {
            Logger.info("PKV2-VideoViewManager", "PKV2-FIX: [VideoViewManager] ℹ️ 主槽位无首帧，等待首帧自然到达（不强制Alpha）");
        }

        // 隐藏所有副槽位
        for (int i = 3; i < 6; i++) {
            // All three sub slots are hidden and reset to FULL_SCREEN, not just the live one, so
            // no half-screen sub is left behind.
            VideoViewSlot subSlot = slots[i];
            if (subSlot != null) {
                subSlot.setVisible2(false);
                subSlot.setLayoutMode(VideoViewSlot.LayoutMode.FULL_SCREEN);
            }
        }

        // The container switches back to full screen first; the slot containers only get their new
        // size after the next layout pass.
        if (layoutContainer != null) {
            Logger.info("PKV2-VideoViewManager", "PKV2-I: [VideoViewManager] 🔥🔥 通知PlayerLayoutContainer恢复全屏布局");
            layoutContainer.updateLayoutForFullScreen();
            // After 200 ms the main container's measured size is pushed to the slot's video view,
            // but only if both dimensions are positive, i.e. the container has been laid out.
            layoutContainer.postDelayed(() -> {
                if (mainSlot != null && mainSlot.getContainer() != null) {
                    int width = mainSlot.getContainer().getWidth();
                    int height = mainSlot.getContainer().getHeight();
                    if (width > 0 && height > 0) {
                        mainSlot.forceUpdateCloudVideoViewSize(width, height);
                        Logger.info("PKV2-VideoViewManager", "PKV2-FIX: [VideoViewManager] 🔥 延迟同步CloudVideoView尺寸: " + width + "x" + height);
                    }
                }
            }, 200L);
        } else {
            Logger.warn("PKV2-VideoViewManager", "PKV2-W: [VideoViewManager] ⚠️ PlayerLayoutContainer引用为空，无法恢复全屏布局");
        }

        Logger.info("PKV2-VideoViewManager", "PKV2-I: [VideoViewManager] ✅ 单播布局强制应用 - 主: " + mainSlot.getSlotId() + "(FULL_SCREEN), 副槽位全隐藏");
        Logger.info("PKV2-VideoViewManager", "PKV2-CONTAINER: [VideoViewManager] 单播模式容器状态检查:");
        logContainerState(mainSlot, "主槽位");
    }
}
