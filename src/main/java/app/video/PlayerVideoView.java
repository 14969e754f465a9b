/*
 * Hosts the video slots of a shared slot manager inside a layout container and exposes them to
 * Flutter as a platform view, switching that container among single, PK dual and private-chat
 * layouts as integer play modes arrive. The constructor wires the container to the slot manager
 * and PrivateChatController, reads optional pkTop/pkHeight from the creation args, binds itself to
 * PlayerManager and tells Flutter it is bound. setPlayMode is the entry point: it routes by the
 * previous mode to an initial, reset-recovery, reset or ordinary switch path, most of which end in
 * applyModeSpecificLayout, which syncs the slot manager's PlayMode, picks a layout, reassigns slot
 * containers and may emit a cover-animation event. setPlayMode records the new mode only after the
 * layout step accepts it. dispose hides all slots and unbinds from PlayerManager two frames later.
 */
package app.video;

import android.content.Context;
import android.graphics.Color;
import android.view.Choreographer;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.example.flutter_player_kit_v2.layout.PlayerLayoutContainer;

import io.flutter.plugin.platform.PlatformView;

import java.util.HashMap;
import java.util.Map;

import app.privatechat.PlayMode;
import app.privatechat.PlayerManager;
import app.privatechat.PrivateChatController;
import app.privatechat.EventManager;

import logging.Logger;

public class PlayerVideoView implements PlatformView {
    
    public final Context context;
    public final PlayerLayoutContainer layoutContainer;
    public final int viewId;
    public final PlayerManager playerManager;
    /**
     * Obtained per context in the constructor; its slots are attached to this view's container
     * there, and its PlayMode is kept in step by applyModeSpecificLayout and resetToFullscreen.
     */
    public  final  VideoViewManager viewSlotManager;  

    
    // -1 表示初始状态，0 表示重置/无播放模式，>0 表示具体播放模式
    public int currentPlayMode = -1;
    

    
    /**
     * Same object as layoutContainer; this is what getView hands to Flutter.
     */
    public final FrameLayout rootView;
    
    // 视图标识
    public String tag = null;
    
    // 是否已初始化基础布局
    public boolean isInitialized = false;
    
    // PK布局参数
    public double pkTop = 0.0;      // PK布局顶部位置（dp）
    public double pkHeight = 0.0;    // PK布局高度（dp）
    /**
     * Becomes true when either pkTop or pkHeight arrives non-null, even if pkHeight stays 0; in
     * the PK branch of applyModeSpecificLayout it suppresses animation.
     */
    public boolean hasPKParams = false;  // 是否有PK参数
    

    /**
     * Order matters here: slots are attached to the container before the container is shared with
     * PrivateChatController, and PK params are read and forwarded before the view binds to
     * PlayerManager and announces the binding to Flutter.
     */
    public PlayerVideoView(Context context, int id, Map<String, Object> args) {
        this.context = context;
        this.viewId = id;
        this.playerManager = PlayerManager.getInstance();
        this.viewSlotManager = VideoViewManager.getOrCreate(context);
        Logger.info("PKV2-I: [VideoView] 创建VideoView - viewId: " + id);
        
        layoutContainer = new PlayerLayoutContainer(context);
        layoutContainer.setBackgroundColor(Color.TRANSPARENT);
        rootView = layoutContainer;
        
        viewSlotManager.attachSlotsToContainer(rootView);
        
        // 设置PlayerLayoutContainer到PrivateChatManager
        try {
            // A failure to get or configure PrivateChatController is only logged, so construction
            // still completes.
            PrivateChatController privateChatManager = PrivateChatController.getInstance();
            if (privateChatManager != null) {
                privateChatManager.setLayoutContainer(layoutContainer);
                Logger.info("PKV2-I: [VideoView] 已设置PlayerLayoutContainer到PrivateChatManager");
            }
        } catch (Exception e) {
            Logger.error("PKV2-E: [VideoView] 设置PlayerLayoutContainer失败: " + e.getMessage());
        }
        
        Logger.info("VideoView created with viewId: " + id);
        Logger.debug("VideoView args: " + (args != null ? args.toString() : "null"));
        
        // 解析参数
        if (args != null) {
            
            // 解析PK布局参数
            if (args.containsKey("pkTop")) {
                // The value must arrive as a Double; any other boxed number type makes this cast
                // throw and aborts construction.
                Double topValue = (Double) args.get("pkTop");
                if (topValue != null) {
                    pkTop = topValue;
                    hasPKParams = true;
                    Logger.info("VideoView pkTop: " + pkTop + "dp");
                }
            }
            if (args.containsKey("pkHeight")) {
                Double heightValue = (Double) args.get("pkHeight");
                if (heightValue != null) {
                    pkHeight = heightValue;
                    hasPKParams = true;
                    Logger.info("VideoView pkHeight: " + pkHeight + "dp");
                }
            }
        } else {
            // args为空时，清理旧的PK参数
            Logger.info("VideoView 没有PK参数，清理旧值");
            pkTop = 0.0;
            pkHeight = 0.0;
            hasPKParams = false;
        }
        
        // 创建基础视图结构
        createBaseLayout();
        
        // 创建时只保存PK参数，供setPlayMode使用
        if (hasPKParams && pkHeight > 0) {
            Logger.info("PKV2-I: [VideoView] 🔥 检测到PK参数，保存以备使用 - pkTop: " + pkTop + ", pkHeight: " + pkHeight);
            layoutContainer.setPKLayoutParams(pkTop, pkHeight);
            Logger.info("PKV2-I: [VideoView] PK参数已保存");
        }
        
        Logger.info("PKV2-I: [VideoView] 视图创建完成，等待播放模式设置");
        
        // 向PlayerManager绑定自己
        playerManager.bindVideoView(this);
        
        // 发送视图绑定完成事件到Flutter
        sendBindingCompleteToFlutter();
    }

