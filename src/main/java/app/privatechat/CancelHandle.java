/*
 * Holds one effect task's fixed settings, an id unique within the process, a volatile finished
 * flag and an error callback that release drops. Ids come from a counter shared by every instance,
 * so concurrent constructors still get distinct values.
 */
package app.privatechat;

import java.util.concurrent.atomic.AtomicLong;

/**
 * 特效任务：EffectManager 按优先级排队，播放结束或失败后由 finishEffect/failEffect 收尾
 */
public class CancelHandle {

    /**
     * 播放控制回调，只在任务入队前报告错误
     */
    public interface Callback {
        void onError(String error);
    }

    /**
     * Incremented before use, so ids start at effect_1.
     */
    private static final AtomicLong nextId = new AtomicLong();

    private final String id;
    private final String url;
    private final String effectType;
    private final int priority;
    private final int loops;
    private final boolean fullScreen;
    private final String waterMask;
    private Callback callback;
    /**
     * Volatile so a value written by setFinished on one thread is seen by readers on another.
     */
    private volatile boolean finished;

    public CancelHandle(String url, String effectType, int priority, int loops, boolean fullScreen, String waterMask, Callback callback) {
        this.id = "effect_" + nextId.incrementAndGet();
        this.url = url;
        this.effectType = effectType;
        this.priority = priority;
        this.loops = loops;
        this.fullScreen = fullScreen;
        this.waterMask = waterMask;
        this.callback = callback;
    }

    public String getId() {
        return id;
    }

    public String getUrl() {
        return url;
    }

    public String getEffectType() {
        return effectType;
    }

    public int getPriority() {
        return priority;
    }

    public int getLoops() {
        return loops;
    }

    public boolean isFullScreen() {
        return fullScreen;
    }

    public String getWaterMask() {
        return waterMask;
    }

    public void setFinished(boolean finished) {
        this.finished = finished;
    }

    /** 任务出队后不再回调入队方 */
    public void release() {
        // After this the handle holds no callback, so it no longer keeps the enqueuer's callback
        // reachable.
        callback = null;
    }
}
