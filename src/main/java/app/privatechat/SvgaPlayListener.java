/*
 * Ends a local SVGA task by calling finishEffect on the manager, reached through its load
 * listener, when the animation finishes. Repeats are only logged.
 */
package app.privatechat;

import logging.Logger;

import com.opensource.svgaplayer.SVGACallback;

/**
 * SVGA播放回调监听器
 * 处理SVGA播放过程中的各种事件
 */
public class SvgaPlayListener implements SVGACallback {

    private final SvgaLoadListener loadListener;
    private final CancelHandle task;

    public SvgaPlayListener(SvgaLoadListener loadListener, CancelHandle task) {
        this.loadListener = loadListener;
        this.task = task;
    }

    @Override
    public void onFinished() {
        Logger.info("PKV2-I: [EffectManager] SVGA播放完成: " + task.getId());
        loadListener.effectManager.finishEffect(task);
    }

    @Override
    public void onStep(int i, double v) {
        // 播放进度回调，无需处理
    }

    @Override
    public void onRepeat() {
        Logger.info("PKV2-D: [EffectManager] SVGA播放重复: " + task.getId());
    }
}