    /**
     * Static accessor so the anonymous frame callbacks in dispose can reach this view's manager
     * through PlayerVideoView.this.
     */
    public static PlayerManager getPlayerManager(PlayerVideoView view) {
        return view.playerManager;
    }
    
    // 应用指定播放模式的布局与样式（统一分发）
    public final boolean applyModeSpecificLayout(int playMode, boolean animate) {
        Logger.info("Applying mode specific layout for mode: " + playMode);
        
        // 同步VideoViewManager的播放模式
        PlayMode sourcePlayMode = modeToSourceMode(playMode);
        // Mode 0 leaves the slot manager alone here; resetToFullscreen sets it to NONE itself.
        if (playMode != 0) { // 重置模式不更新ViewManager
            Logger.info("PKV2-I: [VideoView] 先更新ViewManager播放模式: " + sourcePlayMode);
            viewSlotManager.updatePlayMode(sourcePlayMode);
        }
        
        // isPKMode also covers 7, so private chat takes this branch too: 7 maps to PRIVATE_CHAT
        // and 3 to 6 map to PK_DUAL.
        if (isPKMode(playMode)) {
            // PK模式：切换到左右分屏布局
            Logger.info("🎮 进入PK模式，设置左右分屏布局");
            
            // PK高度有效时设置PK布局参数
            if (pkHeight > 0) {
                Logger.info("🎮 设置PK布局参数 - pkTop: " + pkTop + "dp, pkHeight: " + pkHeight + "dp");
                layoutContainer.setPKLayoutParams(pkTop, pkHeight);
            }
            
            // 切换到PK双视图布局，根据参数决定是否动画
            PlayerLayoutContainer.LayoutMode layoutMode = 
                playMode == 7 ? 
                    PlayerLayoutContainer.LayoutMode.PRIVATE_CHAT : 
                    PlayerLayoutContainer.LayoutMode.PK_DUAL;
                    
            // 私聊模式禁用动画，避免从PK_DUAL布局闪烁到PRIVATE_CHAT小窗
            boolean shouldAnimate = animate && !hasPKParams;
            if (playMode == 7) {
                shouldAnimate = false;
                Logger.info("🎮 私聊模式禁用动画，避免从PK_DUAL布局闪烁到PRIVATE_CHAT小窗");
            }
                    
            // When the container is already in the target layout, switchToMode is skipped and
            // applyPkLayout re-applies the stored top and height, passing PlayerManager's pitch
            // (null if no manager).
            if (layoutContainer.getCurrentMode() != layoutMode) {
                Logger.info("🎮 切换到" + layoutMode + "布局 - 需要动画: " + shouldAnimate + ", hasPKParams: " + hasPKParams);
                layoutContainer.switchToMode(layoutMode, shouldAnimate);
            } else {
                // 已经是目标布局时，强制重新应用布局参数以确保尺寸正确
                Logger.info("🎮 已经是" + layoutMode + "布局，但强制重新应用布局参数以确保尺寸正确");
                if (pkHeight > 0) {
                    // 重新应用PK布局参数
                    PlayerManager playerManager = PlayerManager.getInstance();
                    Double pitch = playerManager != null ? playerManager.getPitch() : null;
                    layoutContainer.applyPkLayout(pkTop, pkHeight, pitch);
                }
            }
            
            // 重新分配视图到PK容器
            assignViewsToPKContainers(playMode);

            
            // 当从非PK模式切换到PK模式时，发送动画触发事件
            if (!isPKMode(currentPlayMode) && isPKMode(playMode)) {
                // 检查是否为BattleActivity布局参数，如果是则跳过Flutter动画
                boolean hasFlutterLayout = hasFlutterLayoutParams();
                
                // currentPlayMode still holds the previous mode here because setPlayMode writes it
                // only after this method returns, so entering PK from -1, 0, 1, 2 or 8 all count.
                // With pkTop 120 the layout is forced and no event is sent; with pkTop 50 Flutter
                // gets enterPK true.
                if (hasFlutterLayout) {
                    Logger.info("🎮 检测到Flutter已使用BattleActivity参数，跳过动画避免尺寸被覆盖");
                    // 即使跳过动画，也要强制应用PK布局，确保视频尺寸和位置正确
                    layoutContainer.forceApplyPKLayout();
                    Logger.info("🎮 已强制应用PK布局，确保视频尺寸和位置正确");
                } else {
                    Logger.info("🎮 从非PK模式进入PK模式，触发PK封面动画");
                    sendCoverAnimationEventToFlutter(true);
                }
            } else {
                // Reached for PK-to-PK changes such as 3 to 5 or 4 to 7.
                Logger.info("🎮 已在PK模式或模式重置中，不触发封面动画");
            }
        } else if (playMode == 7) {
            // 私聊模式：切换到私聊布局
            Logger.info("🎮 私聊模式，设置私聊布局");
            layoutContainer.switchToMode(PlayerLayoutContainer.LayoutMode.PRIVATE_CHAT, animate);
            
            // 重新分配视图到私聊容器
            assignViewsToPKContainers(playMode);

            
            Logger.info("🎮 私聊模式布局设置完成");
        } else if (playMode != 0 && playMode != -1) {
            // 单人模式：切换到全屏布局
            Logger.info("🎮 单人模式，设置全屏布局");
            
            // PK状态保护：VideoView与PlayerManager都处于PK模式时拒绝切换到单人布局
            int currentManagerPlayMode = PlayerManager.getInstance().getCurrentPlayMode();
            // playMode is never a PK code in this branch, so the guard holds whenever both this
            // view and PlayerManager are still in PK. The slot manager gets its PK mode back and
            // the false return keeps setPlayMode from recording the new mode.
            boolean isCurrentlyPK = isPKMode(currentPlayMode);
            boolean isManagerPK = isPKMode(currentManagerPlayMode);
            
            if (isCurrentlyPK && isManagerPK && !isPKMode(playMode)) {
                Logger.warn("PKV2-LAYOUT: [VideoView] 🛡️ 拒绝布局切换 - 当前VideoView(" + currentPlayMode + 
                           ")和PlayerManager(" + currentManagerPlayMode + ")都是PK模式，但目标是单人布局");
                Logger.warn("PKV2-LAYOUT: [VideoView] 🛡️ 这可能是主播频繁PK时房间刷新导致的误判，保持PK布局");
                // The slot manager was already moved to the requested mode at the top of this
                // method, so it is pointed back at the current PK mode before refusing.
                viewSlotManager.updatePlayMode(modeToSourceMode(currentPlayMode));
                return false; // 直接返回，保持PK布局
            }
            
            // 从PK模式切换到单人模式时禁用动画
            if (isPKMode(currentPlayMode) && !isPKMode(playMode)) {
                // Past the guard above, a PK currentPlayMode means PlayerManager has already left
                // PK; for example, view in 4, manager in 1, request 1 switches instantly and then
                // sends enterPK false.
                Logger.info("🎮 从PK模式退出到单人模式，禁用动画，立即切换布局（避免画面闪烁）");
                animate = false;
            }
            
            layoutContainer.switchToMode(PlayerLayoutContainer.LayoutMode.SINGLE, animate);
            
            // 重新分配视图到全屏容器
            assignViewsToPKContainers(playMode);
            
            // 当从PK模式切换到单人模式时，发送动画触发事件
            if (isPKMode(currentPlayMode) && !isPKMode(playMode)) {
                Logger.info("🎮 从PK模式退出，触发恢复全屏封面动画");
                sendCoverAnimationEventToFlutter(false);
            } else {
                Logger.info("🎮 单人模式，不触发封面动画");
            }
        } else if (playMode == 0) {
            // 重置模式：不触发封面动画
            Logger.info("🎮 重置模式，不触发任何封面动画");
            // setPlayMode reaches this branch only when the very first mode is 0; later resets go
            // through resetToFullscreen instead.
            layoutContainer.switchToMode(PlayerLayoutContainer.LayoutMode.SINGLE, animate);
            assignViewsToPKContainers(playMode);
        }
        
        Logger.info("Mode specific layout applied for mode: " + playMode);
        return true;
    }

