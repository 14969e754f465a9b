/*
 * Gates PK and single-stream layout requests on the current LayoutStateMachine state. Each request
 * reads the state once, logs the verdict with the caller's source tag, and returns whether the
 * layout may run. The gateway holds no state of its own besides its lazily created singleton.
 */
package app.privatechat;

import logging.Logger;

/**
 * 布局闸门
 *
 * VideoViewManager 执行 PK/单播布局前的统一入口：先由 LayoutStateMachine 处理请求，
 * 再按状态机的当前状态决定是否执行。
 */
public class LayoutGateway {

    public static volatile LayoutGateway instance;
    public static final Object lock = new Object();

    /**
     * Double-checked locking: the volatile field is read without the lock first and set under the
     * lock only while still null, so concurrent first calls share one instance.
     */
    public static LayoutGateway getInstance() {
        if (instance == null) {
            synchronized (lock) {
                if (instance == null) {
                    instance = new LayoutGateway();
                }
            }
        }
        return instance;
    }

    /**
     * PK 布局只在状态机已进入 PK 时执行（pendingSingle 保护或 SINGLE 冷却期内会被状态机拒绝）
     */
    public boolean requestPkLayout(float top, float height, float width, String source) {
        LayoutStateMachine.LayoutState state = LayoutStateMachine.getInstance().getState();
        if (state != LayoutStateMachine.LayoutState.PK) {
            Logger.warn("🚪 [LayoutGateway] 🛡️ 拒绝PK布局 - 状态机: " + state + " (来源: " + source + ")");
            return false;
        }
        Logger.info("🚪 [LayoutGateway] ✅ 允许PK布局 - top: " + top + ", height: " + height + ", width: " + width + " (来源: " + source + ")");
        return true;
    }

    /**
     * 单播布局在状态机仍为 PK（PK 请求保护窗口内）时拒绝，pendingSingle 时执行预切换
     */
    public boolean requestSingleLayout(String source) {
        LayoutStateMachine.LayoutState state = LayoutStateMachine.getInstance().getState();
        // Any state other than PK lets the single layout through.
        if (state == LayoutStateMachine.LayoutState.PK) {
            Logger.warn("🚪 [LayoutGateway] 🛡️ 拒绝单播布局 - 状态机: " + state + " (来源: " + source + ")");
            return false;
        }
        Logger.info("🚪 [LayoutGateway] ✅ 允许单播布局 - 状态机: " + state + " (来源: " + source + ")");
        return true;
    }
}
