/*
 * Runnable posted by WebpLoadListener that finishes the WebP task, which removes its view and
 * reports completion.
 */
package app.privatechat;

/**
 * WebP播放结束后的处理逻辑
 */
class WebpEndRunnable implements Runnable {
    private final WebpLoadListener loadListener;

    public WebpEndRunnable(WebpLoadListener loadListener) {
        this.loadListener = loadListener;
    }

    @Override
    public void run() {
        // 完成WEBP特效任务（移除视图并回调完成）
        this.loadListener.effectManager.finishEffect(this.loadListener.task);
    }
}