    /**
     * 从重置状态应用模式布局
     */
    public final void applyModeFromReset(int playMode) {
        // The boolean result is dropped, but the PK guard cannot fire here because currentPlayMode
        // is 0 on this path.
        Logger.info("PKV2-I: [VideoView] 从重置状态应用模式: " + playMode);
        applyModeSpecificLayout(playMode, true);
    }
    
    /**
     * 检测是否有Flutter设置的布局参数
     * 通过检查PK参数是否在BattleActivity参数范围内来判断
     */
    public final boolean hasFlutterLayoutParams() {
        // 如果没有PK高度，直接返回false
        if (pkHeight <= 0) {
            // Without a positive PK height the cover animation is never skipped on this check.
            Logger.debug("PKV2-I: [VideoView] 无PK参数，跳过一致性检查");
            return false;
        }
        
        // 获取屏幕尺寸
        float density = context.getResources().getDisplayMetrics().density;
        int screenWidthPx = context.getResources().getDisplayMetrics().widthPixels;
        
        // 计算Native期望的布局参数
        double expectedTop = pkTop;        // Native直接使用传入的参数
        double expectedHeight = pkHeight;  // Native直接使用传入的参数
        // screenWidthPx / 2 is integer division before dividing by density: 1080 px at density 3.0
        // gives 540 / 3.0 = 180 dp. The expected values are only logged.
        double expectedWidth = screenWidthPx / 2 / density;  // 左右分屏宽度
        
        Logger.info("PKV2-I: [VideoView] 🔍 布局一致性检查:");
        Logger.info("PKV2-I: [VideoView]   Native计算结果 - top: " + expectedTop + "dp, height: " + expectedHeight + "dp, width: " + expectedWidth + "dp");
        
        // top >= 95dp 视为BattleActivity参数
        boolean isBattleActivityParams = expectedTop >= 95;
        
        if (isBattleActivityParams) {
            Logger.info("PKV2-I: [VideoView] 🔍 Flutter已设置BattleActivity参数(top=" + expectedTop + "dp)，保持Flutter布局不变");
            return true;
        } else {
            Logger.info("PKV2-I: [VideoView] 🔍 非BattleActivity参数范围(top=" + expectedTop + "dp)，允许动画");
            return false;
        }
    }
    
