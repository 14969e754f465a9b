/*
 * Decides whether the live view shows one stream or the two-stream PK layout, tracking IDLE,
 * SINGLE, PK and pendingSingle in one process-wide instance guarded by the static lock.
 * requestLayout routes PK codes to REQUEST_PK and other codes to REQUEST_SINGLE through dispatch.
 * State changes happen at once under the lock, while layout changes are posted to the main-looper
 * handler and reach applyLayout later. Leaving PK takes two steps: a single request parks in
 * pendingSingle, and delayedConfirmCheck runs 200 ms later to confirm or cancel it.
 * TimingController, PlayerManager and ChannelManager supply the protection windows, room-switch
 * flags, current play mode and room id.
 */
package app.privatechat;

import android.os.Handler;
import android.os.Looper;

import logging.Logger;

/**
 * 布局状态机 - 解决模式切换竞态的核心
 * <p>
 * 设计原则：
 * 1. 状态机管理状态转换，布局变更通过postLayoutChange交给UI线程
 * 2. 状态API同步，UI操作异步
 * <p>
 * 状态转换规则：
 * - SINGLE → PK: 立即执行
 * - PK → pendingSingle: 触发预切换，延迟200ms确认
 * - pendingSingle → SINGLE: 确认切换
 * - pendingSingle → PK: 延迟确认时检测到PK状态，取消待定
 */
public class LayoutStateMachine {
    /**
     * Written once by getInstance's double-checked lock, and volatile so that the unlocked first
     * check sees a fully built object. The same lock object also serializes dispatch,
     * clearCooldownProtection, forcePlayMode and delayedConfirmCheck.
     */
    public static volatile LayoutStateMachine instance;
    public static final Object lock = new Object();

    public volatile LayoutState state;

    /**
     * -1 means no single request is pending. confirmPendingSingle posts a layout only when this is
     * at least 0 and pendingSource is non-null, and both fields are cleared after every CONFIRM or
     * CANCEL.
     */
    public volatile int pendingMode;
    public volatile String pendingSource;

    // 延迟确认
    public Runnable delayedConfirm;

    // 房间ID保护
    public volatile int pendingRoomId;

    /**
     * Bound to the main looper, so posted layout changes, forcePlayMode and the delayed confirm
     * all run on the UI thread.
     */
    public final Handler handler;

    public LayoutStateMachine() {
        this.state = LayoutState.IDLE;
        this.pendingMode = -1;
        this.pendingSource = null;
        this.delayedConfirm = null;
        this.pendingRoomId = 0;
        this.handler = new Handler(Looper.getMainLooper());
    }

    public static LayoutStateMachine getInstance() {
        if (instance == null) {
            synchronized (lock) {
                if (instance == null) {
                    instance = new LayoutStateMachine();
                }
            }
        }
        return instance;
    }

    public LayoutState getState() {
        return state;
    }

