/*
 * Decides whether a slot show or hide request may proceed, judged against the current
 * LayoutStateMachine state. Callers either build a VisibilityRequest and call gate, or use
 * checkVisibility, which wraps its arguments as a SET_SLOT_VISIBILITY request. gate asks evaluate
 * for a decision, logs it and returns a boolean. Only sub-slot requests are ever blocked: showing
 * one while the state is SINGLE, or hiding one while it is PK.
 */
package app.privatechat;

import logging.Logger;

/**
 * 可见性操作闸门
 *
 * 所有Slot可见性变更操作的统一入口。
 * 根据当前布局状态机状态进行预判，
 * 阻止不合理的布局操作。
 */
public class VisibilityGateway {

    /**
     * Volatile so the double-checked locking in getInstance never hands another thread a partly
     * constructed instance.
     */
    public static volatile VisibilityGateway instance;
    public static final Object lock = new Object();

    public static VisibilityGateway getInstance() {
        if (instance == null) {
            synchronized (lock) {
                if (instance == null) {
                    instance = new VisibilityGateway();
                }
            }
        }
        return instance;
    }

    /** 闸门判定结果 */
    public enum Verdict {
        ALLOWED,
        BLOCKED
    }

    /** 判定结果值对象 */
    public static class VisibilityDecision {
        public final Verdict verdict;
        /**
         * Null for allowed decisions; only blocked ones carry text, which gate logs.
         */
        public final String reason;

        public VisibilityDecision(Verdict verdict, String reason) {
            this.verdict = verdict;
            this.reason = reason;
        }

        public static VisibilityDecision allowed() {
            return new VisibilityDecision(Verdict.ALLOWED, null);
        }

        public static VisibilityDecision blocked(String reason) {
            return new VisibilityDecision(Verdict.BLOCKED, reason);
        }
    }

    /** 可见性操作类型 */
    public enum SlotAction {
        SHOW_MAIN_SLOT,
        HIDE_MAIN_SLOT,
        SHOW_SUB_SLOT,
        HIDE_SUB_SLOT,
        HIDE_ALL_SUB_SLOTS,
        SET_SLOT_VISIBILITY
    }

    /**
     * 可见性请求 - 描述一个Slot可见性变更意图
     */
    public static class VisibilityRequest {
        public final SlotAction action;
        public final int slotIndex;
        public final boolean visible;
        public final boolean isMain;

        public VisibilityRequest(SlotAction action, int slotIndex, boolean visible, boolean isMain) {
            this.action = action;
            this.slotIndex = slotIndex;
            this.visible = visible;
            this.isMain = isMain;
        }

        /**
         * Factory for SET_SLOT_VISIBILITY, the only action whose visible and isMain fields
         * evaluate reads.
         */
        public static VisibilityRequest ofSetSlotVisibility(int slotIndex, boolean visible, boolean isMain) {
            return new VisibilityRequest(SlotAction.SET_SLOT_VISIBILITY, slotIndex, visible, isMain);
        }

        @Override
        public String toString() {
            // Gives the readable form used in gate's log lines.
            switch (action) {
                case SET_SLOT_VISIBILITY:
                    return "setSlotVisibility(" + slotIndex + ", visible:" + visible + ", isMain:" + isMain + ")";
                case SHOW_MAIN_SLOT: return "showMainSlot(" + slotIndex + ")";
                case HIDE_MAIN_SLOT: return "hideMainSlot(" + slotIndex + ")";
                case SHOW_SUB_SLOT: return "showSubSlot(" + slotIndex + ")";
                case HIDE_SUB_SLOT: return "hideSubSlot(" + slotIndex + ")";
                case HIDE_ALL_SUB_SLOTS: return "hideAllSubSlots";
                default: return action.toString();
            }
        }
    }

    /**
     * 兼容入口 - 以 setSlotVisibility 请求进行判定
     */
    public boolean checkVisibility(int playMode, boolean isVisible, boolean isMainChannel, String operation) {
        // The playMode argument is stored in the request's slotIndex field, and operation becomes
        // the caller text in the logs.
        VisibilityRequest request = VisibilityRequest.ofSetSlotVisibility(playMode, isVisible, isMainChannel);
        return gate(request, operation);
    }

    /**
     * 核心评估方法 - 从当前布局状态机状态和播放模式判定请求合法性
     */
    public final VisibilityDecision evaluate(VisibilityRequest request, String callerInfo) {
        // The state is read fresh on every call; isPkMode below comes from this layout state, not
        // from the player's play mode.
        LayoutStateMachine.LayoutState state = LayoutStateMachine.getInstance().getState();
        int currentMode = PlayerManager.getInstance().getCurrentPlayMode();
        boolean isPkMode = (state == LayoutStateMachine.LayoutState.PK);
        PlayMode.isPkMode(currentMode);

        // Decision table: main-slot actions always pass; SHOW_SUB_SLOT fails only in SINGLE; the
        // hide actions fail only in PK. Any other layout state allows every action.
        switch (request.action) {
            case SHOW_MAIN_SLOT:
            case HIDE_MAIN_SLOT:
                return VisibilityDecision.allowed();

            case SHOW_SUB_SLOT:
                if (state == LayoutStateMachine.LayoutState.SINGLE) {
                    return VisibilityDecision.blocked("状态机处于single状态，拒绝显示副槽位");
                }
                return VisibilityDecision.allowed();

            case HIDE_SUB_SLOT:
            case HIDE_ALL_SUB_SLOTS:
                if (isPkMode) {
                    return VisibilityDecision.blocked("PK布局活跃(状态机:" + state + ")，拒绝隐藏副槽位");
                }
                return VisibilityDecision.allowed();

            case SET_SLOT_VISIBILITY:
                // Main-slot requests skip both checks; for a sub slot, e.g. (index 2, visible
                // false, isMain false) while the state is PK, the hide is blocked.
                if (!request.isMain) {
                    if (request.visible && state == LayoutStateMachine.LayoutState.SINGLE) {
                        return VisibilityDecision.blocked("状态机处于single状态，拒绝显示副槽位");
                    }
                    if (!request.visible && isPkMode) {
                        return VisibilityDecision.blocked("PK布局活跃，拒绝隐藏副槽位");
                    }
                }
                return VisibilityDecision.allowed();

            // No current enum value reaches this branch; an action added later would be allowed by
            // default.
            default:
                return VisibilityDecision.allowed();
        }
    }

    /**
     * 核心闸门方法 - 判定并在阻止时记录日志
     */
    public boolean gate(VisibilityRequest request, String callerInfo) {
        // callerInfo is only used for logging; a blocked request produces three warning lines:
        // request, source and reason.
        VisibilityDecision decision = evaluate(request, callerInfo);
        switch (decision.verdict) {
            case ALLOWED:
                Logger.info("👁️ [VisibilityGateway] ✅ 允许可见性请求: " + request + " (来源: " + callerInfo + ")");
                return true;
            case BLOCKED:
                Logger.warn("👁️ [VisibilityGateway] 🛡️ 阻止可见性请求: " + request);
                Logger.warn("👁️ [VisibilityGateway] 🛡️ 来源: " + callerInfo);
                Logger.warn("👁️ [VisibilityGateway] 🛡️ 原因: " + decision.reason);
                return false;
            // Any verdict other than the two handled ones is treated as blocked and returns false.
            default:
                return false;
        }
    }
}
