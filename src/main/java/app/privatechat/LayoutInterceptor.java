/*
 * Decides whether a layout call from Flutter may run, using TimingController's windows. A PK
 * request is refused during the single cooldown window, and any other request is refused during
 * the PK protection window. A refusal is logged and carries its reason, while an allowed result
 * has a null reason.
 */
package app.privatechat;

import java.util.Map;

import logging.Logger;

/**
 * Flutter 布局调用拦截器
 *
 * updateVideoLayout / switchLayoutMode 执行前按 TimingController 的保护窗口判定：
 * 刚确认 SINGLE 的冷却期内拒绝 PK 布局，PK 请求保护窗口内拒绝全屏布局；forceUpdate 不拦截。
 */
public class LayoutInterceptor {

    public static volatile LayoutInterceptor instance;
    public static final Object lock = new Object();

    public static LayoutInterceptor getInstance() {
        if (instance == null) {
            synchronized (lock) {
                if (instance == null) {
                    instance = new LayoutInterceptor();
                }
            }
        }
        return instance;
    }

    /** 拦截结果 */
    public static class InterceptResult {
        public final boolean allowed;
        public final String reason;

        public InterceptResult(boolean allowed, String reason) {
            this.allowed = allowed;
            this.reason = reason;
        }

        public boolean isAllowed() {
            return allowed;
        }
    }

    public InterceptResult intercept(String method, Map<String, Object> args) {
        // Only a Boolean true bypasses the checks; a string "true" or a missing key goes through
        // the window checks.
        if (args != null && Boolean.TRUE.equals(args.get("forceUpdate"))) {
            return new InterceptResult(true, null);
        }
        // For example, switchLayoutMode with targetMode "pk_dual" counts as PK because case is
        // ignored. Other methods read usePKLayout, where a missing or non-Boolean value counts as
        // not PK, and null args always count as not PK.
        boolean wantsPk;
        if ("switchLayoutMode".equals(method)) {
            wantsPk = args != null && "PK_DUAL".equalsIgnoreCase(String.valueOf(args.get("targetMode")));
        } else {
            wantsPk = args != null && Boolean.TRUE.equals(args.get("usePKLayout"));
        }
        TimingController timing = TimingController.getInstance();
        String reason = null;
        if (wantsPk && timing.isInSingleCooldownWindow()) {
            reason = "SINGLE确认冷却期内，拒绝PK布局";
        } else if (!wantsPk && timing.isInPkProtectionWindow()) {
            reason = "PK请求保护窗口内，拒绝全屏布局";
        }
        if (reason != null) {
            Logger.warn("🛡️ [LayoutInterceptor] " + method + " 被拦截: " + reason);
            return new InterceptResult(false, reason);
        }
        return new InterceptResult(true, null);
    }
}