    // ==================== 核心 API ====================
    /**
     * 清除冷却期保护
     *
     * @param reason 清除原因（用于日志及房间切换判断）
     * @param forceApplyPkLayout 是否强制恢复PK布局
     */
    public void clearCooldownProtection(String reason, boolean forceApplyPkLayout) {
        synchronized (lock) {
            Logger.warn("PKV2-SM: [LayoutStateMachine] 🔓 清除冷却期保护 - 原因: " + reason + ", forceApplyPKLayout: " + forceApplyPkLayout);

            // 清除计时器中的冷却期保护
            TimingController.getInstance().clearCooldownProtection(reason);

            // 房间切换时：如果当前是PK或待定状态，进入房间切换模式
            boolean isRoomSwitchToSingle = reason.contains("房间切换")&&(state==LayoutState.PK || state ==LayoutState.PENDING_SINGLE_FROM_PK);
            if (isRoomSwitchToSingle) {
                TimingController.getInstance().enterRoomSwitchMode();
                Logger.warn("PKV2-SM: [LayoutStateMachine] 🚀 启用房间切换模式（PK状态中切换）- 禁用冷却期设置");
                // PlayMode保持不变，由TimingController管理房间切换保护
            }

            // 检测条件：当前无播放模式 或 已标记房间切换模式
            int currentPlayMode = PlayerManager.getInstance().getCurrentPlayMode();
            boolean isRecentlyRoomSwitch = TimingController.getInstance().isInRoomSwitchMode();
            // The skip holds when the player reports no mode (0), or when TimingController reports
            // room-switch mode, including a flag set just above.
            boolean shouldSkipSetPlayMode =
                ((currentPlayMode == 0 || isRecentlyRoomSwitch));
            if (shouldSkipSetPlayMode) {
                Logger.warn("PKV2-SM: [LayoutStateMachine] 🚀 检测到房间切换场景，跳过setPlayMode");
                Logger.warn("PKV2-SM: [LayoutStateMachine] 🚀 currentPlayMode=" + currentPlayMode + ", isRoomSwitchMode=" + isRecentlyRoomSwitch);
            }
            // PK或待定状态：按forceApplyPkLayout决定立即切换到single或仅取消待定操作
            if (state == LayoutState.PENDING_SINGLE_FROM_PK || state == LayoutState.PK) {
                // Trace: in PK with forceApplyPkLayout false, any delayed confirm is cancelled and
                // the state becomes SINGLE; unless skipping, mapSingleMode of the current mode is
                // posted, e.g. play mode 4 posts 1. With the flag true, PK or pendingSingle only
                // loses its delayed confirm; pendingSingle then falls through to the force branch
                // below, while PK does not.
                if (!forceApplyPkLayout) {
                    Logger.warn("PKV2-SM: [LayoutStateMachine] 🔓 当前处于" + state + "状态，立即确认切换到single");
                // 取消延迟确认
                cancelDelayedConfirm();
                // 状态 → SINGLE
                state = LayoutState.SINGLE;
                    // 房间切换场景，跳过setPlayMode和布局变更
                    if (shouldSkipSetPlayMode) {
                        Logger.warn("PKV2-SM: [LayoutStateMachine] 🚀 房间切换场景，跳过setPlayMode和布局变更");
                    } else {
                        // 根据playMode判断目标布局
            int targetMode = mapSingleMode(currentPlayMode);
                        Logger.warn("PKV2-SM: [LayoutStateMachine] ✅ 强制执行: pk → single, targetMode=" + targetMode);
                    // 立即执行布局变更
                    postLayoutChange(targetMode, "clearCooldownProtection_single");
                    }

                } else {
                    Logger.warn("PKV2-SM: [LayoutStateMachine] 🔓 当前处于" + state + "状态，取消待定操作");

                    cancelDelayedConfirm(); // 取消延迟确认
                }
            }
            // Reached when forcing from IDLE, SINGLE or pendingSingle. The force flag is raised
            // first because, for the same room, handlePkRequest lets a PK request through
            // pendingSingle only when TimingController reports force-PK active.
            if (forceApplyPkLayout && state != LayoutState.PK) {
                TimingController.getInstance().activateForcePk();
                Logger.warn("PKV2-SM: [LayoutStateMachine] forceApplyPKLayout=true，强制恢复PK布局");
                Logger.warn("PKV2-SM: [LayoutStateMachine] 当前状态: " + state + ", 将强制切换到pk");

                // Uses the play mode read above: 1 maps to 3 and 2 maps to 5. The recovery request
                // is therefore always a PK code and goes through REQUEST_PK.
                int pkMode = mapPkMode(currentPlayMode);
                // 在UI线程按PK模式重新请求布局
                handler.post(()->recoverPkLayout(currentPlayMode,pkMode));
            }
        }
    }

    /**
     * Only queues applyLayout on the main looper. Callers change state first, so the state runs
     * ahead of the screen until the post runs.
     */
    public void postLayoutChange(int targetMode, String source) {
        handler.post(()->applyLayout(targetMode, source));
    }