    @Override
    public View getView() { return rootView; }
    
    @Override
    public void dispose() {
        Logger.info("PKV2-I: [VideoView] 开始销毁 viewId=" + viewId);
        
        // 先隐藏所有槽位
        if (viewSlotManager != null) {
            Logger.info("PKV2-I: [VideoView] 🛡️ [多重保护] 设置所有槽位 Alpha=0");
            viewSlotManager.setAllSlotsAlpha(0f);
            
            // 解绑分两步：第一帧等待Alpha生效，第二帧执行解绑
            try {
                Choreographer.getInstance().postFrameCallback(new Choreographer.FrameCallback() {
                    @Override
                    public void doFrame(long frameTimeNanos) {
                        Logger.info("PKV2-I: [VideoView] 🛡️ [多重保护] 第1帧回调");
                        Choreographer.getInstance().postFrameCallback(new Choreographer.FrameCallback() {
                            @Override
                            public void doFrame(long frameTimeNanos) {
                                Logger.info("PKV2-I: [VideoView] 🛡️ [多重保护] 第2帧回调，执行解绑");
                                // The callbacks keep a reference to this view until the second
                                // frame runs.
                                if (getPlayerManager(PlayerVideoView.this) != null) {
                                    getPlayerManager(PlayerVideoView.this).unbindVideoView(PlayerVideoView.this);
                                }
                            }
                        });
                    }
                });
            } catch (Exception e) {
                // Choreographer.getInstance throws on a thread without a Looper; the view is then
                // unbound right away without waiting for a frame.
                Logger.warn("PKV2-W: [VideoView] Choreographer 异常: " + e.getMessage());
                // 备用方案：直接解绑
                if (playerManager != null) {
                    playerManager.unbindVideoView(this);
                }
            }
        } else {
            // 没有ViewSlotManager，直接解绑
            if (playerManager != null) {
                playerManager.unbindVideoView(this);
            }
        }
        
        // On the normal path this is logged before the deferred unbind has actually happened.
        Logger.info("PKV2-I: [VideoView] ✅ 销毁完成 viewId=" + viewId);
    }
    
