/*
 * Runs the native side of a Flutter live-streaming player. It takes method-channel calls such as
 * initKit, joinChannel, initPkView and setVideo, sets up the RtcEngine, builds and positions two
 * video areas with their cover images, and sends engine callbacks back to Flutter through
 * invokeMethod on the channel held by PlayerState. All views, sizes and uids live in the
 * PlayerState in _utilsBase, which nearly every method dereferences, so setPlayerState must run
 * first. initLocalView fills the remote container and initRemoteView fills the local container;
 * layoutMode and remoteLayoutMode remember the last mode applied so that repeated calls are
 * skipped. Delayed work goes to the main handler tagged with sessionVersion, so joinChannel's
 * version bump drops tasks left over from an older session, and releaseResources tears everything
 * down.
 */
package com.example.flutter_plugin_player;

import android.animation.Animator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.transition.ChangeBounds;
import android.transition.Transition;
import android.transition.TransitionManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.bumptech.glide.Glide;

import io.agora.rtc2.ClientRoleOptions;
import io.agora.rtc2.IRtcEngineEventHandler;
import io.agora.rtc2.RtcEngine;
import io.agora.rtc2.video.VideoCanvas;
import io.agora.rtc2.video.VideoEncoderConfiguration;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import ioi.agora.rtcwithfu.activities.RtcBasedActivity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Objects;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import events.CancelHandle;
import logging.ErrorLogger;
import agora.stream.AppComponents;
import player.ImageCacheManager;
import player.MediaHelper;
import agora.stream.PlaybackHost;
import agora.stream.PlayerState;
import agora.stream.SafetyHelper;

public class Utils extends RtcBasedActivity implements CancelHandle {
    /**
     * Uses PlaybackHost's class name, so log lines from this class are filed under that host's
     * tag.
     */
    public static final String TAG = PlaybackHost.class.getName();
    /**
     * Last source uid that initUserView bound to a canvas. Setting it to 0, as joinChannel,
     * enlargeLocalView and releaseResources do, makes the next PK initUserView bind again.
     */
    public int lastSrcUid;
    /**
     * Last destination uid bound by initUserView. updateUidQueue and the resets elsewhere set it
     * back to 0 so the destination side is bound again.
     */
    public int lastDstUid;
    /**
     * Holds the checkUidState runnable most recently posted by scheduleUidCheck, so it can be
     * removed from the main handler before it runs.
     */
    public Runnable uidCheckTask;
    /**
     * -999 is the value set by initKit and handleRelease(1). initPkView releases the audio helper
     * whenever isPk differs from this field, so the first call after either reset releases it
     * unless isPk is itself -999.
     */
    public int pkMode = -999;
    /**
     * Bumped by joinChannel through nextSessionVersion and compared by isVersionCurrent. It is
     * volatile for unlocked reads, and every write in this class happens under versionLock.
     */
    public volatile long sessionVersion = 0L;
    public final Object versionLock = new Object();
    /**
     * Set true by joinChannel and false by releaseResources.
     */
    public boolean leftChannel;
    /**
     * Wrapper runnables from postVersionedTask that may still be queued on the main handler. Every
     * access synchronizes on the list itself, so cancelPendingTasks can remove them from the
     * handler.
     */
    public final ArrayList pendingTasks = new ArrayList<>();
    /**
     * Cancelled and emptied by cleanupMemory, handleCriticalMemory and releaseResources, each of
     * which holds the list's own monitor while iterating.
     */
    public final ArrayList animators = new ArrayList<>();
    /**
     * Set once by releaseResources under stateLock. After that, loadImage, positionView and
     * animateView return at their first check.
     */
    public volatile boolean destroyed = false;
    public final Object stateLock = new Object();
    /**
     * Built lazily and cached by createDefaultDrawable, so one drawable instance is shared by
     * every fallback ImageView.
     */
    public Drawable defaultDrawable = null;
    public final Object frameLock = new Object();
    /**
     * Cleared when a join succeeds with index 1 and set by onFirstFrameReceived. If it is still
     * false 2 seconds after the join, Flutter receives stopTarVideo with uid 0.
     */
    public boolean remoteVideoReady;
    public int renderCounter = 0;
    public final Map cacheMap = new ConcurrentHashMap<>();
    public final Queue pendingItems = new LinkedList<>();
    /**
     * True while the cover image is meant to be shown. fadeOutCover runs only while it is true,
     * hideCover clears it and showCoverImmediately sets it again.
     */
    public volatile boolean coverVisible = true;
    /**
     * Same role for the thumbnail: checked by fadeOutThumbnail, cleared by hideThumbnail and
     * restored by showCoverImmediately.
     */
    public volatile boolean thumbnailVisible = true;
    /**
     * Uids, stored as boxed Integers, whose first frame has been handled, plus the source uid that
     * updateUidQueue and checkUidState add. checkUidState and recheckPkState decide the PK layout
     * switch from its contents, and joinChannel, initKit and releaseResources empty it.
     */
    public final ArrayList pendingUids = new ArrayList<>();
    /**
     * Uids that setOnAir reported with onAir 0. The contains check before each add keeps it free
     * of duplicates.
     */
    public ArrayList pausedUids = new ArrayList<>();
    /**
     * Last type applied by initLocalView. 0 matches no type used here, so after a reset the next
     * initLocalView call always lays out.
     */
    public int layoutMode = 0;
    /**
     * Geometry last handed to animateView by positionView. The view is held weakly so the cache
     * does not keep a detached view alive.
     */
    public WeakReference lastViewRef = null;
    public int lastWidth = 0;
    public int lastHeight  = 0;
    public int lastX =  0;
    public int lastY = 0;
    /**
     * Set by requestAudioFocus. releaseResources uses it, together with audioFocusListener, to
     * abandon focus.
     */
    public AudioManager audioManager;
    private AudioManager.OnAudioFocusChangeListener audioFocusListener;
    /**
     * Number of ChangeBounds transitions started by animateView and not yet ended or cancelled. At
     * 2 or more, positionView applies geometry directly instead of starting another transition.
     */
    public int animationCount = 0;
    public SafetyHelper safetyHelper;

    public MediaHelper mediaHelper;
    /**
     * Weak reference filled by recordWeakView. handleCriticalMemory and releaseResources clear it
     * so no strong path to the view is created here.
     */
    public WeakReference coverRef;
    public WeakReference thumbnailRef;
    /**
     * If non-null and still running, releaseResources shuts it down with shutdownNow.
     */
    public ScheduledExecutorService scheduler;


    public ImageCacheManager imageCacheManager;
    /**
     * Last format applied by initRemoteView, reset to 0 wherever the PK layout must be rebuilt
     * from scratch.
     */
    public int remoteLayoutMode = 0;

    /**
     * MemoryMonitor singleton obtained in the constructor. It stays null when no context is
     * available.
     */
    public MemoryMonitor cancelHandle;

    /**
     * Gets the helper singletons only when AppComponents already has a context. With a null
     * context every helper field stays null: loadImage then falls back to setDefaultImage, and
     * bitmap arguments are decoded with BitmapFactory instead of SafetyHelper.
     */
    public Utils() {
        Context context = AppComponents.getInstance().getContext();
        if (context != null) {
            this.safetyHelper = SafetyHelper.getInstance(context);
            this.mediaHelper = MediaHelper.getInstance();
            this.imageCacheManager = ImageCacheManager.getInstance(context);

            // 初始化内存监听
            this.cancelHandle = MemoryMonitor.getInstance(context);
            // Only a change to CRITICAL triggers handleCriticalMemory; every other level change is
            // just logged.
            this.cancelHandle.addMemoryListener(new MemoryMonitor.MemoryListener() {
                @Override
                public void onMemoryLevelChanged(MemoryMonitor.MemoryLevel oldLevel, MemoryMonitor.MemoryLevel newLevel) {
                    Log.w(TAG, "Memory level changed: " + oldLevel + " -> " + newLevel);
                    if (newLevel == MemoryMonitor.MemoryLevel.CRITICAL) {
                        handleCriticalMemory();
                    }
                }

                @Override
                public void onMemoryCleaned(MemoryMonitor.MemoryLevel memoryLevel, long freedMemory) {
                    // Converts bytes to kilobytes with integer division; for example, freedMemory
                    // 3,145,728 logs 3072KB.
                    Log.i(TAG, "Memory cleaned at level " + memoryLevel + ", freed: " + (freedMemory / 1024) + "KB");
                }
            });
        }
    }

    /**
     * Scales by the display density and rounds to the nearest pixel; for example, 10dp at density
     * 2.75 gives 27.5, which rounds to 28. It needs a non-null context from AppComponents.
     */
    public static int dpToPx(float dp) {
        return Math.round(dp * AppComponents.getInstance().getContext().getResources().getDisplayMetrics().density);
    }

    /**
     * 安全的图片加载，添加错误处理
     */
    public final void loadImage(ImageView imageView, String url, int width, int height, boolean isBackground) {
        synchronized (stateLock) {
            if (destroyed || imageView == null || TextUtils.isEmpty(url)) return;
        }

        if (imageCacheManager != null) {
            // 根据是否为背景图片设置不同的优先级
            int priority = isBackground ? 8 : 5;
            imageCacheManager.load(imageView, url, width, height, isBackground, priority);
            recordWeakView(imageView);
        } else {
            // 降级处理
            Log.e(TAG, "ImageCacheManager is not initialized");
            setDefaultImage(imageView, isBackground);
        }
    }



    /**
     * 定位 View
     */
    public final void positionView(View view, int width, int height, int x, int y) {
        synchronized (stateLock) {
            if (destroyed) return;
        }

        // If the cached view has been collected, get() returns null, so the comparison fails for
        // any non-null view and the request goes ahead.
        if (view == (lastViewRef == null ? null : (View) lastViewRef.get()) && width == lastWidth && height == lastHeight && lastX == x && lastY == y) {
            return;
        }

        // In this direct path the cache fields are left unchanged, so an identical request made
        // later is not skipped.
        if (animationCount >= 2) {
            ViewGroup.LayoutParams params = view.getLayoutParams();
            params.width = width;
            params.height = height;
            view.setLayoutParams(params);
            // Translation is relative to the view's laid-out position; for example, x 300 with
            // getLeft() 100 gives translationX 200.
            view.setTranslationX(x - view.getLeft());
            view.setTranslationY(y - view.getTop());
            return;
        }

        // The request is cached before animating, so a repeat of the same geometry during the
        // transition returns at the early check.
        lastViewRef = new WeakReference<>(view);
        lastWidth = width;
        lastHeight = height;
        lastX = x;
        lastY = y;

        animateView(view, width, height, x, y);
    }


    /**
     * The argument is only tested for 0. When it is 0 and the list has more than one entry, the
     * list is reduced to just the source uid from getVideoHeight. Otherwise, with more than one
     * entry, every entry equal to the destination uid from getFrameRate is removed; for example,
     * [5, 9] with destination 9 becomes [5]. With one or no entries nothing changes.
     */
    public void updateUidQueue(int srcUid) {
        android.util.Log.d("FrameProcessor", "Before: size=" + pendingUids.size() + ", dstId=" + srcUid);

        try {
            if (srcUid == 0 && pendingUids.size() > 1) {
                pendingUids.clear();
                pendingUids.add(_utilsBase.getVideoHeight());
                android.util.Log.d("FrameProcessor", "Array cleared and added srcUid");
                return;
            } else if (pendingUids.size() > 1) {
                // The destination uid is unboxed here, and Integer.equals compares it by value
                // with each entry.
                int targetUid = _utilsBase.getFrameRate();

                // 使用 Iterator 安全删除
                Iterator iterator = pendingUids.iterator();
                while (iterator.hasNext()) {
                    Integer uid = (Integer) iterator.next();
                    if (uid != null && uid.equals(targetUid)) {
                        iterator.remove();
                    }
                }

                // Clearing lastDstUid makes the next PK initUserView bind the destination canvas
                // again, and unpausing lets checkUidState schedule a new update.
                lastDstUid = 0;
                _utilsBase.setPaused(false);

                // The list is never left empty in this branch: the source uid is put back so
                // checkUidState can still match it.
                if (pendingUids.isEmpty()) {
                    pendingUids.add(_utilsBase.getVideoHeight());
                    android.util.Log.d("FrameProcessor", "Array became empty, added srcUid");
                }
            }
        } catch (Exception e) {
            android.util.Log.e("FrameProcessor", "Error: " + e.getMessage());
            if (pendingUids.isEmpty()) {
                pendingUids.add(_utilsBase.getVideoHeight());
            }
        }

        android.util.Log.d("FrameProcessor", "After: size=" + pendingUids.size());
    }