    /**
     * Any exception from the lookup yields 0. handlePkRequest counts as a room change only a
     * positive id that differs from pendingRoomId, so 0 is treated as the same room.
     */
    public int currentRoomId(){
        try {
            return ChannelManager.getInstance().parseUid();
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Keeps the main stream's transport when leaving PK: 3 or 4 (RTC main) become 1, while 5, 6, 0
     * or any other code becomes 2.
     */
    public int mapSingleMode(int mode){
        switch (mode) {
            case 1: // SINGLE_RTC
                return 1;
            case 2: // SINGLE_RTMP
                return 2;
            case 3: // RTC_RTC
            case 4: // RTC_RTMP
                return 1;
            default:
                return 2;
        }
    }

    /**
     * Returns only PK codes: 1 and 3 give 3, 4 and 6 keep their value, and every other input, such
     * as 2, 0 or 5, gives 5.
     */
    public int mapPkMode(int mode) {
        if (mode == 3 || mode == 1) { // RTC_RTC / SINGLE_RTC
            return 3;
        }
        if (mode == 6) { // RTMP_RTC
            return 6; // 保持原始PK模式
        }
        if (mode == 4) { // RTC_RTMP
            return 4;
        }
        return 5; // RTMP_RTMP
    }

    /**
     * Only pendingSingle returns to PK; in any other state, just the pending fields are cleared.
     * The player's play mode is left untouched.
     */
    public void cancelPending(LayoutState currentState) {

        if (state == LayoutState.PENDING_SINGLE_FROM_PK) {
            // 不恢复PlayMode，PlayerManager仍然是PK模式
            state = LayoutState.PK;
            Logger.warn("PKV2-SM: [LayoutStateMachine] 🛡️ 取消待定: pendingSingle → pk (PlayerManager仍是PK模式)");
        }
        pendingMode = -1;
        pendingSource = null;
    }

    /**
     * Requires pendingSingle plus a recorded mode and source; otherwise the only change is that
     * the pending fields are cleared. In room-switch mode, recordSingleConfirmTime, the timestamp
     * used for cooldown protection, is skipped.
     */
    public void confirmPendingSingle(LayoutState currentState) {
        if (state == LayoutState.PENDING_SINGLE_FROM_PK &&
                pendingMode >= 0 && pendingSource != null) {
            //  双重检查：确实可以切换到SINGLE
            state = LayoutState.SINGLE;
            // ★ 记录SINGLE确认时间（用于冷却保护）
            if (TimingController.getInstance().isInRoomSwitchMode()) {
                Logger.warn("PKV2-SM: [LayoutStateMachine] 🚀 房间切换模式 - 跳过冷却期设置");
            } else {
                TimingController.getInstance().recordSingleConfirmTime();
            }
            Logger.warn("PKV2-SM: [LayoutStateMachine] ✅ 确认执行: pendingSingle → single (source: "
                    + pendingSource + ", mode: " + pendingMode + ")");
            postLayoutChange(pendingMode, pendingSource);
        }
        pendingMode = -1;
        pendingSource = null;
    }

    // ==================== 核心逻辑 ====================
    public void dispatch(LayoutEvent event, int mode, String source) {
        // Java monitors are reentrant, so delayedConfirmCheck can call in here while already
        // holding lock. oldState is passed to the handlers, which use it in their log text.
        synchronized (lock) {
            LayoutState oldState = state;

            switch (event) {
                case REQUEST_PK:
                    handlePkRequest(mode, source, oldState);
                    break;
                case REQUEST_SINGLE:
                    handleSingleRequest(mode, source, oldState);
                    break;
                case CONFIRM:
                    confirmPendingSingle(oldState);
                    break;
                case CANCEL:
                    cancelPending(oldState);
                    break;
                case RESET:
                    resetState(oldState);
                    break;
            }
        }
    }

    /**
     * The pendingSingle guard runs first, then the single cooldown check; only after both is any
     * delayed confirm cancelled and the state set to PK. A request refused in the same room leaves
     * the pending single and its timer intact. A room change abandons pendingSingle for IDLE
     * before the cooldown check, so a cooldown refusal after that leaves IDLE with no timer.
     */
    public void handlePkRequest(int mode, String source, LayoutState currentState) {
        boolean isForcePkActive = TimingController.getInstance().isForcePkActive();
        // 允许新房间的PK请求，即使当前处于pendingSingleFromPK状态
        if (state == LayoutState.PENDING_SINGLE_FROM_PK) {
            int currentRoomId = currentRoomId();

            // 情况1：房间ID变化 → 放行
            if (currentRoomId != pendingRoomId && currentRoomId > 0) {
                Logger.warn("PKV2-SM: [LayoutStateMachine] 🛡️ [pendingSingle保护] 房间已切换("
                        + pendingRoomId + "→" + currentRoomId + ")，允许新房间的PK请求");
                cancelDelayedConfirm();
                state = LayoutState.IDLE; // 重置状态
                pendingRoomId = 0;
            }
            // 情况2：同房间且未强制PK → 拒绝
            else if (!isForcePkActive) {
                int actualPlayMode = PlayerManager.getInstance().getCurrentPlayMode();
                Logger.warn("PKV2-SM: [LayoutStateMachine] 🛡️ [pendingSingle保护] 拒绝PK请求");
                Logger.warn("PKV2-SM: [LayoutStateMachine] 🛡️ 原因：状态机处于pendingSingleFromPK状态");
                Logger.warn("PKV2-SM: [LayoutStateMachine] 🛡️ 房间ID: " + pendingRoomId + "（未变化）");
                Logger.warn("PKV2-SM: [LayoutStateMachine] 🛡️ PlayerManager.currentPlayMode=" + actualPlayMode);

                // 纠正机制：playMode仍是PK模式时强制改为对应的单流模式
                if (PlayMode.isPkMode(actualPlayMode)) {
                    // The refusal also corrects a player still in a PK mode, e.g. 5 becomes 2.
                    // forcePlayMode runs later on the UI thread and rechecks that the state is
                    // still pendingSingle.
                    Logger.warn("PKV2-SM: [LayoutStateMachine] 🔧 playMode(" + actualPlayMode + ")仍是PK模式，需要强制纠正");
                    int targetMode = mapSingleMode(actualPlayMode);
                    handler.post(()->forcePlayMode(targetMode));
                }
                return; // 拒绝请求，不执行布局切换
            }else{
                // Force path: the force flag is consumed, and the request continues to the
                // cooldown check with the state still pendingSingle until it is set to PK below.
                Logger.warn("PKV2-SM: [LayoutStateMachine] [forcePKRecovery] 强制允许PK请求");
                TimingController.getInstance().cancelForcePk();
                // 不return，继续让请求通过
            }
        }
        // 冷却期保护：如果刚从PK切到SINGLE，在冷却期内拒绝PK请求
        if (TimingController.getInstance().isInSingleCooldownWindow()) {
            Logger.warn("PKV2-SM: [LayoutStateMachine] 🛡️ 忽略PK请求：在SINGLE确认冷却期内");
            return;
        }
        // 取消延迟确认
        cancelDelayedConfirm();
        // 状态 → PK
        state = LayoutState.PK;
        // The timestamp is recorded only once the request is accepted. handleSingleRequest clears
        // it with clearPkRequestTime when it parks a single request.
        TimingController.getInstance().recordPkRequestTime();
        // ★ 房间切换保护：PK请求已处理，清除房间切换模式
        if (TimingController.getInstance().isInRoomSwitchMode()) {
            Logger.warn("PKV2-SM: [LayoutStateMachine] ✅ 清除房间切换模式 - PK请求已处理");
            TimingController.getInstance().exitRoomSwitchMode();
        }
        Logger.warn("PKV2-SM: [LayoutStateMachine] ✅ PK请求: " + currentState + " → pk (source: "
                + source + ", mode: " + mode + ")");
        postLayoutChange(mode, source);
    }

    /**
     * Clears the state, every pending field and the timer, but leaves TimingController's windows
     * and flags in place, so the protection windows keep applying after a reset.
     */
    public void resetState(LayoutState currentState) {
        // 重置时不清除TimingController中的时间保护
        cancelDelayedConfirm();
        state = LayoutState.IDLE;
        pendingMode = -1;
        pendingSource = null;
        pendingRoomId = 0;
        Logger.warn("PKV2-SM: [LayoutStateMachine] 🔄 重置状态机: " + currentState + " → idle (保留时间保护)");
    }

    /**
     * Outcome by state: pendingSingle only replaces the pending mode and source, without
     * restarting the timer. IDLE or SINGLE switch at once. PK either switches at once in a
     * room-switch scene or parks in pendingSingle.
     */
    public void handleSingleRequest(int mode, String source, LayoutState currentState) {
        switch (state) {
            case PENDING_SINGLE_FROM_PK:
                pendingMode = mode;
                pendingSource = source;
                Logger.warn("PKV2-SM: [LayoutStateMachine] 🔄 更新待定SINGLE请求 (source: "
                        + source + ", mode: " + mode + ")");
                break;
            case IDLE:
            case SINGLE:
                // 从IDLE/SINGLE状态请求SINGLE，直接执行
                state = LayoutState.SINGLE;
                Logger.warn("PKV2-SM: [LayoutStateMachine] ✅ SINGLE请求: "
                        + currentState + " → single (source: " + source + ", mode: " + mode + ")");
                postLayoutChange(mode, source);
                break;
            default:// PK状态
                boolean isRoomSwitchMode = TimingController.getInstance().isInRoomSwitchMode();
                int playMode = PlayerManager.getInstance().getCurrentPlayMode();
                // 房间切换场景（已标记房间切换模式或无播放模式）：直接执行，跳过预切换避免闪烁
                boolean isRoomSwitchScene = isRoomSwitchMode || (playMode == 0);
                if (isRoomSwitchScene) {
                    // 房间切换场景：不进入pendingSingle状态，直接执行切换
                    state = LayoutState.SINGLE;
                    Logger.warn("PKV2-SM: [LayoutStateMachine] 🏠 检测到房间切换场景，跳过预切换避免闪烁");
                    Logger.warn("PKV2-SM: [LayoutStateMachine] 🏠 isRoomSwitchMode=" + isRoomSwitchMode + ", currentPlayMode=" + playMode);
                    postLayoutChange(mode, source);
                } else {
                    // 正常SINGLE请求：检查PK请求保护窗口，如果在窗口内则拒绝
                    boolean isInPkProtection = TimingController.getInstance().isInPkProtectionWindow();
                    if (isInPkProtection) {
                        Logger.warn("PKV2-SM: [LayoutStateMachine] 🛡️ 拒绝SINGLE请求：在PK请求保护窗口内");
                        return;
                    }
                    // Example: in PK with play mode 3 and no protection window open, a request for
                    // mode 1 stores mode 1, its source and the current room id, then arms the 200
                    // ms confirm.
                    state = LayoutState.PENDING_SINGLE_FROM_PK;
                    pendingMode = mode;
                    pendingSource = source;
                    pendingRoomId = currentRoomId(); // 记录房间ID
                    Logger.warn("PKV2-SM: [LayoutStateMachine] ⏳ SINGLE请求待定: "
                            + currentState + " → pendingSingle (source: " + source + ", mode: " + mode + ", roomId: " + pendingRoomId + ")");

                    // 清除lastPkRequestTime，防止pendingSingle期间旧PK时间戳导致闪烁
                    TimingController.getInstance().clearPkRequestTime();
                    Logger.warn("PKV2-SM: [LayoutStateMachine] 🔓 清除lastPKRequestTime，防止闪烁");
                    Logger.warn("PKV2-SM: [LayoutStateMachine] 立即执行预切换：隐藏副频道、主频道容器变全屏");
                    // 启动延迟确认
                    scheduleDelayedConfirm();
                }
                break;
        }
    }

    /**
     * Runs on the UI thread and re-enters the machine through requestLayout, taking lock again. It
     * therefore sees the state as it is when the post runs, not when it was queued.
     */
    public void recoverPkLayout(int actualPlayMode, int targetMode) {
        Logger.warn("PKV2-SM: [LayoutStateMachine] 恢复PK布局: currentMode=" + actualPlayMode + ", 使用pkMode=" + targetMode);
        requestLayout(targetMode, "clearCooldownProtection_recover");
    }

    /**
     * End point of every posted layout change; it only logs the mode and source.
     */
    public void applyLayout(int mode, String source) {
        Logger.warn("PKV2-SM: [LayoutStateMachine] 执行布局切换: mode=" + mode + ", source=" + source);
    }

    /**
     * 强制设置playMode为指定的单流模式
     * 用于修复pendingSingle期间playMode仍是PK模式的情况
     */
    public void forcePlayMode(int fixedPlayMode) {
        // The state is set to SINGLE inside the lock, but postLayoutChange is called after the
        // lock is released; the layout still lands later on the same handler.
        Logger.warn("PKV2-SM: [LayoutStateMachine] 🔧 强制设置playMode为: " + fixedPlayMode);
        // Runs on the UI thread under the lock, and only while the state is still pendingSingle.
        // The state is then set to SINGLE.
        synchronized (lock) {
            if (state != LayoutState.PENDING_SINGLE_FROM_PK) {
                Logger.warn("PKV2-SM: [LayoutStateMachine] 🔧 状态已变化(" + state + ")，跳过强制设置playMode");
                return;
            }
            PlayerManager.getInstance().setPlayModeAndClear(fixedPlayMode, false);
            // 同步状态机状态
            state = LayoutState.SINGLE;
        }
        // 执行布局变更
        postLayoutChange(fixedPlayMode, "pendingSingle_protection_fix");
    }

    /**
     * Runs on the main looper 200 ms after scheduleDelayedConfirm. The state check skips the run
     * if a PK request, a reset or a room change has moved the machine out of pendingSingle.
     */
    public void delayedConfirmCheck() {
        synchronized (lock) {
            if (state == LayoutState.PENDING_SINGLE_FROM_PK) {
                // 检查PlayerManager状态
                int playerMode = PlayerManager.getInstance().getCurrentPlayMode();
                boolean isPlayerInPK = PlayMode.isPkMode(playerMode);

                // 检查是否在PK请求保护窗口内
                boolean isRecentPK = TimingController.getInstance().isInPkProtectionWindow();

                Logger.warn("PKV2-SM: [LayoutStateMachine] 🔍 延迟确认检查: PlayerManager=" + playerMode
                        + ", isPlayerInPK=" + isPlayerInPK
                        + ", isRecentPK=" + isRecentPK);

                // Confirms only when the player mode is outside 3–6 and no PK protection window is
                // open; e.g. player mode 5 cancels back to PK even without a recent PK request.
                if (!isPlayerInPK && !isRecentPK) {
                    Logger.warn("PKV2-SM: [LayoutStateMachine] ✅ 延迟确认通过：执行SINGLE切换");
                    dispatch(LayoutEvent.CONFIRM, -1, "delayed_confirm");
                } else {
                    Logger.warn("PKV2-SM: [LayoutStateMachine] 🛡️ 延迟确认：检测到PK状态，取消切换");
                    dispatch(LayoutEvent.CANCEL, -1, "delayed_cancel");
                }
            } else {
                Logger.warn("PKV2-SM: [LayoutStateMachine] 🛡️ 延迟确认：状态已变化(" + state + ")，跳过");
            }
        }
    }

    // ==================== API 方法 ====================
    public void requestLayout(int mode, String source) {
        // Codes 3 to 6 are PK requests; every other code, including 0, 7 and 8, is treated as a
        // single request.
        if (PlayMode.isPkMode(mode)) {
            dispatch(LayoutEvent.REQUEST_PK, mode, source);
        } else {
            dispatch(LayoutEvent.REQUEST_SINGLE, mode, source);
        }
    }

    /**
     * Cancelling first keeps at most one confirm queued through this field. delayedConfirm holds
     * the runnable so that cancelDelayedConfirm can remove it from the handler.
     */
    public void scheduleDelayedConfirm() {
        cancelDelayedConfirm();
        Logger.warn("PKV2-SM: [LayoutStateMachine] 🔍 启动延迟确认（200ms后执行）");

        delayedConfirm = ()->delayedConfirmCheck();
        handler.postDelayed(delayedConfirm, 200);
    }

    public void cancelDelayedConfirm() {
        if (delayedConfirm != null) {
            handler.removeCallbacks(delayedConfirm);
            delayedConfirm = null;
        }
    }

    /**
     * toString returns the label, so logs show lower-case names such as pendingSingle.
     */
    public static enum LayoutState {
        IDLE("idle"),
        SINGLE("single"),
        PK("pk"),
        PENDING_SINGLE_FROM_PK("pendingSingle");

        public final String label;

        LayoutState(String label) {
            this.label = label;
        }

        public static LayoutState[] allStates() {
            return new LayoutState[]{IDLE, SINGLE, PK, PENDING_SINGLE_FROM_PK};
        }

        @Override
        public String toString() {
            return label;
        }
    }

    public enum LayoutEvent {
        REQUEST_PK,        // PK请求
        REQUEST_SINGLE,    // SINGLE请求
        CONFIRM,           // 确认待定的SINGLE
        CANCEL,            // 取消待定
        RESET;             // 重置状态

        public static LayoutEvent[] allEvents() {
           return new LayoutEvent[]{REQUEST_PK, REQUEST_SINGLE, CONFIRM, CANCEL, RESET};
        }

    }
}
