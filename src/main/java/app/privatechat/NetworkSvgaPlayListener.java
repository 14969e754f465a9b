/*
 * Ends a URL-loaded SVGA task: when the animation finishes, it calls finishEffect through the load
 * listener's manager reference. Repeats are only logged and step events are ignored.
 */
package app.privatechat;

import logging.Logger;

import com.opensource.svgaplayer.SVGACallback;

/**
 * 网络SVGA播放回调监听器
 * 处理网络SVGA特效播放完成事件
 */
public class NetworkSvgaPlayListener implements SVGACallback {
    private final NetworkSvgaListener loadListener;
    private final CancelHandle task;

    public NetworkSvgaPlayListener(NetworkSvgaListener loadListener, CancelHandle task) {
        this.loadListener = loadListener;
        this.task = task;
    }

    @Override
    public void onFinished() {
        Logger.info("PKV2-I: [EffectManager] SVGA播放完成: " + task.getId());
        this.loadListener.effectManager.finishEffect(this.task);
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
