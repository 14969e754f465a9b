/*
 * Receives the parse result for an SVGA file loaded from a URL and plays it in the shared effect
 * container. onComplete hands the parsed entity to the main looper, where renderNetworkSvga makes
 * the view the container's only child, applies loops and hidden layers, and starts the animation.
 * onError fails the task. NetworkSvgaPlayListener later reports the end through the manager's
 * finishEffect.
 */
package app.privatechat;

import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

import com.opensource.svgaplayer.SVGADrawable;
import com.opensource.svgaplayer.SVGADynamicEntity;
import com.opensource.svgaplayer.SVGAImageView;
import com.opensource.svgaplayer.SVGAParser;
import com.opensource.svgaplayer.SVGAVideoEntity;

import logging.Logger;

/**
 * 网络SVGA文件加载监听器
 * 处理网络SVGA文件解析完成后的渲染和播放
 */
public class NetworkSvgaListener implements SVGAParser.ParseCompletion {
    /**
     * Package-visible so NetworkSvgaPlayListener can reach finishEffect through this listener.
     */
    final EffectManager effectManager;
    final SVGAImageView view;
    final CancelHandle task;

    public NetworkSvgaListener(EffectManager effectManager, SVGAImageView view, CancelHandle task) {
        this.effectManager = effectManager;
        this.view = view;
        this.task = task;
    }

    @Override
    public void onComplete(SVGAVideoEntity svgaVideoItem) {
        // All view changes are posted to the main looper, whatever thread delivers the parse
        // result.
        new Handler(Looper.getMainLooper()).post(() -> renderNetworkSvga(view, task, svgaVideoItem));
    }

    @Override
    public void onError() {
        Logger.error("PKV2-E: [EffectManager] SVGA解析失败: " + task.getUrl());
        effectManager.failEffect(task, "SVGA decode failed");
    }

    private void renderNetworkSvga(SVGAImageView view, CancelHandle task, SVGAVideoEntity svgaVideoItem) {
        try {
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT
            );
            view.setLayoutParams(layoutParams);
            // removeAllViews drops every child of the shared container, including VAP and WebP
            // views of other tasks, before the manager's single SVGA view goes in. Unlike the
            // local path, no scale type is set here.
            effectManager.effectContainer.removeAllViews();
            effectManager.effectContainer.addView(view);

            Logger.info("PKV2-I: [EffectManager] SVGA视图已添加到效果容器（网络）");

            // 设置循环次数
            view.setLoops(task.getLoops());
            Logger.info("PKV2-I: [EffectManager] 设置SVGA循环次数（网络）: " + task.getLoops());

            // 处理水印图层隐藏逻辑
            SVGADynamicEntity dynamicEntity = new SVGADynamicEntity();
            String waterMask = task.getWaterMask();
            if (waterMask != null && !waterMask.trim().isEmpty()) {
                // 解析逗号分隔的 waterMask 字符串
                String[] layerNames = waterMask.split(",");
                // Example: " logo, ,name " splits into three entries. The blank one is skipped and
                // "logo" and "name" are hidden, but the log below still reports 3 because it
                // counts entries, not hidden layers.
                for (int i = 0; i < layerNames.length; i++) {
                    String layerName = layerNames[i].trim();
                    if (!layerName.isEmpty()) {
                        // 隐藏水印图层
                        dynamicEntity.setHidden(true, layerName);
                        Logger.info("PKV2-I: [EffectManager] 🚫 隐藏水印元素（网络）: " + layerName);
                    }
                }
                Logger.info("PKV2-I: [EffectManager] ✅ 水印处理完成（网络），已隐藏 " + layerNames.length + " 个元素");
            }

            SVGADrawable drawable = new SVGADrawable(svgaVideoItem, dynamicEntity);
            view.setImageDrawable(drawable);
            view.startAnimation();

            Logger.info("PKV2-I: [EffectManager] SVGA播放开始（网络）: " + task.getId());

            // The callback is set after startAnimation; its onFinished sends this task to
            // finishEffect.
            view.setCallback(new NetworkSvgaPlayListener(this, task));
        } catch (Exception e) {
            Logger.error("PKV2-E: [EffectManager] SVGA播放设置失败", e);
            effectManager.failEffect(task, "SVGA play setup failed: " + e.getMessage());
        }
    }
}
