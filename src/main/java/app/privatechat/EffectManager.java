/*
 * Plays animated effects in three formats (SVGA, VAP and WebP). Requests go into a priority queue,
 * and a single worker thread takes them one at a time and hands each to a format-specific player
 * whose view is placed in a shared FrameLayout. initialize must run first: it stores the Context,
 * builds the container and players, and starts the worker. Most view work is posted to the main
 * looper, and playback ends through library callbacks that call finishEffect or failEffect, which
 * report to EventManager. dispose stops and clears everything so initialize can run again.
 */
package app.privatechat;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.opensource.svgaplayer.SVGAImageView;
import com.opensource.svgaplayer.SVGAParser;
import com.tencent.qgame.animplayer.AnimConfig;
import com.tencent.qgame.animplayer.AnimView;
import com.tencent.qgame.animplayer.inter.IAnimListener;
import com.tencent.qgame.animplayer.util.ScaleType;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.PriorityBlockingQueue;

import webp.WebpDecoderFactory;
import webp.WebpDrawable;
import webp.WebpFrames;

import logging.Logger;

import com.facebook.drawee.backends.pipeline.Fresco;

/**
 * 特效管理器：通过优先级队列依次处理SVGA、VAP和WEBP特效的播放
 */
public class EffectManager extends InitializableSingleton {

    /**
     * Maps the keys "svga", "vap" and "webp" to the current player object for each format, which
     * may be a placeholder Object until a real view exists. The init methods, createVapPlayer and
     * renderWebp overwrite entries, stopAllEffects removes "vap", and dispose clears the map.
     */
    private final Map<String, Object> players = new ConcurrentHashMap<>();
    /**
     * Pending tasks, taken by the worker in startTaskProcessor. The comparator compares the second
     * task's priority with the first's, so the highest priority comes out first: for priorities 5
     * and 1, compare(1, 5) is negative and 5 sorts ahead. PriorityBlockingQueue gives no order
     * among equal priorities. The 10 is only the initial capacity; the queue grows without bound.
     */
    private final PriorityBlockingQueue<CancelHandle> taskQueue = new PriorityBlockingQueue<>(10, (t1, t2) -> Integer.compare(t2.getPriority(), t1.getPriority()));
    /**
     * Single thread that runs the take-and-dispatch loop. dispose calls shutdownNow on it, and
     * startTaskProcessor builds a new one when the old one has been shut down, so the field is not
     * final.
     */
    private ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * WebP ImageViews keyed by task id. renderWebp adds each entry and finishEffect removes it per
     * task, so each finished WebP task removes its own view even after later tasks have replaced
     * webpPlayer.
     */
    private final Map<String, View> webpViews = new ConcurrentHashMap<>();
    /**
     * Receives completion and error notifications, keyed by task id and effect type, from
     * finishEffect, failEffect and processEffectTask.
     */
    private EventManager stats;

    /**
     * Either the single SVGAImageView reused by every SVGA task or a placeholder Object when that
     * view could not be built. playSvga and the removal code check instanceof before using it.
     */
    private Object svgaPlayer;
    /**
     * The AnimView of the latest VAP task. createVapPlayer replaces it for each task, and
     * stopAllEffects and dispose set it to null.
     */
    private Object vapPlayer;
    /**
     * Package-visible so the SVGA load listeners can clear it and add their view. initContainer
     * creates it, but it joins a view hierarchy only through attachContainer or
     * reconnectContainer.
     */
    FrameLayout effectContainer; // 特效容器
    private Activity activity;
    /**
     * Holds a placeholder Object after initWebpPlayer, then the ImageView of the most recent WebP
     * task. stopEffect removes it only once it is a View.
     */
    private Object webpPlayer;
    private Context context;
    /**
     * True only while processEffectTask runs its switch. VAP and WebP dispatch only post work to
     * the main looper, so the flag does not cover the time an effect is on screen.
     */
    private boolean processing = false;

    /**
     * Fetches the EventManager instance once; every later notification goes to that same instance.
     */
    public EffectManager() {
        stats = EventManager.getInstance();
        Logger.info("EffectManager created");
    }

    /**
     * Returns the shared instance from InitializableSingleton.getOrCreate, with the constructor as
     * the factory. Callers still need a successful initialize before playEffect accepts tasks.
     */
    public static EffectManager getInstance() {
        return (EffectManager) InitializableSingleton.getOrCreate(EffectManager.class, EffectManager::new);
    }

    /**
     * 初始化WEBP播放器
     */
    private void initWebpPlayer() {
        // Every branch, including the exception path, ends with a placeholder Object under "webp".
        // The real ImageView is stored only by renderWebp. Fresco is checked and set up only when
        // context is non-null.
        try {
            if (context != null) {
                // 确保Fresco初始化（仅用于WebP解码）
                if (!isFrescoInitialized()) {
                    Logger.warn("PKV2-W: [EffectManager] Fresco库未初始化，尝试初始化（仅用于WebP解码）");
                    initFresco();
                }

                webpPlayer = new Object(); // 占位符，实际播放器在renderWebp时创建
                players.put("webp", webpPlayer);
                Logger.info("PKV2-I: [EffectManager] WEBP播放器初始化成功（使用 AnimationSequenceDrawable）");
            } else {
                Logger.error("PKV2-E: [EffectManager] Context为null，无法初始化WEBP播放器");
                webpPlayer = new Object();
                players.put("webp", webpPlayer);
            }
        } catch (Exception e) {
            Logger.error("PKV2-E: [EffectManager] WEBP播放器初始化失败", e);
            // 创建占位符避免后续错误
            webpPlayer = new Object();
            players.put("webp", webpPlayer);
        }
    }

    /**
     * 检查特效容器是否已附加到视图层级
     * @return true 如果容器已附加，false 否则
     */
    public boolean isContainerAttached() {
        // Checks only for a parent, not whether that parent is in a window, so createVapPlayer
        // adds its own isAttachedToWindow check. A null container counts as detached.
        return effectContainer != null && effectContainer.getParent() != null;
    }

    /**
     * 通过反射检查Fresco是否已初始化
     */
    private boolean isFrescoInitialized() {
        // A reflective call to a static hasBeenInitialized on Fresco. Any failure, including a
        // missing method or a non-Boolean result, is treated as "not initialized", which makes the
        // caller try initFresco.
        try {
            Class<?> frescoClass = Fresco.class;
            Method hasBeenInitializedMethod = Fresco.class.getMethod("hasBeenInitialized");
            boolean isInitialized = (Boolean) hasBeenInitializedMethod.invoke(null);
            Logger.info("PKV2-I: [EffectManager] Fresco初始化状态检查: " + isInitialized);
            return isInitialized;
        } catch (Exception e) {
            Logger.warn("PKV2-W: [EffectManager] 无法检查Fresco状态，假设未初始化: " + e.getMessage());
            return false;
        }
    }

    /**
     * 播放特效 - 支持优先级和循环播放
     *
     * @param url 素材URL
     * @param effectType 特效类型 (svga/vap/webp)
     * @param priority 优先级，数值越大优先级越高
     * @param loops 循环次数
     * @param isFullScreen 是否全屏播放
     * @param waterMark 隐藏的图层名称 (逗号分隔，vap无效)
     * @param callback 播放控制回调
     * @return 任务ID，如果失败返回null
     */
    public String playEffect(String url, String effectType, int priority, int loops, boolean isFullScreen, String waterMark, CancelHandle.Callback callback) {
        // Requests made before initialize has succeeded are rejected. They never reach the queue:
        // the callback gets onError and the caller gets a null id. The parameter and exception
        // failures below follow the same pattern.
        if (!isInitialized()) {
            Logger.error("VAP-DEBUG: EffectManager not initialized");
            if (callback != null) {
                callback.onError("EffectManager not initialized");
            }
            return null;
        }

        // Only url and effectType are validated. An unknown or empty effectType is accepted here,
        // and processEffectTask later reports it to EventManager as an unknown type.
        if (url == null || url.isEmpty() || effectType == null) {
            Logger.error("VAP-DEBUG: Invalid effect parameters - url: " + url + ", effectType: " + effectType);
            if (callback != null) {
                callback.onError("Invalid parameters");
            }
            return null;
        }

        Logger.debug("VAP-DEBUG: playEffect调用 - url: " + url + ", effectType: " + effectType +
                        ", priority: " + priority + ", loops: " + loops + ", fullScreen: " + isFullScreen +
                        ", waterMask: " + (waterMark != null ? waterMark : "无"));

        try {
            // The task carries every playback option plus the callback. The returned id is read
            // from the task, so the caller gets the same id that later completion and error
            // notifications carry.
            CancelHandle task = new CancelHandle(
                url, effectType, priority, loops,
                isFullScreen, waterMark,
                callback
            );

            // offer on this unbounded queue does not block, so playEffect returns at once. The
            // worker thread picks the task up in priority order.
            taskQueue.offer(task);
            Logger.debug("VAP-DEBUG: Effect task queued: " + effectType + ", priority: " + priority + ", loops: " + loops + ", taskId: " + task.getId());

            return task.getId();
        } catch (Exception e) {
            Logger.error("Exception playing effect", e);
            if (callback != null) {
                callback.onError("Exception: " + e.getMessage());
            }
            return null;
        }
    }