    // Getters
    public int getViewId() { return viewId; }
    public String getTag() { return tag; }
    
    /**
     * 获取PlayerLayoutContainer实例
     */
    public PlayerLayoutContainer getLayoutContainer() {
        return layoutContainer;
    }
    
    /**
     * 获取主TextureView
     */
    public android.view.TextureView getMainTextureView() {
        // Null when the slot manager has no main slot; the sub-slot getters below likewise return
        // null when getSubSlotChecked finds none.
        VideoViewSlot slot = viewSlotManager.getMainSlot();
        return slot != null ? slot.getTextureView() : null;
    }
    
    /**
     * 获取副TextureView
     */
    public android.view.TextureView getSubTextureView() {
        VideoViewSlot slot = viewSlotManager.getSubSlotChecked();
        return slot != null ? slot.getTextureView() : null;
    }
    
    /**
     * 获取主FrameLayout
     */
    public android.widget.FrameLayout getMainFrame() {
        VideoViewSlot slot = viewSlotManager.getMainSlot();
        return slot != null ? slot.getCloudVideoView() : null;
    }
    
    /**
     * 获取副FrameLayout
     */
    public android.widget.FrameLayout getSubFrame() {
        VideoViewSlot slot = viewSlotManager.getSubSlotChecked();
        return slot != null ? slot.getCloudVideoView() : null;
    }
   
    /**
     * Codes 1 to 8 map one-to-one; anything else, including -1 and 0, becomes NONE.
     */
    public final PlayMode modeToSourceMode(int mode) {
        switch (mode) {
            case 1: return PlayMode.SINGLE_RTC;
            case 2: return PlayMode.SINGLE_RTMP;
            case 3: return PlayMode.RTC_RTC;
            case 4: return PlayMode.RTC_RTMP;
            case 5: return PlayMode.RTMP_RTMP;
            case 6: return PlayMode.RTMP_RTC;
            case 7: return PlayMode.PRIVATE_CHAT;
            case 8: return PlayMode.LOCAL_PREVIEW;
            default: return PlayMode.NONE;
        }
    }
    

    private boolean isPKMode(int playMode) {
        // 7 (private chat) counts as PK alongside 3 to 6; 1, 2, 8, 0 and -1 do not.
        return playMode == 3 || playMode == 4 || playMode == 5 || playMode == 6 || playMode == 7;
    }
    
    /**
     * Examples: 1 to 3 is true, 3 to 5 false, 3 to 7 false, 7 to 1 true; switchMode uses this to
     * decide animation.
     */
    public final boolean isModeCrossingPK(int oldMode, int newMode) {
        boolean oldPK = isPKMode(oldMode);
        boolean newPK = isPKMode(newMode);
        return oldPK != newPK;
    }
    
    public final void createBaseLayout() {
        Logger.info("PKV2-I: [VideoView] 创建基础视图结构");
        
        // Makes the container fill whatever parent Flutter gives the platform view.
        layoutContainer.setLayoutParams(new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        ));
        
        // 基础结构由 PlayerLayoutContainer 管理，视图分配在 setPlayMode 中执行
        