    public int activeUid = -1;

    public String lastCoverUrl = "";
    public String lastThumbnailUrl = "";

    /**
     * 图片加载不可用时显示默认图片
     */
    public final void setDefaultImage(ImageView view, boolean isBackground) {
        try {
            Drawable defaultDrawable = createDefaultDrawable();
            if (defaultDrawable != null) {
                view.setImageDrawable(defaultDrawable);
            } else {
                // 如果无法创建默认图片，设置为透明背景
                view.setImageDrawable(new ColorDrawable(Color.TRANSPARENT));
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to set default image: " + e.getMessage());
        }
    }

    /**
     * -1 lets the next onRemoteVideoStateChanged with state 1 take the onRemoteVideoStart branch
     * again. removeOverlay then drops the small area when volumeLevel is 0.
     */
    public final void resetActiveUid() {
        this.activeUid = -1;
        removeOverlay();
    }

    /**
     * 创建默认图片
     */
    public final Drawable createDefaultDrawable() {
        if (defaultDrawable == null) {
            try {
                GradientDrawable drawable = new GradientDrawable();
                drawable.setShape(GradientDrawable.OVAL);
                drawable.setColor(Color.parseColor("#E0E0E0"));
                drawable.setStroke(2, Color.parseColor("#CCCCCC"));

                defaultDrawable = drawable;
            } catch (Exception e) {
                Log.e(TAG, "Failed to create default drawable: " + e.getMessage());
            }
        }
        return defaultDrawable;
    }


    // 检查内存状态
    public final boolean isLowMemory() {
        // Headroom is the maximum heap minus the heap in use; for example, max 256MB, total 200MB
        // and free 20MB leave 256 − 180 = 76MB, which is not low. The threshold is 50 × 1,048,576
        // = 52,428,800 bytes.
        Runtime runtime = Runtime.getRuntime();
        long available = runtime.maxMemory() - (runtime.totalMemory() - runtime.freeMemory());
        return available < 50 * 1048576;  // 50MB
    }

    /**
     * 安全的动画处理
     */
    public void animateView(View view, int targetWidth, int targetHeight, int targetLeft, int targetTop) {
        synchronized (stateLock) {
            if (destroyed) return;
        }

        animationCount++;

        try {
            ViewGroup parent = (ViewGroup) view.getParent();
            if (parent != null) {
                // 低内存时直接设置，不动画
                if (isLowMemory()) {
                    ViewGroup.LayoutParams params = view.getLayoutParams();
                    params.width = targetWidth;
                    params.height = targetHeight;
                    view.setLayoutParams(params);
                    view.setTranslationX(targetLeft - view.getLeft());
                    view.setTranslationY(targetTop - view.getTop());
                    animationCount--;
                    return;
                }

                ViewGroup.LayoutParams params = view.getLayoutParams();
                params.width = targetWidth;
                params.height = targetHeight;
                view.setLayoutParams(params);

                int left = targetLeft - view.getLeft();
                int top = targetTop - view.getTop();
                view.setTranslationX(left);
                view.setTranslationY(top);

                // A 150 ms ChangeBounds with deceleration. The listener below is what keeps
                // animationCount in step for this path.
                Transition transition = new ChangeBounds();
                transition.setDuration(150);
                transition.setInterpolator(new DecelerateInterpolator());

                transition.addListener(new Transition.TransitionListener() {
                    @Override
                    public void onTransitionStart(Transition transition) {}

                    @Override
                    public void onTransitionEnd(Transition transition) {
                        // Releases this transition's slot in animationCount. If headroom is still
                        // low once it settles, cleanupMemory runs.
                        animationCount--;
                        // 完成后检查内存
                        if (isLowMemory()) {
                            cleanupMemory();
                        }
                    }

                    @Override
                    public void onTransitionCancel(Transition transition) {
                        // A cancelled transition must also release its slot, or positionView would
                        // keep taking the direct path.
                        animationCount--;
                    }

                    @Override
                    public void onTransitionPause(Transition transition) {}

                    @Override
                    public void onTransitionResume(Transition transition) {}
                });

                // beginDelayedTransition records the parent's current child bounds. Changes made
                // after it, up to the next layout pass, are animated by the transition.
                TransitionManager.beginDelayedTransition(parent, transition);

                view.setLayoutParams(params);
                view.setTranslationX(targetLeft - view.getLeft());
                view.setTranslationY(targetTop - view.getTop());
            } else {
                animationCount--;
            }
        } catch (Exception e) {
            Log.e(TAG, "Animation error: " + e.getMessage());
            // Decrements on failure as well, so an exception cannot leave animationCount
            // permanently raised.
            animationCount--;
        }
    }

    /**
     * Clears Glide's memory cache through the application context, cancels and removes every
     * tracked animator, empties ImageCacheManager and requests a collection. Any exception is
     * logged, so a cleanup failure never reaches the caller.
     */
    public final void cleanupMemory() {
        try {
            Glide.get(AppComponents.getInstance().getContext().getApplicationContext()).clearMemory();
            synchronized (animators) {
                Iterator iterator = animators.iterator();
                while (iterator.hasNext()) {
                    Animator animator = (Animator) iterator.next();
                    if (animator != null) {
                        animator.cancel();
                    }
                    iterator.remove();
                }
            }
            // 清理图片缓存
            if (imageCacheManager != null) {
                imageCacheManager.clearAll();
            }
            // System.gc and runFinalization are only requests; the runtime decides whether and
            // when to collect.
            System.gc();
            System.runFinalization();
            Log.d(TAG, "Memory cleanup completed");
        } catch (Exception e) {
            Log.e(TAG, "Error during memory cleanup: " + e.getMessage());
        }
    }


    /**
     * 仅当会话版本未变化时执行任务
     */
    public final void runIfVersionMatches(final long expectedVersion, final Runnable task) {
        if (this.isVersionCurrent(expectedVersion)) {
            task.run();
        } else {
            Log.w(TAG, "Skipping task execution due to room version mismatch");
        }
        synchronized (pendingTasks) {
            pendingTasks.remove(this);
        }
    }


    /**
     * 检查版本是否有效
     */
    public final boolean isVersionCurrent(long expectedVersion) {
        synchronized (versionLock) {
            return expectedVersion == sessionVersion;
        }
    }

    /**
     * Increment and read happen under one lock; for example, 3 becomes 4 and 4 is returned, after
     * which any task carrying 3 is skipped by runIfVersionMatches.
     */
    public final long nextSessionVersion() {
        synchronized (versionLock) {
            sessionVersion += 1L;
            return sessionVersion;
        }
    }

    /**
     * 延迟执行带版本校验的任务
     */
    public final void postVersionedTask(final long version, final Runnable run, final long delayMillis) {
        Runnable scheduledRun = new Runnable() {
            @Override
            public void run() {
                runIfVersionMatches(version, run);
                // Here this refers to the anonymous wrapper, so the wrapper removes itself from
                // pendingTasks once it has run.
                synchronized (pendingTasks) {
                    pendingTasks.remove(this);
                }
            }
        };
        synchronized (pendingTasks) {
            pendingTasks.add(scheduledRun);
        }
        _utilsBase.getMainHandler().postDelayed(scheduledRun, delayMillis);
    }

    /**
     * Clears the hasError flag that enlargeLocalView set, which lets initLocalView and
     * initRemoteView lay out again, and then shuts down the one-shot executor. It runs on that
     * executor's thread.
     */
    public final void shutdownScheduler(ScheduledExecutorService scheduler) {
        _utilsBase.setHasError(false);
        scheduler.shutdown();
    }


    /**
     * Posted 50 ms after checkUidState pauses. It sends the source uid to Flutter as onUpdateView
     * and then rebuilds both areas in mode 2 through resetLayout.
     */
    public final void delayedUpdateView() {
        Log.i(TAG, "---- kaishi pkliucheng =====222222=====" + pendingUids.size() + "=====" + _utilsBase.getVideoHeight());
        _utilsBase.getChannel().invokeMethod("onUpdateView", _utilsBase.getVideoHeight());
        resetLayout();
    }

    /**
     * The paused flag acts as a latch: an update is posted only while it is false, and setting it
     * blocks further updates until something unpauses. For example, with source 5, destination 9
     * and pendingUids [9], containsDstUid is true, so paused becomes true and delayedUpdateView
     * runs 50 ms later.
     */
    public final void checkUidState() {
        Log.i(TAG, "---- kaishi pkliucheng =====111111=====" + pendingUids.size() + "=====" + _utilsBase.getVideoHeight());
        // An empty list while paused means the earlier PK layout was undone. The source uid is
        // reseeded and both layout modes are reset so the next layout starts fresh.
        if (pendingUids.isEmpty() && _utilsBase.isPaused()) {
            pendingUids.add(_utilsBase.getVideoHeight());
            _utilsBase.setPaused(false);
            remoteLayoutMode = 0;
            layoutMode = 0;
        }
        int srcUid = _utilsBase.getVideoHeight();
        int dstUid = _utilsBase.getFrameRate();
        boolean containsSrcUid = pendingUids.contains(srcUid);
        boolean containsDstUid = pendingUids.contains(dstUid);
        boolean isSrcZero = srcUid == 0;
        Log.i(TAG, "Condition Check: containsSrcUid=" + containsSrcUid + " (srcUid=" + srcUid + "), " + "containsDstUid=" + containsDstUid + " (dstUid=" + dstUid + "), isSrcZero=" + isSrcZero);

        if ((containsSrcUid || containsDstUid || isSrcZero) && !_utilsBase.isPaused()) {
            _utilsBase.setPaused(true);
            _utilsBase.getMainHandler().postDelayed(this::delayedUpdateView, 50);

        }
    }


    /**
     * Notifies Flutter with the destination uid, then fades the cover 300 ms later provided the
     * session version has not changed in the meantime.
     */
    public final void onFirstFrameRemote(final long version) {
        _utilsBase.getChannel().invokeMethod("firstFrame", _utilsBase.getFrameRate());
        postVersionedTask(version, this::fadeOutCover, 300);
    }


    /**
     * Notifies Flutter with the source uid. When a thumbnail exists, it schedules the thumbnail
     * fade for 300 ms later and clears the tint and label that setOnAir adds.
     */
    public final void onFirstFrameLocal(final long version) {
        _utilsBase.getChannel().invokeMethod("firstFrame", _utilsBase.getVideoHeight());

        Log.i(TAG, "o==========first Frame============updateVideoUid==============-=-=te: " + _utilsBase.getVideoHeight());
        if (_utilsBase.getThumbnail() != null) {
            Log.i(TAG, "--methodCall.arguments-- play -111111---" + _utilsBase.getVideoHeight());
            postVersionedTask(version, this::fadeOutThumbnail, 300);

            _utilsBase.getThumbnail().setForeground(null);
            _utilsBase.getLabel().setText("");

            // The player is released only when bufferSize is non-zero and a non-empty session id
            // is set; initPkView fills these from isPk and the token.
            if (_utilsBase.getPlayer() != null && _utilsBase.getBufferSize() != 0 && !Objects.equals(_utilsBase.getSessionId(), "")) {
                _utilsBase.getPlayer().release();
                _utilsBase.setPlayer(null);
            }
        }
    }

    /**
     * 收到第一帧后淡出封面图
     */
    public final void fadeOutCover() {
        if (_utilsBase.getCoverImage() != null && coverVisible) {
            _utilsBase.getCoverImage().animate().alpha(0f).setDuration(200).withEndAction(this::hideCover).start();
        }
    }

    /**
     * 隐藏封面图片并恢复透明度
     */
    public final void hideCover() {
        if (_utilsBase.getCoverImage() != null) {
            _utilsBase.getCoverImage().setVisibility(View.INVISIBLE);
            _utilsBase.getCoverImage().setAlpha(1f);
        }
        coverVisible = false;
    }

    /**
     * Same 200 ms fade as fadeOutCover, applied to the thumbnail and guarded by thumbnailVisible.
     */
    public final void fadeOutThumbnail() {
        if (_utilsBase.getThumbnail() != null && thumbnailVisible) {
            _utilsBase.getThumbnail().animate().alpha(0f).setDuration(200).withEndAction(this::hideThumbnail).start();
        }
    }

    /**
     * Hides the thumbnail, resets its alpha to 1 so it can be shown again at full opacity, and
     * clears thumbnailVisible.
     */
    public final void hideThumbnail() {
        if (_utilsBase.getThumbnail() != null) {
            _utilsBase.getThumbnail().setVisibility(View.INVISIBLE);
            _utilsBase.getThumbnail().setAlpha(1f);
        }
        thumbnailVisible = false;
    }


    /**
     * Sends the uid to Flutter as onUserOffline. Callers post it through the main handler, because
     * Flutter platform channels must be used on the main thread.
     */
    public final void notifyUserOffline(int uid) {
        _utilsBase.getChannel().invokeMethod("onUserOffline", uid);
    }


    //通知Flutter调用onUpdateView
    public final void notifyUpdateView() {
        // Same message as delayedUpdateView, but without resetting the layout. recheckPkState
        // posts it after doing its own reset.
        _utilsBase.getChannel().invokeMethod("onUpdateView", _utilsBase.getVideoHeight());
    }


    public final void notifyTestHandler() {
        _utilsBase.getChannel().invokeMethod("onTestHandler", 0);
    }

    /**
     * Sends onLowMemory to Flutter with no arguments, posted from handleCriticalMemory.
     */
    public final void notifyLowMemory() {
        _utilsBase.getChannel().invokeMethod("onLowMemory", null);
    }

    /**
     * Cancels running animators, empties the list, trims ImageCacheManager and drops the weak view
     * references. Forgetting both last URLs makes the next layout reload the images, because the
     * change checks in initLocalView, initRemoteView, updateCover and updateThumbnail then pass
     * again.
     */
    public final void handleCriticalMemory() {
        Log.e(TAG, "Critical memory detected!");
        synchronized (animators) {
            for (Animator animator : (ArrayList<Animator>) animators) {
                if (animator != null && animator.isRunning()) {
                    animator.cancel();
                }
            }
            animators.clear();
        }
        if (imageCacheManager != null) {
            imageCacheManager.trimMemory();
        }
        if (coverRef != null) {
            coverRef.clear();
        }
        if (thumbnailRef != null) {
            thumbnailRef.clear();
        }
        lastCoverUrl = "";
        lastThumbnailUrl = "";
        // The Flutter notice is posted only when a channel exists, and it runs on the main looper.
        if (_utilsBase.getChannel() != null) {
            _utilsBase.getMainHandler().post(this::notifyLowMemory);
        }
    }

    /**
     * Keeps weak references for handleCriticalMemory and releaseResources to clear: the thumbnail
     * view is stored in coverRef, the cover image in thumbnailRef, and any other ImageView is
     * ignored.
     */
    public final void recordWeakView(ImageView view) {
        if (view == _utilsBase.getThumbnail()) {
            coverRef = new WeakReference<>(view);
        } else if (view == _utilsBase.getCoverImage()) {
            thumbnailRef = new WeakReference<>(view);
        }
    }

    /**
     * activeUid is always recorded, but views and the Flutter startTarVideo notice are handled
     * only for a non-zero index. The seek position is set to 0 here, while onRemoteVideoStop sets
     * it to 1.
     */
    public final void onRemoteVideoStart(int userId) {
        activeUid = userId;
        if (_utilsBase.getIndex() > 0) {
            setTextureVisibility(_utilsBase.getRemoteTextureView(), View.VISIBLE);
            setupViewsForUid(userId);
            _utilsBase.setSeekPosition(0);
            _utilsBase.getChannel().invokeMethod("startTarVideo", userId);
        }
    }

    /**
     * isReady chooses which texture to hide. Flutter is told stopTarVideo for the uid, and the
     * seek position is set to 1 so onRemoteVideoResume can reset it.
     */
    public final void onRemoteVideoStop(int userId) {
        if (_utilsBase.isReady()) {
            setTextureVisibility(_utilsBase.getRemoteTextureView(), View.INVISIBLE);
        } else {
            setTextureVisibility(_utilsBase.getLocalTextureView(), View.INVISIBLE);
        }
        _utilsBase.getChannel().invokeMethod("stopTarVideo", userId);
        _utilsBase.setSeekPosition(1);
    }

    /**
     * Null-tolerant, because the texture fields are set to null during teardown and when a layout
     * is switched.
     */
    public void setTextureVisibility(TextureView textureView, int visible) {
        if (textureView != null) {
            textureView.setVisibility(visible);
        }
    }

    /**
     * Acts only for a non-zero index. It shows the texture that isReady selects, returns a stopped
     * seek position of 1 to 0, and tells Flutter startTarVideo again.
     */
    public final void onRemoteVideoResume(int userId) {
        if (_utilsBase.getIndex() > 0) {
            if (_utilsBase.isReady()) {
                setTextureVisibility(_utilsBase.getRemoteTextureView(), View.VISIBLE);
            } else {
                setTextureVisibility(_utilsBase.getLocalTextureView(), View.VISIBLE);
            }
            if (_utilsBase.getSeekPosition() == 1) {
                _utilsBase.setSeekPosition(0);
            }
            _utilsBase.getChannel().invokeMethod("startTarVideo", userId);
        }
    }

    /**
     * Posted 10 seconds after a PK initPkView. It acts only if the session is still PK, no first
     * frame has been recorded, both layout modes are set and nothing is paused; it then pauses,
     * resets the layout and tells Flutter onUpdateView 50 ms later.
     */
    public final void recheckPkState() {
        if (_utilsBase.getBufferSize() > 0 && pendingUids.isEmpty() && layoutMode != 0 && remoteLayoutMode != 0) {
            if (!_utilsBase.isPaused()) {
                _utilsBase.setPaused(true);
                resetLayout();
                _utilsBase.getMainHandler().postDelayed(this::notifyUpdateView, 50);
            }
        }
    }

    @Override
    public void onUserOffline(int main, int reason) {
        Log.d(TAG, "用户离线: " + main);

        _utilsBase.getMainHandler().post(() -> notifyUserOffline(main));

        if (_utilsBase.getIndex() == 0) {
            return;
        }

        runOnUiThread(this::resetActiveUid);
    }

    @Override
    public void onUserJoined(int userId, int elapsed) {
        // Masking with 0xFFFFFFFFL logs the uid as unsigned; for example, -1 is logged as
        // 4294967295.
        Log.i(TAG, "用户加入 " + (userId & 0xFFFFFFFFL));
        // The join is forwarded to Flutter only for a non-zero index, and it is posted to the main
        // handler.
        if (_utilsBase.getIndex() > 0) {
            _utilsBase.getMainHandler().post(new Runnable() {
                @Override
                public void run() {
                    _utilsBase.getChannel().invokeMethod("onUserJoined", userId);
                }
            });
        }
    }

    @Override
    public void onRemoteAudioStateChanged(int uid, int muted, int reason, int elapsed) {
        if (muted == 0) {
            _utilsBase.getMainHandler().post(new Runnable() {
                @Override
                public void run() {
                    _utilsBase.getChannel().invokeMethod("stopAudio", uid);
                }
            });
        } else if (muted == 1) {
            _utilsBase.getMainHandler().post(new Runnable() {
                @Override
                public void run() {
                    _utilsBase.getChannel().invokeMethod("startAudio", uid);
                }
            });
        }
    }

    @Override
    public void onJoinChannelSuccess(String channel, int uid, int elapsed) {
        Log.i(TAG, "加入房间 " + channel + " " + (uid & 0xFFFFFFFFL));
        _utilsBase.getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                Log.i(TAG, "o==========firstFrame============updateVideoUid=====2222=========-=-=te: " + channel);
                _utilsBase.getChannel().invokeMethod("onJoinSuccess", uid);
                if (_utilsBase.getIndex() == 0) {
                    // For index 0 the channel name is parsed as a uid, so a non-numeric name
                    // throws NumberFormatException inside the posted runnable.
                    int videoUid = Integer.parseInt(channel);
                    setupViewsForUid(videoUid);
                }
                if (_utilsBase.getIndex() == 1) {
                    remoteVideoReady = false;
                    // A 2-second watchdog: if no first frame has set remoteVideoReady by then,
                    // Flutter gets stopTarVideo 0. The display width is reset to 0 in either case.
                    _utilsBase.getMainHandler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (!remoteVideoReady) {
                                _utilsBase.getChannel().invokeMethod("stopTarVideo", 0);
                            }
                            _utilsBase.setDisplayWidth(0);
                        }
                    }, 2000);
                }
            }
        });
    }

    @Override
    public void onNetworkQuality(final int uid, final int txQuality, final int rxQuality) {
        final HashMap networkStats = new HashMap<>();
        networkStats.put("uid", uid);
        networkStats.put("txQuality", txQuality);
        networkStats.put("rxQuality", rxQuality);
        if (_utilsBase.getIndex() > 0) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    _utilsBase.getChannel().invokeMethod("onNetworkQualityChanged", networkStats);
                }
            });
        }
    }

    @Override
    public void onFirstRemoteVideoFrame(int param1, int param2, int param3, int param4) {
        Log.i(TAG, "onMethodCall Channel media relay state changed, State: " + param4);
        onFirstFrameReceived(param1);
    }

    @Override
    public void onRemoteVideoStateChanged(int uid, int state, int reason, int elapsed) {
        Log.i(TAG, "onRemote视频状态变化: " + (uid & 0xFFFFFFFFL) + " 状态: " + state + " 原因: " + reason);
        if (activeUid == -1 && state == 1) {
            runOnUiThread(() -> onRemoteVideoStart(uid));
        } else if (state == 0 && _utilsBase.getIndex() == 1) {
            runOnUiThread(() -> onRemoteVideoStop(uid));
        } else if (state == 1) {
            runOnUiThread(() -> onRemoteVideoResume(uid));
        }
    }

    @Override
    public void onChannelMediaRelayStateChanged(int state, int code) {
        Log.i(TAG, "onMethodCall Channel media relay state changed, State: " + state + ", Code: " + code);
        // Relay state 2 sets resolution 1 through the event helper, and state 3 schedules the
        // relay to start again. Other states are only logged.
        if (state == 2) {
            _utilsBase.getEventHelper().setResolution(1);
            return;
        }
        if (state == 3) {
            _utilsBase.getEventHelper().scheduleRelayStart();
        }
    }

    @Override
    public void onError(int err) {
        // 109/110：token 过期或无效
        if (err != 109 && err != 110) {
            return;
        }
        // The error is reported as errToken through the main handler, like the other callbacks, so
        // invokeMethod runs on the main looper.
        _utilsBase.getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                _utilsBase.getChannel().invokeMethod("errToken", 0);
            }
        });
    }

    @Override
    public void onLeaveChannel(IRtcEngineEventHandler.RtcStats stats) {
        Log.d(TAG, "用户离开: " + stats.totalDuration);
        _utilsBase.getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                _utilsBase.getChannel().invokeMethod("onLeaveSuccess", 0);
            }
        });
    }

    @Override
    public void onTokenPrivilegeWillExpire(String token) {
        _utilsBase.getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                _utilsBase.getChannel().invokeMethod("onRewToken", 0);
            }
        });
    }

    /**
     * Each mode is zeroed before its init call, because initLocalView and initRemoteView skip a
     * request whose mode equals the stored one (except for index 1).
     */
    public final void resetLayout() {
        layoutMode = 0;
        initLocalView(2);
        remoteLayoutMode = 0;
        initRemoteView(2);
    }

    /**
     * A player state of 2 yields render mode 2 and every other state yields 1. The value is passed
     * to each VideoCanvas built here.
     */
    public int getRenderMode() {
        if (_utilsBase.getPlayerState() == 2) {
            return 2;
        }
        return 1;
    }

    /**
     * Always takes the remote path of setupVideoView, so the index decides how the views are
     * bound.
     */
    public void setupViewsForUid(int uid) {
        setupVideoView(true, uid);
    }

    /**
     * The userId is compared first with the source uid, which controls the thumbnail side, and
     * then with the destination uid, which controls the cover side. onAir 0 records the uid, shows
     * the tinted image with the away label and hides that side's video; onAir 1 reverses this.
     * Other values, or a uid matching neither side, change nothing.
     */
    public void setOnAir(MethodCall methodCall) {
        Map args = (Map) methodCall.arguments;
        int onAir = (int) args.get("onAir");
        int uid = (int) args.get("userId");
        if (_utilsBase.getVideoHeight() == uid) {
            if (_utilsBase.getThumbnail() != null) {
                if (onAir == 0) {
                    if (!pausedUids.contains(uid)) pausedUids.add(uid);
                    _utilsBase.getThumbnail().setVisibility(View.VISIBLE);
                    _utilsBase.getThumbnail().setForeground(new ColorDrawable(Color.parseColor("#c81f0934")));
                    _utilsBase.getLabel().setText("主播暂时离开!");
                    _utilsBase.getRemoteTextureView().setVisibility(View.INVISIBLE);
                } else if (onAir == 1) {
                    _utilsBase.getRemoteTextureView().setVisibility(View.VISIBLE);
                    _utilsBase.getThumbnail().setVisibility(View.INVISIBLE);
                    _utilsBase.getThumbnail().setForeground(null);
                    _utilsBase.getLabel().setText("");
                }
            }
        } else if (_utilsBase.getFrameRate() == uid) {
            if (_utilsBase.getCoverImage() != null) {
                if (onAir == 0) {
                    if (!pausedUids.contains(uid)) pausedUids.add(uid);
                    _utilsBase.getCoverImage().setVisibility(View.VISIBLE);
                    _utilsBase.getLocalTextureView().setVisibility(View.INVISIBLE);
                    _utilsBase.getCoverImage().setForeground(new ColorDrawable(Color.parseColor("#c81f0934")));
                    _utilsBase.getStatusText().setText("主播暂时离开!");
                } else if (onAir == 1) {
                    if (_utilsBase.getLocalTextureView() != null) {
                        _utilsBase.getLocalTextureView().setVisibility(View.VISIBLE);
                    }
                    if (_utilsBase.getCoverImage() != null) {
                        _utilsBase.getCoverImage().setForeground(null);
                        _utilsBase.getStatusText().setText("");
                    }
                }
            }
        }
    }

    /**
     * Delegates to the event helper's startPush. Note that the argument order there (token,
     * channelId, uid, rtmpUrl) differs from this method's. joinChannel reports true as 0 to
     * Flutter.
     */
    public final boolean joinRtcChannel(String channelId, String token, int uid, String rtmpUrl) {
        Log.i(TAG, "o==========firstFrame============updateVideoUid=====33333=========-=-=te: " + channelId);
        return _utilsBase.getEventHelper().startPush(token, channelId, uid, rtmpUrl);
    }

    /**
     * With isRemote true, the index selects the binding: 1 binds through the callback helper, 0
     * goes through initUserView, and 2 builds both areas and binds the textures; any other index
     * does nothing. With isRemote false, the remote container is made full screen and the single
     * layout is applied with the small area removed. Exceptions go to ErrorLogger.
     */
    public void setupVideoView(boolean isRemote, int uid) {
        try {
            if (isRemote) {
                switch (_utilsBase.getIndex()) {
                    case 1:
                        _utilsBase.getCallbackHelper().bindVideoViews(uid);
                        break;
                    case 0:
                        initUserView(uid);
                        break;
                    case 2:
                        initViews();

                        // For index 2 the camera is rendered into the remote texture view and the
                        // given uid into the local texture view.
                        if (_utilsBase.getRtcEngine() != null && _utilsBase.getRemoteTextureView() != null) {
                            _utilsBase.getRtcEngine().setupLocalVideo(new VideoCanvas(_utilsBase.getRemoteTextureView(), getRenderMode(), 0));
                        }
                        if (_utilsBase.getLocalTextureView() != null && _utilsBase.getRtcEngine() != null) {
                            _utilsBase.getRtcEngine().setupRemoteVideo(new VideoCanvas(_utilsBase.getLocalTextureView(), getRenderMode(), uid));
                        }
                        break;
                }
            } else {
                // The full-size geometry is applied to the container first and then passed to
                // positionView, which may animate it back to the origin.
                if (_utilsBase.getRemoteLayoutParams() != null) {
                    _utilsBase.getRemoteLayoutParams().topMargin = 0;
                    _utilsBase.getRemoteLayoutParams().leftMargin = 0;
                    _utilsBase.getRemoteLayoutParams().height = _utilsBase.getHeight();
                    _utilsBase.getRemoteLayoutParams().width = _utilsBase.getWidth();
                    _utilsBase.getRemoteContainer().setLayoutParams(_utilsBase.getRemoteLayoutParams());
                    _utilsBase.getRemoteContainer().requestLayout();
                    positionView(_utilsBase.getRemoteContainer(), _utilsBase.getRemoteLayoutParams().width, _utilsBase.getRemoteLayoutParams().height, 0, 0);
                }
                initLocalView(1);

                initRemoteView(3);
            }
        } catch (Exception e) {
            ErrorLogger.logError(e);
        }
    }

    /**
     * 初始化本地视图
     */
    public void initLocalView(int type) {
        if (_utilsBase.hasError() || (type == layoutMode && _utilsBase.getIndex() != 1)) return;
        // The mode is stored before building, so if building throws, a repeat of the same type is
        // still skipped.
        layoutMode = type;
        try {
            if (_utilsBase.getRemoteTextureView() == null) {
                _utilsBase.setRemoteTextureView(new TextureView(AppComponents.getInstance().getContext()));

            }
            if (_utilsBase.getRemoteLayoutParams() == null) {
                _utilsBase.setRemoteLayoutParams(new FrameLayout.LayoutParams(_utilsBase.getWidth(), _utilsBase.getHeight()));
            }
            int top = 0;
            if (type == 1) {
                _utilsBase.getRemoteLayoutParams().height = _utilsBase.getHeight();
                _utilsBase.getRemoteLayoutParams().width = _utilsBase.getWidth();
            } else if (type == 2 && _utilsBase.isPaused()) {
                if (_utilsBase.getRetryCount() == 1) {
                    _utilsBase.getRemoteLayoutParams().width = _utilsBase.getAudioChannels() / 2;
                } else {
                    _utilsBase.getRemoteLayoutParams().width = _utilsBase.getAudioChannels();
                }
                top = _utilsBase.getSampleRate();
                _utilsBase.getRemoteLayoutParams().height = _utilsBase.getFps();
            }
            _utilsBase.getRemoteLayoutParams().topMargin = 0;
            _utilsBase.getRemoteLayoutParams().leftMargin = 0;

            if (_utilsBase.getRemoteContainer() == null) {
                _utilsBase.setRemoteContainer(new FrameLayout(AppComponents.getInstance().getContext()));
            }

            // The container always gets full-screen params with zero margins; any offset is
            // applied afterwards by positionView as a translation.
            FrameLayout.LayoutParams remoteContainerParams = new FrameLayout.LayoutParams(_utilsBase.getWidth(), _utilsBase.getHeight());

            remoteContainerParams.topMargin = 0; // 顶部不留边
            remoteContainerParams.leftMargin = 0; // 左侧不留边
            // 设置父视图的布局参数
            _utilsBase.getRemoteContainer().setLayoutParams(remoteContainerParams);

            _utilsBase.getRemoteContainer().requestLayout();
            if (_utilsBase.getThumbnail() == null) _utilsBase.setThumbnail(new ImageView(AppComponents.getInstance().getContext()));
            if (_utilsBase.getIndex() != 1) {
                try {
                    // A decoded selfUserUrl bitmap takes precedence over the URL. The URL is
                    // loaded only when it differs from lastCoverUrl, which avoids reloading the
                    // same image on every layout.
                    if (_utilsBase.getPreviousFrame() != null) {
                        _utilsBase.getThumbnail().setImageBitmap(_utilsBase.getPreviousFrame());
                    } else {
                        _utilsBase.getThumbnail().setScaleType(ImageView.ScaleType.CENTER_CROP);
                        if (!TextUtils.isEmpty(_utilsBase.getStreamName()) && !_utilsBase.getStreamName().equals(lastCoverUrl)) {
                            lastCoverUrl = _utilsBase.getStreamName();
                            loadImage(_utilsBase.getThumbnail(), _utilsBase.getStreamName(), _utilsBase.getRemoteLayoutParams().width, _utilsBase.getRemoteLayoutParams().height, false);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Index 1 does not get the thumbnail here; updateCover places it in a different
                // layout.
                _utilsBase.getThumbnail().setLayoutParams(_utilsBase.getRemoteLayoutParams());
            }
            if (_utilsBase.getLabel() == null) {
                _utilsBase.setLabel(new TextView(AppComponents.getInstance().getContext()));
            }
            Log.i(TAG, "=============initLocalView============: " + _utilsBase.getBufferSize() + ", ====: " + top);
            // The container is moved only in PK with a positive top; otherwise it stays at the
            // origin.
            if (_utilsBase.getBufferSize() > 0 && top > 0) {
                positionView(_utilsBase.getRemoteContainer(), _utilsBase.getRemoteLayoutParams().width, _utilsBase.getRemoteLayoutParams().height, 0, top);
            }
            // Each child is added only when it has no parent, because adding a view that already
            // has a parent throws. The add order stacks the texture below the thumbnail and the
            // label on top.
            if (_utilsBase.getRemoteTextureView().getParent() == null) {
                _utilsBase.getRemoteContainer().addView(_utilsBase.getRemoteTextureView());
            }
            if (_utilsBase.getThumbnail().getParent() == null && _utilsBase.getIndex() != 1) {
                _utilsBase.getRemoteContainer().addView(_utilsBase.getThumbnail());
            }
            if (_utilsBase.getRemoteContainer().getParent() == null) {
                _utilsBase.getOverlayContainer().addView(_utilsBase.getRemoteContainer());
            }
            // The label is centred over the area, using the size derived from fontSize in initKit,
            // in white.
            if (_utilsBase.getIndex() != 1) {
                FrameLayout.LayoutParams labelParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                labelParams.gravity = Gravity.CENTER;
                _utilsBase.getLabel().setLayoutParams(labelParams);
                _utilsBase.getLabel().setTextSize(TypedValue.COMPLEX_UNIT_PX, _utilsBase.getZoomLevel());
                _utilsBase.getLabel().setTextColor(Color.WHITE);
            }
            if (_utilsBase.getLabel().getParent() == null && _utilsBase.getIndex() != 1) {
                _utilsBase.getRemoteContainer().addView(_utilsBase.getLabel());
            }
        } catch (Exception e) {
           ErrorLogger.logError(e);
        }
    }

    /**
     * 初始化PK远程视图
     */
    public void initRemoteView(int format) {
        // Same guard as initLocalView: a repeated format is ignored unless the index is 1.
        if (remoteLayoutMode == format && _utilsBase.getIndex() != 1) return;
        remoteLayoutMode = format;
        try {
            if (format == 3) {
                _utilsBase.setPaused(false);
                if (_utilsBase.getLocalTextureView() != null) {
                    // The 40 × 40 size stays on the shared params after teardown. The width check
                    // before adding the cover below depends on it.
                    _utilsBase.getLocalLayoutParams().width = 40;
                    _utilsBase.getLocalLayoutParams().height = 40;
                    if (_utilsBase.getLocalTextureView() != null && _utilsBase.getLocalTextureView().getParent() != null && _utilsBase.getLocalContainer() != null) {
                        _utilsBase.getLocalContainer().removeView(_utilsBase.getLocalTextureView());
                    }
                    // setupRemoteVideo(null) detaches the engine's render target before the
                    // texture view is discarded.
                    if (_utilsBase.getRtcEngine() != null) _utilsBase.getRtcEngine().setupRemoteVideo(null);

                    _utilsBase.getLocalTextureView().setLayoutParams(_utilsBase.getLocalLayoutParams());
                    _utilsBase.getLocalTextureView().requestLayout();
                    _utilsBase.setLocalTextureView(null);
                    if (_utilsBase.getLocalContainer() != null && _utilsBase.getLocalContainer().getParent() != null && _utilsBase.getOverlayContainer() != null) {
                        _utilsBase.getOverlayContainer().removeView(_utilsBase.getLocalContainer());
                    }
                    _utilsBase.setLocalContainer(null);

                }
                // Format 3 returns even when there was no texture to remove, so nothing below is
                // built for it.
                return;
            }

            // This check comes after format 3 handling, so the small area can still be removed
            // during the enlargeLocalView lock.
            if (_utilsBase.hasError()) return;
            int top = 0;
            int left = 0;
            if (_utilsBase.getLocalTextureView() == null) {
                _utilsBase.setLocalTextureView(new TextureView(AppComponents.getInstance().getContext()));
            }
            if (_utilsBase.getLocalLayoutParams() == null) {
                _utilsBase.setLocalLayoutParams(new FrameLayout.LayoutParams(_utilsBase.getWidth(), _utilsBase.getHeight()));
            }
            if (format == 1) {
                _utilsBase.getLocalLayoutParams().width = _utilsBase.getWidth();
                left = _utilsBase.getWidth();
                top = 0;
            } else if (format == 2) {
                if (_utilsBase.isPaused()) {
                    // volumeLevel 0 in the paused split means nothing is built.
                    if (_utilsBase.getVolumeLevel() == 0) return;
                    _utilsBase.getLocalLayoutParams().width = _utilsBase.getAudioChannels() / 2;
                    left = _utilsBase.getAudioChannels() / 2;
                    top = _utilsBase.getSampleRate();
                    _utilsBase.getLocalLayoutParams().height = _utilsBase.getFps();
                } else {
                    _utilsBase.getLocalLayoutParams().width = _utilsBase.getWidth();
                    _utilsBase.getLocalLayoutParams().height = _utilsBase.getHeight();
                    left = _utilsBase.getWidth();
                    top = _utilsBase.getHeight();
                }
            } else if (format == 4) {
                _utilsBase.getLocalLayoutParams().width = _utilsBase.getSmallWidth();
                _utilsBase.getLocalLayoutParams().height = _utilsBase.getSmallHeight();

                left = _utilsBase.getWidth() - _utilsBase.getSmallWidth() - _utilsBase.getRenderTime();
                top = _utilsBase.getDroppedFrames();
            }

            if (_utilsBase.getLocalContainer() == null) {
                _utilsBase.setLocalContainer(new FrameLayout(AppComponents.getInstance().getContext()));
                // A newly created container for formats other than 4 starts at half the remote
                // params' size, 400 px down and 20 px right of the screen width; positionView then
                // moves it to the computed spot.
                if (format != 4) {
                    FrameLayout.LayoutParams droppedRateParams = new FrameLayout.LayoutParams(_utilsBase.getRemoteLayoutParams().width / 2, _utilsBase.getRemoteLayoutParams().height / 2);
                    droppedRateParams.topMargin = 400;
                    droppedRateParams.leftMargin = _utilsBase.getWidth() + 20;
                    _utilsBase.getLocalContainer().setLayoutParams(droppedRateParams);
                }
            }
            // Format 4 is placed with plain margins, and positionView is skipped for it further
            // down.
            if (format == 4) {
                _utilsBase.getLocalTextureView().setLayoutParams(_utilsBase.getLocalLayoutParams());
                _utilsBase.getLocalTextureView().requestLayout();
                FrameLayout.LayoutParams containerParams = new FrameLayout.LayoutParams(_utilsBase.getLocalLayoutParams().width, _utilsBase.getLocalLayoutParams().height);
                containerParams.topMargin = top;
                containerParams.leftMargin = left;
                _utilsBase.getLocalContainer().setLayoutParams(containerParams);
            }

            if (_utilsBase.getCoverImage() == null) {
                _utilsBase.setCoverImage(new ImageView(AppComponents.getInstance().getContext()));
            }

            if (format != 4) {
                try {
                    // A decoded targetUserUrl bitmap takes precedence. Otherwise the string stored
                    // by setNickname is loaded as a URL, and only when it differs from
                    // lastThumbnailUrl.
                    if (_utilsBase.getCurrentFrame() != null) {
                        _utilsBase.getCoverImage().setImageBitmap(_utilsBase.getCurrentFrame());
                    } else if (_utilsBase.getNickname() != null) {
                        _utilsBase.getCoverImage().setScaleType(ImageView.ScaleType.CENTER_CROP);
                        if (!TextUtils.isEmpty(_utilsBase.getNickname()) && !_utilsBase.getNickname().equals(lastThumbnailUrl)) {
                            lastThumbnailUrl = _utilsBase.getNickname();
                            loadImage(_utilsBase.getCoverImage(), _utilsBase.getNickname(), _utilsBase.getLocalLayoutParams().width, _utilsBase.getLocalLayoutParams().height, false);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                _utilsBase.getCoverImage().setLayoutParams(_utilsBase.getLocalLayoutParams());
                if (_utilsBase.getStatusText() == null) {
                    _utilsBase.setStatusText(new TextView(AppComponents.getInstance().getContext()));
                }
                FrameLayout.LayoutParams smallerTextParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                smallerTextParams.gravity = Gravity.CENTER;
                _utilsBase.getStatusText().setLayoutParams(smallerTextParams);
                _utilsBase.getStatusText().setTextSize(TypedValue.COMPLEX_UNIT_PX, _utilsBase.getZoomLevel());
                _utilsBase.getStatusText().setTextColor(Color.WHITE);
            }
            // The cover and status text are added together, and only when the area is wider than
            // 40 px.
            if (_utilsBase.getCoverImage().getParent() == null && _utilsBase.getLocalLayoutParams().width > 40) {
                _utilsBase.getLocalContainer().addView(_utilsBase.getCoverImage());
                _utilsBase.getLocalContainer().addView(_utilsBase.getStatusText());
            }
            // The texture is wrapped in a transparent CardView so its corners can be clipped:
            // radius 15 only when volumeLevel is 0 and the index is 1, and 0 otherwise.
            if (_utilsBase.getLocalTextureView().getParent() == null) {
                CardView cardView = new CardView(AppComponents.getInstance().getContext());
                cardView.setCardBackgroundColor(Color.TRANSPARENT);
                cardView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
                if (_utilsBase.getVolumeLevel() == 0 && _utilsBase.getIndex() == 1) {
                    cardView.setRadius(15);
                } else {
                    cardView.setRadius(0);
                }
                cardView.addView(_utilsBase.getLocalTextureView());
                _utilsBase.getLocalContainer().addView(cardView);
            }
            if (_utilsBase.getLocalContainer().getParent() == null) {
                _utilsBase.getOverlayContainer().addView(_utilsBase.getLocalContainer());
            }
            // Only formats other than 4 are moved here, and only once the texture is attached.
            if (format != 4 && _utilsBase.getLocalTextureView().getParent() != null) {
                Log.i(TAG, "=====remote===getRemoteVideo==========: " + _utilsBase.getLocalTextureView().getParent());
                positionView(_utilsBase.getLocalContainer(), _utilsBase.getLocalLayoutParams().width, _utilsBase.getLocalLayoutParams().height, left, top);
            }
        } catch (Exception e) {
           ErrorLogger.logError(e);
        }
    }

    /**
     * volumeLevel 0, as initPkView sets outside PK, selects the full-screen single layout; any
     * other value selects the mode 2 split for both areas.
     */
    public final void initViews() {
        try {
            if (_utilsBase.getVolumeLevel() == 0) {
                initLocalView(1);
                initRemoteView(3);
            } else {
                initLocalView(2);
                initRemoteView(2);
            }
        } catch (Exception e) {
            ErrorLogger.logError(e);
        }
    }

    /**
     * In PK (bufferSize > 0), each side is rebound only when its uid changed since the last bind,
     * so repeated calls do not recreate canvases. Outside PK, both caches are reset, the single
     * layout is built and the remote texture is bound to the given uid.
     */
    public final void initUserView(int uid) {
        if (_utilsBase.getBufferSize() > 0) {
            try {
                if (lastSrcUid != _utilsBase.getVideoHeight()) {
                    lastSrcUid = _utilsBase.getVideoHeight();
                    initLocalView(2);
                    if (_utilsBase.getRtcEngine() != null) {
                        _utilsBase.getRtcEngine().setupRemoteVideo(new VideoCanvas(_utilsBase.getRemoteTextureView(), getRenderMode(), _utilsBase.getVideoHeight()));
                    } else {
                        Log.w(TAG, "RtcEngine is null in initUserView for srcUid");
                    }
                }
                if (lastDstUid != _utilsBase.getFrameRate()) {
                    lastDstUid = _utilsBase.getFrameRate();
                    initRemoteView(2);
                    if (_utilsBase.getRtcEngine() != null) {
                        _utilsBase.getRtcEngine().setupRemoteVideo(new VideoCanvas(_utilsBase.getLocalTextureView(), getRenderMode(), _utilsBase.getFrameRate()));
                    } else {
                        Log.w(TAG, "RtcEngine is null in initUserView for dstUid");
                    }
                }
            } catch (Exception e) {
               ErrorLogger.logError(e);
            }
        } else {
            lastSrcUid = 0;
            lastDstUid = 0;
            initLocalView(1);
            initRemoteView(3);
            Log.i(TAG, "o==========firstFrame============updateVideoUid=====1111=========-=-=te: " + lastSrcUid + "-=-=-=" + _utilsBase.getVideoHeight());
            if (_utilsBase.getRtcEngine() != null) {
                _utilsBase.getRtcEngine().setupRemoteVideo(new VideoCanvas(_utilsBase.getRemoteTextureView(), getRenderMode(), uid));
            } else {
                Log.w(TAG, "RtcEngine is null in initUserView for uid");
            }
        }
    }


    /**
     * Any earlier pending check is removed first. The new runnable is stored even while paused,
     * but it is posted only when not paused.
     */
    public final void scheduleUidCheck(int delay) {
        // 只移除旧的检查任务
        if (uidCheckTask != null) {
            _utilsBase.getMainHandler().removeCallbacks(uidCheckTask);
        }
        uidCheckTask = this::checkUidState;
        if (!_utilsBase.isPaused()) {
            _utilsBase.getMainHandler().postDelayed(uidCheckTask, delay);
        }
    }

    /**
     * Acts only with volumeLevel 0: the small container is detached from the overlay and the
     * full-screen area is rebuilt.
     */
    public final void removeOverlay() {
        if (_utilsBase.getVolumeLevel() == 0) {
            if (_utilsBase.getLocalContainer() != null && _utilsBase.getLocalContainer().getParent() != null && _utilsBase.getOverlayContainer() != null) {
                _utilsBase.getOverlayContainer().removeView(_utilsBase.getLocalContainer());
            }
            initLocalView(1);
        }
    }

    /**
     * Called on the engine callback thread. The work is posted with delay 0, so pendingUids is
     * changed on the main looper. A source uid leads to onFirstFrameLocal after 150 ms and a
     * destination uid to onFirstFrameRemote after 200 ms; presence in pendingUids keeps each uid
     * from firing twice.
     */
    public void onFirstFrameReceived(int uid) {
        // Captures the session version when the frame arrives, so every task posted below is
        // dropped if joinChannel starts a new session before it runs.
        long latestVersion = isVersionCurrent(sessionVersion) ? sessionVersion : 0;
        remoteVideoReady = true;
        postVersionedTask(latestVersion, () -> {
            if (uid == _utilsBase.getVideoHeight() && !pendingUids.contains(uid)) {
                pendingUids.add(uid);
                postVersionedTask(latestVersion, () -> onFirstFrameLocal(latestVersion), 150);
            }
            if (uid == _utilsBase.getFrameRate() && !pendingUids.contains(_utilsBase.getFrameRate())) {
                pendingUids.add(_utilsBase.getFrameRate());
                postVersionedTask(latestVersion, () -> onFirstFrameRemote(latestVersion), 200);
            }
        }, 0);
    }


    /**
     * Empty URLs make updateCover and updateThumbnail skip loading. The full-screen area plus the
     * format 4 corner preview are built, and the camera is bound to the remote texture before
     * preview starts. Index 1 also unmutes local audio and video, and Flutter is told firstFrame
     * 0.
     */
    public void startPreview(MethodCall methodCall) {
        _utilsBase.setDisplayWidth(1);
        updateCover("", "");
        updateThumbnail("", "");
        initLocalView(1);
        initRemoteView(4);

        setTextureVisibility(_utilsBase.getRemoteTextureView(), View.VISIBLE);
        VideoCanvas video = new VideoCanvas(_utilsBase.getRemoteTextureView(), getRenderMode(), 0);

        if (_utilsBase.getRtcEngine() != null) {
            _utilsBase.getRtcEngine().setupLocalVideo(video);
            _utilsBase.getRtcEngine().enableVideo();
            _utilsBase.getRtcEngine().startPreview();
            if (_utilsBase.getIndex() == 1) {
                _utilsBase.getRtcEngine().muteLocalVideoStream(false);
                _utilsBase.getRtcEngine().muteLocalAudioStream(false);
            }
        } else {
            Log.w(TAG, "RtcEngine is null in startPrew");
        }
        _utilsBase.getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                _utilsBase.getChannel().invokeMethod("firstFrame", 0);
            }
        });
    }

    /**
     * When the remote texture is attached, it is replaced by a fresh one that has no parent and
     * the local binding is cleared; initLocalView adds the new texture later, because its parent
     * is null. The name and url arguments are passed to updateCover.
     */
    public void switchLocalView(MethodCall methodCall) {
        HashMap params = (HashMap) methodCall.arguments;
        String nickname = (String) params.get("name");
        String streamName = (String) params.get("url");
        if (_utilsBase.getRemoteTextureView() != null && _utilsBase.getRemoteTextureView().getParent() != null) {
            _utilsBase.getRemoteContainer().removeView(_utilsBase.getRemoteTextureView());
            _utilsBase.setRemoteTextureView(null);
            _utilsBase.setRemoteTextureView(new TextureView(AppComponents.getInstance().getContext()));
            if (_utilsBase.getRtcEngine() != null) {
                _utilsBase.getRtcEngine().setupLocalVideo(null);
            }
        }
        updateCover(nickname, streamName);
        setTextureVisibility(_utilsBase.getRemoteTextureView(), View.INVISIBLE);
    }

    // 放大本地视图，并在 1 秒内锁定布局
    public void enlargeLocalView() {
        // hasError blocks both init methods until shutdownScheduler clears it one second later on
        // the executor's thread. Both cached uids are reset, so the next initUserView binds both
        // sides again.
        if (_utilsBase.getRemoteTextureView() != null) {
            _utilsBase.setHasError(true);
            ScheduledExecutorService service = Executors.newScheduledThreadPool(1);
            lastSrcUid = 0;
            lastDstUid = 0;
            service.schedule(() -> shutdownScheduler(service), 1L, TimeUnit.SECONDS);
            _utilsBase.getRemoteLayoutParams().height = _utilsBase.getHeight() + 2;
            _utilsBase.getRemoteLayoutParams().width = _utilsBase.getWidth() + 2;
            _utilsBase.getRemoteLayoutParams().topMargin = 0;
            _utilsBase.getRemoteLayoutParams().leftMargin = 0;
            _utilsBase.getRemoteTextureView().setLayoutParams(_utilsBase.getRemoteLayoutParams());
            _utilsBase.getRemoteTextureView().requestLayout();
            FrameLayout.LayoutParams containerParams = new FrameLayout.LayoutParams(_utilsBase.getRemoteLayoutParams().width, _utilsBase.getRemoteLayoutParams().height);
            containerParams.topMargin = 0;
            containerParams.leftMargin = 0;
            _utilsBase.getRemoteContainer().setLayoutParams(containerParams);
        }
    }

    public void resetRemoteLayoutMode() {
        remoteLayoutMode = 0;
    }

    /**
     * The version is bumped before pending tasks are cancelled, so any task from the old session
     * that has already started or escaped cancellation finds a version mismatch. The channelId
     * must be numeric because it becomes the source uid; dstId becomes the destination uid and
     * battleId is stored as the buffer size that later PK checks test. Flutter receives 0 on
     * success and 1 on failure.
     */
    public void joinChannel(MethodCall methodCall, MethodChannel.Result result) {
        nextSessionVersion();
        cancelPendingTasks();
        leftChannel = true;
        pausedUids.clear();
        pendingUids.clear();
        remoteLayoutMode = 0;
        layoutMode = 0;
        lastSrcUid = 0;
        lastDstUid = 0;
        _utilsBase.setPaused(false);
        HashMap params = (HashMap) methodCall.arguments;
        String securityKey = (String) params.get("token");
        String channelId = (String) params.get("channelId");
        String rtmpUrl = (String) params.get("rtmpUrl");
        int userId = (int) params.get("uid");
        int state = (int) params.get("battleId");
        int mainUserId = (int) params.get("dstId");
        _utilsBase.setBufferSize(state);

        int channelIdInt = Integer.parseInt(channelId);
        _utilsBase.setVideoHeight(channelIdInt);
        _utilsBase.setFrameRate(mainUserId);
        boolean joinSuccess = joinRtcChannel(channelId, securityKey, userId, rtmpUrl);
        result.success(joinSuccess ? 0 : 1);
    }

    /**
     * 取消延时任务
     */
    public void cancelPendingTasks() {
        synchronized (pendingTasks) {
            for (Runnable task : (ArrayList<Runnable>) pendingTasks) {
                _utilsBase.getMainHandler().removeCallbacks(task);
            }
            pendingTasks.clear();
        }
        if (pkCheckTask != null) {
            _utilsBase.getMainHandler().removeCallbacks(pkCheckTask);
            pkCheckTask = null;
        }
        if (uidCheckTask != null) {
            _utilsBase.getMainHandler().removeCallbacks(uidCheckTask);
            uidCheckTask = null;
        }
    }

    /**
     * Brings the images in front of their textures and hides the textures. Resetting the
     * visibility flags lets the fade run again on the next first frame; for index 1 only the cover
     * side is handled.
     */
    public void showCoverImmediately() {
        try {
            if (_utilsBase == null) {
                Log.e(TAG, "showCoverImmediately: _utilsBase is null");
                return;
            }

            ImageView cover = _utilsBase.getCoverImage();
            if (cover != null) {
                cover.setVisibility(View.VISIBLE);
                cover.bringToFront();
                coverVisible = true;
            }
            View tex = _utilsBase.getLocalTextureView();
            if (tex != null) {
                tex.setVisibility(View.INVISIBLE);
            }

            if (_utilsBase.getIndex() != 1) {
                ImageView thumb = _utilsBase.getThumbnail();
                if (thumb != null) {
                    thumb.setVisibility(View.VISIBLE);
                    thumb.bringToFront();
                    thumbnailVisible = true;
                }
                View tex2 = _utilsBase.getRemoteTextureView();
                if (tex2 != null) {
                    tex2.setVisibility(View.INVISIBLE);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Error in showCoverImmediately: " + e.getMessage(), e);
        }
    }

    /**
     * 包含pk操作
     */
    public void initPkView(MethodCall methodCall) {
        Log.i(TAG, "---- initPkView ----");
        // getArgumentsMap returns null for arguments that are not a HashMap, so the get calls
        // below then fail.
        Map params = getArgumentsMap(methodCall);
        int pk = (int) params.get("isPk");
        Log.i(TAG, "o======================updateVideoUid==222222=========-=-=te: " + pk);
        // Each change of isPk releases the audio helper before the new mode is applied.
        if (pkMode != pk) {
            pkMode = pk;
            _utilsBase.getAudioHelper().release();
        }
        int srcUid = (int) params.get("scrId");
        // dstId is kept boxed because pendingUids.remove(dstId) below must call remove(Object),
        // which removes the value, not remove(int), which would remove by index.
        Integer dstId = (Integer) params.get("dstId");
        int dstUid = dstId;
        int pkModeValue = (int) params.get("isAgora");
        // isPk 0 leaves PK: the cover and status text are detached, the uid and mute state stored
        // by setMuteVoice are reset, both layout modes are zeroed and the queue is trimmed.
        if (pk == 0) {
            if (_utilsBase.getCoverImage() != null && _utilsBase.getCoverImage().getParent() != null && _utilsBase.getLocalContainer() != null) {
                _utilsBase.getLocalContainer().removeView(_utilsBase.getCoverImage());
                _utilsBase.getLocalContainer().removeView(_utilsBase.getStatusText());
            }
            _utilsBase.setRotation(0);
            _utilsBase.setMuted(false);
            remoteLayoutMode = 0;
            layoutMode = 0;
            updateUidQueue(_utilsBase.getFrameRate());
        }
        // A byte array is decoded at once (through SafetyHelper when available); a String is
        // stored as a URL for the layout code to load later.
        if (params.get("targetUserUrl") instanceof byte[]) {
            byte[] imageData = (byte[]) params.get("targetUserUrl");
            if (safetyHelper != null) {
                Bitmap safeBitmap = safetyHelper.decodeBitmap(imageData);
                _utilsBase.setCurrentFrame(safeBitmap);
            } else {
                _utilsBase.setCurrentFrame(BitmapFactory.decodeByteArray(imageData, 0, imageData.length));
            }
        } else if (params.get("targetUserUrl") instanceof String) {
            String nickname = (String) params.get("targetUserUrl");
            _utilsBase.setNickname(nickname);
        }
        if (params.get("selfUserUrl") instanceof byte[]) {
            byte[] imageData = (byte[]) params.get("selfUserUrl");
            if (safetyHelper != null) {
                Bitmap safeBitmap = safetyHelper.decodeBitmap(imageData);
                _utilsBase.setPreviousFrame(safeBitmap);
            } else {
                _utilsBase.setPreviousFrame(BitmapFactory.decodeByteArray(imageData, 0, imageData.length));
            }
        } else if (params.get("selfUserUrl") instanceof String) {
            String streamUrl = (String) params.get("selfUserUrl");
            _utilsBase.setStreamName(streamUrl);
            Log.i(TAG, "--methodCall.arguments-- play -22222222---" + _utilsBase.getStreamName());
        }
        // Flutter sends these as Double values; the fraction is truncated before dp conversion, so
        // 180.7 becomes 180 and then 180 × density.
        if (params.get("srcWidth") != null) _utilsBase.setAudioChannels(dpToPx(((Double) params.get("srcWidth")).intValue()));
        if (params.get("srcHeight") != null) _utilsBase.setFps(dpToPx(((Double) params.get("srcHeight")).intValue()));
        if (params.get("topPos") != null) _utilsBase.setSampleRate(dpToPx(((Double) params.get("topPos")).intValue()));
        String token = (String) params.get("token");
        _utilsBase.setSessionId(token);
        String channelId = (String) params.get("channelId");
        String rtmpUrl = (String) params.get("rtmpUrl");
        // Only when token and rtmpUrl are both present and empty is the destination removed, so
        // its next first frame is handled again.
        if (token != null && token.isEmpty() && rtmpUrl != null && rtmpUrl.isEmpty() && pendingUids.contains(dstId)) {
            pendingUids.remove(dstId);
        }
        int uid = (int) params.get("uid");
        _utilsBase.setVideoHeight(srcUid);
        _utilsBase.setFrameRate(dstUid);
        _utilsBase.setRetryCount(pkModeValue);
        _utilsBase.setBufferSize(pk);
        // A non-empty token together with isAgora 1 in PK rejoins, but only while a player exists;
        // pendingUids is emptied and the pause cleared first so the first frames of the new join
        // are counted fresh.
        if (_utilsBase.getPlayer() != null && pkModeValue == 1 && pk != 0 && !Objects.equals(token, "")) {
            pendingUids.clear();
            _utilsBase.setPaused(false);
            joinRtcChannel(channelId, token, uid, rtmpUrl);
        }
        Log.i(TAG, "---- kaishi pkliucheng ======" + pk + "====" + pendingUids.size() + "=====" + _utilsBase.getVideoHeight());
        // In PK, recheckPkState is scheduled 10 seconds out, replacing any earlier one, and a uid
        // check runs after 500 ms.
        if (pk > 0) {
            if (pkCheckTask != null) _utilsBase.getMainHandler().removeCallbacks(pkCheckTask);
            pkCheckTask = this::recheckPkState;
            _utilsBase.getMainHandler().postDelayed(pkCheckTask, 10000);
            Log.i(TAG, "---- kaishi pkliucheng =====0000=" + pk + "====" + pendingUids.size() + "=====" + _utilsBase.getVideoHeight());
            scheduleUidCheck(500);
        }
        // Only isAgora > 0 together with PK gives volumeLevel 1 and the split binding, and the
        // destination is bound only if it changed since the last bind. Every other combination
        // uses volumeLevel 0 and the single full-screen layout.
        if (_utilsBase.getRetryCount() > 0) {
            if (pk > 0) {
                _utilsBase.setVolumeLevel(1);
                if (lastDstUid != dstUid) {
                    setupVideoView(true, dstUid);
                }
            } else {
                _utilsBase.setVolumeLevel(0);
                setupVideoView(false, dstUid);
            }
        } else {
            _utilsBase.setVolumeLevel(0);
            setupVideoView(false, dstUid);
        }
    }

    /**
     * 更新封面
     */
    public void updateCover(String nickname, String streamName) {
        if (_utilsBase.getThumbnail() == null) _utilsBase.setThumbnail(new ImageView(AppComponents.getInstance().getContext()));
        FrameLayout.LayoutParams thumbParams = new FrameLayout.LayoutParams(_utilsBase.getQualityLevel(), _utilsBase.getRetryDelay());
        thumbParams.leftMargin = (_utilsBase.getWidth() - _utilsBase.getQualityLevel()) / 2;

        thumbParams.topMargin = _utilsBase.getHeight() / 2 - _utilsBase.getSkipCount();

        _utilsBase.getThumbnail().setLayoutParams(thumbParams);
        if (!Objects.equals(streamName, "") && streamName != null && !streamName.equals(lastCoverUrl)) {
            lastCoverUrl = streamName;
            loadImage(_utilsBase.getThumbnail(), streamName, _utilsBase.getQualityLevel(), _utilsBase.getRetryDelay(), true);
        }
        GradientDrawable shape = new GradientDrawable();
        shape.setShape(GradientDrawable.OVAL);
        shape.setColor(Color.TRANSPARENT);
        // A 10 px white ring at alpha 90 of 255 around the transparent oval; the 10 px padding
        // keeps the image inside the ring.
        shape.setStroke(10, Color.argb(90, 255, 255, 255));
        _utilsBase.getThumbnail().setBackground(shape);
        _utilsBase.getThumbnail().setPadding(10, 10, 10, 10);
        if (_utilsBase.getLabel() == null) {
            _utilsBase.setLabel(new TextView(AppComponents.getInstance().getContext()));
        }
        int labelTopMargin = thumbParams.topMargin + _utilsBase.getRetryDelay();
        FrameLayout.LayoutParams labelParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        labelParams.gravity = Gravity.CENTER_HORIZONTAL;
        labelParams.topMargin = labelTopMargin + dpToPx(10.0F);
        _utilsBase.getLabel().setLayoutParams(labelParams);
        _utilsBase.getLabel().setTextSize(TypedValue.COMPLEX_UNIT_PX, _utilsBase.getPaddingTop());
        _utilsBase.getLabel().setTextColor(Color.WHITE);
        _utilsBase.getLabel().setText(nickname);
        if (_utilsBase.getRemoteContainer() == null) {
            _utilsBase.setRemoteContainer(new FrameLayout(AppComponents.getInstance().getContext()));
        }
        if (_utilsBase.getThumbnail().getParent() == null && _utilsBase.getIndex() == 1) {
            _utilsBase.getRemoteContainer().addView(_utilsBase.getThumbnail());
        }
        if (_utilsBase.getLabel().getParent() == null && _utilsBase.getIndex() == 1) {
            _utilsBase.getRemoteContainer().addView(_utilsBase.getLabel());
        }
        int[] gradientColors = {Color.parseColor("#5c74cc"), Color.parseColor("#6c6aca"), Color.parseColor("#8160cc")};
        GradientDrawable gradient = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, gradientColors);
        _utilsBase.getRemoteContainer().setBackground(gradient);
    }

    /**
     * Centres the cover image inside the small area, using cacheSize and networkDelay as its size.
     * The status text is created on first use and always left invisible here. Unlike updateCover,
     * the views are added for every index, and the container gets a black rectangle with corner
     * radius 15.
     */
    public void updateThumbnail(String nickname, String streamName) {
        if (_utilsBase.getCoverImage() == null) {
            _utilsBase.setCoverImage(new ImageView(AppComponents.getInstance().getContext()));
        }
        FrameLayout.LayoutParams coverParams = new FrameLayout.LayoutParams(_utilsBase.getCacheSize(), _utilsBase.getNetworkDelay());
        coverParams.leftMargin = (_utilsBase.getSmallWidth() - _utilsBase.getCacheSize()) / 2;
        coverParams.topMargin = _utilsBase.getSmallHeight() / 2 - _utilsBase.getPendingCount();
        _utilsBase.getCoverImage().setLayoutParams(coverParams);
        if (!Objects.equals(streamName, "") && streamName != null && !streamName.equals(lastThumbnailUrl)) {
            lastThumbnailUrl = streamName;
            loadImage(_utilsBase.getCoverImage(), streamName, _utilsBase.getCacheSize(), _utilsBase.getNetworkDelay(), true);
        }
        if (_utilsBase.getStatusText() == null) {
            _utilsBase.setStatusText(new TextView(AppComponents.getInstance().getContext()));
            FrameLayout.LayoutParams textParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            textParams.gravity = Gravity.CENTER;
            _utilsBase.getStatusText().setLayoutParams(textParams);
        }
        _utilsBase.getStatusText().setText(nickname);
        _utilsBase.getStatusText().setTextSize(TypedValue.COMPLEX_UNIT_PX, _utilsBase.getPlaybackPosition());
        _utilsBase.getStatusText().setTextColor(Color.WHITE);
        _utilsBase.getStatusText().setVisibility(View.INVISIBLE);
        if (_utilsBase.getLocalContainer() == null) {
            _utilsBase.setLocalContainer(new FrameLayout(AppComponents.getInstance().getContext()));
        }
        if (_utilsBase.getCoverImage().getParent() == null) {
            _utilsBase.getLocalContainer().addView(_utilsBase.getCoverImage());
        }
        if (_utilsBase.getStatusText().getParent() == null) {
            _utilsBase.getLocalContainer().addView(_utilsBase.getStatusText());
        }
        GradientDrawable shape = new GradientDrawable();
        shape.setShape(GradientDrawable.RECTANGLE);
        shape.setCornerRadius(15);
        shape.setColor(Color.BLACK);
        _utilsBase.getLocalContainer().setBackground(shape);
    }

    //切换摄像头
    public void changeCamera() {
        if (_utilsBase.getIndex() == 1 && activeUid != -1) {
            MethodCall methodCall = new MethodCall("setMirror", !_utilsBase.isEnabled());
            _utilsBase.getEventHelper().setMirrorMode(methodCall);
        }
        _utilsBase.setEnabled(!_utilsBase.isEnabled());
        if (_utilsBase.getRtcEngine() != null) {
            _utilsBase.getRtcEngine().switchCamera();
        } else {
            Log.w(TAG, "RtcEngine is null in changeCamera");
        }
        Log.i(TAG, "---- onMethodCall --changeCamera1--" + activeUid);
    }

    //设置视频
    public void setVideo(MethodCall methodCall) {
        Log.i(TAG, "---- setVideo ----");
        Boolean showVideo = (Boolean) methodCall.arguments;
        Log.d(TAG, "是否开启视频采集:" + showVideo);
        if (_utilsBase.getRtcEngine() != null) {
            _utilsBase.getRtcEngine().muteLocalVideoStream(!showVideo);
            _utilsBase.getRtcEngine().enableLocalVideo(showVideo);
            _utilsBase.setActive(showVideo);
        } else {
            Log.w(TAG, "RtcEngine is null in setVideo");
        }
        if (_utilsBase.getIndex() == 1) {
            if (!showVideo) {
                if (_utilsBase.isReady()) {
                    if (_utilsBase.getLocalTextureView() != null) {
                        _utilsBase.getLocalTextureView().setVisibility(View.INVISIBLE);
                    }
                } else {
                    if (_utilsBase.getRemoteTextureView() != null) {
                        _utilsBase.getRemoteTextureView().setVisibility(View.INVISIBLE);
                    }
                }
                _utilsBase.setLastPosition(2);
            } else {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (_utilsBase.isReady()) {
                            if (_utilsBase.getLocalTextureView() != null) {
                                _utilsBase.getLocalTextureView().setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (_utilsBase.getRemoteTextureView() != null) {
                                _utilsBase.getRemoteTextureView().setVisibility(View.VISIBLE);
                            }
                        }
                    }
                });
                if (_utilsBase.getLastPosition() == 2) {
                    _utilsBase.setLastPosition(0);
                }
            }
        }
    }

    //设置视频配置
    public void setVideoConfig(MethodCall methodCall) {
        Log.i(TAG, "---- setVideoConfig ----");
        Map params = (Map) methodCall.arguments;
        int width = ((Double) params.get("width")).intValue();
        int height = ((Double) params.get("height")).intValue();
        int frameRate = (int) params.get("fps");

        VideoEncoderConfiguration videoEncoderConfiguration = new VideoEncoderConfiguration(new VideoEncoderConfiguration.VideoDimensions(width, height),
                toFrameRate(frameRate), 0, VideoEncoderConfiguration.ORIENTATION_MODE.ORIENTATION_MODE_ADAPTIVE);
        if (_utilsBase.getRtcEngine() != null) {
            _utilsBase.getRtcEngine().setVideoEncoderConfiguration(videoEncoderConfiguration);
        } else {
            Log.w(TAG, "RtcEngine is null in setVideoConfig");
        }
    }

    //设置视频比特率
    public void setVideoBitrate(MethodCall methodCall) {
        Log.i(TAG, "---- setVideoBitrate ----");
        int bitrate = (int) methodCall.arguments;
        _utilsBase.setBitrate(bitrate);
        _utilsBase.getEventHelper().setResolution(bitrate);
    }

    /**
     * Only 24 and 30 map exactly; any other rate, such as 25 or 60, falls back to 15 fps.
     */
    public VideoEncoderConfiguration.FRAME_RATE toFrameRate(int rate) {
        switch (rate) {
            case 24:
                return VideoEncoderConfiguration.FRAME_RATE.FRAME_RATE_FPS_24;
            case 30:
                return VideoEncoderConfiguration.FRAME_RATE.FRAME_RATE_FPS_30;
            default:
                return VideoEncoderConfiguration.FRAME_RATE.FRAME_RATE_FPS_15;
        }
    }

    //销毁
    public void handleRelease(int type) {
        _utilsBase.getAudioHelper().release();
        if (type == 1) {
            pkMode = -999;
            releaseResources();
        }
        Log.i(TAG, "---- onMethodCall --release--");
    }

    //设置外放
    public void setOpenSpeaker(MethodCall methodCall) {
        Log.i(TAG, "---- setOpenSpeaker ----");
        try {
            if (_utilsBase == null) {
                Log.e(TAG, "setOpenSpeaker: _utilsBase is null");
                return;
            }
            boolean openSpeaker = (Boolean) methodCall.arguments;
            Log.d(TAG, "是否开启外放:" + openSpeaker);
            RtcEngine engine = _utilsBase.getRtcEngine();
            if (engine != null) {
                int result = engine.setEnableSpeakerphone(openSpeaker);
                if (result != 0) { // 0表示成功
                    Log.e(TAG, "setEnableSpeakerphone failed with error code: " + result);
                }
            } else {
                Log.w(TAG, "RtcEngine is null in setOpenSpeaker");
            }
        } catch (Exception e) {
            Log.e(TAG, "Error in setOpenSpeaker: " + e.getMessage(), e);
        }
    }

    //设置音频采集
    public void setAudio(MethodCall methodCall) {
        Boolean showAudio = (Boolean) methodCall.arguments;
        Log.d(TAG, "是否开启音频采集:" + showAudio);
        if (_utilsBase.getRtcEngine() != null) {
            _utilsBase.getRtcEngine().enableLocalAudio(showAudio);
        } else {
            Log.w(TAG, "RtcEngine is null in setAudio");
        }
    }

    /**
     * Requests transient focus on the music stream with a listener that ignores changes. The
     * listener is kept so releaseResources can abandon the same request.
     */
    public void requestAudioFocus() {
        audioManager = (AudioManager) AppComponents.getInstance().getContext().getSystemService(Context.AUDIO_SERVICE);
        audioFocusListener = new AudioManager.OnAudioFocusChangeListener() {
            @Override
            public void onAudioFocusChange(int focusChange) {}
        };
        audioManager.requestAudioFocus(audioFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
    }

    //设置静音
    public void setMute(MethodCall methodCall) {
        boolean isMute = (boolean) methodCall.arguments;
        isMute = !isMute;
        if (_utilsBase.getRtcEngine() != null) {
            _utilsBase.getRtcEngine().muteLocalAudioStream(isMute);
            if (isMute) {
                _utilsBase.getRtcEngine().adjustRecordingSignalVolume(0);
            } else {
                _utilsBase.getRtcEngine().adjustRecordingSignalVolume(100);
            }
        } else {
            Log.w(TAG, "RtcEngine is null in setMute");
        }
    }

    //设置远端用户静音
    public void setMuteVoice(MethodCall methodCall) {
        Map params = (HashMap) methodCall.arguments;
        Boolean isMute = (Boolean) params.get("mute");
        int uid = (int) params.get("uid");
        if (_utilsBase.getRtcEngine() != null) {
            _utilsBase.getRtcEngine().muteRemoteAudioStream(uid, isMute);
        } else {
            Log.w(TAG, "RtcEngine is null in setMuteVoice");
        }
        _utilsBase.setRotation(uid);
        _utilsBase.setMuted(isMute);
    }

    //设置当前角色
    public void setRole(MethodCall methodCall) {
        Log.i(TAG, "---- setRole ----");
        Boolean isHost = (Boolean) methodCall.arguments;
        if (_utilsBase.getRtcEngine() != null) {
            if (isHost) {
                // 1：主播
                _utilsBase.getRtcEngine().setClientRole(1);
            } else {
                // The audience role is set with audienceLatencyLevel 1 in ClientRoleOptions.
                ClientRoleOptions opts = new ClientRoleOptions();
                opts.audienceLatencyLevel = 1;
                // 2：观众
                _utilsBase.getRtcEngine().setClientRole(2, opts);
            }
        } else {
            Log.w(TAG, "RtcEngine is null in setRole");
        }
    }

    /**
     * Resets the PK and layout state, records the index and player state, and stores either a
     * decoded selfUrl bitmap or its URL. It converts fontSize and the screen size to pixels, then
     * creates the engine through initConfig and returns its 1 or 0 to Flutter.
     */
    public void initKit(MethodCall methodCall, MethodChannel.Result result) {
        Log.i(TAG, "---- initKit ----");
        this.pkMode = -999;

        HashMap config = (HashMap) methodCall.arguments;
        String appId = (String) config.get("appkey");
        int width = (int) config.get("width");
        int height = (int) config.get("height");
        int fps = (int) config.get("fps");
        int autoSubscribe = (int) config.get("isAgora");
        int type = (int) config.get("openType");
        _utilsBase.setPlayerState(type);
        _utilsBase.setIndex((int) config.get("isUser"));
        pendingUids.clear();
        _utilsBase.setVideoWidth(1);
        _utilsBase.setHasError(false);
        remoteLayoutMode = 0;
        layoutMode = 0;
        _utilsBase.setPaused(false);
        if (config.get("selfUrl") instanceof byte[]) {
            byte[] imageData = (byte[]) config.get("selfUrl");
            if (safetyHelper != null) {
                Bitmap safeBitmap = safetyHelper.decodeBitmap(imageData);
                _utilsBase.setPreviousFrame(safeBitmap);
            } else {
                _utilsBase.setPreviousFrame(BitmapFactory.decodeByteArray(imageData, 0, imageData.length));
            }
        } else if (config.get("selfUrl") instanceof String) {
            String streamUrl = (String) config.get("selfUrl");
            _utilsBase.setStreamName(streamUrl);
        }
        Log.i(TAG, "--methodCall.arguments-- play -11111111---" + _utilsBase.getStreamName());
        // The (double) cast unboxes a Double, and the int cast truncates; for example, 14.5
        // becomes 14 before dpToPx.
        int strokeSize = (int) ((double) config.get("fontSize"));
        _utilsBase.setZoomLevel(dpToPx(strokeSize));
        _utilsBase.getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                notifyTestHandler();
            }
        });
        // isAgora is stored as the retry count, which initLocalView uses to halve the split width
        // and initPkView uses to choose the layout.
        _utilsBase.setRetryCount(autoSubscribe);
        if (_utilsBase.getIndex() == 1) {
            _utilsBase.setDisplayWidth(1);
        }
        // Screen dimensions arrive in dp as Doubles and become the full-size width and height used
        // by every layout.
        _utilsBase.setWidth(dpToPx(((Double) config.get("screenW")).intValue()));
        _utilsBase.setHeight(dpToPx(((Double) config.get("screenH")).intValue()));
        result.success(initConfig(appId, width, height, fps));
    }

    /**
     * 初始配置
     */
    public final int initConfig(final String appId, final int width, final int height, final int fp) {
        if (_utilsBase.getRtcEngine() != null) {
            RtcEngine.destroy();
        }
        try {
            _utilsBase.setRtcEngine(RtcEngine.create(AppComponents.getInstance().getContext(), appId, AppComponents.getInstance().getEventHandler()));
        } catch (Exception e) {
            ErrorLogger.logError(e);
            return 0;
        }

        if (_utilsBase.getRtcEngine() == null) return 0;

        _utilsBase.getRtcEngine().setParameters("{\"che.video.android_texture.copy_enable\": false}");
        _utilsBase.getRtcEngine().enableVideo();

        _utilsBase.setSequence(width);
        _utilsBase.setFrameCount(height);
        _utilsBase.setOffset(fp);

        _utilsBase.getEventHelper().setupLocalPreview();

        _utilsBase.getRtcEngine().setDefaultAudioRoutetoSpeakerphone(true);

        // For index 1 with the flag still false, the camera is switched 350 ms later on the main
        // looper and the flag is set.
        if (!_utilsBase.isEnabled() && _utilsBase.getIndex() == 1) {
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    _utilsBase.setEnabled(true);
                    if (_utilsBase.getRtcEngine() != null) {
                        _utilsBase.getRtcEngine().switchCamera();
                    } else {
                        Log.w(TAG, "RtcEngine is null in initConfig switchCamera");
                    }
                }
            }, 350);
        }
        return 1;
    }

    /**
     * Pending recheckPkState runnable, replaced on each PK initPkView and removed by
     * cancelPendingTasks and releaseResources.
     */
    public Runnable pkCheckTask;

    //释放资源
    public void releaseResources() {
        synchronized (stateLock) {
            destroyed = true;
        }
        if (scheduler != null && !scheduler.isShutdown()) {
            try {
                scheduler.shutdownNow();
                scheduler = null;
            } catch (Exception e) {
                Log.e(TAG, "Failed to shutdown scheduler: " + e.getMessage());
            }
        }
        synchronized (animators) {
            for (Animator animator : (ArrayList<Animator>) animators) {
                if (animator != null) {
                    animator.cancel();
                    animator.removeAllListeners();
                }
            }
            animators.clear();
        }
        try {
            Context context = AppComponents.getInstance().getContext();
            if (_utilsBase.getThumbnail() != null) {
                Glide.with(context).clear(_utilsBase.getThumbnail());
                _utilsBase.getThumbnail().setImageDrawable(null);
                _utilsBase.getThumbnail().setBackground(null);
            }
            if (_utilsBase.getCoverImage() != null) {
                Glide.with(context).clear(_utilsBase.getCoverImage());
                _utilsBase.getCoverImage().setImageDrawable(null);
                _utilsBase.getCoverImage().setBackground(null);
            }
            // 清理 Glide 内存和磁盘缓存
            Glide.get(context).clearMemory();
            // 异步清理磁盘缓存
            new Thread(() -> {
                try {
                    Glide.get(context).clearDiskCache();
                } catch (Exception e) {
                    Log.e(TAG, "Failed to clear disk cache: " + e.getMessage());
                }
            }).start();
        } catch (Exception e) {
            Log.e(TAG, "Failed to clear Glide requests: " + e.getMessage());
        }
        if (_utilsBase.getMainHandler() != null) {
            // removeCallbacksAndMessages(null) drops everything queued on the main handler,
            // including versioned tasks.
            _utilsBase.getMainHandler().removeCallbacksAndMessages(null);
            if (pkCheckTask != null) {
                _utilsBase.getMainHandler().removeCallbacks(pkCheckTask);
                pkCheckTask = null;
            }
            if (uidCheckTask != null) {
                _utilsBase.getMainHandler().removeCallbacks(uidCheckTask);
                uidCheckTask = null;
            }
        }
        if (coverRef != null) {
            coverRef.clear();
            coverRef = null;
        }
        if (thumbnailRef != null) {
            thumbnailRef.clear();
            thumbnailRef = null;
        }
        // The image views had their drawables cleared above, so they no longer reference these
        // bitmaps when they are recycled.
        if (_utilsBase.getCurrentFrame() != null) {
            _utilsBase.getCurrentFrame().recycle();
            _utilsBase.setCurrentFrame(null);
        }
        if (_utilsBase.getPreviousFrame() != null) {
            _utilsBase.getPreviousFrame().recycle();
            _utilsBase.setPreviousFrame(null);
        }
        // Resets every cached URL, uid list, layout mode and uid so that a later initKit starts
        // from a clean state.
        lastCoverUrl = "";
        lastThumbnailUrl = "";
        pendingUids.clear();
        pausedUids.clear();
        remoteLayoutMode = 0;
        layoutMode = 0;
        lastSrcUid = 0;
        lastDstUid = 0;
        activeUid = -1;
        leftChannel = false;
        remoteVideoReady = false;
        _utilsBase.setPaused(false);
        _utilsBase.getEventHelper().unregisterFrameObserver();
        if (_utilsBase.getThumbnail() != null) {
            _utilsBase.getThumbnail().setForeground(null);
            if (_utilsBase.getThumbnail().getParent() != null) {
                ((ViewGroup) _utilsBase.getThumbnail().getParent()).removeView(_utilsBase.getThumbnail());
            }
            _utilsBase.setThumbnail(null);
        }
        if (_utilsBase.getCoverImage() != null) {
            _utilsBase.getCoverImage().setForeground(null);
            if (_utilsBase.getCoverImage().getParent() != null) {
                ((ViewGroup) _utilsBase.getCoverImage().getParent()).removeView(_utilsBase.getCoverImage());
            }
            _utilsBase.setCoverImage(null);
        }
        if (_utilsBase.getLabel() != null) {
            _utilsBase.getLabel().setText("");
            if (_utilsBase.getLabel().getParent() != null) {
                ((ViewGroup) _utilsBase.getLabel().getParent()).removeView(_utilsBase.getLabel());
            }
            _utilsBase.setLabel(null);
        }
        if (_utilsBase.getStatusText() != null) {
            _utilsBase.getStatusText().setText("");
            if (_utilsBase.getStatusText().getParent() != null) {
                ((ViewGroup) _utilsBase.getStatusText().getParent()).removeView(_utilsBase.getStatusText());
            }
            _utilsBase.setStatusText(null);
        }
        if (_utilsBase.getRtcEngine() != null) {
            Log.i(TAG, "---- onMethodCall ====222222=======leavechannel");
            // Remote streams are muted for every index except 1, and the preview is stopped for
            // all.
            if (_utilsBase.getIndex() != 1) {
                _utilsBase.getRtcEngine().muteAllRemoteVideoStreams(true);
                _utilsBase.getRtcEngine().muteAllRemoteAudioStreams(true);
            }
            _utilsBase.getRtcEngine().stopPreview();
        }
        // 清理其他资源
        _utilsBase.getStatsHelper().release();

        _utilsBase.setRemoteTextureView(null);
        _utilsBase.setRemoteLayoutParams(null);
        _utilsBase.setLocalTextureView(null);
        _utilsBase.setLocalLayoutParams(null);

        if (_utilsBase.getRemoteContainer() != null) {
            _utilsBase.getRemoteContainer().removeAllViews();
            _utilsBase.setRemoteContainer(null);
        }
        if (_utilsBase.getLocalContainer() != null) {
            _utilsBase.getLocalContainer().removeAllViews();
            _utilsBase.setLocalContainer(null);
        }

        _utilsBase.setDisplayWidth(0);

        if (_utilsBase.getOverlayContainer() != null) {
            _utilsBase.getOverlayContainer().removeAllViews();
        }
        if (audioManager != null && audioFocusListener != null) {
            audioManager.abandonAudioFocus(audioFocusListener);
            audioFocusListener = null;
        }
        // Detaches the object returned by getUtils from AppComponents, undoing attachComponents.
        _utilsBase.getUtils().detachComponents();
        System.gc();
    }

    public void detachComponents() {
        AppComponents.getInstance().detach(_utilsBase.getUtils());
    }

    public void attachComponents() {
        AppComponents.getInstance().attach(_utilsBase.getUtils());
    }

    /**
     * Returns null when the arguments are not a HashMap (the ClassCastException is logged); null
     * arguments also produce null.
     */
    public final Map getArgumentsMap(MethodCall methodCall) {
        HashMap rawArgs = null;
        Map args = null;
        try {
            rawArgs = (HashMap) methodCall.arguments;
            args = rawArgs;
        } catch (ClassCastException e) {
            Log.e(TAG, "Parameter type mismatch", e);
        }
        return args;
    }

    /**
     * Must be called before any method that reads _utilsBase.
     */
    public void setPlayerState(PlayerState state) {
        this._utilsBase = state;
    }

    /**
     * Shared player state: the views, layout params, uids, sizes, engine, handler and channel that
     * every method here reads and writes.
     */
    public PlayerState _utilsBase;
}