    /**
     * 处理特效任务
     */
    private void processEffectTask(CancelHandle task) {
        // Runs on the worker thread, one task at a time. A null task is only logged.
        if (task == null) {
            Logger.debug("VAP-DEBUG: processEffectTask收到null任务");
            return;
        }

        Logger.debug("VAP-DEBUG: Processing effect task: " + task.getId());

        try {
            // release is called here before the player starts. finishEffect, failEffect or the
            // catch below call it again for the same task when it ends.
            task.release();
            processing = true;

            // 根据特效类型调用对应的播放器方法
            switch (task.getEffectType()) {
                case "svga":
                    playSvga(task);
                    break;
                case "vap":
                    playVap(task);
                    break;
                case "webp":
                    dispatchWebp(task);
                    break;
                // Matching is exact and case-sensitive, so "SVGA" or "Vap" land here. They are
                // reported to EventManager as an unknown type without any player being touched.
                default:
                    Logger.error("Unknown effect type: " + task.getEffectType());
                    stats.notifyEffectError(task.getId(), task.getEffectType(), "Unknown effect type");
            }
        } catch (Exception e) {
            // Only exceptions thrown synchronously by a play method end up here. Failures inside
            // posted runnables or library callbacks are handled where they run.
            Logger.error("Exception processing effect task", e);
            task.release();
            stats.notifyEffectError(task.getId(), task.getEffectType(), e.getMessage());
        } finally {
            // Reset in finally so the flag does not stay true after a throw.
            processing = false;
        }
    }

    /**
     * 播放SVGA - 使用开源SVGA播放器
     */
    private void playSvga(CancelHandle task) {
        Logger.info("Processing SVGA task: " + task.getUrl());

        try {
            // A placeholder Object from initSvgaPlayer fails this check. Such a task goes to
            // playInBackground, which reports completion after two seconds without drawing
            // anything.
            Object player = svgaPlayer;
            if (player instanceof SVGAImageView) {
                SVGAImageView svgaView = (SVGAImageView) player; // 使用现有实例

                SVGAParser svgaParser = new SVGAParser(context);
                Logger.info("PKV2-I: [EffectManager] 开始解析SVGA文件: " + task.getUrl());

                // 判断是网络文件还是本地文件
                if (task.getUrl().startsWith("/") || task.getUrl().startsWith("file://")) {
                    // 本地文件
                    String localPath = task.getUrl().startsWith("file://") ? 
                        task.getUrl().substring(7) : task.getUrl();
                    Logger.info("PKV2-I: [EffectManager] 解析本地SVGA文件: " + localPath);
                    
                    // 使用流方式解析
                    try {
                        File svgaFile = new File(localPath);
                        // A missing file fails the task right away, before any parsing.
                        if (!svgaFile.exists()) {
                            Logger.error("PKV2-E: [EffectManager] SVGA文件不存在: " + localPath);
                            failEffect(task, "SVGA file not found: " + localPath);
                            return;
                        }
                        
                        java.io.InputStream inputStream = new java.io.FileInputStream(svgaFile);
                        Logger.info("PKV2-I: [EffectManager] 使用FileInputStream读取SVGA文件");
                        
                        // The stream and file name go to the parser. Parsing finishes through
                        // SvgaLoadListener, which renders on the main looper and reports errors
                        // through failEffect.
                        svgaParser.decodeFromInputStream(inputStream, svgaFile.getName(), new SvgaLoadListener(this, svgaView, task), true);
                        
                    } catch (Exception fileError) {
                        Logger.error("PKV2-E: [EffectManager] 处理本地SVGA文件失败", fileError);
                        failEffect(task, "Failed to process local SVGA file: " + fileError.getMessage());
                        return;
                    }
                } else {
                    // 网络文件 - 直接使用URL创建方式
                    Logger.info("PKV2-I: [EffectManager] 解析网络SVGA文件: " + task.getUrl());
                    try {
                        // 创建URL对象传递给解析方法
                        java.net.URL svgaUrl = new java.net.URL(task.getUrl());
                        // A malformed address throws from the URL constructor and fails the task
                        // here. Download and parse errors arrive later through
                        // NetworkSvgaListener.onError.
                        svgaParser.decodeFromURL(svgaUrl, new NetworkSvgaListener(this, svgaView, task), null);
                    } catch (Exception e) {
                        Logger.error("PKV2-E: [EffectManager] 创建网络URL失败", e);
                        failEffect(task, "Failed to create URL: " + e.getMessage());
                    }
                }
            } else {
                Logger.warn("PKV2-W: [EffectManager] SVGA播放器未正确初始化，使用模拟播放");
                playInBackground(task);
            }
        } catch (Exception e) {
            Logger.error("Exception processing SVGA task", e);
            failEffect(task, "SVGA processing error: " + e.getMessage());
        }
    }

