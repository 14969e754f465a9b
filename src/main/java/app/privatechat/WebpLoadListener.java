/*
 * Listens for the end of a WebP animation. 100 ms later, on the main looper, it runs
 * WebpEndRunnable to finish the task.
 */
package app.privatechat;

import android.os.Handler;
import android.os.Looper;

import webp.WebpDrawable;

import logging.Logger;

/**
 * WebP动画播放监听器
 * 处理WEBP特效播放结束事件
 */
public class WebpLoadListener implements WebpDrawable.Listener {

    /**
     * Package-visible so WebpEndRunnable can read the manager and task.
     */
    final EffectManager effectManager;
    final CancelHandle task;

    public WebpLoadListener(EffectManager effectManager, CancelHandle task) {
        this.effectManager = effectManager;
        this.task = task;
    }

    @Override
    public void onAnimationEnd(WebpDrawable drawable) {
        Logger.info("PKV2-I: [EffectManager] WEBP播放完成: " + task.getId());
        new Handler(Looper.getMainLooper()).postDelayed(new WebpEndRunnable(this), 100);
    }

}
