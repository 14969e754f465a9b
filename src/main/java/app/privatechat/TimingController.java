package app.privatechat;

import logging.Logger;

/**
 * 统一管理 PK 和 SINGLE 的时机控制
 *
 * 时机保护：
 * - PK 请求时间：记录用户发起 PK 的时刻
 * - SINGLE 确认时间：记录用户确认 SINGLE 的时刻
 * - 强制 PK 激活时间：用于强制恢复 PK 状态
 * - 房间切换状态：房间切换期间不记录 SINGLE 冷却期
 */
public class TimingController {
    /**
     * Lazily created singleton. The volatile field and the lock give double-checked creation, so
     * every caller shares one set of timestamps and flags.
     */
    public static volatile TimingController instance;
    public static final Object lock = new Object();

    // PK 请求时间：记录用户发起 PK 的时刻
    public volatile long pkRequestTime = 0;

    // SINGLE 确认时间：记录用户确认 SINGLE 的时刻
    public volatile long singleConfirmTime = 0;

    // 房间切换模式的开始时间
    public volatile long roomSwitchTime = 0;

    // 强制 PK 激活时间，用于强制恢复 PK 状态
    public volatile long forcePkStartTime = 0;

    public volatile long pendingCooldownStart = 0;

    public volatile boolean roomSwitchMode = false;

    public volatile boolean forcePkActive = false;

    public static TimingController getInstance() {
        if (instance == null) {
            synchronized (lock) {
                if (instance == null) {
                    instance = new TimingController();
                }
            }
        }
        return instance;
    }

    /**
     * 记录 PK 请求时间
     */
    public void recordPkRequestTime() {
        pkRequestTime = System.currentTimeMillis();
        Logger.info("⏱️ [TimingController] 记录 PK 请求时间");
    }

    /**
     * 检查是否在 PK 保护窗口内
     * @return 如果在 PK 保护窗口（500ms）内返回 true，否则返回 false
     */
    public boolean isInPkProtectionWindow() {
        // Zero means no request is recorded, so a cleared or never-set time is always outside the
        // window.
        if (pkRequestTime == 0) return false;
        long elapsed = System.currentTimeMillis() - pkRequestTime;
        // The window is 500 ms after the request. Recorded at t=1000, a check at 1499 is inside
        // and one at 1500 is outside. This method never clears the time.
        boolean inWindow = elapsed < 500;
        if (inWindow) {
            Logger.info("⏱️ [TimingController] 在 PK 保护窗口内: " + elapsed + "ms < 500ms");
        }
        return inWindow;
    }

    /**
     * 清除 PK 请求时间
     */
    public void clearPkRequestTime() {
        pkRequestTime = 0;
        Logger.info("⏱️ [TimingController] 清除 PK 请求时间");
    }

    /**
     * 激活强制 PK 恢复
     */
    public void activateForcePk() {
        forcePkActive = true;
        forcePkStartTime = System.currentTimeMillis();
        Logger.warn("⏱️ [TimingController] 激活强制 PK 恢复");
    }

    /**
     * 检查强制 PK 恢复是否激活
     * 超过 1000ms 后自动取消
     * @return 如果强制 PK 恢复激活（1000ms 内）返回 true，否则返回 false
     */
    public boolean isForcePkActive() {
        if (!forcePkActive || forcePkStartTime == 0) {
            return false;
        }
        long elapsed = System.currentTimeMillis() - forcePkStartTime;
        // An expired force PK is cancelled here as a side effect, so this check also writes state.
        boolean active = elapsed < 1000;
        if (!active) {
            cancelForcePk();
            return false;
        }
        return active;
    }

    /**
     * 取消强制 PK 恢复
     */
    public void cancelForcePk() {
        forcePkActive = false;
        forcePkStartTime = 0;
        Logger.info("⏱️ [TimingController] 取消强制 PK 恢复");
    }

    /**
     * 记录 SINGLE 确认时间
     */
    public void recordSingleConfirmTime() {
        // 房间切换时不记录冷却期开始时间
        if (roomSwitchMode) {
            Logger.info("⏱️ [TimingController] 房间切换模式，跳过 SINGLE 冷却期记录");
            return;
        }

        // This reads the raw roomSwitchMode flag, not isInRoomSwitchMode. SINGLE times keep being
        // skipped past 1000 ms until that check or exitRoomSwitchMode clears the flag.
        singleConfirmTime = System.currentTimeMillis();
        Logger.info("⏱️ [TimingController] 记录 SINGLE 确认时间");
    }

    /**
     * 检查是否在 SINGLE 冷却窗口内
     *
     * @return 如果在 SINGLE 冷却窗口（200ms）内返回 true，否则返回 false
     */
    public boolean isInSingleCooldownWindow() {
        if (singleConfirmTime != 0) {
            long elapsed = System.currentTimeMillis() - singleConfirmTime;
            // This is a 200 ms cooldown. Unlike force PK and room switch, an expired time stays
            // set until it is cleared.
            boolean inWindow = elapsed < 200;
            if (inWindow) {
                Logger.info("⏱️ [TimingController] 在 SINGLE 冷却窗口内: " + elapsed + "ms < 200ms");
                return true;
            }
        }
        return false;
    }

    /**
     * 清除 SINGLE 确认时间
     */
    public void clearSingleConfirmTime() {
        singleConfirmTime = 0;
        Logger.info("⏱️ [TimingController] 清除 SINGLE 确认时间");
    }

    /**
     * 清除冷却期保护（SINGLE 确认时间和 PK 请求时间）
     * @param reason 清除原因
     */
    public void clearCooldownProtection(String reason) {
        // Only the two cooldown times are reset. Force PK and room switch state are left as they
        // are.
        singleConfirmTime = 0;
        pkRequestTime = 0;
        Logger.warn("⏱️ [TimingController] 🔓 清除冷却期保护 - 原因: " + reason);
    }

    /**
     * 进入房间切换模式
     */
    public void enterRoomSwitchMode() {
        roomSwitchMode = true;
        roomSwitchTime = System.currentTimeMillis();
        Logger.warn("⏱️ [TimingController] 🚀 进入房间切换模式");
    }

    /**
     * 退出房间切换模式
     */
    public void exitRoomSwitchMode() {
        roomSwitchMode = false;
        roomSwitchTime = 0;
        Logger.info("⏱️ [TimingController] 退出房间切换模式");
    }

    /**
     * 检查是否在房间切换模式
     * 房间切换模式在 1000ms 后自动退出
     * @return 如果在房间切换模式返回 true，否则返回 false
     */
    public boolean isInRoomSwitchMode() {
        if (!roomSwitchMode || roomSwitchTime == 0) {
            return false;
        }
        long elapsed = System.currentTimeMillis() - roomSwitchTime;
        // After 1000 ms the mode is left through exitRoomSwitchMode, which also zeroes
        // roomSwitchTime.
        boolean active = elapsed < 1000;
        if (!active) {
            exitRoomSwitchMode();
            return false;
        }
        return active;
    }
}
