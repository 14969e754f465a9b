/*
 * Receives the parse result for a local SVGA file and plays it in the shared effect container.
 * onComplete posts renderSvga to the main looper, which makes the view the container's only child,
 * applies loops, scale mode and hidden layers, starts the animation, and attaches
 * SvgaPlayListener. A parse error, or any exception during setup, goes to failEffect.
 */
package app.privatechat;

import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.opensource.svgaplayer.SVGADrawable;
import com.opensource.svgaplayer.SVGADynamicEntity;
import com.opensource.svgaplayer.SVGAImageView;
import com.opensource.svgaplayer.SVGAParser;
import com.opensource.svgaplayer.SVGAVideoEntity;

import logging.Logger;

/**
 * 本地SVGA解析回调监听器
 * 处理SVGA文件解析完成后的渲染和播放
 */
public class SvgaLoadListener implements SVGAParser.ParseCompletion {
    /**
     * Package-visible so SvgaPlayListener can reach finishEffect through this listener.
     */
    final EffectManager effectManager;
    final SVGAImageView view;
    final CancelHandle task;

    public SvgaLoadListener(EffectManager effectManager, SVGAImageView view, CancelHandle task) {
        this.effectManager = effectManager;
        this.view = view;
        this.task = task;
    }

    @Override
    public void onComplete(SVGAVideoEntity item) {
        new Handler(Looper.getMainLooper()).post(() -> renderSvga(view, task, item));
    }

    private void renderSvga(SVGAImageView view, CancelHandle task, SVGAVideoEntity item) {
        try {
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT
            );
            view.setLayoutParams(layoutParams);
            // Clears every child of the container, including views of other effect types, so the
            // SVGA view is its only child.
            effectManager.effectContainer.removeAllViews();
            effectManager.effectContainer.addView(view);

            Logger.info("PKV2-I: [EffectManager] SVGA视图已添加到效果容器");

            // 设置循环次数
            view.setLoops(task.getLoops());
            Logger.info("PKV2-I: [EffectManager] 设置SVGA循环次数: " + task.getLoops());

            // Full screen crops the animation to fill the container; otherwise the whole frame
            // fits inside it.
            if (task.isFullScreen()) {
                view.setScaleType(ImageView.ScaleType.CENTER_CROP);
                Logger.info("PKV2-I: [EffectManager] SVGA设置为全屏模式（CENTER_CROP）");
            } else {
                view.setScaleType(ImageView.ScaleType.FIT_CENTER);
                Logger.info("PKV2-I: [EffectManager] SVGA设置为适应模式（FIT_CENTER）");
            }

            // 处理水印图层隐藏
            SVGADynamicEntity dynamicEntity = new SVGADynamicEntity();
            String waterMask = task.getWaterMask();
            if (waterMask != null && !waterMask.trim().isEmpty()) {
                // 解析逗号分隔的 waterMask 字符串
                String[] layerNames = waterMask.split(",");
                // Names are trimmed and blanks skipped: "a, ,b" hides "a" and "b", while the log
                // below counts 3 entries.
                for (int i = 0; i < layerNames.length; i++) {
                    String layerName = layerNames[i].trim();
                    if (!layerName.isEmpty()) {
                        // 隐藏水印图层
                        dynamicEntity.setHidden(true, layerName);
                        Logger.info("PKV2-I: [EffectManager] 🚫 隐藏水印元素: " + layerName);
                    }
                }
                Logger.info("PKV2-I: [EffectManager] ✅ 水印处理完成，已隐藏 " + layerNames.length + " 个元素");
            }

            SVGADrawable drawable = new SVGADrawable(item, dynamicEntity);
            view.setImageDrawable(drawable);
            view.startAnimation();

            Logger.info("PKV2-I: [EffectManager] SVGA播放开始: " + task.getId());

            // The callback is set after startAnimation; its onFinished sends this task to
            // finishEffect.
            view.setCallback(new SvgaPlayListener(this, task));
        } catch (Exception e) {
            Logger.error("PKV2-E: [EffectManager] SVGA播放设置失败", e);
            effectManager.failEffect(task, "SVGA play setup failed: " + e.getMessage());
        }
    }

    @Override
    public void onError() {
        Logger.error("PKV2-E: [EffectManager] SVGA解析失败: " + task.getUrl());
        effectManager.failEffect(task, "SVGA decode failed");
    }
}