        Logger.info("PKV2-I: [VideoView] 基础视图结构创建完成，等待模式配置");
    }
    
    /**
     * 获取当前布局模式名称
     */
    public String getLayoutModeName() {
        // Only PK_DUAL and SINGLE have names here, so a container in PRIVATE_CHAT reports
        // "UNKNOWN".
        if (layoutContainer != null) {
            PlayerLayoutContainer.LayoutMode mode = layoutContainer.getCurrentMode();
            if (mode == PlayerLayoutContainer.LayoutMode.PK_DUAL) {
                return "PK_DUAL";
            }
            if (mode == PlayerLayoutContainer.LayoutMode.SINGLE) {
                return "SINGLE";
            }
        }
        return "UNKNOWN";
    }
    
    public final void ensureBaseLayout() {
        // Idempotent: it only flips the flag on the first call and logs once.
        if (!isInitialized) {
            Logger.info("PKV2-I: [VideoView] 初始化基础布局");
            isInitialized = true;
        }
    }
    
    /**
     * 首次初始化时应用播放模式
     */
    public final void applyInitialMode(int playMode) {
        // currentPlayMode is still -1 on this path, so the PK guard cannot refuse and the ignored
        // result is always true.
        Logger.info("PKV2-I: [VideoView] 首次初始化，应用模式: " + playMode);
        
        ensureBaseLayout();
        
        // 首次初始化时不使用动画
        Logger.info("PKV2-I: [VideoView] 首次初始化，应用模式布局 - hasPKParams: " + hasPKParams);
        applyModeSpecificLayout(playMode, false); // 传false不使用动画
    }
    
    
    /**
     * 发送封面动画触发事件到Flutter
     */
    public final void sendCoverAnimationEventToFlutter(boolean enterPK) {
        // Payload always carries viewId, enterPK and the event name; target geometry is added only
        // on entering PK with a positive pkHeight.
        EventManager eventManager = EventManager.getInstance();
        if (eventManager != null) {
            java.util.Map<String, Object> eventData = new java.util.HashMap<>();
            eventData.put("viewId", viewId);
            eventData.put("enterPK", enterPK);
            eventData.put("event", "coverAnimationTrigger");
            
            // 进入PK时附带PK布局参数，用于确定封面大小和位置
            if (enterPK && pkHeight > 0) {
                // 发送PK布局参数（dp单位，Flutter端使用）
                float density = context.getResources().getDisplayMetrics().density;
                
                // 直接使用dp单位，不需要转换
                eventData.put("targetTop", pkTop);
                eventData.put("targetHeight", pkHeight);
                
                // 计算宽度（左右分屏，每个占一半）
                int screenWidthPx = context.getResources().getDisplayMetrics().widthPixels;
                // Same width rule as hasFlutterLayoutParams: 1080 px at density 2.75 gives 540 /
                // 2.75, about 196.4 dp. Top and height are sent as the dp values received at
                // construction.
                float targetWidthDp = (screenWidthPx / 2) / density;
                eventData.put("targetWidth", (double) targetWidthDp);
                
                Logger.info("PKV2-I: [VideoView] 传递PK布局参数 - top: " + pkTop + "dp, height: " + pkHeight + "dp, width: " + targetWidthDp + "dp");
            }
            
            eventManager.dispatchEvent("onCoverAnimation", eventData);
            Logger.info("PKV2-I: [VideoView] 发送封面动画触发事件 - enterPK: " + enterPK);
        }
    }
    
    /**
     * 发送视图绑定完成事件到Flutter
     */
    public final void sendBindingCompleteToFlutter() {
        // Called once from the constructor, right after bindVideoView, so Flutter learns the view
        // is bound only after PlayerManager holds it.
        EventManager eventManager = EventManager.getInstance();
        if (eventManager != null) {
            java.util.Map<String, Object> eventData = new java.util.HashMap<>();
            eventData.put("viewId", viewId);
            eventData.put("state", "bound");
            eventData.put("event", "bindingComplete");
            eventManager.dispatchEvent("onViewBindingStateChanged", eventData);
            Logger.info("PKV2-I: [VideoView] 发送视图绑定完成事件 - viewId: " + viewId);
        }
    }
    
    /**
     * 重新分配视图到布局容器（PK模式切换时需要）
     */
    public final void assignViewsToPKContainers(int playMode) {
        // The array passed on always has two entries: index 0 is the main slot's container (null
        // if no main slot), index 1 the sub slot's container only in modes 3 to 7 and null
        // otherwise.
        Logger.info("🔄 重新分配视图到PK容器 - playMode: " + playMode);
        
        // 确定布局模式
        boolean isPKMode = (playMode == 3 || playMode == 4 || playMode == 5 || playMode == 6 || playMode == 7);
        
        // 获取主播放器的容器
        android.view.View mainPlayer = null;
        VideoViewSlot mainSlot = viewSlotManager.getMainSlot();
        if (mainSlot != null) {
            mainPlayer = mainSlot.getContainer();
            Logger.info("🔄 主槽位已准备：" + mainSlot.getSlotId());
        }

        // 获取辅播放器的容器（仅PK模式需要）
        android.view.View coPlayer = null;
        if (isPKMode) {
            VideoViewSlot subSlot = viewSlotManager.getSubSlotChecked();
            if (subSlot != null) {
                coPlayer = subSlot.getContainer();
                Logger.info("🔄 副槽位已准备：" + subSlot.getSlotId());
            } else {
                Logger.warn("🔄 警告：PK模式下无法获取副槽位");
            }
        }
        
        // 确定布局模式
        PlayerLayoutContainer.LayoutMode layoutMode;
        // Mirrors the choice in applyModeSpecificLayout: 7 gives PRIVATE_CHAT, 3 to 6 give
        // PK_DUAL, every other value including 0 and -1 gives SINGLE.
        if (playMode == 7) {
            layoutMode = PlayerLayoutContainer.LayoutMode.PRIVATE_CHAT;
        } else if (isPKMode) {
            layoutMode = PlayerLayoutContainer.LayoutMode.PK_DUAL;
        } else {
            layoutMode = PlayerLayoutContainer.LayoutMode.SINGLE;
        }
        
        // 按布局模式分配视图
        layoutContainer.assignViews(new android.view.View[] { mainPlayer, coPlayer }, layoutMode);
    }
    
    /**
     * 重置到全屏模式（不使用动画）
     */
    public final void resetToFullscreen() {
        // Switches to SINGLE without animation, resets the container, sets the slot manager to
        // NONE and then trims visibility; no cover event is sent, and pkTop/pkHeight stay so a
        // later PK mode can reuse them.
        Logger.info("PKV2-I: [VideoView] 重置到全屏模式");
        
        // 保持PK参数不变
        Logger.info("PKV2-I: [VideoView] 保持PK参数不变 - pkTop=" + pkTop + ", pkHeight=" + pkHeight + ", hasPKParams=" + hasPKParams);
        
        // 切换到单人布局
        layoutContainer.switchToMode(PlayerLayoutContainer.LayoutMode.SINGLE, false);
        layoutContainer.resetLayout();
        
        // 重置模式时重置ViewSlotManager的播放模式状态
        viewSlotManager.updatePlayMode(PlayMode.NONE);
        
        // 重置时只隐藏主频道以外的槽位，主频道槽位保持可见
        VideoViewSlot mainSlot = viewSlotManager.getMainSlot();
        if (mainSlot != null) {
            Logger.info("PKV2-I: [VideoView] 🔥 重置时保持主频道槽位可见，避免Surface重建");
            boolean mainWasActive = mainSlot.isVisible();
            // The main slot is excluded from hiding rather than hidden and re-shown, so it stays
            // visible throughout; it is shown explicitly only if it was not visible before.
            viewSlotManager.hideAllSlotsExcept(mainSlot.getSlotId());
            if (!mainWasActive) {
                // 如果主频道原本不可见，现在显示它
                Logger.info("PKV2-I: [VideoView] 🔥 主频道槽位原本不可见，现在显示");
                mainSlot.setVisible2(true);
            } else {
                Logger.info("PKV2-I: [VideoView] 🔥 主频道槽位保持可见，Surface应该立即可用");
            }
        } else {
            // 兜底：无法获取主频道槽位时隐藏所有槽位
            Logger.warn("PKV2-W: [VideoView] 无法获取主频道槽位，使用默认重置逻辑");
            // Without a main slot every slot is hidden and the view shows no video until a mode
            // reassigns slots.
            viewSlotManager.hideAllSlots();
        }
        
        Logger.info("PKV2-I: [VideoView] 重置模式完成，主频道Surface已准备");
    }
    
    /**
     * 设置播放模式
     */
    public void setPlayMode(int playMode) {
        // Routing by previous mode: -1 applies the first mode without animation; 0 to non-zero
        // animates from reset; any to 0 resets; all other changes go through switchMode. Example:
        // -1 to 1 initial, 1 to 3 switch, 3 to 0 reset, 0 to 4 from reset.
        Logger.info("PKV2-I: [VideoView] setPlayMode called: " + this.currentPlayMode + " -> " + playMode);
        
        // 记录容器布局日志
        Logger.info("PKV2-LAYOUT-DEBUG: [VideoView.setPlayMode] " + this.currentPlayMode + " → " + playMode);
        if (layoutContainer != null) {
            Logger.info("PKV2-LAYOUT-DEBUG: [VideoView.setPlayMode] layoutContainer.currentMode=" + layoutContainer.getCurrentMode());
        }
        
        // 记录主容器的状态
        if (viewSlotManager != null) {
            VideoViewSlot mainSlot = viewSlotManager.getMainSlot();
            if (mainSlot != null && mainSlot.getContainer() != null) {
                android.view.View mainView = mainSlot.getContainer();
                Logger.info("PKV2-LAYOUT-DEBUG: [VideoView.setPlayMode] mainSlot: size=" + 
                    mainView.getWidth() + "x" + mainView.getHeight() + 
                    ", visible=" + (mainView.getVisibility() == android.view.View.VISIBLE) +
                    ", alpha=" + mainView.getAlpha());
            }
        }
        
        int previousPlayMode = currentPlayMode;
        // A repeat of the current mode is dropped after the diagnostic logging, before any layout
        // work.
        if (playMode == previousPlayMode) {
            Logger.debug("PKV2-I: [VideoView] 相同模式，忽略");
            return;
        }
        
        // 区分首次设置和模式切换
        // currentPlayMode初始值为-1，0为重置状态
        if (previousPlayMode == -1) {
            // 首次设置播放模式，不使用动画
            Logger.info("PKV2-I: [VideoView] 首次设置播放模式: " + playMode);
            applyInitialMode(playMode);
        } else if (previousPlayMode == 0 && playMode != 0) {
            // 从重置模式到其他模式
            Logger.info("PKV2-I: [VideoView] 从重置状态恢复到模式: " + playMode);
            applyModeFromReset(playMode);
        } else if (playMode == 0) {
            // 重置到全屏模式
            Logger.info("PKV2-I: [VideoView] 重置到全屏模式");
            resetToFullscreen();
        } else {
            // 其他模式切换，跨越PK状态时使用动画
            Logger.info("PKV2-I: [VideoView] 模式切换: " + currentPlayMode + " -> " + playMode);
            // Only this path can refuse; on refusal currentPlayMode keeps its old value, so the
            // next request is judged against the still-active PK mode.
            if (!switchMode(playMode)) {
                return; // 布局切换被拒绝，保持当前模式
            }
        }
        
        // 更新当前播放模式
        this.currentPlayMode = playMode;
        
        // 记录完成后的容器布局日志
        Logger.info("PKV2-LAYOUT-DEBUG: [VideoView.setPlayMode] 完成 → playMode=" + playMode);
        // These logs read the container right after the switch; sizes may still reflect the
        // previous layout until the next layout pass.
        if (layoutContainer != null) {
            Logger.info("PKV2-LAYOUT-DEBUG: [VideoView.setPlayMode] 完成后container.currentMode=" + layoutContainer.getCurrentMode());
            if (layoutContainer.getLeftVideoContainer() != null) {
                android.view.View leftView = layoutContainer.getLeftVideoContainer();
                Logger.info("PKV2-LAYOUT-DEBUG: [VideoView.setPlayMode] 完成后leftContainer: size=" + 
                    leftView.getWidth() + "x" + leftView.getHeight() + 
                    ", x=" + leftView.getX() + ", y=" + leftView.getY() +
                    ", layoutParams=" + leftView.getLayoutParams().width + "x" + leftView.getLayoutParams().height);
            }
        }
        
        // 首次设置或从重置状态恢复时记录完成日志
        if ((previousPlayMode == -1 || previousPlayMode == 0) && playMode > 0) {
            // Also reached when the first mode is, say, 3 after -1, or 4 after 0; a first mode of
            // 0 or a negative value is not logged here.
            Logger.info("PKV2-I: [VideoView] 播放模式设置完成: " + playMode + ", 布局已就绪");
        }
    }
    
    
    /**
     * 切换到指定播放模式
     */
    public final boolean switchMode(int newPlayMode) {
        // Reached from setPlayMode only when the previous mode is neither -1 nor 0 and the new
        // mode is not 0.
        Logger.info("PKV2-I: [VideoView] 切换模式: " + currentPlayMode + " -> " + newPlayMode);
        
        // 检查PK状态变化，决定是否使用动画
        boolean shouldAnimate = isModeCrossingPK(currentPlayMode, newPlayMode);
        return applyModeSpecificLayout(newPlayMode, shouldAnimate);
    }

}