    /**
     * 播放VAP - 使用腾讯VAP播放器
     */
    private void playVap(CancelHandle task) {
        Logger.debug("VAP-DEBUG: Processing VAP task: " + task.getUrl());

        // 确保VAP播放在主线程中初始化和操作
        Handler mainHandler = new Handler(Looper.getMainLooper());
        // The worker thread only posts the VAP setup. createVapPlayer and any exception it throws
        // are handled on the main thread, so the worker goes on to the next task without waiting
        // for this one.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    createVapPlayer(task);
                } catch (Exception e) {
                    Logger.error("VAP-DEBUG: 主线程处理VAP任务异常", e);
                    failEffect(task, "Main thread processing error: " + e.getMessage());
                }
            }
        });
    }

    /**
     * 创建VAP播放器 - 需要在主线程执行
     */
    private void createVapPlayer(CancelHandle task) {
        Logger.debug("VAP-DEBUG: Processing VAP task on main thread: " + task.getUrl());

        try {
            // 每次创建新的AnimView实例，避免状态复用问题
            Logger.warn("VAP-DEBUG: 创建新的AnimView实例避免状态复用问题");
            // A fresh AnimView is made for every task and stored in vapPlayer and players. Earlier
            // AnimViews still in the container are stopped and removed further down.
            AnimView vapView = new AnimView(context);
            vapPlayer = vapView;
            players.put("vap", vapView);
            Logger.debug("VAP-DEBUG: vapPlayer引用已更新到新的AnimView实例");

            vapView.setScaleType(ScaleType.CENTER_CROP);
            // 使用屏幕尺寸设置初始布局参数
            DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            int screenWidth = metrics.widthPixels;
            int screenHeight = metrics.heightPixels;
            // These screen-sized params are used only until the container size is known.
            // onVideoConfigReady and the posted setup replace them.
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(screenWidth, screenHeight);
            vapView.setLayoutParams(layoutParams);
            Logger.debug("VAP-DEBUG: 新AnimView创建完成，初始尺寸: " + screenWidth + "x" + screenHeight);

            Logger.debug("VAP-DEBUG: vapView对象状态: " + (vapView != null));
            Logger.debug("VAP-DEBUG: vapView类型: " + vapView.getClass().getName());

            // 设置播放监听器
            vapView.setAnimListener(new IAnimListener() {
                @Override
                public boolean onVideoConfigReady(AnimConfig config) {
                    // Sizes the view to the container, or to the screen when the container has no
                    // width or height yet, for example before its first layout. It returns true
                    // whether or not config is null; a null config only skips the resize.
                    Logger.debug("VAP-DEBUG: VAP配置就绪，AnimConfig信息: " + (config != null ? "不为null" : "为null"));
                    if (config != null) {
                        try {
                            // 重新计算VAP视图的尺寸，基于容器实际尺寸
                            int containerWidth = (effectContainer != null) ?
                                effectContainer.getWidth() : 0;
                            int containerHeight = (effectContainer != null) ?
                                effectContainer.getHeight() : 0;

                            // 如果容器尺寸为0，使用屏幕尺寸作为后备
                            if (containerWidth <= 0 || containerHeight <= 0) {
                                DisplayMetrics metrics = context.getResources().getDisplayMetrics();
                                containerWidth = metrics.widthPixels;
                                containerHeight = metrics.heightPixels;
                            }

                            Logger.debug("VAP-DEBUG: 配置就绪时设置VAP尺寸: " + containerWidth + "x" + containerHeight);

                            // 在主线程中更新布局
                            int finalContainerWidth = containerWidth;
                            int finalContainerHeight = containerHeight;
                            // The resize is posted to the main looper. measure and layout are
                            // called directly with EXACTLY specs so the view gets its bounds
                            // without waiting for its parent's pass; requestLayout then asks for a
                            // normal pass as well.
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        // 重新设置VAP视图尺寸
                                        FrameLayout.LayoutParams newLayoutParams = new FrameLayout.LayoutParams(
                                            finalContainerWidth, finalContainerHeight);
                                        newLayoutParams.gravity = Gravity.CENTER;
                                        vapView.setLayoutParams(newLayoutParams);
                                        
                                        // 强制视图重新布局，确保尺寸生效
                                        int widthSpec = View.MeasureSpec.makeMeasureSpec(finalContainerWidth, View.MeasureSpec.EXACTLY);
                                        int heightSpec = View.MeasureSpec.makeMeasureSpec(finalContainerHeight, View.MeasureSpec.EXACTLY);
                                        vapView.measure(widthSpec, heightSpec);
                                        vapView.layout(0, 0, finalContainerWidth, finalContainerHeight);
                                        vapView.requestLayout();
                                        vapView.forceLayout();
                                        
                                        Logger.debug("VAP-DEBUG: 配置就绪后VAP视图尺寸重设 - Width:"+vapView.getWidth()+", Height:"+vapView.getHeight());
                                        
                                        // 如果尺寸仍为0，在视图树布局回调中记录尺寸
                                        if (vapView.getWidth() <= 0 || vapView.getHeight() <= 0) {
                                            Logger.warn("VAP-DEBUG: 配置就绪后仍为0尺寸，尝试使用AnimView特有方法");
                                            
                                            // If bounds are still zero, a one-shot global layout
                                            // listener logs the size at the next layout. It
                                            // removes itself on its first call and changes
                                            // nothing.
                                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    vapView.getViewTreeObserver().addOnGlobalLayoutListener(
                                                        new android.view.ViewTreeObserver.OnGlobalLayoutListener() {
                                                            @Override
                                                            public void onGlobalLayout() {
                                                                Logger.debug("VAP-DEBUG: GlobalLayout回调 - Width:"+vapView.getWidth()+", Height:"+vapView.getHeight());
                                                                vapView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                                            }
                                                        });
                                                }
                                            });
                                        }
                                    } catch (Exception e) {
                                        Logger.error("VAP-DEBUG: 配置就绪时重设VAP尺寸失败", e);
                                    }
                                }
                            });

                        } catch (Exception e) {
                            Logger.error("VAP-DEBUG: 处理VAP配置就绪事件失败", e);
                        }
                    }
                    return true;
                }

                @Override
                public void onVideoStart() {
                    Logger.debug("VAP-DEBUG: VAP播放开始: " + task.getId());
                    
                    // 添加播放状态检查
                    if (vapView != null) {
                        Logger.debug("VAP-DEBUG: 播放开始时VAP视图状态 - Visibility:"+vapView.getVisibility()+", Alpha:"+vapView.getAlpha()+", Width:"+vapView.getWidth()+", Height:"+vapView.getHeight());
                    }
                }

                @Override
                public void onVideoComplete() {
                    Logger.debug("VAP-DEBUG: VAP播放完成: " + task.getId());
                    // Completion goes through finishEffect, which removes this AnimView and
                    // reports to EventManager.
                    finishEffect(task);
                }

                @Override
                public void onVideoDestroy() {
                    Logger.debug("VAP-DEBUG: VAP视频销毁: " + task.getId());
                }

                @Override
                public void onFailed(int errorType, String errorMsg) {
                    Logger.error("VAP-DEBUG: VAP播放失败: " + task.getId() + ", errorType: " + errorType + ", error: " + errorMsg);
                    // Library failures go to failEffect, which reports the error but leaves the
                    // view in the container.
                    failEffect(task, "VAP error: " + errorMsg);
                }

                @Override
                public void onVideoRender(int frameIndex, AnimConfig config) {
                    // VAP视频渲染帧回调，无需处理
                }
            });

            Logger.debug("VAP-DEBUG: 特效容器状态: " + (effectContainer != null ? "已初始化" : "未初始化"));
            Logger.debug("VAP-DEBUG: 特效容器是否已连接视图层级: " + isContainerAttached());
            Logger.debug("VAP-DEBUG: VAP视图父容器: " + (vapView.getParent() != null ? "已有父容器" : "无父容器"));

            // 确保特效容器已正确连接到视图层级
            if (!isContainerAttached() || !effectContainer.isAttachedToWindow()) {
                // Runs when the container has no parent or its parent is not in a window.
                // reconnectContainer then tries to attach it to the video view held by
                // PlayerManager.
                Logger.warn("VAP-DEBUG: 特效容器未完全准备就绪，强制重新连接");
                Logger.debug("VAP-DEBUG: - isAttachedToViewHierarchy: " + isContainerAttached());
                Logger.debug("VAP-DEBUG: - effectContainer.isAttachedToWindow: " + effectContainer.isAttachedToWindow());
                reconnectContainer();

                // 重新检查状态
                Logger.debug("VAP-DEBUG: 重新连接后状态:");
                Logger.debug("VAP-DEBUG: - isAttachedToViewHierarchy: " + isContainerAttached());
                Logger.debug("VAP-DEBUG: - effectContainer.isAttachedToWindow: " + effectContainer.isAttachedToWindow());
                Logger.debug("VAP-DEBUG: - effectContainer.getWindowToken: " + (effectContainer.getWindowToken() != null));
            }

            // 将VAP播放器添加到特效容器中
            if (effectContainer != null) {
                Logger.debug("VAP-DEBUG: 清理特效容器中的旧VAP视图，当前子视图数量: " + effectContainer.getChildCount());
                // 清理特效容器中的其他VAP视图，确保每次只有一个VAP实例
                for (int i = effectContainer.getChildCount() - 1; i >= 0; i--) {
                    // Walks the children from last to first so removing one never shifts an index
                    // still to be visited. With children [AnimView A, other B, AnimView C], i=2
                    // removes C, i=1 keeps B, and i=0 removes A. Only AnimViews are removed; SVGA
                    // and WebP views stay.
                    View child = effectContainer.getChildAt(i);
                    if (child instanceof AnimView) {
                        Logger.debug("VAP-DEBUG: 移除并释放旧的AnimView: " + child.hashCode());
                        
                        // 停止旧实例播放并移除其监听器
                        AnimView oldVapView = (AnimView) child;
                        try {
                            // Each old view is stopped and its listener cleared before removal, so
                            // later callbacks from it no longer reach finishEffect or failEffect
                            // of this manager.
                            oldVapView.stopPlay();
                            oldVapView.setAnimListener(null);
                            Logger.debug("VAP-DEBUG: 旧AnimView已停止播放并清理监听器");
                        } catch (Exception e) {
                            Logger.error("VAP-DEBUG: 清理旧AnimView失败", e);
                        }
                        
                        effectContainer.removeView(child);
                    }
                }
                Logger.debug("VAP-DEBUG: 清理完成，剩余子视图数量: " + effectContainer.getChildCount());

                // 防御性检查：确保VAP视图没有父容器
                if (vapView.getParent() != null) {
                    // addView throws for a child that already has a parent. This check, and a
                    // second one inside the posted runnable, detach the view from any parent
                    // first.
                    Logger.debug("VAP-DEBUG: 检测到VAP视图已有父容器，强制移除现有父容器关系");
                    try {
                        ((ViewGroup) vapView.getParent()).removeView(vapView);
                        Logger.debug("VAP-DEBUG: 成功移除VAP视图的现有父容器关系");
                    } catch (Exception e) {
                        Logger.error("VAP-DEBUG: 移除VAP视图现有父容器失败", e);
                    }
                }

                // 在主线程中确保容器已准备就绪
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // Everything from here runs in a later main-looper message, after the
                        // current message and any already queued before it.
                        try {
                            // 最终安全检查：确保VAP视图没有父容器
                            if (vapView.getParent() != null) {
                                Logger.warn("VAP-DEBUG: 主线程中仍然检测到父容器，再次移除");
                                ((ViewGroup) vapView.getParent()).removeView(vapView);
                            }

                            // 确保特效容器已准备好
                            int containerWidth = effectContainer.getWidth();
                            int containerHeight = effectContainer.getHeight();

                            // 如果容器尺寸为0，强制重新布局
                            if (containerWidth <= 0 || containerHeight <= 0) {
                                Logger.warn("VAP-DEBUG: 特效容器尺寸异常 ("+containerWidth+"x"+containerHeight+")，尝试强制容器布局");
                                // requestLayout and forceLayout only mark the container for a
                                // later layout pass, so getWidth and getHeight read just below do
                                // not change within this call. The screen-size fallback that
                                // follows covers the zero case.
                                effectContainer.requestLayout();
                                effectContainer.forceLayout();
                                
                                containerWidth = effectContainer.getWidth();
                                containerHeight = effectContainer.getHeight();
                                Logger.debug("VAP-DEBUG: 强制容器布局后尺寸: " + containerWidth + "x" + containerHeight);
                            }

                            // 确保尺寸有效，如果仍为0则使用屏幕尺寸
                            if (containerWidth <= 0 || containerHeight <= 0) {
                                // Fallback example: a 0x0 container on a 1080x2340 display gives a
                                // 1080x2340 VAP view.
                                DisplayMetrics metrics = context.getResources().getDisplayMetrics();
                                containerWidth = metrics.widthPixels;
                                containerHeight = metrics.heightPixels;
                                Logger.debug("VAP-DEBUG: 最终使用屏幕尺寸作为VAP视图尺寸: " + containerWidth + "x" + containerHeight);
                            } else {
                                Logger.debug("VAP-DEBUG: 最终使用容器尺寸作为VAP视图尺寸: " + containerWidth + "x" + containerHeight);
                            }

                            File vapFile = new File(task.getUrl());

                            // 确保VAP视图尺寸在添加前就设置好
                            FrameLayout.LayoutParams vapLayoutParams = new FrameLayout.LayoutParams(
                                    containerWidth, containerHeight
                            );
                            vapLayoutParams.gravity = Gravity.CENTER;
                            // Params are set before addView so the first layout pass already uses
                            // the chosen size, centered in the container.
                            vapView.setLayoutParams(vapLayoutParams);
                            Logger.debug("VAP-DEBUG: VAP视图布局参数已设置 - Width:"+containerWidth+", Height:"+containerHeight);

                            // 设置透明背景并显示VAP视图
                            vapView.setBackgroundColor(Color.TRANSPARENT);
                            vapView.setVisibility(View.VISIBLE);
                            
                            Logger.debug("VAP-DEBUG: VAP播放器可见性已设置为VISIBLE");
                            
                            // 添加到特效容器
                            Logger.debug("VAP-DEBUG: 准备添加VAP视图到特效容器");
                            Logger.debug("VAP-DEBUG: - 添加前特效容器子视图数量: " + effectContainer.getChildCount());
                            Logger.debug("VAP-DEBUG: - 添加前vapView.getParent: " + (vapView.getParent() != null));
                            
                            // 检查vapView是否已经在effectContainer中
                            if (vapView.getParent() != effectContainer) {
                                // addView runs only when the view is not already a child. Together
                                // with the parent removal above, this means the view has no other
                                // parent at this point.
                                effectContainer.addView(vapView);
                                Logger.debug("VAP-DEBUG: ✅ VAP播放器已添加到特效容器");
                            } else {
                                Logger.debug("VAP-DEBUG: ⚠️ VAP播放器已在特效容器中，无需重复添加");
                            }
                            
                            Logger.debug("VAP-DEBUG: 添加后特效容器子视图数量: " + effectContainer.getChildCount());
                            Logger.debug("VAP-DEBUG: 添加后vapView.isAttachedToWindow: " + vapView.isAttachedToWindow());
                            
                            // 强制触发容器和视图重新布局
                            effectContainer.requestLayout();
                            effectContainer.invalidate();
                            vapView.requestLayout();
                            vapView.invalidate();
                            
                            // 添加PreDraw监听器来检测容器状态
                            if (effectContainer.getViewTreeObserver().isAlive()) {
                                // One-shot pre-draw listener that only logs the attachment state
                                // on the next frame. It returns true so drawing goes ahead.
                                effectContainer.getViewTreeObserver().addOnPreDrawListener(
                                    new android.view.ViewTreeObserver.OnPreDrawListener() {
                                        @Override
                                        public boolean onPreDraw() {
                                            effectContainer.getViewTreeObserver().removeOnPreDrawListener(this);
                                            Logger.debug("VAP-DEBUG: 特效容器PreDraw回调 - AnimView附加状态: " + vapView.isAttachedToWindow());
                                            return true; // 允许绘制继续
                                        }
                                    }
                                );
                            }
                            
                            Logger.debug("VAP-DEBUG: 强制刷新特效容器和VAP视图完成");

                            int finalWidth = containerWidth;
                            int finalHeight = containerHeight;
                            // 强制重新布局VAP视图，确保尺寸正确
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    // Posted again, so this runs after the rest of the enclosing
                                    // runnable, including the Z-order changes and diagnostics
                                    // below. Playback starts from inside it: bounds are forced
                                    // with EXACTLY specs, then startPlay is called with the file.
                                    vapView.requestLayout();
                                    vapView.forceLayout();
                                    
                                    // 测量和布局VAP视图
                                    int widthSpec = View.MeasureSpec.makeMeasureSpec(finalWidth, View.MeasureSpec.EXACTLY);
                                    int heightSpec = View.MeasureSpec.makeMeasureSpec(finalHeight, View.MeasureSpec.EXACTLY);
                                    vapView.measure(widthSpec, heightSpec);
                                    vapView.layout(0, 0, finalWidth, finalHeight);
                                    
                                    Logger.debug("VAP-DEBUG: 强制布局后VAP视图尺寸 - Width:"+vapView.getWidth()+", Height:"+vapView.getHeight());
                                    
                                    // 立即开始播放VAP
                                    Logger.debug("VAP-DEBUG: 开始播放VAP（不依赖Android布局系统尺寸）");
                                    
                                    // 验证VAP视图状态
                                    Logger.debug("VAP-DEBUG: startPlay前VAP视图状态 - Width:"+vapView.getWidth()+", Height:"+vapView.getHeight()+
                                                    ", Visibility:"+vapView.getVisibility()+
                                                    ", IsAttachedToWindow:"+vapView.isAttachedToWindow()+
                                                    ", HasWindowFocus:"+vapView.hasWindowFocus());
                                    
                                    // 深度分析窗口附加状态
                                    Logger.debug("VAP-DEBUG: 深度分析窗口附加状态");
                                    Logger.debug("VAP-DEBUG: - effectContainer.isAttachedToWindow: " + effectContainer.isAttachedToWindow());
                                    Logger.debug("VAP-DEBUG: - effectContainer.getWindowToken: " + (effectContainer.getWindowToken() != null));
                                    Logger.debug("VAP-DEBUG: - vapView.getWindowToken: " + (vapView.getWindowToken() != null));
                                    Logger.debug("VAP-DEBUG: - vapView.getParent: " + (vapView.getParent() != null));
                                    Logger.debug("VAP-DEBUG: - vapView.getParent == effectContainer: " + (vapView.getParent() == effectContainer));
                                    
                                    // 如果VAP视图未附加到窗口，强制重新添加
                                    if (!vapView.isAttachedToWindow() && effectContainer.isAttachedToWindow()) {
                                        // When the container is in a window but the view is not,
                                        // the view is removed if it is still a child and added
                                        // again so it gets attached.
                                        Logger.warn("VAP-DEBUG: ❌ 发现问题：特效容器已附加但VAP视图未附加");
                                        
                                        // 强制重新添加VAP视图
                                        if (vapView.getParent() == effectContainer) {
                                            effectContainer.removeView(vapView);
                                            Logger.debug("VAP-DEBUG: 重新移除并添加VAP视图");
                                        }
                                        
                                        effectContainer.addView(vapView);
                                        Logger.debug("VAP-DEBUG: 修复后状态 - IsAttachedToWindow:"+vapView.isAttachedToWindow()+
                                                        ", WindowToken:"+(vapView.getWindowToken() != null));
                                    }
                                    
                                    // 开始播放VAP
                                    vapView.startPlay(vapFile);
                                    Logger.debug("VAP-DEBUG: VAP播放startPlay调用完成（直接执行，无延迟）");
                                    
                                    // 在下一次主线程循环中记录VAP视图尺寸
                                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                                        @Override
                                        public void run() {
                                            Logger.debug("VAP-DEBUG: startPlay后VAP视图尺寸 - Width:"+vapView.getWidth()+", Height:"+vapView.getHeight());
                                        }
                                    });
                                    
                                    // 如果尺寸仍为0，使用强制布局再次尝试
                                    if (vapView.getWidth() <= 0 || vapView.getHeight() <= 0) {
                                        // If bounds are still zero right after startPlay, params,
                                        // measure, layout and direct
                                        // setLeft/setTop/setRight/setBottom calls are applied
                                        // again. startPlay is then called a second time with the
                                        // same file.
                                        Logger.warn("VAP-DEBUG: VAP视图布局失败，尺寸仍为0，尝试再次强制设置");

                                        // 再次强制设置尺寸
                                        FrameLayout.LayoutParams secondLayoutParams = new FrameLayout.LayoutParams(
                                            finalWidth, finalHeight);
                                        secondLayoutParams.gravity = Gravity.CENTER;
                                        vapView.setLayoutParams(secondLayoutParams);
                                        
                                        // 请求容器重新布局
                                        if (effectContainer != null) {
                                            effectContainer.requestLayout();
                                            effectContainer.forceLayout();
                                        }
                                        
                                        // 再次强制测量和布局
                                        int widthSpec2 = View.MeasureSpec.makeMeasureSpec(finalWidth, View.MeasureSpec.EXACTLY);
                                        int heightSpec2 = View.MeasureSpec.makeMeasureSpec(finalHeight, View.MeasureSpec.EXACTLY);
                                        vapView.measure(widthSpec2, heightSpec2);
                                        vapView.layout(0, 0, finalWidth, finalHeight);
                                        Logger.debug("VAP-DEBUG: 二次强制设置后VAP视图尺寸 - Width:"+vapView.getWidth()+", Height:"+vapView.getHeight());
                                                    
                                        // 最后尝试直接设置View边界
                                        Logger.warn("VAP-DEBUG: 尝试最后手段 - 直接设置View边界");
                                        try {
                                            vapView.setLeft(0);
                                            vapView.setTop(0);
                                            vapView.setRight(finalWidth);
                                            vapView.setBottom(finalHeight);
                                            Logger.debug("VAP-DEBUG: 直接设置边界后尺寸 - Width:"+vapView.getWidth()+", Height:"+vapView.getHeight());
                                        } catch (Exception e) {
                                            Logger.error("VAP-DEBUG: 直接设置边界失败", e);
                                        }
                                        
                                        // 不依赖布局系统，直接尝试开始播放
                                        Logger.debug("VAP-DEBUG: 尝试启动播放（即使尺寸可能为0）");
                                        vapView.startPlay(vapFile);
                                        Logger.debug("VAP-DEBUG: VAP播放startPlay调用完成（强制执行）");
                                    }
                                    
                                }
                            });

                            // 验证特效容器位置和大小
                            Logger.debug("VAP-DEBUG: 特效容器位置和大小 - X:"+effectContainer.getX()+", Y:"+effectContainer.getY()+", Width:"+effectContainer.getWidth()+", Height:"+effectContainer.getHeight()+", Visibility:"+effectContainer.getVisibility()+", Alpha:"+effectContainer.getAlpha());
                            
                            // 验证特效容器布局参数
                            android.view.ViewGroup.LayoutParams containerLayoutParams = effectContainer.getLayoutParams();
                            if (containerLayoutParams != null) {
                                Logger.debug("VAP-DEBUG: 特效容器布局参数 - Width:"+containerLayoutParams.width+", Height:"+containerLayoutParams.height+", 类型:"+containerLayoutParams.getClass().getSimpleName());
                            } else {
                                Logger.warn("VAP-DEBUG: 特效容器布局参数为null");
                            }
                            
                            // 验证特效容器的父容器
                            android.view.ViewParent parentContainer = effectContainer.getParent();
                            // Logs at most five ancestors. depth stays 0 only when the container
                            // has no parent at all.
                            int depth = 0;
                            while (parentContainer != null && depth < 5) {
                                if (parentContainer instanceof View) {
                                    View parentView = (View) parentContainer;
                                    Logger.debug("VAP-DEBUG: 父容器层级" + depth + " - 类型:"+parentContainer.getClass().getSimpleName()+", Width:"+parentView.getWidth()+", Height:"+parentView.getHeight()+", Visibility:"+parentView.getVisibility());
                                } else {
                                    Logger.debug("VAP-DEBUG: 父容器层级" + depth + " - 类型:"+parentContainer.getClass().getSimpleName()+" (非View)");
                                }
                                parentContainer = parentContainer.getParent();
                                depth++;
                            }
                            if (depth == 0) {
                                Logger.warn("VAP-DEBUG: ❌ 特效容器没有父容器！这是VAP尺寸为0的根本原因");
                            }
                            
                            // 验证VAP视图位置和大小
                            Logger.debug("VAP-DEBUG: VAP视图位置和大小 - X:"+vapView.getX()+", Y:"+vapView.getY()+", Width:"+vapView.getWidth()+", Height:"+vapView.getHeight()+", Visibility:"+vapView.getVisibility());
                            
                            // 验证VAP文件路径和大小
                            Logger.debug("VAP-DEBUG: VAP文件路径: " + task.getUrl());
                            Logger.debug("VAP-DEBUG: VAP文件是否存在: " + vapFile.exists());
                            Logger.debug("VAP-DEBUG: VAP文件大小: " + vapFile.length() + " bytes");

                            // 将容器和VAP视图移到最前面
                            effectContainer.bringToFront();
                            // bringToFront reorders the views among their siblings, and setZ
                            // raises elevation to 1000 for the container and 1001 for the view, so
                            // the effect is drawn above siblings with lower elevation.
                            vapView.bringToFront();
                            effectContainer.setZ(1000f);
                            vapView.setZ(1001f);
                            Logger.debug("VAP-DEBUG: 特效容器和VAP视图已移到最前层，Z-order设置完成");
                            
                            Logger.debug("VAP-DEBUG: 等待布局完成后再开始播放VAP");
                            
                            // 延迟检查布局效果
                            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                // A 100 ms delayed message that only logs the view's size and
                                // visibility after layouts have had time to run.
                                @Override
                                public void run() {
                                    Logger.debug("VAP-DEBUG: 布局生效后VAP视图尺寸 - Width:"+vapView.getWidth()+", Height:"+vapView.getHeight()+", Visibility:"+vapView.getVisibility()+", Alpha:"+vapView.getAlpha());
                                }
                            }, 100);

                        } catch (Exception e) {
                            // Errors in this runnable fail the task. Errors in the nested posted
                            // runnables are not caught here, because those run later in their own
                            // messages.
                            Logger.error("VAP-DEBUG: 添加VAP播放器到视图失败", e);
                            failEffect(task, "Failed to add VAP player to view: " + e.getMessage());
                        }
                    }
                });
            } else {
                Logger.warn("VAP-DEBUG: 无法添加VAP视图到特效容器 - effectContainer: " + effectContainer + ", hasParent: " + (vapView.getParent() != null));
                // Reached only when effectContainer is null. The task fails without any playback.
                failEffect(task, "Effect container not available or view already has parent");
            }
        } catch (Exception e) {
            Logger.error("VAP-DEBUG: Exception processing VAP task", e);
            // Synchronous errors while building the view, its listener or the container checks end
            // here and fail the task.
            failEffect(task, "VAP processing error: " + e.getMessage());
        }
    }

    /**
     * 播放WEBP，支持 loops 参数设置循环次数
     */
    private void dispatchWebp(CancelHandle task) {
        Logger.info("PKV2-I: [EffectManager] Processing WebP task: " + task.getUrl());
        Logger.info("PKV2-I: [EffectManager] 使用 AnimationSequenceDrawable 实现 loops 参数支持");

        try {
            // Only context is checked here. The ImageView is built on the worker thread, while
            // decoding, view setup and start all run on the main looper in renderWebp. Without a
            // context, playInBackground reports the task finished after two seconds.
            if (context != null) {
                // 创建ImageView用于显示WEBP动画
                ImageView webpView = new ImageView(context);

                Logger.info("PKV2-I: [EffectManager] 开始加载WEBP文件: " + task.getUrl());
                new Handler(Looper.getMainLooper()).post(() -> {
                    renderWebp(task, webpView);
                });
            } else {
                Logger.warn("PKV2-W: [EffectManager] Context为null，无法播放WEBP");
                playInBackground(task);
            }
        } catch (Exception e) {
            Logger.error("Exception processing WebP task", e);
            failEffect(task, "WebP processing error: " + e.getMessage());
        }
    }

    /**
     * Runs on the main looper. The whole file is decoded into frames and wrapped in a drawable
     * that carries the task's loop count and an end listener. The view is shown in the container,
     * the animation is started, and the view is tracked so it can be removed by id or as the
     * latest WebP view.
     */
    private void renderWebp(CancelHandle task, ImageView webpView) {
        try {
            File webpFile = new File(task.getUrl());
            if (!webpFile.exists()) {
                Logger.error("PKV2-E: [EffectManager] WebP文件不存在: " + task.getUrl());
                failEffect(task, "WebP file not found");
                return;
            }

            // The stream is closed in finally whether decode returns or throws. A decode exception
            // still reaches the outer catch and fails the task.
            FileInputStream fileInputStream = new FileInputStream(webpFile);
            WebpDecoderFactory factory = WebpDecoderFactory.create(1);
            WebpFrames webpFrames;
            try {
                webpFrames = factory.decode(fileInputStream);
            } finally {
                fileInputStream.close();
            }

            if (webpFrames == null) {
                Logger.error("PKV2-E: [EffectManager] WebP解码失败");
                failEffect(task, "WebP decode failed");
                return;
            }

            WebpDrawable drawable = new WebpDrawable(webpFrames);
            // The loop count comes straight from the task. WebpLoadListener reports the end, which
            // leads to finishEffect 100 ms later.
            drawable.setLoopCount(task.getLoops());
            drawable.setRepeatMode(1);
            Logger.info("PKV2-I: [EffectManager] WEBP已设置循环次数: " + task.getLoops());

            drawable.setAnimationListener(new WebpLoadListener(this, task));
            webpView.setImageDrawable(drawable);
            
            // 根据是否全屏设置scaleType
            if (task.isFullScreen()) {
                webpView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                Logger.info("PKV2-I: [EffectManager] WebP设置为全屏模式（CENTER_CROP）");
            } else {
                webpView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                Logger.info("PKV2-I: [EffectManager] WebP设置为适应模式（FIT_CENTER）");
            }

            // 特效容器已初始化时，将ImageView添加到容器中
            if (effectContainer != null && webpView.getParent() == null) {
                // 设置ImageView的布局参数，使其填满容器
                FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT
                );
                // MATCH_PARENT fills the container. When the container is null or the view already
                // has a parent, the view is not shown, but the drawable still starts and the task
                // is still tracked below.
                webpView.setLayoutParams(layoutParams);
                
                effectContainer.addView(webpView);
                Logger.info("PKV2-I: [EffectManager] ✅ WebP视图已添加到效果容器");
            } else {
                Logger.warn("PKV2-W: [EffectManager] 无法添加WebP视图到效果容器");
            }

            drawable.start();
            Logger.info("PKV2-I: [EffectManager] WEBP动画已启动");

            // Stored after start so stopEffect can remove the latest WebP view and finishEffect
            // can remove this task's view by id. Each WebP task overwrites webpPlayer and its
            // players entry.
            webpPlayer = webpView;
            players.put("webp", webpView);
            webpViews.put(task.getId(), webpView);
        } catch (Exception e) {
            Logger.error("PKV2-E: [EffectManager] WEBP播放设置失败", e);
            failEffect(task, "WebP play setup failed: " + e.getMessage());
        }
    }

    /**
     * 播放器不可用时，在后台线程模拟播放特效
     */
    private void playInBackground(CancelHandle task) {
        // Uses a separate thread, not the executor, so the worker keeps taking tasks while this
        // one waits.
        new Thread(() -> {
            completeAfterDelay(task);
        }).start();
    }

    /**
     * 延迟后完成特效
     */
    private void completeAfterDelay(CancelHandle task) {
        // Sleeps 2000 ms, then reports completion. An interrupt during the sleep fails the task
        // instead.
        try {
            // 等待一段时间模拟播放
            Thread.sleep(2000);
            finishEffect(task);
        } catch (InterruptedException e) {
            failEffect(task, "Playback interrupted");
        }
    }

    /**
     * 完成特效
     */
    void finishEffect(CancelHandle task) {
        // Called from player callbacks, WebpEndRunnable and the background thread, so view removal
        // is posted to the main looper. The task is marked finished, released and reported
        // complete on the caller's thread without waiting for that removal.
        Logger.info("Effect completed: " + task.getId());

        // SVGA特效播放完成后移除SVGA视图
        if ("svga".equals(task.getEffectType())) {
            scheduleSvgaRemoval();
        }

        // VAP特效播放完成后，移除VAP视图
        if ("vap".equals(task.getEffectType())) {
            removeVapPlayer();
        }

        // WEBP特效播放完成后移除视图
        if ("webp".equals(task.getEffectType())) {
            // Removing the entry by id means a second finish for the same task finds nothing and
            // skips removal. The parent check skips views that were never added or were already
            // taken out, for example when an SVGA render cleared the container.
            View taskWebpView = webpViews.remove(task.getId());
            if (taskWebpView != null && effectContainer != null) {
                new Handler(Looper.getMainLooper()).post(() -> {
                    if (taskWebpView.getParent() == effectContainer) {
                        effectContainer.removeView(taskWebpView);
                    }
                });
            }
        }

        task.setFinished(true);
        task.release();
        stats.notifyEffectComplete(task.getId(), task.getEffectType());
    }

    /**
     * 异步移除SVGA视图
     */
    private void scheduleSvgaRemoval() {
        // Does nothing when the container is null or SVGA is running with a placeholder. Otherwise
        // the removal waits for the main looper.
        if (effectContainer != null && svgaPlayer instanceof SVGAImageView) {
            new Handler(Looper.getMainLooper()).post(() -> removeSvgaView());
        }
    }

    /**
     * 主线程中移除SVGA视图
     */
    private void removeSvgaView() {
        try {
            SVGAImageView svgaImageView = (SVGAImageView) svgaPlayer;

            // The view is stopped and cleared before removal, and it stays in svgaPlayer so the
            // next SVGA task reuses it.
            svgaImageView.stopAnimation();
            svgaImageView.clear();

            // 从特效容器中移除视图
            if (svgaImageView.getParent() == effectContainer) {
                effectContainer.removeView(svgaImageView);
                Logger.info("PKV2-I: [EffectManager] ✅ SVGA视图已从效果容器中移除");
            }
        } catch (Exception e) {
            Logger.error("PKV2-E: [EffectManager] 移除SVGA视图失败", e);
        }
    }

    /**
     * 移除VAP视图并停止播放
     */
    private void removeVapPlayer() {
        // Captures the AnimView now, so the posted code still removes this view even if vapPlayer
        // is replaced or nulled first. The view is removed from whatever parent it has, then
        // stopped and hidden; vapPlayer itself is not cleared.
        if (vapPlayer instanceof AnimView) {
            AnimView currentVapView = (AnimView) vapPlayer;
            Handler mainHandler = new Handler(Looper.getMainLooper());
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        Logger.debug("VAP-DEBUG: 开始移除VAP视图");
                        
                        if (currentVapView != null && currentVapView.getParent() != null) {
                            ViewGroup parent = (ViewGroup) currentVapView.getParent();
                            Logger.debug("VAP-DEBUG: 移除VAP视图，父容器类型: " + parent.getClass().getName());
                            parent.removeView(currentVapView);
                            Logger.debug("VAP-DEBUG: VAP播放器已从父容器中移除");
                        } else if (currentVapView != null) {
                            Logger.debug("VAP-DEBUG: VAP视图没有父容器，无需移除");
                        }
                        
                        // 停止VAP播放
                        if (currentVapView != null) {
                            currentVapView.stopPlay();
                            Logger.debug("VAP-DEBUG: VAP播放器停止播放完成");
                            
                            // 重置视图状态，但保持效果容器不变
                            currentVapView.setVisibility(View.GONE);
                            Logger.debug("VAP-DEBUG: VAP播放器可见性已重置为GONE");
                        }
                    } catch (Exception e) {
                        Logger.error("VAP-DEBUG: 移除VAP播放器失败", e);
                    }
                }
            });
        }
    }

    /**
     * 异步移除WEBP视图
     */
    private void scheduleWebpRemoval() {
        // Only the most recent WebP view, the one in webpPlayer, is removed, and its entry stays
        // in webpViews. Earlier WebP views are removed only by their own finishEffect.
        if (effectContainer != null && webpPlayer instanceof View) {
            new Handler(Looper.getMainLooper()).post(() -> removeWebpView());
        }
    }

    /**
     * 主线程中移除WEBP视图
     */
    private void removeWebpView() {
        try {
            View webpView = (View) webpPlayer;

            // 从特效容器中移除视图
            if (webpView.getParent() == effectContainer) {
                effectContainer.removeView(webpView);
                Logger.info("PKV2-I: [EffectManager] ✅ WebP视图已从效果容器中移除");
            }
        } catch (Exception e) {
            Logger.error("PKV2-E: [EffectManager] 移除WebP视图失败", e);
        }
    }

    /**
     * 特效播放失败处理
     */
    void failEffect(CancelHandle task, String error) {
        // Reports the error without removing any view. A view added before the failure stays in
        // the container until something else takes it out, such as an SVGA render or dispose.
        Logger.error("VAP-DEBUG: Effect error: " + task.getId() + ", " + error);
        task.release();
        stats.notifyEffectError(task.getId(), task.getEffectType(), error);
    }

    /**
     * 停止所有正在播放的特效
     */
    public void stopAllEffects() {
        // Clears only the pending tasks and the VAP player; SVGA and WebP views already playing
        // are left as they are. Dropped tasks get no completion or error notification. stopPlay
        // runs on the calling thread.
        Logger.info("Stopping all effects");
        try {
            // 清空待处理的特效任务
            taskQueue.clear();

            // 停止VAP播放器
            if (vapPlayer instanceof AnimView) {
                ((AnimView) vapPlayer).stopPlay();
                // detachVapView reads vapPlayer before it is set to null below, so this call must
                // stay ahead of that assignment. It posts removal of that view to the main looper.
                detachVapView();
                
                // 清除VAP播放器引用，避免引用过期的AnimView实例
                Logger.debug("VAP-DEBUG: 清空vapPlayer引用，避免引用过期的AnimView实例");
                vapPlayer = null;
                players.remove("vap");
            }
        } catch (Exception e) {
            Logger.error("Exception stopping effects", e);
        }
    }

    /**
     * 停止特定特效
     */
    public void stopEffect(String taskId) {
        // taskId is only logged. Each player kind is stopped according to its current state,
        // whichever task it is playing. Nothing is reported to EventManager and finishEffect is
        // not called, so stopped tasks get neither a completion nor an error.
        Logger.warn("stopEffect调用 - taskId: " + taskId + ", 当前线程: " + Thread.currentThread().getName());

        try {
            boolean stopped = false;

            // 停止SVGA播放
            if (svgaPlayer instanceof SVGAImageView) {
                SVGAImageView svgaImageView = (SVGAImageView) svgaPlayer;
                if (svgaImageView.isAnimating()) {
                    Logger.warn("stopEffect - 停止SVGA播放器");

                    // On the main thread the stop runs at once. Otherwise postAtFrontOfQueue puts
                    // it ahead of messages already queued, and the normal post made by
                    // scheduleSvgaRemoval then runs after it.
                    if (Looper.myLooper() == Looper.getMainLooper()) {
                        // 已在主线程，直接执行
                        svgaImageView.stopAnimation();
                        svgaImageView.clear();
                    } else {
                        // 投递到主线程队列最前面，优先执行
                        new Handler(Looper.getMainLooper()).postAtFrontOfQueue(() -> {
                            svgaImageView.stopAnimation();
                            svgaImageView.clear();
                        });
                    }

                    scheduleSvgaRemoval();
                    stopped = true;
                }
            }

            // 停止WEBP播放器
            if (webpPlayer instanceof View) {
                // Any View in webpPlayer is removed, even if its animation has already ended.
                Logger.warn("stopEffect - 停止WebP播放器");
                scheduleWebpRemoval();
                stopped = true;
            }

            // 停止VAP播放器
            if (vapPlayer instanceof AnimView) {
                // vapPlayer holds an AnimView from initVapPlayer onward until stopAllEffects or
                // dispose clears it. Within that span this branch runs, and stopped ends up true,
                // even when no VAP is playing. removeVapPlayer then posts another stopPlay
                // together with the view removal.
                Logger.warn("stopEffect - 停止VAP播放器");
                AnimView effectVapView = (AnimView) vapPlayer;

                // VAP必须在主线程立即停止
                if (Looper.myLooper() == Looper.getMainLooper()) {
                    // 当前就在主线程，直接同步停止
                    try {
                        Logger.warn("stopEffect - [主线程] 立即停止VAP播放");
                        effectVapView.stopPlay();
                        Logger.warn("stopEffect - [主线程] VAP播放已停止");
                    } catch (Exception e) {
                        Logger.error("stopEffect - [主线程] 停止VAP播放异常", e);
                    }
                } else {
                    // 不在主线程，投递到主线程队列最前面（插队）
                    new Handler(Looper.getMainLooper()).postAtFrontOfQueue(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if (effectVapView != null) {
                                    Logger.warn("stopEffect - [优先] 立即停止VAP播放");
                                    effectVapView.stopPlay();
                                    Logger.warn("stopEffect - [优先] VAP播放已停止");
                                }
                            } catch (Exception e) {
                                Logger.error("stopEffect - [优先] 停止VAP播放异常", e);
                            }
                        }
                    });
                }

                removeVapPlayer();
                stopped = true;
            }

            if (stopped) {
                Logger.warn("stopEffect完成 - taskId: " + taskId);
            } else {
                Logger.warn("stopEffect - 没有找到正在播放的特效");
            }
        } catch (Exception e) {
            Logger.error("Exception stopping effect: " + taskId, e);
        }
    }

    /**
     * 尝试重新连接特效容器到视图层级
     */
    private void reconnectContainer() {
        try {
            // Reads PlayerManager's field "videoView" by name. Renaming that field makes this
            // throw NoSuchFieldException, which the catch only logs.
            PlayerManager playerManager = PlayerManager.getInstance();
            if (playerManager != null) {
                // 使用反射获取当前VideoView
                Field currentVideoViewField = playerManager.getClass().getDeclaredField("videoView");
                currentVideoViewField.setAccessible(true);
                Object currentVideoView = currentVideoViewField.get(playerManager);
                
                if (currentVideoView != null) {
                    Logger.debug("VAP-DEBUG: 找到当前VideoView，尝试连接");
                    
                    // 通过getView方法获取视图并连接
                    java.lang.reflect.Method getViewMethod = currentVideoView.getClass().getMethod("getView");
                    // getView is looked up by name on the runtime class of the stored object. The
                    // container is attached only when the result is a ViewGroup; otherwise nothing
                    // happens.
                    View viewResult = (View) getViewMethod.invoke(currentVideoView);
                    if (viewResult instanceof android.view.ViewGroup) {
                        attachContainer((android.view.ViewGroup) viewResult);
                    }
                } else {
                    Logger.warn("VAP-DEBUG: 当前VideoView为null，无法连接");
                }
            }
        } catch (Exception e) {
            Logger.error("VAP-DEBUG: 尝试连接VideoView失败", e);
        }
    }

    /**
     * 将特效容器连接到视图层级
     */
    public void attachContainer(ViewGroup parentView) {
        // Three cases, depending on the container's current parent. With no parent, the container
        // is added. With a different parent, it is removed from there and added. With the same
        // parent, it returns early only if the container already has a window token; otherwise it
        // is removed and added again. Any exception is logged, not thrown.
        try {
            Logger.debug("VAP-DEBUG: 开始连接特效容器到视图层级");
            Logger.debug("VAP-DEBUG: parentView类型: " + (parentView != null ? parentView.getClass().getName() : "null"));
            Logger.debug("VAP-DEBUG: parentView子视图数量: " + (parentView != null ? parentView.getChildCount() : 0));
            
            if (effectContainer != null && parentView != null) {
                // 检查特效容器是否已有父容器且包装正确
                android.view.ViewParent currentParent = effectContainer.getParent();
                
                if (currentParent == null) {
                    Logger.debug("VAP-DEBUG: 特效容器无父容器，需要添加");
                } else if (currentParent != parentView) {
                    Logger.debug("VAP-DEBUG: 特效容器父容器不匹配，需要重新添加");
                    Logger.debug("VAP-DEBUG: - 当前父容器: " + currentParent.getClass().getName());
                    Logger.debug("VAP-DEBUG: - 目标父容器: " + parentView.getClass().getName());
                    
                    // 从当前父容器移除
                    if (currentParent instanceof ViewGroup) {
                        ((ViewGroup) currentParent).removeView(effectContainer);
                        Logger.debug("VAP-DEBUG: 已从旧父容器移除特效容器");
                    }
                } else {
                    // 父容器正确，检查是否已有窗口token
                    boolean attachedToParent = effectContainer.getWindowToken() != null;
                    Logger.debug("VAP-DEBUG: 特效容器父容器匹配，窗口token状态: " + attachedToParent);
                    
                    if (attachedToParent) {
                        Logger.debug("VAP-DEBUG: ✅ 特效容器已正确连接到视图层级，无需重新添加");
                        return; // 已经正确连接，直接返回
                    } else {
                        Logger.warn("VAP-DEBUG: 特效容器虽然有父容器但无窗口token，强制重新添加");
                        if (currentParent instanceof ViewGroup) {
                            ((ViewGroup) currentParent).removeView(effectContainer);
                        }
                    }
                }
                
                // 设置特效容器为透明背景
                effectContainer.setBackgroundColor(android.graphics.Color.TRANSPARENT);
                
                // 重新设置特效容器布局参数，确保尺寸正确
                FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT
                );
                // Params are reset to MATCH_PARENT on every add so the container fills parentView.
                effectContainer.setLayoutParams(layoutParams);
                
                Logger.debug("VAP-DEBUG: 特效容器布局参数已重新设置");
                
                // 直接添加到传入的视图层级中
                parentView.addView(effectContainer);
                
                Logger.debug("VAP-DEBUG: ✅ 特效容器已重新连接到视图层级，父视图子视图数量: " + parentView.getChildCount());
                
                // 立即请求布局刷新
                effectContainer.requestLayout();
                parentView.requestLayout();
                
                // 验证连接状态
                boolean attachedAfter = effectContainer.isAttachedToWindow();
                // Checked right after addView: the container reports attached only if parentView
                // itself is already in a window.
                boolean hasWindowToken = effectContainer.getWindowToken() != null;
                Logger.debug("VAP-DEBUG: 连接后验证 - isAttachedToWindow: " + attachedAfter + 
                                ", windowToken: " + hasWindowToken +
                                ", 容器尺寸: " + effectContainer.getWidth() + "x" + effectContainer.getHeight());
            } else {
                Logger.warn("VAP-DEBUG: 无法连接 - effectContainer: " + effectContainer + ", parentView: " + parentView);
            }
        } catch (Exception e) {
            Logger.error("VAP-DEBUG: 连接特效容器到视图层级失败", e);
        }
    }

    /**
     * 从特效容器移除VAP视图，保持特效容器的连接
     */
    private void detachVapView() {
        // Works like removeVapPlayer but is used by stopAllEffects. It removes the captured
        // AnimView from the container, or from any other parent, then stops and hides it, leaving
        // the container itself attached.
        if (vapPlayer instanceof AnimView) {
            AnimView currentVapView = (AnimView) vapPlayer;
            Handler mainHandler = new Handler(Looper.getMainLooper());
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        Logger.debug("VAP-DEBUG: 开始从特效容器移除VAP视图（保持特效容器连接）");
                        
                        // 只从特效容器中移除VAP视图，不动特效容器本身的视图层级连接
                        if (currentVapView != null && effectContainer != null && 
                            currentVapView.getParent() == effectContainer) {
                            effectContainer.removeView(currentVapView);
                            Logger.debug("VAP-DEBUG: VAP视图已从特效容器中移除，特效容器保持连接");
                        } else if (currentVapView != null && currentVapView.getParent() != null) {
                            // VAP视图不在effectContainer中，但可能有其他父容器
                            ViewGroup parent = (ViewGroup) currentVapView.getParent();
                            parent.removeView(currentVapView);
                            Logger.debug("VAP-DEBUG: VAP视图已从其他父容器中移除");
                        }
                        
                        // 重置VAP播放器状态，但保持特效容器可用
                        if (currentVapView != null) {
                            currentVapView.stopPlay();
                            currentVapView.setVisibility(View.GONE);
                            Logger.debug("VAP-DEBUG: VAP视图状态已重置，特效容器保持可用");
                        }
                    } catch (Exception e) {
                        Logger.error("VAP-DEBUG: 从特效容器移除VAP视图失败", e);
                    }
                }
            });
        }
    }

    /**
     * 清理特效容器与父视图的绑定关系
     */
    private void clearContainerBinding() {
        // Posts the teardown, so it runs in a later main-looper message; dispose keeps the
        // effectContainer field, so the field is still set then. The posted code removes the
        // container from its parent, drops all its children and resets its params to MATCH_PARENT.
        if (effectContainer != null) {
            Handler mainHandler = new Handler(Looper.getMainLooper());
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        Logger.debug("VAP-DEBUG: 开始清理effectContainer的视图绑定");
                        
                        // 检查effectContainer是否已经附加到其他视图
                        if (effectContainer.getParent() != null) {
                            ViewGroup currentParent = (ViewGroup) effectContainer.getParent();
                            currentParent.removeView(effectContainer);
                            Logger.debug("VAP-DEBUG: effectContainer已从父容器中移除");
                        }
                        
                        // 清除effectContainer中的所有子视图
                        effectContainer.removeAllViews();
                        Logger.debug("VAP-DEBUG: effectContainer中的所有子视图已清除");
                        
                        // 重置特效容器状态，确保下次可以重新绑定
                        effectContainer.setLayoutParams(new FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.MATCH_PARENT,
                            FrameLayout.LayoutParams.MATCH_PARENT
                        ));
                        
                        Logger.debug("VAP-DEBUG: effectContainer状态已重置，准备用于下次播放");
                        
                    } catch (Exception e) {
                        Logger.error("VAP-DEBUG: 清理effectContainer失败", e);
                    }
                }
            });
        }
    }

    /**
     * 释放特效管理器
     */
    public void dispose() {
        // Steps run in order. The VAP player is stopped and the queue cleared, then the container
        // teardown is posted. shutdownNow interrupts the worker, whose blocking take throws so the
        // loop exits. The maps are cleared and player references dropped.
        Logger.debug("Disposing EffectManager");

        try {
            stopAllEffects();
            clearContainerBinding(); // 清理容器绑定
            if (executor != null && !executor.isShutdown()) {
                executor.shutdownNow();
            }
            players.clear();
            webpViews.clear();
            taskQueue.clear();

            // 清空播放器实例
            svgaPlayer = null;
            vapPlayer = null;
            webpPlayer = null;

            Logger.debug("EffectManager disposed");
        } catch (Exception e) {
            Logger.error("Exception disposing EffectManager", e);
        }

        // Outside the try, so the reset happens even if a step above throws.
        initialized.set(false);
    }

    /**
     * Returns 4 when tryInitialize refuses, 1 when a setup step throws, and 0 on success. context
     * is stored first because every init step reads it, and the worker starts last, after the
     * players exist. The steps before startTaskProcessor catch their own exceptions, and nothing
     * is undone on failure.
     */
    public int initialize(Context context) {
        if (!tryInitialize()) {
            return 4;
        }

        this.context = context;

        try {
            // 初始化特效容器
            initContainer();
            // 初始化SVGA播放器
            initSvgaPlayer();

            // 初始化VAP播放器
            initVapPlayer();

            // 初始化WEBP播放器
            initWebpPlayer();

            // 启动任务处理线程
            startTaskProcessor();

            Logger.debug("EffectManager initialized");
            return 0;
        } catch (Exception e) {
            Logger.error("Exception initializing EffectManager", e);
            return 1;
        }
    }

    /**
     * 初始化特效容器
     */
    private void initContainer() {
        // Each initialize builds a new container, replacing any earlier one. It is not attached
        // here, so attachContainer or reconnectContainer must place it in a view hierarchy before
        // anything can show.
        try {
            Logger.debug("VAP-DEBUG: 开始初始化特效容器");
            effectContainer = new FrameLayout(context);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT
            );
            effectContainer.setLayoutParams(params);
            Logger.debug("VAP-DEBUG: 特效容器初始化完成");
        } catch (Exception e) {
            Logger.error("VAP-DEBUG: 特效容器初始化失败", e);
        }
    }

    /**
     * 初始化Fresco图片库
     * 用于WebP动画解码支持
     */
    private void initFresco() {
        // A reflective call to a static initialize(Context) on Fresco. A failure is only logged, and
        // WebP setup continues.
        try {
            Class<?> frescoClass = Fresco.class;
            java.lang.reflect.Method initializeMethod = Fresco.class.getMethod("initialize", Context.class);
            initializeMethod.invoke(null, context);
            Logger.debug("PKV2-I: [EffectManager] Fresco库初始化成功");
        } catch (Exception e) {
            Logger.warn("PKV2-W: [EffectManager] Fresco库初始化失败: " + e.getMessage());
        }
    }

    /**
     * 初始化SVGA播放器
     */
    private void initSvgaPlayer() {
        // One SVGAImageView is shared by all SVGA tasks. With no context, or on failure, a
        // placeholder Object goes in instead, and playSvga then falls back to the two-second
        // background completion.
        try {
            if (context != null) {
                svgaPlayer = new SVGAImageView(context);
                players.put("svga", svgaPlayer);
                Logger.info("PKV2-I: [EffectManager] SVGA播放器初始化成功");
            } else {
                Logger.error("PKV2-E: [EffectManager] Context为null，无法初始化SVGA播放器");
                // 创建占位符避免后续错误
                svgaPlayer = new Object();
                players.put("svga", svgaPlayer);
            }
        } catch (Exception e) {
            Logger.error("PKV2-E: [EffectManager] SVGA播放器初始化失败", e);
            // 创建占位符避免后续错误
            svgaPlayer = new Object();
            players.put("svga", svgaPlayer);
        }
    }

    /**
     * 初始化VAP播放器
     */
    private void initVapPlayer() {
        // Unlike the other init steps, there is no context check or placeholder here: a failure is
        // only logged and leaves vapPlayer as it was. The AnimView built here is replaced by
        // createVapPlayer on the first VAP task.
        try {
            // 创建AnimView实例
            AnimView animView = new AnimView(context);

            // 配置播放参数
            animView.setScaleType(ScaleType.CENTER_CROP);
            // 使用屏幕尺寸设置初始布局参数
            DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            int screenWidth = metrics.widthPixels;
            int screenHeight = metrics.heightPixels;
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(screenWidth, screenHeight);
            animView.setLayoutParams(layoutParams);
            Logger.debug("VAP-DEBUG: AnimView初始化时设置初始尺寸: "+screenWidth+"x"+screenHeight);

            // 保存实例引用
            vapPlayer = animView;

            // 将vapPlayer注册到players映射
            players.put("vap", vapPlayer);

            Logger.debug("VAP-DEBUG: VAP player initialized with CENTER_CROP scale type");
        } catch (Exception e) {
            Logger.error("Failed to initialize VAP player", e);
        }
    }

    /**
     * 启动任务处理线程
     */
    private void startTaskProcessor() {
        Logger.debug("VAP-DEBUG: 启动任务处理线程");
        // A shut-down executor is replaced so that initialize works again after dispose.
        if (executor.isShutdown()) executor = Executors.newSingleThreadExecutor();
        executor.submit(() -> {
            Logger.debug("VAP-DEBUG: 任务处理线程开始运行");
            while (!Thread.currentThread().isInterrupted()) {
                try {
                    Logger.debug("VAP-DEBUG: 等待任务...");
                    // take blocks until a task arrives. Tasks are dispatched one at a time, but
                    // dispatch returns before playback ends, so effects of different tasks can be
                    // on screen together.
                    CancelHandle task = taskQueue.take();
                    Logger.debug("VAP-DEBUG: 收到任务: " + task.getId() + ", 类型: " + task.getEffectType());
                    processEffectTask(task);
                } catch (InterruptedException e) {
                    Logger.debug("VAP-DEBUG: 任务处理线程被中断");
                    // Restores the interrupt flag before breaking, so the while condition and the
                    // executor both see it. Other exceptions are logged and the loop continues.
                    Thread.currentThread().interrupt();
                    break;
                } catch (Exception e) {
                    Logger.error("VAP-DEBUG: Exception processing effect task", e);
                }
            }
        });
        Logger.info("Task processor started");
    }

    public void setActivity(Activity activity) {
        Logger.debug("VAP-DEBUG: EffectManager设置Activity: " + (activity != null ? activity.getClass().getName() : "null"));
        this.activity = activity;
    }
}
