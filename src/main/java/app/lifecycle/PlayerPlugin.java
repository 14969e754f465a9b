/*
 * Bridges a Flutter MethodChannel to a native live-stream player stack built from the
 * PlayerManager, ChannelManager, EventManager and PrivateChatController singletons.
 * onAttachedToEngine wires up the channel, the texture registry and the platform view factories,
 * and releases singleton state left by an earlier engine before handing the channel to
 * EventManager for outbound events. Every inbound Dart call lands in onMethodCall, which
 * dispatches by method name to a handler; most handlers validate arguments, pass the initialized
 * gate set by handleInitialize, forward to a singleton and reply with an integer code or a map. A
 * few handlers reply later from a callback or a main-looper post instead of before returning. The
 * static inBackground flag and appContext are shared with other classes, and handleDispose or
 * engine detach reset initialized, so initialize has to be called again.
 */
package app.lifecycle;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import androidx.annotation.NonNull;

import com.example.flutter_player_kit_v2.layout.PlayerLayoutContainer;
import com.example.flutter_player_kit_v2.service.RtmpPlaybackService;

import io.agora.rtc2.ChannelMediaOptions;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.MethodChannel.MethodCallHandler;
import io.flutter.plugin.common.MethodChannel.Result;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.image.FrescoHelper;

import app.privatechat.ChannelManager;
import app.privatechat.EventManager;
import app.privatechat.FirstFrameManager;
import app.privatechat.LayoutInterceptor;
import app.privatechat.PlayMode;
import app.privatechat.PlayerManager;
import app.privatechat.PrivateChatController;

import app.state.PlayState;

import app.stream.DCManager;
import app.stream.DCPlayerError;

import app.video.MessengerViewFactory;
import app.video.PlayerViewFactory;
import app.video.SellyLiveViewFactory;
import app.video.SellyVodRegistry;
import app.video.VodPlatformView;

import logging.Logger;

/**
 * 播放器插件
 * 处理Flutter侧的所有方法调用
 */
public class PlayerPlugin implements FlutterPlugin, MethodCallHandler, ActivityAware {
	/**
	 * Name the Dart side has to use for its MethodChannel; onAttachedToEngine creates this
	 * plugin's only MethodChannel under this name, and every call on it reaches onMethodCall.
	 */
	private static final String CHANNEL_NAME = "flutter_player_kit_v2";
	/**
	 * View type id for PlayerViewFactory. A Dart platform view that asks for this id gets a view
	 * built around the shared PlayerManager singleton, not a per-view player.
	 */
	private static final String VIEW_TYPE = "flutter_player_video_view";

	// 成功/错误代码
	private static final int SUCCESS = 0;
	/**
	 * Codes sent through result.success, not result.error. Many handlers also send
	 * ERROR_NOT_INITIALIZED (1) as their generic failure code when they catch an exception, so a 1
	 * on the Dart side does not only mean initialize was never called.
	 */
	private static final int ERROR_NOT_INITIALIZED = 1;
	/**
	 * Sent as a success payload by setBackgroundState and preloadRooms. The VOD host creation call
	 * returns the same value 2 as a literal, while most other handlers report bad arguments
	 * through result.error with the string INVALID_PARAMS.
	 */
	private static final int ERROR_INVALID_PARAMS = 2;
	/**
	 * Returned by handleSetAudioRoute, as a success payload, when there is no ChannelManager or it
	 * has no RTC engine to switch the route on.
	 */
	private static final int ERROR_AUDIO_SESSION = 3;

	// 全局状态
	public static volatile boolean inBackground = false;
	/**
	 * Set together with context in onAttachedToEngine and left set by onDetachedFromEngine, so
	 * getAppContext still returns the last engine's application context after detach; before the
	 * first attach it is null.
	 */
	public static Context appContext;

	// 核心组件
	public Context context;
	/**
	 * Comes from the binding in onAttachedToActivity and onReattachedToActivityForConfigChanges
	 * and is cleared in onDetachedFromActivity. registerLifecycleCallbacks and
	 * unregisterLifecycleCallbacks need it to reach the Application.
	 */
	public Activity activity;
	/**
	 * Events sent directly from this class (sendPlayerStateEvent) use this channel. EventManager
	 * gets the same channel in onAttachedToEngine and sends the other events.
	 */
	public MethodChannel channel;
	/**
	 * Kept only so that VOD hosts can be created later. While it is null, before engine attach,
	 * the VOD host creation call replies 2 and creates nothing.
	 */
	public BinaryMessenger messenger;
	/**
	 * Both managers are process-wide singletons fetched with getInstance, so they can outlive an
	 * engine. That is why onAttachedToEngine checks them for leftover state before use.
	 */
	public PlayerManager playerManager;
	public EventManager eventManager;
	/**
	 * Gate read by checkInitialized. handleInitialize sets it only when PlayerManager.initialize
	 * returns SUCCESS, and handleDispose and onDetachedFromEngine reset it, so a failed initialize
	 * can simply be retried.
	 */
	public boolean initialized = false;
	/** Hybrid VOD：记录已创建的 host，避免重复创建 */
	public final java.util.Map<Integer, VodPlatformView> sellyVodHosts =
			new java.util.HashMap<>();

	/**
	 * Sets up one engine attachment. The context, channel and texture registry come first.
	 * PlayerManager and EventManager are released if an earlier engine left them initialized. Only
	 * after that is the channel handed to EventManager. eventManager.dispose() therefore runs
	 * before initialize(channel), so whatever dispose clears cannot include the channel just
	 * created. The VIEW_TYPE factory is registered last and is built around the PlayerManager
	 * after that reset.
	 */
	@Override
	public void onAttachedToEngine(@NonNull FlutterPluginBinding binding) {
		Logger.info("FlutterPlayerKitV2Plugin attached to engine");

		// 获取应用上下文
		context = appContext = binding.getApplicationContext();

		// 创建方法通道
		channel = new MethodChannel(binding.getBinaryMessenger(), CHANNEL_NAME);
		// This is the same messenger the channel uses. The VOD hosts and the view factories
		// registered below talk over it rather than over their own connection.
		messenger = binding.getBinaryMessenger();
		// Hybrid VOD：把引擎的 TextureRegistry 交给 VodPlatformView
		VodPlatformView.textureRegistry = binding.getTextureRegistry();
		// From this point every Dart call on CHANNEL_NAME is dispatched to onMethodCall, which
		// Flutter invokes on the platform (main) thread.
		channel.setMethodCallHandler(this);

		// This is the first of three view factory registrations in this method. It and the VOD
		// factory get the raw binary messenger, while the VIEW_TYPE factory gets the PlayerManager
		// singleton.
		binding.getPlatformViewRegistry().registerViewFactory(
				"selly_live_player_view", new SellyLiveViewFactory(binding.getBinaryMessenger()));
		// 初始化日志
		Logger.init(context, false);
		Logger.install();

		// getInstance returns process-wide objects. If the process survived the previous engine,
		// for example because a foreground service kept it alive, their state is still here and is
		// checked next.
		playerManager = PlayerManager.getInstance();
		eventManager = EventManager.getInstance();

		// 检测并清理 PlayerManager/EventManager 的残留状态
		if (playerManager.isInitialized()) {
			Logger.warn("⚠️ 检测到 PlayerManager 残留状态（前台服务保活场景），强制清理");
			// 先停止可能残留的 RTMP 保活服务
			RtmpPlaybackService.stop(context);
			// 释放残留状态
			playerManager.releasePlayer();
		}

		// This check does not depend on the PlayerManager branch above, so EventManager is
		// disposed whenever it reports leftover state, even if PlayerManager was already clean.
		if (eventManager.hasLeftoverState()) {
			Logger.warn("⚠️ 检测到 EventManager 残留状态，强制清理");
			eventManager.dispose();
		}

		// 尝试从ContextWrapper获取Activity
		if (context instanceof android.content.ContextWrapper) {
			// For an ordinary Application context the base context is not an Activity, so this
			// branch usually logs the warning. activity then stays null until onAttachedToActivity
			// sets it.
			android.content.Context baseContext = ((android.content.ContextWrapper) context).getBaseContext();
			if (baseContext instanceof Activity) {
				this.activity = (Activity) baseContext;
				Logger.info("VAP-DEBUG: 从ContextWrapper获取Activity成功: " + activity.getClass().getName());
			} else {
				Logger.warn("VAP-DEBUG: ContextWrapper的baseContext不是Activity: " +
						baseContext.getClass().getName());
			}
		} else {
			Logger.warn("VAP-DEBUG: Context不是ContextWrapper类型: " + context.getClass().getName());
		}

		// 将MethodChannel交给EventManager
		eventManager.initialize(channel);

		// 注册平台视图工厂
		binding.getPlatformViewRegistry().registerViewFactory(
				VIEW_TYPE, new PlayerViewFactory(playerManager));
		// Hybrid VOD：SELLY 视图工厂注册
		binding.getPlatformViewRegistry().registerViewFactory(
				"selly_vod_player_view", new MessengerViewFactory(binding.getBinaryMessenger()));
		Logger.info("FlutterPlayerKitV2Plugin setup completed");
	}

	/**
	 * Releases everything onAttachedToEngine set up. It stops the keep-alive service, disposes
	 * every VOD host this plugin created, destroys the VOD sessions kept in SellyVodRegistry,
	 * drops the static texture registry, detaches the channel handler and releases both managers.
	 * initialized goes back to false, so an engine that attaches later must call initialize again.
	 */
	@Override
	public void onDetachedFromEngine(@NonNull FlutterPluginBinding binding) {
		Logger.info("FlutterPlayerKitV2Plugin detached from engine");

		if (context != null) {
			RtmpPlaybackService.stop(context);  // 停止后台保活服务（如果在运行）
		}
		// Hybrid VOD：销毁所有 vod host
		for (app.video.VodPlatformView vod : sellyVodHosts.values()) {
			// Hosts are disposed while the map is iterated, and the map is cleared in one step
			// afterwards. Removing entries during the loop would modify the HashMap during
			// iteration.
			vod.dispose();
		}
		sellyVodHosts.clear();
		// Hybrid VOD：清空引擎 registry，避免持有已销毁的引擎
		VodPlatformView.textureRegistry = null;
		// Hybrid VOD：销毁所有 vod session
		SellyVodRegistry.destroyAll();
		// 清理 MethodChannel 回调
		if (channel != null) {
			// The handler is removed before the managers are released. Dart calls that arrive
			// during the release are then no longer dispatched to this object.
			channel.setMethodCallHandler(null);
			channel = null;
		}
		// 清理 PlayerManager 静态引用
		if (playerManager != null) {
			playerManager.releasePlayer();
		}
		// 清理 EventManager 静态引用
		if (eventManager != null) {
			eventManager.dispose();
		}
		initialized = false;
		Logger.info("FlutterPlayerKitV2Plugin cleanup completed");
	}

	// ========== ActivityAware接口实现 ==========

	@Override
	public void onAttachedToActivity(@NonNull ActivityPluginBinding binding) {
		// PlayerConfig receives the activity only if PlayerManager already has a config; a config
		// created later does not get it from here. Lifecycle callbacks are registered on the
		// activity's Application, and registerLifecycleCallbacks ignores repeated calls while a
		// callback object is held.
		Logger.info("VAP-DEBUG: Plugin attached to Activity: " + binding.getActivity().getClass().getName());
		activity = binding.getActivity();

		// 传递Activity引用到PlayerConfig（用于VAP等功能）
		if (playerManager != null && playerManager.getPlayerConfig() != null) {
			playerManager.getPlayerConfig().setActivity(activity);
		}

		// 注册生命周期回调
		registerLifecycleCallbacks();
	}

	@Override
	public void onDetachedFromActivity() {
		// unregisterLifecycleCallbacks reaches the Application through activity, so it has to run
		// before activity is set to null below. In the other order it would find no activity and
		// do nothing.
		Logger.info("VAP-DEBUG: Plugin detached from Activity");

		// 取消注册 Activity 生命周期回调
		unregisterLifecycleCallbacks();

		activity = null;

		// 清除PlayerConfig中的Activity引用
		if (playerManager != null && playerManager.getPlayerConfig() != null) {
			playerManager.getPlayerConfig().setActivity(null);
		}
	}

	@Override
	public void onReattachedToActivityForConfigChanges(@NonNull ActivityPluginBinding binding) {
		// Unlike onAttachedToActivity, this does not register lifecycle callbacks. The ones
		// registered earlier are still active, because onDetachedFromActivityForConfigChanges
		// leaves them registered.
		Logger.info("VAP-DEBUG: Plugin reattached to Activity after config changes");
		activity = binding.getActivity();

		// 重新传递Activity引用到PlayerConfig
		if (playerManager != null && playerManager.getPlayerConfig() != null) {
			playerManager.getPlayerConfig().setActivity(activity);
		}
	}

	@Override
	public void onDetachedFromActivityForConfigChanges() {
		Logger.info("VAP-DEBUG: Plugin detached from Activity for config changes");
		// 配置变更时不需要清理，等待重新连接
	}

	// ========== MethodCallHandler接口实现 ==========

	@Override
	public void onMethodCall(@NonNull MethodCall call, @NonNull Result result) {
		// Each branch has to answer result exactly once; Flutter rejects a second reply. The outer
		// catch turns any exception a handler throws synchronously into a PLUGIN_ERROR reply.
		// Exceptions thrown later inside posted runnables or callbacks never reach it.
		Logger.debug("Method called: " + call.method);

		try {
			// Only some cases go through checkInitialized. SDK version and install id, log export,
			// VOD host calls, getCurrentPlayMode, clearCooldownProtection, background playback and
			// background state, room video suspend and resume, immediate mute, licence path and
			// dispose all work before initialize.
			switch (call.method) {
				case "initialize":
					handleInitialize(call, result);
					break;

				case "setLoggingEnabled":
					Logger.setEnabled((Boolean) call.argument("enabled"));
					result.success(null);
					break;

				case "startPlay":
					handleStartPlay(call, result);
					break;

				case "stopPlay":
					handleStopPlay(call, result);
					break;

				case "pausePlay":
					handlePausePlay(call, result);
					break;

				case "resumePlay":
					handleResumePlay(call, result);
					break;

				case "switchCamera":
					handleSwitchCamera(call, result);
					break;

				case "stopEffect":
					handleStopEffect(call, result);
					break;

				case "stopAllEffects":
					handleStopAllEffects(call, result);
					break;

				case "renewToken":
					handleRenewToken(call, result);
					break;

				case "startPrivateChat":
					handleStartPrivateChat(call, result);
					break;

				case "stopPrivateChat":
					handleStopPrivateChat(call, result);
					break;

				case "playEffect":
					handlePlayEffect(call, result);
					break;

				case "updateSecondaryChannel":
					handleUpdateSecondaryChannel(call, result);
					break;

				case "getPlayerState":
					handleGetPlayerState(call, result);
					break;

				case "getCurrentPlayMode":
					handleGetCurrentPlayMode(call, result);
					break;

				case "getSdkVersion":
					// This answers synchronously with whatever DCManager.getVersion returns and
					// needs neither initialize nor an attached activity.
					result.success(DCManager.getVersion());
					break;

				case "setSdkInstallId": {
					String installId = call.argument("installId");
					if (installId == null || context == null) {
						result.error("INVALID_PARAMS", "installId and context are required", null);
						break;
					}
					// DCManager is initialized with the application context on every call, before
					// the id is set. A non-null DCPlayerError becomes an error whose code is its
					// numeric code as a string. Otherwise the reply is the install id read back
					// from DCManager, not the argument that was passed in.
					DCManager.initialize(context.getApplicationContext());
					DCPlayerError error = DCManager.setInstallId(installId);
					if (error != null) {
						result.error(String.valueOf(error.getCode()), error.getMessage(), null);
					} else {
						result.success(DCManager.getInstallId());
					}
					break;
				}

				// This replies success(null) rather than notImplemented, so the Dart future
				// completes normally; the call only leaves a warning in the log.
				case "uploadSdkLog":
					Logger.warn("uploadSdkLog unsupported on Android DCSDK");
					result.success(null);
					break;

				case "exportSdkLogZip":
					// The reply is deferred. A listener is installed on DCManager, and the result
					// is answered on the main looper when the listener reports a file path or an
					// error. If both the path and the error are null, the reply is an error with
					// code -1 and a generic message.
					DCManager.setListener((filePath, error) -> new android.os.Handler(android.os.Looper.getMainLooper()).post(() -> {
						if (error == null && filePath != null) {
							result.success(filePath);
						} else {
							result.error(error == null ? "-1" : String.valueOf(error.getCode()), error == null ? "export log failed" : error.getMessage(), null);
						}
					}));
					break;

				case "setPlayMode":
					handleSetPlayMode(call, result);
					break;

				case "clearCooldownProtection":
					handleClearCooldownProtection(call, result);
					break;

				case "updateVideoLayout":
					handleUpdateVideoLayout(call, result);
					break;

				case "switchLayoutMode":
					handleSwitchLayoutMode(call, result);
					break;

				case "forceLayoutRefresh":
					handleForceLayoutRefresh(call, result);
					break;

				case "cleanupForRoomSwitch":
					handleCleanupForRoomSwitch(call, result);
					break;

				case "notifyRoomSwitch":
					handleNotifyRoomSwitch(call, result);
					break;

				case "preloadRooms":
					handlePreloadRooms(call, result);
					break;

				case "resolveLicenceAssetPath":
					handleResolveLicenceAssetPath(call, result);
					break;

				// ========== 视频消息相关 ==========
				case "startLocalPreview":
					handleStartLocalPreview(call, result);
					break;

				case "stopLocalPreview":
					handleStopLocalPreview(call, result);
					break;

				case "enablePrivateChatVideo":
					handleEnablePrivateChatVideo(call, result);
					break;

				case "switchPrivateChatVideoPosition":
					handleSwitchPrivateChatVideoPosition(call, result);
					break;

				case "setPrivateChatVideoVisible":
					handleSetPrivateChatVideoVisible(call, result);
					break;

				case "setPrivateChatMirror":
					handleSetPrivateChatMirror(call, result);
					break;

				case "setPrivateChatAvatarInfo":
					handleSetPrivateChatAvatarInfo(call, result);
					break;

				case "setPrivateChatVideoArgs":
					handleSetPrivateChatVideoArgs(call, result);
					break;

				case "enablePrivateChatAudio":
					handleEnablePrivateChatAudio(call, result);
					break;

				case "enableLocalPreviewAudio":
					handleEnableLocalPreviewAudio(call, result);
					break;

				case "enableLocalPreviewVideo":
					handleEnableLocalPreviewVideo(call, result);
					break;

				case "muteRemoteAudioStream":
					handleMuteRemoteAudioStream(call, result);
					break;

				// ========== 音频路由相关 ==========
				case "setAudioRoute":
					handleSetAudioRoute(call, result);
					break;

				// Activity生命周期事件处理
				case "onResume":
					handleOnResume(call, result);
					break;

				case "onStop":
					handleOnStop(call, result);
					break;

				case "onNetworkDisconnected":
					handleOnNetworkDisconnected(call, result);
					break;

				case "onNetworkRestored":
					handleOnNetworkRestored(call, result);
					break;

				case "enableBackgroundPlayback":
					handleEnableBackgroundPlayback(result);
					break;

				case "disableBackgroundPlayback":
					handleDisableBackgroundPlayback(result);
					break;

				case "setBackgroundState":
					handleSetBackgroundState(call, result);
					break;

				case "forceLeaveAllChannels":
					handleForceLeaveAllChannels(call, result);
					break;

				// PK快速结束修复：强制停止副频道
				case "forceStopSecondaryChannel":
					handleForceStopSecondaryChannel(call, result);
					break;

				case "resumeRoomVideo":
					// This only needs playerManager to exist, not the initialized flag. It replies
					// with PlayerManager's own code, or ERROR_NOT_INITIALIZED (1) when there is no
					// manager; suspendRoomVideo below works the same way.
					result.success(playerManager != null ? playerManager.resumeRoomVideo() : ERROR_NOT_INITIALIZED);
					break;

				case "suspendRoomVideo":
					result.success(playerManager != null ? playerManager.suspendRoomVideo() : ERROR_NOT_INITIALIZED);
					break;

				case "clearPKLayoutCache":
					handleClearPkLayoutCache(call, result);
					break;

				case "updateCurrentRoomId":
					handleUpdateCurrentRoomId(call, result);
					break;

				case "immediatelyMuteAllAudio":
					handleImmediatelyMuteAllAudio(call, result);
					break;

				case "dispose":
					handleDispose(call, result);
					break;

				case "setAnimatingState":
					handleSetAnimatingState(call, result);
					break;

				case "setPreserveContainerFrame":
					// 无操作，直接返回成功
					result.success(SUCCESS);
					break;

				// Keeps at most one VodPlatformView per viewId. A second call with the same id
				// keeps the existing host and its original params and still replies SUCCESS. A
				// missing viewId, or a call before attach (no messenger or context), replies with
				// the literal 2 instead of an error.
				case "createSellyVodHost": {
					Number hostId = call.argument("viewId");
					Map<String, Object> params = call.argument("params");
					if (hostId == null || messenger == null || context == null) {
						result.success(2);
						break;
					}
					// Dart integers can arrive as Integer or Long depending on their size. The id
					// is therefore read as Number and narrowed to int for the map key.
					int hid = hostId.intValue();
					if (!sellyVodHosts.containsKey(hid)) {
						VodPlatformView host = new VodPlatformView(
								context, messenger, hid,
								params != null ? params : new java.util.HashMap<>());
						sellyVodHosts.put(hid, host);
						Logger.info("PKV2-I: [Android-Plugin] VOD纹理host已创建 viewId=" + hid);
					}
					result.success(SUCCESS);
					break;
				}
				case "disposeSellyVodHost": {
					Number hostId = call.argument("viewId");
					if (hostId != null) {
						// The entry is removed before the host is disposed, so an unknown viewId
						// does nothing. The reply is success(null) whether or not a host existed.
						VodPlatformView host = sellyVodHosts.remove(hostId.intValue());
						if (host != null) host.dispose();
					}
					result.success(null);
					break;
				}
				case "disposeSellyVodPlayer": {
					// 先清理播放器 Surface，400ms 后再销毁播放器
					Number vodPid = call.argument("playerId");
					if (vodPid != null) {
						final long id = vodPid.longValue();
						// clearSurface runs now on the calling thread, and destroyPlayer runs 400
						// ms later on the main looper. The Dart reply is sent right away, before
						// the player is destroyed.
						SellyVodRegistry.clearSurface(id);
						new android.os.Handler(android.os.Looper.getMainLooper())
								.postDelayed(() -> SellyVodRegistry.destroyPlayer(id), 400);
					}
					result.success(null);
					break;
				}

				default:
					Logger.warn("Unknown method: " + call.method);
					result.notImplemented();
					break;
			}
		} catch (Exception e) {
			Logger.error("Exception handling method call: " + call.method, e);
			result.error("PLUGIN_ERROR", "Exception: " + e.getMessage(), e.toString());
		}
	}

	// ========== 方法处理器 ==========

	public final void handleInitialize(@NonNull MethodCall call, @NonNull Result result) {
		// A second initialize is not treated as an error. It replies success with 4 and leaves the
		// existing PlayerManager configuration untouched.
		if (initialized) {
			Logger.warn("Plugin already initialized");
			result.success(4);
			return;
		}

		// appId is required as a top-level argument. It is then copied into params under the key
		// appId, overwriting any value already there, because PlayerManager.initialize receives
		// only the context and this map.
		String appId = call.argument("appId");
		Map<String, Object> params = call.argument("params");

		if (appId == null || appId.isEmpty()) {
			Logger.error("Missing appId parameter");
			result.error("INVALID_PARAMS", "AppId is required", null);
			return;
		}

		Logger.info("Initializing plugin with appId: " + appId);

		// 确保appId在参数中
		if (params == null) {
			// A missing params map is replaced by a new HashMap so that put has a target. A map
			// that came from the codec is modified in place.
			params = new HashMap<>();
		}
		params.put("appId", appId);

		// 确保Fresco已初始化（用于图片加载）
		if (!FrescoHelper.isInitialized()) {
			FrescoHelper.initialize(context);
			Logger.info("Fresco initialized in PKV2");
		} else {
			Logger.debug("Fresco already initialized, skipping");
		}

		// Only SUCCESS (0) sets initialized. Any other code goes back to Dart as a success
		// payload, not as an error, so callers have to inspect the integer.
		int resultCode = playerManager.initialize(context, params);

		if (resultCode == SUCCESS) {
			initialized = true;
			Logger.info("Plugin initialized successfully");
		} else {
			Logger.error("Plugin initialization failed: " + resultCode);
		}

		result.success(resultCode);
	}

	public final void handleStartPlay(@NonNull MethodCall call, @NonNull Result result) {
		if (!checkInitialized(result)) {
			return;
		}

		// Unlike startPrivateChat, the play settings come from a nested params argument. They are
		// forwarded unchanged, and startPlay's code is returned as is.
		Map<String, Object> params = call.argument("params");
		if (params == null) {
			result.error("INVALID_PARAMS", "Play parameters are required", null);
			return;
		}

		Logger.info("Starting play with params: " + Logger.formatMap(params));
		int resultCode = playerManager.startPlay(params);
		result.success(resultCode);
	}

	public final void handleStopPlay(@NonNull MethodCall call, @NonNull Result result) {
		if (!checkInitialized(result)) {
			return;
		}

		Logger.info("PKV2-I: [StopPlay] 停止播放");
		// stopPlay runs only after checkInitialized. Its code is passed back without
		// interpretation, and an exception here reaches onMethodCall's PLUGIN_ERROR path.
		int resultCode = playerManager.stopPlay();
		Logger.info("PKV2-I: [StopPlay] ✅ 停止播放完成");
		result.success(resultCode);
	}

	public final void handlePausePlay(@NonNull MethodCall call, @NonNull Result result) {
		if (!checkInitialized(result)) {
			return;
		}

		Logger.info("PKV2-I: [Android-Plugin] pausePlay调用开始");
		try {
			// Exceptions from pauseAllPlayers are caught here and reported as success with
			// ERROR_NOT_INITIALIZED (1), so onMethodCall's PLUGIN_ERROR path is never reached for
			// this call.
			int resultCode = playerManager.pauseAllPlayers();
			Logger.info("PKV2-I: [Android-Plugin] pausePlay完成 - 结果: " + resultCode);
			result.success(resultCode);
		} catch (Exception e) {
			Logger.error("PKV2-E: [Android-Plugin] pausePlay异常: " + e.getMessage(), e);
			result.success(ERROR_NOT_INITIALIZED);
		}
	}

	public final void handleResumePlay(@NonNull MethodCall call, @NonNull Result result) {
		if (!checkInitialized(result)) {
			return;
		}

		Logger.info("PKV2-I: [Android-Plugin] resumePlay调用开始");
		try {
			// This uses the same error mapping as handlePausePlay: the manager's code on success,
			// and a success payload of 1 when resumeAllPlayers throws.
			int resultCode = playerManager.resumeAllPlayers();
			Logger.info("PKV2-I: [Android-Plugin] resumePlay完成 - 结果: " + resultCode);
			result.success(resultCode);
		} catch (Exception e) {
			Logger.error("PKV2-E: [Android-Plugin] resumePlay异常: " + e.getMessage(), e);
			result.success(ERROR_NOT_INITIALIZED);
		}
	}

	public final void handleSwitchCamera(@NonNull MethodCall call, @NonNull Result result) {
		if (!checkInitialized(result)) {
			return;
		}

		Logger.info("PKV2-I: [PrivateChat] Switching camera");
		// The camera switch goes straight to the PrivateChatController singleton rather than
		// through PlayerManager, and that controller's code is returned.
		int resultCode = PrivateChatController.getInstance().switchCamera2();
		result.success(resultCode);
	}

	public final void handleSetPlayMode(@NonNull MethodCall call, @NonNull Result result) {
		if (!checkInitialized(result)) {
			return;
		}

		Integer playMode = call.argument("playMode");
		if (playMode == null) {
			result.error("INVALID_PARAMS", "Play mode is required", null);
			return;
		}

		Boolean forceClearProtection = call.argument("forceClearProtection");
		// A missing forceClearProtection argument counts as false, so protection is cleared only
		// when Dart sends true explicitly.
		boolean shouldForceClear = forceClearProtection != null && forceClearProtection;

		Logger.info("Setting play mode: " + playMode + ", forceClearProtection: " + shouldForceClear);

		try {
			// The inner try around result.success keeps a failed reply out of the outer catch.
			// Otherwise the outer catch would call result.error on a result that may already have
			// been answered.
			int resultCode = playerManager.setPlayModeAndClear(playMode, shouldForceClear);
			Logger.info("🔥 setPlayMode returned: " + resultCode);

			// 确保result只被调用一次
			try {
				result.success(resultCode);
				Logger.info("🔥 Result sent successfully: " + resultCode);
			} catch (IllegalStateException e) {
				Logger.error("🔥 Result already called in handleSetPlayMode: " + e.getMessage(), e);
			} catch (Exception e) {
				Logger.error("🔥 Exception while sending result in handleSetPlayMode: " + e.getMessage(), e);
			}
		} catch (Exception e) {
			Logger.error("🔥 Exception in setPlayMode: " + e.getMessage(), e);
			try {
				result.error("SET_PLAY_MODE_ERROR", "Failed to set play mode: " + e.getMessage(), null);
			} catch (IllegalStateException ise) {
				Logger.error("🔥 Result already called when handling exception: " + ise.getMessage(), ise);
			} catch (Exception ise) {
				Logger.error("🔥 Exception while sending error result: " + ise.getMessage(), ise);
			}
		}
	}

	/**
	 * 处理音频路由设置 - 使用ChannelManager管理的RTC引擎
	 */
	public final void handleSetAudioRoute(@NonNull MethodCall call, @NonNull Result result) {
		if (!checkInitialized(result)) {
			return;
		}

		Boolean useSpeaker = call.argument("useSpeaker");
		if (useSpeaker == null) {
			result.error("INVALID_PARAMS", "useSpeaker is required", null);
			return;
		}

		Logger.info("PKV2-I: [Plugin] 设置音频路由 - useSpeaker: " + useSpeaker + " (" + (useSpeaker ? "扬声器" : "听筒") + ")");

		// PKV2使用ChannelManager管理的RTC引擎进行音频路由设置
		ChannelManager channelManager = ChannelManager.getInstance();
		// ERROR_AUDIO_SESSION (3) is sent as a success payload, not an error, when there is no
		// engine to switch the route on.
		if (channelManager == null || channelManager.getEngine() == null) {
			Logger.error("PKV2-E: [Plugin] ChannelManager或RtcEngine未初始化");
			result.success(ERROR_AUDIO_SESSION);
			return;
		}

		try {
			// 状态检查 - 仅在私聊模式且主频道已加入时切换
			Integer currentPlayMode = playerManager != null ? playerManager.getCurrentPlayMode() : null;
			// The speakerphone is switched only in play mode 7 (private chat) with the main
			// channel joined. In every other state the call is skipped but still replies SUCCESS,
			// so Dart cannot tell a skipped switch from one that was applied.
			boolean isPrivateChatMode = (currentPlayMode != null && currentPlayMode == 7);
			boolean isMainChannelJoined = (channelManager.getMainChannel() != null && channelManager.getMainChannel().isJoined());

			// 检查私聊模式状态
			if (!isPrivateChatMode) {
				Logger.warn("PKV2-W: [Plugin] ⚠️ 当前不在私聊模式(mode=" + currentPlayMode + ")，跳过音频路由切换");
				result.success(SUCCESS);
				return;
			}

			// 检查主频道状态
			if (!isMainChannelJoined) {
				Logger.warn("PKV2-W: [Plugin] ⚠️ 主频道未加入，跳过音频路由切换（避免-3错误）");
				result.success(SUCCESS);
				return;
			}

			Logger.info("PKV2-I: [Plugin] ✅ 状态检查通过，执行音频路由切换");

			// 使用PKV2管理的RTC引擎设置音频路由
			int errorCode = channelManager.getEngine().setEnableSpeakerphone(useSpeaker);
			// The engine's return code is sent back unchanged, so a nonzero RTC error code reaches
			// Dart as a success payload. The extra log lines only describe the state at the time.
			if (errorCode == SUCCESS) {
				Logger.info("PKV2-I: [Plugin] ✅ 音频路由切换成功: " + (useSpeaker ? "扬声器" : "听筒"));
			} else {
				Logger.error("PKV2-E: [Plugin] ❌ 音频路由切换失败，错误码: " + errorCode);
				Logger.error("PKV2-E: [Plugin]   - 播放模式: " + currentPlayMode);
				Logger.error("PKV2-E: [Plugin]   - 频道状态: " + (isMainChannelJoined ? "已加入" : "未加入"));
				Logger.error("PKV2-E: [Plugin]   - RTC Engine: " + (channelManager.getEngine() != null ? "存在" : "null"));
			}
			result.success(errorCode);
		} catch (Exception e) {
			Logger.error("PKV2-E: [Plugin] 设置音频路由异常: " + e.getMessage(), e);
			result.success(ERROR_NOT_INITIALIZED);
		}
	}

	public final void handleRenewToken(@NonNull MethodCall call, @NonNull Result result) {
		if (!checkInitialized(result)) {
			return;
		}

		// Both arguments are required. routeChannelCommand uses channelType to decide which
		// channel gets the token, and its code is returned unchanged.
		String channelType = call.argument("channelType");
		String token = call.argument("token");

		if (channelType == null || token == null) {
			result.error("INVALID_PARAMS", "Channel type and token are required", null);
			return;
		}

		Logger.info("Renewing token for channel: " + channelType);
		int resultCode = playerManager.routeChannelCommand(channelType, token);
		result.success(resultCode);
	}

	public final void handleStartPrivateChat(@NonNull MethodCall call, @NonNull Result result) {
		if (!checkInitialized(result)) {
			return;
		}

		// 完全透传参数，不进行key转换
		Map<String, Object> params = call.arguments();

		// call.arguments() is the whole argument map, not a nested params key as in startPlay.
		// Dart therefore sends the private chat fields at the top level, and they reach the
		// controller without renaming.
		if (params == null) {
			result.error("INVALID_PARAMS", "Private chat parameters are required", null);
			return;
		}

		Logger.info("Starting private chat with params: " + Logger.formatMap(params));
		int resultCode = PrivateChatController.getInstance().startPrivateChat(params);
		result.success(resultCode);
	}

	public final void handleStopPrivateChat(@NonNull MethodCall call, @NonNull Result result) {
		if (!checkInitialized(result)) {
			return;
		}

		Logger.info("Stopping private chat");
		PrivateChatController privateChatController = PrivateChatController.getInstance();

		// callId and attemptSeq each default to 0 when missing or not numeric. stopCall receives
		// these zeros and decides what a 0 matches.
		int targetCallId = 0;
		Object callIdArg = call.argument("callId");
		if (callIdArg instanceof Number) {
			targetCallId = ((Number) callIdArg).intValue();
		}
		int targetSeq = 0;
		Object seqArg = call.argument("attemptSeq");
		if (seqArg instanceof Number) {
			targetSeq = ((Number) seqArg).intValue();
		}

		int resultCode = privateChatController.stopCall(targetCallId, targetSeq);
		result.success(resultCode);
	}

	public final void handlePlayEffect(@NonNull MethodCall call, @NonNull Result result) {
		if (!checkInitialized(result)) {
			return;
		}

		String url = call.argument("url");
		String effectType = call.argument("effectType");
		Integer priority = call.argument("priority");
		Boolean isFullScreen = call.argument("fullScreen");
		String waterMaskName = call.argument("waterMaskName");

		if (url == null || effectType == null) {
			result.error("INVALID_PARAMS", "URL and effect type are required", null);
			return;
		}

		// 设置默认值
		if (priority == null) {
			// priority defaults to 0 and fullScreen to false, so Dart may omit both. url and
			// effectType have no default and are required.
			priority = 0;
		}
		if (isFullScreen == null) {
			isFullScreen = false;
		}

		Logger.info("VAP-DEBUG: Playing effect: " + effectType + ", URL: " + url);
		Logger.info("VAP-DEBUG: handlePlayEffect调用 - priority: " + priority + ", fullScreen: " + isFullScreen +
				", waterMask: " + (waterMaskName != null ? waterMaskName : "无"));

		// 调用PlayerConfig播放effect
		Logger.info("VAP-DEBUG: playerManager状态: " + (playerManager != null));
		// These two checks only log. If playerManager or its config is null, the playEffect call
		// below throws, and the catch turns that into an EFFECT_ERROR reply.
		if (playerManager != null) {
			Logger.info("VAP-DEBUG: getEffectManager状态: " +
					(playerManager.getPlayerConfig() != null));
		}

		String taskId;
		try {
			// template 参数传 null
			taskId = playerManager.getPlayerConfig().playEffect(url, effectType, priority, 1, isFullScreen, waterMaskName, null);
			Logger.info("VAP-DEBUG: EffectManager.playEffect返回taskId: " + taskId);
		} catch (Exception e) {
			Logger.error("VAP-DEBUG: EffectManager.playEffect调用异常", e);
			result.error("EFFECT_ERROR", "Failed to call playEffect: " + e.getMessage(), null);
			return;
		}
		// A null taskId counts as failure. A non-null id is wrapped in a map with success=true, so
		// this call replies with a map, unlike the integer codes of most handlers.
		if (taskId != null) {
			// 返回字典格式，包含taskId和success标志
			java.util.Map<String, Object> resultMap = new java.util.HashMap<>();
			resultMap.put("taskId", taskId);
			resultMap.put("success", true);
			result.success(resultMap);
		} else {
			result.error("EFFECT_ERROR", "Failed to start effect", null);
		}
	}

	public final void handleStopEffect(@NonNull MethodCall call, @NonNull Result result) {
		if (!checkInitialized(result)) {
			return;
		}

		String taskId = call.argument("taskId");
		if (taskId == null) {
			result.error("INVALID_PARAMS", "Task ID is required", null);
			return;
		}

		Logger.info("Stopping effect: " + taskId + ", 当前线程: " + Thread.currentThread().getName());

		// 确保在主线程调用
		if (Looper.myLooper() == Looper.getMainLooper()) {
			// 已经在主线程，直接调用
			playerManager.getPlayerConfig().stopEffect(taskId);
			// On the main-thread path an exception from stopEffect escapes to onMethodCall and
			// becomes PLUGIN_ERROR. On the posted path it is caught in the runnable and becomes
			// STOP_EFFECT_ERROR.
			result.success(SUCCESS);
		} else {
			// 使用 postAtFrontOfQueue 插到主线程消息队列最前面执行
			new android.os.Handler(android.os.Looper.getMainLooper()).postAtFrontOfQueue(new Runnable() {
				@Override
				public void run() {
					try {
						Logger.info("handleStopEffect - [主线程] 执行stopEffect");
						playerManager.getPlayerConfig().stopEffect(taskId);
						result.success(SUCCESS);
					} catch (Exception e) {
						Logger.error("handleStopEffect - [主线程] 执行异常", e);
						result.error("STOP_EFFECT_ERROR", "Failed to stop effect: " + e.getMessage(), null);
					}
				}
			});
		}
	}

	public final void handleStopAllEffects(@NonNull MethodCall call, @NonNull Result result) {
		if (!checkInitialized(result)) {
			return;
		}

		Logger.info("Stopping all effects");

		// This runs on the calling thread without the main-looper handling that stopEffect gets,
		// and replies SUCCESS once stopAllEffects returns.
		playerManager.getPlayerConfig().stopAllEffects();
		result.success(SUCCESS);
	}

	public final void handleCleanupForRoomSwitch(@NonNull MethodCall call, @NonNull Result result) {
		if (!checkInitialized(result)) {
			return;
		}

		Logger.info("🧹 [CLEANUP] ========== 开始处理房间切换清理 ==========");

		// 使用AtomicBoolean确保result只被调用一次
		java.util.concurrent.atomic.AtomicBoolean resultCalled = new java.util.concurrent.atomic.AtomicBoolean(false);

		Logger.info("🧹 [CLEANUP] 调用 playerManager.cleanupForRoomSwitch");
		// The reply is sent only from this callback. The method itself returns without answering,
		// so the Dart future completes only when PlayerManager calls onComplete. The AtomicBoolean
		// lets only the first onComplete reply; later calls log and return.
		playerManager.cleanupForRoomSwitch(new PlayerManager.Callback() {
			@Override
			public void onComplete() {
				Logger.info("🧹 [CLEANUP] ========== onCleanupCompleted 回调被触发 ==========");
				Logger.info("🧹 [CLEANUP] 回调线程: " + Thread.currentThread().getName());
				Logger.info("🧹 [CLEANUP] resultCalled当前值: " + resultCalled.get());
				Logger.info("🧹 [CLEANUP] Room switch cleanup completed, notifying Flutter");

				// 使用 compareAndSet 确保只有第一次调用会成功设置为true
				if (!resultCalled.compareAndSet(false, true)) {
					Logger.warn("🧹 [CLEANUP] ❌ Result already called, skipping duplicate callback");
					Logger.warn("🧹 [CLEANUP] resultCalled状态: " + resultCalled.get());
					return;
				}

				Logger.info("🧹 [CLEANUP] ✅ resultCalled设置为true，准备发送result");

				// 在主线程发送result；Activity正在销毁时改用Handler
				try {
					// context holds the engine's application context from onAttachedToEngine, so
					// the Activity branch runs only when that context is an Activity. Otherwise
					// the reply is sent directly on whatever thread runs onComplete.
					if (context instanceof Activity) {
						Activity activity = (Activity) context;
						Logger.info("🧹 [CLEANUP] Context是Activity，检查状态");
						Logger.info("🧹 [CLEANUP] Activity.isFinishing(): " + activity.isFinishing());
						Logger.info("🧹 [CLEANUP] Activity.isDestroyed(): " + activity.isDestroyed());

						// 检查Activity是否正在销毁
						if (!activity.isFinishing() && !activity.isDestroyed()) {
							Logger.info("🧹 [CLEANUP] Activity状态正常，使用runOnUiThread");
							activity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									Logger.info("🧹 [CLEANUP] runOnUiThread Runnable执行，线程: " + Thread.currentThread().getName());
									try {
										Logger.info("🧹 [CLEANUP] 准备调用 result.success(SUCCESS) via runOnUiThread");
										result.success(SUCCESS);
										Logger.info("🧹 [CLEANUP] ✅ Result sent successfully (runOnUiThread)");
									} catch (IllegalStateException e) {
										Logger.error("🧹 [CLEANUP] ❌ IllegalStateException via runOnUiThread: " + e.getMessage(), e);
									} catch (Exception e) {
										Logger.error("🧹 [CLEANUP] ❌ Failed to send result via runOnUiThread: " + e.getMessage(), e);
									}
								}
							});
						} else {
							Logger.warn("🧹 [CLEANUP] ⚠️ Activity is finishing/destroyed, cannot use runOnUiThread");
							// Activity正在销毁，使用Handler在主线程发送
							Logger.info("🧹 [CLEANUP] 使用Handler.post发送result");
							new android.os.Handler(android.os.Looper.getMainLooper()).post(new Runnable() {
								@Override
								public void run() {
									Logger.info("🧹 [CLEANUP] Handler.post Runnable执行，线程: " + Thread.currentThread().getName());
									try {
										Logger.info("🧹 [CLEANUP] 准备调用 result.success(SUCCESS) via Handler");
										result.success(SUCCESS);
										Logger.info("🧹 [CLEANUP] ✅ Result sent successfully (Handler)");
									} catch (IllegalStateException e) {
										Logger.error("🧹 [CLEANUP] ❌ IllegalStateException via Handler: " + e.getMessage(), e);
									} catch (Exception e) {
										Logger.error("🧹 [CLEANUP] ❌ Failed to send result via Handler: " + e.getMessage(), e);
									}
								}
							});
						}
					} else {
						Logger.info("🧹 [CLEANUP] Context不是Activity，直接调用result.success");
						Logger.info("🧹 [CLEANUP] 当前线程: " + Thread.currentThread().getName());
						Logger.info("🧹 [CLEANUP] 是否为主线程: " + (Thread.currentThread() == Looper.getMainLooper().getThread()));
						// 不是Activity Context，直接调用
						try {
							Logger.info("🧹 [CLEANUP] 准备调用 result.success(SUCCESS) via direct call");
							result.success(SUCCESS);
							Logger.info("🧹 [CLEANUP] ✅ Result sent successfully (direct call)");
						} catch (IllegalStateException e) {
							Logger.error("🧹 [CLEANUP] ❌ IllegalStateException via direct call: " + e.getMessage(), e);
						} catch (Exception e) {
							Logger.error("🧹 [CLEANUP] ❌ Exception via direct call: " + e.getMessage(), e);
						}
					}
				} catch (IllegalStateException e) {
					Logger.error("🧹 [CLEANUP] ❌ Result already called (外层catch): " + e.getMessage(), e);
					Logger.error("🧹 [CLEANUP] Stack trace: ", e);
				} catch (Exception e) {
					// 其他异常
					Logger.error("🧹 [CLEANUP] ❌ Exception while sending result (外层catch): " + e.getMessage(), e);
					Logger.error("🧹 [CLEANUP] Stack trace: ", e);
				}
				Logger.info("🧹 [CLEANUP] ========== onCleanupCompleted 回调执行完成 ==========");
			}
		});
		Logger.info("🧹 [CLEANUP] cleanupForRoomSwitch调用完成，等待异步回调");
	}

	public final void handleForceLeaveAllChannels(@NonNull MethodCall call, @NonNull Result result) {
		if (!checkInitialized(result)) {
			return;
		}

		Logger.info("Force leaving all channels");

		// 强制停止所有RTMP播放器，防止切后台后恢复
		Logger.warn("PKV2-FIX: [ForceLeave] 🔥 强制停止所有RTMP播放器（防止切后台恢复）");
		// RTMP players are force-stopped before any channel is left, and stopPlay and
		// resetPlaybackState run afterwards. SUCCESS is returned once forceLeave returns.
		playerManager.forceStopAllRtmpPlayers();

		// 获取Flutter侧传递的requestId（如果有）
		int requestId = 0;
		Object requestIdObj = call.argument("requestId");
		// A requestId that is missing or not a number stays 0; a nonzero value lets Dart match the
		// completion event to its request.
		if (requestIdObj instanceof Number) {
			requestId = ((Number) requestIdObj).intValue();
		}

		// 执行强制离开
		ChannelManager channelManager = ChannelManager.getInstance();
		if (channelManager != null) {
			// Remote audio is muted before forceLeave is called, so muting happens first in the
			// sequence.
			channelManager.muteAllRemoteAudio(true);
			channelManager.forceLeave(requestId);
		} else {
			// ChannelManager为空时通过事件通道通知Flutter层完成
			if (requestId != 0) {
				// Without a ChannelManager, a forceLeaveCompleted event is still dispatched for a
				// nonzero requestId, with both channels reported as none. A requestId of 0 sends
				// nothing.
				Map<String, Object> eventData = new HashMap<>();
				eventData.put("requestId", requestId);
				eventData.put("main", "none");
				eventData.put("secondary", "none");
				eventData.put("timestamp", System.currentTimeMillis());
				EventManager.getInstance().dispatchEvent("forceLeaveCompleted", eventData);
			}
		}

		// 停止所有播放
		playerManager.stopPlay();
		playerManager.resetPlaybackState();

		result.success(SUCCESS);
	}

	/**
	 * PK快速结束修复 - 强制停止副频道
	 */
	public final void handleForceStopSecondaryChannel(@NonNull MethodCall call, @NonNull Result result) {
		if (!checkInitialized(result)) {
			return;
		}

		Logger.info("🔥 [PK快速结束修复] 收到强制停止副频道请求");

		try {
			// Both branches reply with the code as a success payload and differ only in what they
			// log. Only an exception becomes FORCE_STOP_FAILED.
			int resultCode = playerManager.forceStopSecondaryChannel();
			if (resultCode == SUCCESS) {
				Logger.info("🔥 [PK快速结束修复] ✅ 强制停止副频道成功");
				result.success(resultCode);
			} else {
				Logger.error("🔥 [PK快速结束修复] ❌ 强制停止副频道失败，错误码: " + resultCode);
				result.success(resultCode);
			}
		} catch (Exception e) {
			Logger.error("🔥 [PK快速结束修复] ❌ 强制停止副频道异常", e);
			result.error("FORCE_STOP_FAILED", "Failed to force stop secondary channel: " + e.getMessage(), null);
		}
	}

	public final void handleSwitchLayoutMode(@NonNull MethodCall call, @NonNull Result result) {
		if (!checkInitialized(result)) {
			return;
		}

		// animate is only logged, defaulting to true in the message. Neither layout call below
		// takes an animation flag.
		String targetMode = call.argument("targetMode");
		Boolean animate = call.argument("animate");

		if (targetMode == null) {
			result.error("INVALID_ARGUMENT", "targetMode is required", null);
			return;
		}

		// ─────────────── LayoutInterceptor 拦截检查 ───────────────
		@SuppressWarnings("unchecked")
		java.util.Map<String, Object> map = (java.util.Map<String, Object>) call.arguments;
		// The whole argument map goes to LayoutInterceptor. A blocked request replies 0, which
		// equals SUCCESS, so Dart sees no difference from a switch that was applied.
		app.privatechat.LayoutInterceptor.InterceptResult interceptResult =
				app.privatechat.LayoutInterceptor.getInstance()
						.intercept("switchLayoutMode", map);
		if (!interceptResult.isAllowed()) {
			Logger.warn("🛡️ [Native] LayoutInterceptor 阻止 switchLayoutMode: "
					+ interceptResult.reason);
			result.success(0);
			return;
		}
		// ────────────────────────────────────────────────

		Logger.info("Switching layout mode to: " + targetMode + ", animate: " + (animate != null ? animate : true));

		try {
			// 获取当前VideoView对应的LayoutContainer
			PlayerLayoutContainer layoutContainer = null;
			if (playerManager != null && playerManager.getCurrentVideoView() != null) {
				layoutContainer = playerManager.getCurrentVideoView().getLayoutContainer();
			}

			if (layoutContainer != null) {
				// targetMode is compared with PK_DUAL ignoring case. Any other string, unknown
				// values included, gets the full-screen layout.
				if ("PK_DUAL".equalsIgnoreCase(targetMode)) {
					// 使用缓存的PK布局参数
					Double pkTopFromCache = playerManager.getCachedTop();
					// getCachedTop, getGain and getPitch supply the top, height and width
					// arguments of applyPkLayout, in that order; no layout values from this call
					// are used.
					Double pkHeightFromCache = playerManager.getGain();
					Double pkWidthFromCache = playerManager.getPitch();

					Logger.info("PKV2-FIX: [switchLayoutMode→PK_DUAL] 使用updateLayoutForPK, pkTop=" + pkTopFromCache +
							", pkHeight=" + pkHeightFromCache + ", pkWidth=" + pkWidthFromCache);
					layoutContainer.applyPkLayout(pkTopFromCache, pkHeightFromCache, pkWidthFromCache);
				} else {
					Logger.info("PKV2-FIX: [switchLayoutMode→SINGLE] 使用updateLayoutForFullScreen");
					layoutContainer.updateLayoutForFullScreen();
				}
			} else {
				Logger.warn("PKV2-FIX: [switchLayoutMode] container为null，跳过");
			}
		} catch (Exception ex) {
			// Layout exceptions are logged and not rethrown, so this call still replies SUCCESS
			// afterwards.
			Logger.error("PKV2-FIX: [switchLayoutMode] 异常: " + ex.getMessage(), ex);
		}

		result.success(SUCCESS);
	}

	/**
	 * 更新视频布局
	 * 支持仅缓存PK布局参数、强制更新，以及播放模式与布局不一致时的拒绝
	 */
	public final void handleUpdateVideoLayout(@NonNull MethodCall call, @NonNull Result result) {
		if (!checkInitialized(result)) {
			return;
		}

		Boolean usePKLayout = call.argument("usePKLayout");
		String layoutContext = call.argument("context");
		Double pkTop = call.argument("pkTop");
		Double pkHeight = call.argument("pkHeight");
		Double pkWidth = call.argument("pkWidth");
		Boolean cacheParams = call.argument("cacheParams");
		Boolean cacheOnly = call.argument("cacheOnly");
		Boolean forceUpdate = call.argument("forceUpdate");

		Logger.info("PKV2-LAYOUT-DEBUG: [Plugin.handleUpdateVideoLayout] usePKLayout=" + usePKLayout + ", context=" + layoutContext
				+ ", pkTop=" + pkTop + ", pkHeight=" + pkHeight + ", forceUpdate=" + forceUpdate
				+ ", currentPlayMode=" + playerManager.getCurrentPlayMode());

		// usePKLayout is the only required argument. It is checked after the debug log, and that
		// log already calls getCurrentPlayMode.
		if (usePKLayout == null) {
			result.error("INVALID_ARGUMENT", "usePKLayout is required", null);
			return;
		}

		// 仅缓存参数，不更新布局
		if (cacheOnly != null && cacheOnly) {
			// cacheOnly returns before the interceptor and the play-mode checks. With cacheParams
			// true and both pkTop and pkHeight present, it only stores the values (pkWidth may be
			// null). In any other case it is an INVALID_ARGUMENT error.
			if (cacheParams != null && cacheParams && pkTop != null && pkHeight != null) {
				Logger.info("PKV2-I: [Native] 仅缓存PK布局参数 - top: " + pkTop + ", height: " + pkHeight
						+ ", width: " + pkWidth + ", context: " + layoutContext);
				playerManager.cachePkLayout(pkTop, pkHeight, pkWidth);
				result.success(SUCCESS);
				return;
			}
			result.error("INVALID_ARGUMENT", "cacheOnly requires PK layout params", null);
			return;
		}

		@SuppressWarnings("unchecked")
		Map<String, Object> map = (Map<String, Object>) call.arguments;
		// The interceptor runs only for real layout updates, never for cacheOnly calls. A blocked
		// update still replies SUCCESS.
		LayoutInterceptor.InterceptResult interceptResult =
				LayoutInterceptor.getInstance().intercept("updateVideoLayout", map);
		if (!interceptResult.isAllowed()) {
			Logger.warn("🛡️ [Native] LayoutInterceptor 阻止 updateVideoLayout: " + interceptResult.reason);
			result.success(SUCCESS);
			return;
		}

		Logger.info("PKV2-I: [Native] 更新视频布局 - usePKLayout: " + usePKLayout + ", context: " + layoutContext
				+ ", cacheParams: " + cacheParams + ", forceUpdate: " + forceUpdate);

		// The mode is read once here for the consistency checks. onLayoutUpdated reads it again
		// later on the main looper, so the two readings can differ.
		int playMode = playerManager.getCurrentPlayMode();
		boolean isPkMode = isPkPlayMode(playMode);

		// Without forceUpdate, a request whose context contains play_mode_sync is dropped, still
		// replying SUCCESS, when it disagrees with the current mode: full screen in PK modes 3 to
		// 6, or PK in a non-PK mode other than 0. For example, mode 2 with usePKLayout true is
		// dropped, while mode 0 with the same request goes ahead.
		if (forceUpdate != null && forceUpdate) {
			Logger.info("PKV2-FORCE: [Native] 🚀 强制布局更新请求，跳过所有验证");
			Logger.info("PKV2-FORCE: [Native]   - context: " + layoutContext);
			Logger.info("PKV2-FORCE: [Native]   - 当前PlayMode: " + playMode);
			Logger.info("PKV2-FORCE: [Native]   - 目标布局: " + (usePKLayout ? "PK双屏" : "全屏"));
		} else {
			// 播放模式同步触发的布局请求与当前模式不一致时拒绝
			if (!usePKLayout && isPkMode && layoutContext != null && layoutContext.contains("play_mode_sync")) {
				Logger.warn("PKV2-W: [Native] 拒绝全屏布局更新 - 当前是PK模式(" + playMode
						+ "), 但请求全屏布局, context: " + layoutContext);
				result.success(SUCCESS);
				return;
			}
			if (usePKLayout && !isPkMode && playMode != 0 && layoutContext != null
					&& layoutContext.contains("play_mode_sync")) {
				Logger.warn("PKV2-W: [Native] 拒绝PK布局更新 - 当前是单流模式(" + playMode
						+ "), 但请求PK布局, context: " + layoutContext);
				result.success(SUCCESS);
				return;
			}
		}

		// Unlike cacheOnly, caching here is optional, runs after the checks above and does not
		// stop the layout update that follows.
		if (cacheParams != null && cacheParams && pkTop != null && pkHeight != null) {
			Logger.info("PKV2-I: [Native] 缓存PK布局参数 - top: " + pkTop + ", height: " + pkHeight + ", width: "
					+ pkWidth);
			playerManager.cachePkLayout(pkTop, pkHeight, pkWidth);
		}

		int resultCode;
		// The two branches differ only in the force flag passed to updateVideoLayout. The
		// play-mode checks were already skipped above when the flag is true.
		if (forceUpdate != null && forceUpdate) {
			resultCode = playerManager.updateVideoLayout(usePKLayout, true);
		} else {
			resultCode = playerManager.updateVideoLayout(usePKLayout, false);
		}
		// The view-binding event is sent only after a successful update and on a later main-looper
		// turn, so the Dart reply below goes out before onLayoutUpdated runs.
		if (resultCode == SUCCESS) {
			Handler handler = new Handler(Looper.getMainLooper());
			handler.post(() -> onLayoutUpdated(usePKLayout, handler));
		}
		result.success(resultCode);
	}

	/**
	 * 布局更新后检查播放模式并发送视图绑定事件
	 */
	public final void onLayoutUpdated(Boolean usePKLayout, Handler handler) {
		// Chooses the play mode reported with the view-binding event. During a room switch, mode 0
		// is reported unchanged. A PK layout while the mode is not yet a PK mode is not reported
		// now; it is checked again once, 100 ms later.
		int playMode = playerManager.getCurrentPlayMode();
		boolean roomSwitching = playerManager.isRoomSwitching();
		if (roomSwitching && playMode == 0) {
			Logger.warn("PKV2-LAYOUT: 🔄 房间切换中，playMode=0 是正确的，跳过PK布局保护");
			sendViewBindingEvent(playMode, playerManager);
			return;
		}
		// PK布局但播放模式尚未切换，延迟100ms后重新检查
		if (usePKLayout && !isPkPlayMode(playMode)) {
			Logger.warn("PKV2-LAYOUT: 🔧 检测到PK布局调用但播放模式仍为单流模式: " + playMode
					+ "，延迟100ms后重新检查");
			// Only one recheck is scheduled on the same handler. recheckPlayModeAfterLayout sends
			// the event whatever mode it then finds.
			handler.postDelayed(() -> recheckPlayModeAfterLayout(usePKLayout), 100);
			return;
		}
		if (playMode == 0 && usePKLayout && !roomSwitching) {
			Logger.warn("🛡️ PKV2-LAYOUT: PK布局保护 - 检测到播放模式为0但使用PK布局，强制使用PK模式: 5");
			playMode = 5;
		}
		sendViewBindingEvent(playMode, playerManager);
	}

	/**
	 * 延迟重新检查播放模式并发送视图绑定事件
	 */
	public final void recheckPlayModeAfterLayout(Boolean usePKLayout) {
		// This is the second and last look at the mode. Mode 0 during a room switch is reported as
		// 0. Mode 0 with a PK layout and no room switch is reported as 5. For example, mode 0, no
		// switch and usePKLayout true gives an event with playMode 5 and viewType both.
		int playMode = playerManager.getCurrentPlayMode();
		Logger.info("PKV2-LAYOUT: 🔧 重新检查后的播放模式: " + playMode);
		boolean roomSwitching = playerManager.isRoomSwitching();
		if (roomSwitching && playMode == 0) {
			Logger.warn("PKV2-LAYOUT: 🔄 延迟检查时仍在房间切换中，playMode=0 是正确的，跳过PK布局保护");
			sendViewBindingEvent(playMode, playerManager);
			return;
		}
		if (playMode == 0 && usePKLayout && !roomSwitching) {
			Logger.warn("🛡️ PKV2-LAYOUT: PK布局保护 - 检测到播放模式被错误重置为0，强制使用PK模式: 5");
			playMode = 5;
		}
		sendViewBindingEvent(playMode, playerManager);
	}

	/**
	 * 根据容器尺寸和播放模式发送视图绑定事件
	 */
	public final void sendViewBindingEvent(int playMode, PlayerManager manager) {
		// The frame comes from the static current PlayerLayoutContainer's pixel size. In PK modes
		// the width is halved with integer division, so a 1081x2296 container reports 540x2296.
		// Outside PK the full size is used, and with no container a fixed 1080x2296 frame is sent.
		// x and y are Double while width and height are Integer.
		Double zero = 0.0;
		Map<String, Object> frame = new HashMap<>();
		View container = PlayerLayoutContainer.getCurrentInstance();
		if (container != null && isPkPlayMode(playMode)) {
			int width = container.getWidth();
			int height = container.getHeight();
			// PK模式下单个视频区域为容器宽度的一半
			int halfWidth = width / 2;
			frame.put("width", halfWidth);
			frame.put("height", height);
			frame.put("x", zero);
			frame.put("y", zero);
			Logger.info("PKV2-LAYOUT: 🎯 PK模式容器信息 - 单个视频区域: " + halfWidth + "x" + height
					+ " (容器总尺寸: " + width + "x" + height + ")");
		} else if (container != null) {
			int width = container.getWidth();
			int height = container.getHeight();
			frame.put("width", width);
			frame.put("height", height);
			frame.put("x", zero);
			frame.put("y", zero);
			Logger.info("PKV2-LAYOUT: 🎯 单播模式容器信息: " + width + "x" + height);
		} else {
			frame.put("width", 1080);
			frame.put("height", 2296);
			frame.put("x", zero);
			frame.put("y", zero);
			Logger.warn("PKV2-LAYOUT: ⚠️ 无法获取容器实例，使用默认全屏尺寸");
		}
		String viewType;
		// Modes 1 and 2 map to main, 3 to 6 map to both, and any other value, including 0, 7 and
		// 8, maps to unknown.
		switch (playMode) {
			case 1:
			case 2:
				viewType = "main";
				break;
			case 3:
			case 4:
			case 5:
			case 6:
				viewType = "both";
				break;
			default:
				viewType = "unknown";
				break;
		}
		Logger.info("PKV2-I: [FlutterPlayerKitV2Plugin] 🎯 布局更新完成，发送视图绑定事件 - playMode: "
				+ playMode + ", viewType: " + viewType);
		EventManager eventManager = EventManager.getInstance();
		if (eventManager != null) {
			// If getInstance returns null the event is skipped without a log line, and the layout
			// reply was already sent.
			eventManager.notifyViewBindingComplete(playMode, viewType, frame);
		}
	}

	// ========== 视频消息相关处理方法 ==========

	/**
	 * 启动本地预览（视频消息场景）
	 */
	public final void handleStartLocalPreview(@NonNull MethodCall call, @NonNull Result result) {
		if (!checkInitialized(result)) {
			return;
		}

		Logger.info("PKV2-I: [Preview] Starting local camera preview");

		// The preview result code goes back as a success payload. Only a null ChannelManager is
		// reported as the NOT_INITIALIZED error.
		ChannelManager channelManager = ChannelManager.getInstance();
		if (channelManager != null) {
			int errorCode = channelManager.startLocalPreview();
			Logger.info("PKV2-I: [Preview] Local preview started with result: " + errorCode);
			result.success(errorCode);
		} else {
			Logger.error("PKV2-E: [Preview] ChannelManager not initialized");
			result.error("NOT_INITIALIZED", "ChannelManager not initialized", null);
		}
	}

	/**
	 * 停止本地预览（视频消息场景）
	 */
	public final void handleStopLocalPreview(@NonNull MethodCall call, @NonNull Result result) {
		if (!checkInitialized(result)) {
			return;
		}

		Logger.info("PKV2-I: [Preview] Stopping local camera preview");

		ChannelManager channelManager = ChannelManager.getInstance();
		if (channelManager != null) {
			int errorCode = channelManager.stopLocalPreview();
			Logger.info("PKV2-I: [Preview] Local preview stopped with result: " + errorCode);
			result.success(errorCode);
		} else {
			Logger.error("PKV2-E: [Preview] ChannelManager not initialized");
			result.error("NOT_INITIALIZED", "ChannelManager not initialized", null);
		}
	}

	/**
	 * 启用/禁用私聊视频
	 */
	public final void handleEnablePrivateChatVideo(@NonNull MethodCall call, @NonNull Result result) {
		if (!checkInitialized(result)) {
			return;
		}

		Boolean enabled = call.argument("enabled");
		if (enabled == null) {
			result.error("INVALID_PARAMS", "Video enabled flag is required", null);
			return;
		}

		Logger.info("PKV2-I: [PrivateChat] Enabling private chat video: " + enabled);
		// The controller's code is returned as is. Whether video can be enabled outside a private
		// chat is decided inside setVideoEnabled.
		int errorCode = PrivateChatController.getInstance().setVideoEnabled(enabled);
		result.success(errorCode);
	}

	/**
	 * 切换私聊视频画面位置
	 */
	public final void handleSwitchPrivateChatVideoPosition(@NonNull MethodCall call, @NonNull Result result) {
		if (!checkInitialized(result)) {
			return;
		}

		Logger.info("Switching private chat video position");
		// This replies SUCCESS regardless of the outcome, because swapVideoPosition returns no
		// code to pass on.
		PrivateChatController.getInstance().swapVideoPosition();
		result.success(SUCCESS);
	}

	/**
	 * 设置私聊视频可见性
	 */
	public final void handleSetPrivateChatVideoVisible(@NonNull MethodCall call, @NonNull Result result) {
		if (!checkInitialized(result)) {
			return;
		}

		Boolean isLocalVisible = call.argument("isLocalVisible");
		Boolean isRemoteVisible = call.argument("isRemoteVisible");

		if (isLocalVisible == null || isRemoteVisible == null) {
			result.error("INVALID_PARAMS", "Local and remote visibility flags are required", null);
			return;
		}

		Logger.info("Setting private chat video visible - local: " + isLocalVisible + ", remote: " + isRemoteVisible);
		// Both flags are required, so Dart cannot change one side alone; the call replies SUCCESS
		// without a code from the controller.
		PrivateChatController.getInstance().applyVideoVisibility(isLocalVisible, isRemoteVisible);
		result.success(SUCCESS);
	}

	/**
	 * 设置私聊视频镜像
	 */
	public final void handleSetPrivateChatMirror(@NonNull MethodCall call, @NonNull Result result) {
		if (!checkInitialized(result)) {
			return;
		}

		Boolean isMirror = call.argument("isMirror");

		if (isMirror == null) {
			result.error("INVALID_PARAMS", "isMirror is required", null);
			return;
		}

		// The log notes that setMirrorMode treats isMirror inversely; this handler passes the flag
		// on unchanged.
		Logger.info("PKV2-I: [PrivateChat] Setting mirror - isMirror: " + isMirror +
				" (inverted logic: actual " + (isMirror ? "DISABLED" : "ENABLED") + ")");

		int errorCode = PrivateChatController.getInstance().setMirrorMode(isMirror);
		result.success(errorCode);
	}

	/**
	 * 设置私聊头像信息
	 */
	public final void handleSetPrivateChatAvatarInfo(@NonNull MethodCall call, @NonNull Result result) {
		if (!checkInitialized(result)) {
			return;
		}

		// The whole argument map is the avatar info and reaches setAvatarInfo without renaming
		// keys.
		Map<String, Object> avatarInfo = call.arguments();

		if (avatarInfo == null) {
			result.error("INVALID_PARAMS", "Avatar info is required", null);
			return;
		}

		Logger.info("Setting private chat avatar info: " + avatarInfo.toString());

		PrivateChatController.getInstance().setAvatarInfo(avatarInfo);
		result.success(SUCCESS);
	}

	/**
	 * 设置私聊视频参数
	 */
	public final void handleSetPrivateChatVideoArgs(@NonNull MethodCall call, @NonNull Result result) {
		if (!checkInitialized(result)) {
			return;
		}

		// 完全透传参数，不进行key转换
		Map<String, Object> videoArgs = call.arguments();

		if (videoArgs == null) {
			result.error("INVALID_PARAMS", "Video args is required", null);
			return;
		}

		Logger.info("PKV2-I: [Plugin] 设置私聊视频参数: " + videoArgs.toString());

		try {
			PrivateChatController privateChatController = PrivateChatController.getInstance();
			// A null controller becomes MANAGER_NULL. An exception from setVideoArgs becomes
			// SET_ARGS_FAILED, with its message sent as details.
			if (privateChatController != null) {
				privateChatController.setVideoArgs(videoArgs);
				Logger.info("PKV2-I: [Plugin] 私聊视频参数设置完成");
				result.success(SUCCESS);
			} else {
				Logger.warn("PKV2-W: [Plugin] PrivateChatManager为null，无法设置视频参数");
				result.error("MANAGER_NULL", "PrivateChatManager is null", null);
			}
		} catch (Exception e) {
			Logger.error("PKV2-E: [Plugin] 设置私聊视频参数失败: " + e.getMessage());
			result.error("SET_ARGS_FAILED", "Failed to set private chat video args", e.getMessage());
		}
	}

	/**
	 * 启用/禁用私聊音频
	 */
	public final void handleEnablePrivateChatAudio(@NonNull MethodCall call, @NonNull Result result) {
		if (!checkInitialized(result)) {
			return;
		}

		Boolean enabled = call.argument("enabled");
		if (enabled == null) {
			result.error("INVALID_PARAMS", "Audio enabled flag is required", null);
			return;
		}

		Logger.info("PKV2-I: [PrivateChat] Enabling private chat audio: " + enabled);
		int errorCode = PrivateChatController.getInstance().setLocalAudioEnabled(enabled);
		result.success(errorCode);
	}

	/**
	 * 启用/禁用本地预览音频
	 */
	public final void handleEnableLocalPreviewAudio(@NonNull MethodCall call, @NonNull Result result) {
		if (!checkInitialized(result)) {
			return;
		}

		Boolean enabled = call.argument("enabled");
		if (enabled == null) {
			result.error("INVALID_PARAMS", "Audio enabled flag is required", null);
			return;
		}

		Logger.info("PKV2-I: [Preview] Enabling local preview audio: " + enabled);
		ChannelManager channelManager = ChannelManager.getInstance();
		// The code from enablePreviewAudio is returned unchanged; the camera-preview counterpart
		// is handleEnableLocalPreviewVideo.
		int errorCode = channelManager.enablePreviewAudio(enabled);
		result.success(errorCode);
	}

	/**
	 * 启用/禁用本地预览视频
	 */
	public final void handleEnableLocalPreviewVideo(@NonNull MethodCall call, @NonNull Result result) {
		if (!checkInitialized(result)) {
			return;
		}

		Boolean enabled = call.argument("enabled");
		if (enabled == null) {
			result.error("INVALID_PARAMS", "Video enabled flag is required", null);
			return;
		}

		Logger.info("PKV2-I: [Preview] Enabling local preview video: " + enabled);
		ChannelManager channelManager = ChannelManager.getInstance();
		int errorCode = channelManager.setPreviewEnabled(enabled);
		result.success(errorCode);
	}

	/**
	 * 静音/取消静音远端音频流
	 */
	public final void handleMuteRemoteAudioStream(@NonNull MethodCall call, @NonNull Result result) {
		if (!checkInitialized(result)) {
			return;
		}

		Integer uid = call.argument("uid");
		Boolean mute = call.argument("muted");

		if (uid == null || mute == null) {
			result.error("INVALID_PARAMS", "UID and muted flag are required", null);
			return;
		}

		Logger.info("PKV2-I: [Plugin] Mute remote audio stream - UID: " + uid + ", Muted: " + mute);
		ChannelManager channelManager = ChannelManager.getInstance();
		// uid is read as Integer and muted as Boolean, both required. ChannelManager's code is
		// returned as is.
		int errorCode = channelManager.muteRemoteAudio(uid, mute);
		Logger.info("PKV2-I: [Plugin] Mute remote audio stream result: " + errorCode);
		result.success(errorCode);
	}

	// ========== 辅助方法 ==========

	public final boolean checkInitialized(@NonNull Result result) {
		// This sends the NOT_INITIALIZED error itself, so a caller that gets false must return
		// without touching result again.
		if (!initialized) {
			Logger.error("Plugin not initialized");
			result.error("NOT_INITIALIZED", "Plugin must be initialized first", null);
			return false;
		}
		return true;
	}

	/**
	 * This performs the release part of onDetachedFromEngine but keeps the channel, the view
	 * factories and the VOD hosts, so the same engine can call initialize again. It skips
	 * checkInitialized, so a second dispose is accepted.
	 */
	public final void handleDispose(@NonNull MethodCall call, @NonNull Result result) {
		Logger.info("Disposing plugin resources");

		// 停止后台保活服务（如果在运行）
		if (context != null) {
			RtmpPlaybackService.stop(context);
		}

		if (playerManager != null) {
			playerManager.releasePlayer();
		}

		if (eventManager != null) {
			eventManager.dispose();
		}

		initialized = false;
		result.success(SUCCESS);
	}

	/**
	 * 处理强制布局刷新请求
	 * <p>
	 * 非PK模式下触发PlayerManager强制刷新布局到全屏
	 *
	 * @param call   方法调用
	 * @param result 结果回调
	 */
	public final void handleForceLayoutRefresh(@NonNull MethodCall call, @NonNull Result result) {
		if (!checkInitialized(result)) {
			return;
		}

		Logger.warn("🔧 [Android-Plugin] 收到强制刷新布局请求");

		try {
			// 获取当前播放模式
			int currentPlayMode = playerManager.getCurrentPlayMode();
			// This uses PlayMode.isPkMode, a separate check from this class's isPkPlayMode. It
			// replies with a map on success but with the integer 1 on an exception, so Dart has to
			// handle both shapes.
			boolean isPKMode = PlayMode.isPkMode(currentPlayMode);
			Logger.warn("🔧 [Android-Plugin] 当前播放模式: " + currentPlayMode + ", 是否PK模式: " + isPKMode);

			// 非PK模式才强制刷新到全屏
			if (!isPKMode) {
				playerManager.forceUpdateLayout(false);
				Logger.warn("🔧 [Android-Plugin] ✅ 已触发PlayerManager强制刷新布局到全屏");
			} else {
				Logger.warn("🔧 [Android-Plugin] 当前是PK模式，跳过强制刷新");
			}

			// 返回当前状态信息
			Map<String, Object> response = new HashMap<>();
			response.put("success", true);
			response.put("currentPlayMode", currentPlayMode);
			response.put("isPKMode", isPKMode);
			response.put("timestamp", System.currentTimeMillis());

			result.success(response);
		} catch (Exception e) {
			Logger.error("🔧 [Android-Plugin] 强制刷新布局异常: " + e.getMessage(), e);
			result.success(ERROR_NOT_INITIALIZED);
		}
	}

	/**
	 * 获取当前播放器状态
	 * <p>
	 * 根据播放器ID返回详细的播放器状态信息
	 *
	 * @param call   方法调用
	 * @param result 结果回调
	 */
	public final void handleGetPlayerState(@NonNull MethodCall call, @NonNull Result result) {
		if (!checkInitialized(result)) {
			return;
		}

		// playerId is a String here, unlike the numeric playerId of the VOD player disposal call.
		String playerId = call.argument("playerId");
		if (playerId == null) {
			result.error("INVALID_PARAMS", "Player ID is required", null);
			return;
		}

		Logger.debug("Getting player state: " + playerId);

		// 从PlayerManager获取播放器状态
		PlayState playerStruct = playerManager.getPlayerInfo(playerId);

		if (playerStruct != null) {
			// 返回完整的播放器状态
			Map<String, Object> resultMap = new HashMap<>();
			resultMap.put("playerId", playerStruct.getPlayerId());
			resultMap.put("playerType", playerStruct.getPlayerType());
			// currentState is sent as the state's toString text. The other fields are sent as
			// their getters return them, including a null errorMessage.
			resultMap.put("currentState", playerStruct.getState().toString());
			resultMap.put("hasFirstFrame", playerStruct.hasFirstFrame());
			resultMap.put("stateChangeTime", playerStruct.getStateChangeTime());
			resultMap.put("errorCode", playerStruct.getErrorCode());
			resultMap.put("errorMessage", playerStruct.getErrorMessage());

			result.success(resultMap);
		} else {
			result.error("PLAYER_NOT_FOUND", "Player not found: " + playerId, null);
		}
	}

	/**
	 * 获取当前播放模式及其描述；播放器未初始化时返回 0
	 */
	public final void handleGetCurrentPlayMode(@NonNull MethodCall call, @NonNull Result result) {
		// This works before initialize. With no PlayerManager it reports mode 0 with the
		// description Unknown, because describePlayMode names only modes 1 to 5.
		int playMode;
		if (playerManager != null) {
			playMode = playerManager.getCurrentPlayMode();
			Logger.debug("Current play mode: " + playMode);
		} else {
			Logger.debug("Player not initialized, returning NONE mode");
			playMode = 0;
		}
		Map<String, Object> response = new HashMap<>();
		response.put("playMode", playMode);
		response.put("description", describePlayMode(playMode));
		result.success(response);
	}

	/**
	 * 清除冷却期保护
	 *
	 * @param call   方法调用
	 * @param result 结果回调
	 */
	public final void handleClearCooldownProtection(@NonNull MethodCall call, @NonNull Result result) {
		// No initialized check is made. A missing reason becomes unknown, and the manager is
		// fetched with getInstance rather than through the playerManager field.
		String reason = call.argument("reason");
		if (reason == null) reason = "unknown";

		Logger.warn("PKV2-FIX: [Plugin] 清除冷却期保护 - 原因: " + reason);

		PlayerManager pm = PlayerManager.getInstance();
		if (pm != null) {
			pm.clearCooldownProtection(reason);
		}

		result.success(SUCCESS);
	}

	/**
	 * 处理网络恢复通知
	 * <p>
	 * 恢复所有暂停的RTMP播放器，RTC模式下刷新远程视频
	 *
	 * @param call   方法调用
	 * @param result 结果回调
	 */
	public final void handleOnNetworkRestored(@NonNull MethodCall call, @NonNull Result result) {
		if (!checkInitialized(result)) return;

		Logger.info("🌐 [Android-Plugin] 收到网络恢复通知，尝试恢复播放器");

		try {
			// RTMP players are recovered in every mode. RTC subscriptions are refreshed only in
			// modes 1, 3, 4 and 6. resumeCount is the sum, so mode 4 with 1 RTMP player recovered
			// and 1 RTC stream refreshed gives 2.
			int recoveredRtmp = playerManager.recoverPlayers();
			Logger.info("🌐 [Android-Plugin] 已恢复 " + recoveredRtmp + " 个RTMP播放器");

			// RTC模式下刷新RTC远程视频
			int playMode = playerManager.getCurrentPlayMode();
			int recoveredRtc = 0;
			if (playMode == 1 || playMode == 3 || playMode == 4 || playMode == 6) {
				Logger.info("🌐 [Android-Plugin] 当前是RTC模式(playMode=" + playMode + ")，刷新RTC远程视频");
				recoveredRtc = playerManager.refreshRtcRemoteSubscription();
				Logger.info("🌐 [Android-Plugin] 已刷新 " + recoveredRtc + " 个RTC远程视频");
			}

			Logger.info("🌐 [Android-Plugin] 网络恢复处理完成，RTMP恢复: " + recoveredRtmp + ", RTC刷新: " + recoveredRtc);

			Map<String, Object> response = new HashMap<>();
			response.put("success", true);
			response.put("resumeCount", recoveredRtmp + recoveredRtc);
			response.put("rtmpResumeCount", recoveredRtmp);
			response.put("rtcRefreshCount", recoveredRtc);
			response.put("timestamp", System.currentTimeMillis());
			result.success(response);
		} catch (Exception e) {
			Logger.error("🌐 [Android-Plugin] 网络恢复处理异常: " + e.getMessage(), e);
			result.success(ERROR_NOT_INITIALIZED);
		}
	}

	/**
	 * 处理网络断开通知
	 * <p>
	 * 暂停RTMP播放器并保留最后一帧画面
	 *
	 * @param call   方法调用
	 * @param result 结果回调
	 */
	public final void handleOnNetworkDisconnected(@NonNull MethodCall call, @NonNull Result result) {
		if (!checkInitialized(result)) return;

		Logger.warn("🌐 [Android-Plugin] 收到网络断开通知，暂停RTMP播放器并保留最后一帧");

		try {
			// Only RTMP players are paused here; RTC channels are left as they are, and the reply
			// reports how many players were paused.
			int pausedCount = playerManager.pauseOnNetworkLoss();
			Logger.info("🌐 [Android-Plugin] 网络断开处理完成，已暂停 " + pausedCount + " 个RTMP播放器");

			Map<String, Object> response = new HashMap<>();
			response.put("success", true);
			response.put("pauseCount", pausedCount);
			response.put("timestamp", System.currentTimeMillis());
			result.success(response);
		} catch (Exception e) {
			Logger.error("🌐 [Android-Plugin] 网络断开处理异常: " + e.getMessage(), e);
			result.success(ERROR_NOT_INITIALIZED);
		}
	}

	/**
	 * 处理Activity生命周期Resume事件
	 */
	public final void handleOnResume(@NonNull MethodCall call, @NonNull Result result) {
		// 设置为前台状态
		setInBackground(false);
		// The foreground flag is cleared before the initialized check, so even an uninitialized
		// plugin records that the app is back in front.
		Logger.info("PKV2-I: [Android-Plugin] handleOnResume - 设置前台状态: false");

		if (!checkInitialized(result)) {
			return;
		}

		try {
			ChannelManager channelManager = ChannelManager.getInstance();

			// 🔍 检查当前播放模式和播放器状态
			int playMode = playerManager.getCurrentPlayMode();
			// Steps run in this order: an RTMP health check for modes 5, 4 and 6, an active-player
			// count, a PK layout check for modes 3 to 6, then the preview or private chat
			// handling, and finally local video and view restore.
			Logger.info("PKV2-I: [Android-Plugin] onResume调用 - 当前播放模式: " + playMode);

			// 后台返回前台时，检查播放器状态
			if (playMode == 5) { // RTMP+RTMP模式
				Logger.info("PKV2-I: [Android-Plugin] 检测到RTMP+RTMP模式，检查播放器状态...");
				checkRtmpPlayersHealth();
			} else if (playMode == 4 || playMode == 6) { // 混合模式
				Logger.info("PKV2-I: [Android-Plugin] 检测到混合PK模式，检查RTMP播放器状态...");
				checkRtmpPlayersHealth();
			}

			// 检查播放器渲染状态
			playerManager.countActivePlayers();

			// 🔍 检查PK模式下布局状态
			if (isPkPlayMode(playMode)) {
				Logger.info("PKV2-I: [Android-Plugin] 🔧 检测到PK模式，验证布局完整性...");
				verifyPkLayout();
			}

			// 预览模式：只恢复摄像头，不改动视图
			if (playMode == 8) { // PREVIEW mode
				// The preview mode returns here, before local video is re-enabled and before any
				// view visibility is restored.
				Logger.info("PKV2-I: [Android-Plugin] 🔥 预览模式前台恢复 - 只恢复摄像头，视图保持可见");
				if (channelManager != null && channelManager.getEngine() != null) {
					// 只恢复摄像头预览
					channelManager.getEngine().startPreview();
					Logger.info("PKV2-I: [Android-Plugin] 预览模式前台 - startPreview已调用");
				}
				Logger.info("PKV2-I: [Android-Plugin] onResume执行成功（预览模式优化）");
				result.success(SUCCESS);
				return;
			}

			// 私聊模式：重新绑定视频，摄像头已关闭时跳过视频恢复
			if (playMode == 7) { // PRIVATE_CHAT mode
				PrivateChatController privateChatController = PrivateChatController.getInstance();
				if (privateChatController != null) {
					// isCameraOn comes from getAudioEnabled and counts as true when there is no
					// ChannelManager. When it is false, the method replies after the rebind and
					// skips re-enabling local video and restoring views.
					boolean isCameraOn = channelManager == null || channelManager.getAudioEnabled();

					Logger.info("PKV2-I: [Android-Plugin] 私聊模式 - 本地视频状态: " + isCameraOn);

					// 🔄 始终调用onResumeFromBackground进行视频Canvas重新绑定
					Logger.info("PKV2-I: [Android-Plugin] 🔄 调用onResumeFromBackground进行视频Canvas重新绑定");
					privateChatController.resumeFromBackground();

					if (!isCameraOn) {
						// 如果本地视频已关闭，跳过视频恢复但保持头像显示
						Logger.info("PKV2-I: [Android-Plugin] 摄像头已关闭，跳过视频恢复，保持头像显示");
						result.success(SUCCESS);
						return;
					}

					Logger.info("PKV2-I: [Android-Plugin] 摄像头已开启，执行正常恢复");
				}
			}

			// In every mode that reaches this point, local video is re-enabled and unmuted. This
			// undoes muteLocalVideoStream(true) from handleOnStop.
			if (channelManager != null && channelManager.getEngine() != null) {
				// 恢复本地视频及其发送
				channelManager.getEngine().enableLocalVideo(true); // 重新启用本地视频
				channelManager.getEngine().muteLocalVideoStream(false); // 恢复本地视频流发送

				// 私聊模式重新配置发布选项
				if (playMode == 7) { // PRIVATE_CHAT mode
					try {
						// Only the two publish flags are set. A failure of
						// updateChannelMediaOptions is logged and does not change the reply.
						ChannelMediaOptions options = new ChannelMediaOptions();
						options.publishCameraTrack = true;
						options.publishMicrophoneTrack = true;
						channelManager.getEngine().updateChannelMediaOptions(options);
						Logger.info("PKV2-I: [Android-Plugin] 🔥 私聊模式恢复 - 更新发布选项 publishCameraTrack=true");
					} catch (Exception e) {
						Logger.warn("PKV2-W: [Android-Plugin] 更新发布选项失败: " + e.getMessage());
					}
				}
			}

			// 恢复所有视图的可见性
			if (playerManager.getCurrentVideoView() != null) {
				// 恢复RTC视图
				android.view.View rtcMainView = playerManager.getCurrentVideoView().getMainTextureView();
				// All four views are made visible whether or not handleOnStop actually hid them,
				// for example when the keep-alive service kept them visible.
				android.view.View rtcSubView = playerManager.getCurrentVideoView().getSubTextureView();

				if (rtcMainView != null) {
					rtcMainView.setVisibility(View.VISIBLE);
					Logger.info("PKV2-I: [Android-Plugin] ✅ 恢复RTC主视图可见性");
				}
				if (rtcSubView != null) {
					rtcSubView.setVisibility(View.VISIBLE);
					Logger.info("PKV2-I: [Android-Plugin] ✅ 恢复RTC副视图可见性");
				}

				// 恢复RTMP视图
				android.view.View rtmpMainView = playerManager.getCurrentVideoView().getMainFrame();
				android.view.View rtmpSubView = playerManager.getCurrentVideoView().getSubFrame();

				if (rtmpMainView != null) {
					rtmpMainView.setVisibility(View.VISIBLE);
					Logger.info("PKV2-I: [Android-Plugin] ✅ 恢复RTMP主视图可见性");
				}
				if (rtmpSubView != null) {
					rtmpSubView.setVisibility(View.VISIBLE);
					Logger.info("PKV2-I: [Android-Plugin] ✅ 恢复RTMP副视图可见性");
				}
			}

			result.success(SUCCESS);
		} catch (Exception e) {
			Logger.error("PKV2-E: [Android-Plugin] onResume异常: " + e.getMessage(), e);
			result.success(ERROR_NOT_INITIALIZED);
		}
	}

	/**
	 * 处理Activity生命周期Stop事件
	 */
	public final void handleOnStop(@NonNull MethodCall call, @NonNull Result result) {
		// Unlike handleOnResume, this does not change inBackground; setBackgroundState or
		// setAppBackground set that flag.
		Logger.info("PKV2-I: [Android-Plugin] handleOnStop - 执行后台清理（后台状态已确认）");

		if (!checkInitialized(result)) {
			return;
		}

		try {
			// 🔍 检查当前播放模式和状态
			int playMode = playerManager.getCurrentPlayMode();
			Logger.info("PKV2-I: [Android-Plugin] onStop调用 - 当前播放模式: " + playMode);

			// 预览模式：只停止摄像头预览，不隐藏视图
			if (playMode == 8) { // PREVIEW mode
				// In preview mode only the camera preview stops. The views stay visible, and local
				// video is not muted.
				Logger.info("PKV2-I: [Android-Plugin] 🔥 预览模式后台处理 - 不隐藏视图，避免闪烁");
				ChannelManager channelManager = ChannelManager.getInstance();
				if (channelManager != null && channelManager.getEngine() != null) {
					// 只停止摄像头预览，不销毁视图
					channelManager.getEngine().stopPreview();
					Logger.info("PKV2-I: [Android-Plugin] 预览模式后台 - stopPreview已调用");
				}
				result.success(SUCCESS);
				return;
			}

			// 进入后台时隐藏视图（后台保活运行时保持可见）
			if (playerManager.getCurrentVideoView() != null) {
				// 隐藏RTC视图
				android.view.View rtcMainView = playerManager.getCurrentVideoView().getMainTextureView();
				android.view.View rtcSubView = playerManager.getCurrentVideoView().getSubTextureView();

				if (rtcMainView != null) {
					// While RtmpPlaybackService is running, each existing view stays visible.
					// Otherwise it is set to GONE, and handleOnResume later sets it VISIBLE again.
					if (RtmpPlaybackService.isRunning()) {
						Logger.info("PKV2-I: [Android-Plugin] 后台保活运行中，保持RTC主视图可见");
					} else {
						rtcMainView.setVisibility(View.GONE);
						Logger.info("PKV2-I: [Android-Plugin] 隐藏RTC主视图");
					}
				}
				if (rtcSubView != null) {
					if (RtmpPlaybackService.isRunning()) {
						Logger.info("PKV2-I: [Android-Plugin] 后台保活运行中，保持RTC副视图可见");
					} else {
						rtcSubView.setVisibility(View.GONE);
						Logger.info("PKV2-I: [Android-Plugin] 隐藏RTC副视图");
					}
				}

				// 隐藏RTMP视图
				android.view.View rtmpMainView = playerManager.getCurrentVideoView().getMainFrame();
				android.view.View rtmpSubView = playerManager.getCurrentVideoView().getSubFrame();

				if (rtmpMainView != null) {
					if (RtmpPlaybackService.isRunning()) {
						Logger.info("PKV2-I: [Android-Plugin] 后台保活运行中，保持RTMP主视图可见");
					} else {
						rtmpMainView.setVisibility(View.GONE);
						Logger.info("PKV2-I: [Android-Plugin] 隐藏RTMP主视图");
					}
				}
				if (rtmpSubView != null) {
					if (RtmpPlaybackService.isRunning()) {
						Logger.info("PKV2-I: [Android-Plugin] 后台保活运行中，保持RTMP副视图可见");
					} else {
						rtmpSubView.setVisibility(View.GONE);
						Logger.info("PKV2-I: [Android-Plugin] 隐藏RTMP副视图");
					}
				}
			}

			// 仅静音视频流，保留video track
			ChannelManager channelManager = ChannelManager.getInstance();
			if (channelManager != null && channelManager.getEngine() != null) {
				// Only the outgoing stream is muted here; handleOnResume unmutes it and also
				// re-enables local video.
				channelManager.getEngine().muteLocalVideoStream(true);
				Logger.info("PKV2-I: [Android-Plugin] 后台暂停 - 仅静音视频流,保留video track");
			}

			// 后台保活未运行时检查播放器渲染状态
			if (!RtmpPlaybackService.isRunning()) {
				// The ready-player count runs only when the keep-alive service is not running,
				// after the views were hidden above.
				playerManager.countReadyPlayers();
			}

			result.success(SUCCESS);
		} catch (Exception e) {
			Logger.error("PKV2-E: [Android-Plugin] onStop异常: " + e.getMessage(), e);
			result.success(ERROR_NOT_INITIALIZED);
		}
	}

	/**
	 * 检查RTMP播放器是否仍然活跃，异常时通知Flutter层重新启动
	 */
	public final void checkRtmpPlayersHealth() {
		// Player 1 is checked in every mode and player 2 only in mode 5; otherwise secondaryActive
		// is false. For example, mode 4 with player 1 active logs healthy and sends nothing. Mode
		// 4 with player 1 inactive sends player_state_lost with mainPlayerLost true and
		// secondaryPlayerLost true.
		try {
			int playMode = playerManager.getCurrentPlayMode();
			Logger.info("PKV2-I: [Android-Plugin] 开始检查RTMP播放器状态 - playMode=" + playMode);
			boolean mainActive = playerManager.isRtmpPlayerActive(1);
			Logger.info("PKV2-I: [Android-Plugin] 主频道播放器(rtmp_player_1)状态: " + (mainActive ? "活跃" : "异常"));
			boolean secondaryActive;
			if (playMode == 5) {
				secondaryActive = playerManager.isRtmpPlayerActive(2);
				Logger.info("PKV2-I: [Android-Plugin] 副频道播放器(rtmp_player_2)状态: " + (secondaryActive ? "活跃" : "异常"));
			} else {
				secondaryActive = false;
			}
			if (mainActive && (playMode != 5 || secondaryActive)) {
				Logger.info("PKV2-I: [Android-Plugin] ✅ 所有RTMP播放器状态正常");
			} else {
				Logger.warn("PKV2-W: [Android-Plugin] ⚠️ 检测到播放器异常，通知Flutter层重新启动");
				Logger.warn("PKV2-W: [Android-Plugin]   - 主频道异常: " + !mainActive);
				if (playMode == 5) {
					Logger.warn("PKV2-W: [Android-Plugin]   - 副频道异常: " + !secondaryActive);
				}
				Map<String, Object> eventData = new HashMap<>();
				eventData.put("eventType", "player_state_lost");
				eventData.put("playMode", playMode);
				eventData.put("mainPlayerLost", !mainActive);
				eventData.put("secondaryPlayerLost", !secondaryActive);
				eventData.put("timestamp", System.currentTimeMillis());
				try {
					// The event is posted to the main looper and sent on this plugin's channel
					// through sendPlayerStateEvent, not through EventManager.
					new Handler(Looper.getMainLooper()).post(() -> sendPlayerStateEvent(eventData));
				} catch (Exception e) {
					Logger.error("PKV2-E: [Android-Plugin] 发送播放器状态事件失败: " + e.getMessage(), e);
				}
			}
		} catch (Exception e) {
			Logger.error("PKV2-E: [Android-Plugin] 检查播放器状态失败: " + e.getMessage(), e);
		}
	}

	/**
	 * 启用RTMP后台保活代理
	 */
	public final void handleEnableBackgroundPlayback(@NonNull Result result) {
		// No initialized check is made. The service starts as soon as an application context
		// exists, and the reply is 1 when it does not.
		if (context != null) {
			RtmpPlaybackService.start(context);
			Logger.info("PKV2-I: [Android-Plugin] RTMP后台保活服务已启动 ✅");
			result.success(SUCCESS);
		} else {
			Logger.warn("PKV2-W: [Android-Plugin] Context为空，无法启动后台保活服务");
			result.success(ERROR_NOT_INITIALIZED);
		}
	}

	/**
	 * 停止RTMP后台保活代理
	 */
	public final void handleDisableBackgroundPlayback(@NonNull Result result) {
		if (context != null) {
			RtmpPlaybackService.stop(context);
			Logger.info("PKV2-I: [Android-Plugin] RTMP后台保活服务已停止 ✅");
			result.success(SUCCESS);
		} else {
			Logger.warn("PKV2-W: [Android-Plugin] Context为空，无法停止后台保活服务");
			result.success(ERROR_NOT_INITIALIZED);
		}
	}

	/**
	 * 设置后台状态
	 */
	public final void handleSetBackgroundState(@NonNull MethodCall call, @NonNull Result result) {
		// A missing isBackground replies ERROR_INVALID_PARAMS (2) as a success payload and leaves
		// the flag unchanged.
		Boolean isBackground = call.argument("isBackground");
		if (isBackground != null) {
			setInBackground(isBackground);
			Logger.info("PKV2-I: [Android-Plugin] setBackgroundState - 设置后台状态: " + isBackground);
			result.success(SUCCESS);
		} else {
			Logger.warn("PKV2-W: [Android-Plugin] setBackgroundState - 参数 isBackground 为空");
			result.success(ERROR_INVALID_PARAMS);
		}
	}

	/**
	 * 设置动画状态
	 */
	public final void handleSetAnimatingState(@NonNull MethodCall call, @NonNull Result result) {
		if (!checkInitialized(result)) {
			return;
		}

		Boolean isAnimating = call.argument("isAnimating");
		if (isAnimating == null) {
			result.error("INVALID_ARGUMENT", "isAnimating is required", null);
			return;
		}

		Logger.info("Setting animating state: " + isAnimating);
		// isAnimating is required; FirstFrameManager keeps the flag, and this call replies SUCCESS
		// without a code from it.
		FirstFrameManager.getInstance().setAnimating(isAnimating);
		result.success(SUCCESS);
	}

	/**
	 * 处理房间切换通知，触发槽位轮转
	 */
	public final void handleNotifyRoomSwitch(@NonNull MethodCall call, @NonNull Result result) {
		if (!checkInitialized(result)) {
			return;
		}

		// A missing isNext counts as false. Exceptions from onRoomSwitch are logged, and the reply
		// is still SUCCESS.
		String roomId = call.argument("roomId");
		Boolean isVideoRoom = call.argument("isNext");

		if (roomId == null) {
			result.error("INVALID_PARAMS", "房间ID不能为空", null);
			return;
		}

		Logger.info("🔄 通知房间切换: roomId=" + roomId + ", isNext=" + isVideoRoom);
		try {
			// 通知PlayerManager进行槽位轮转
			playerManager.onRoomSwitch(roomId, isVideoRoom != null ? isVideoRoom : false);
			Logger.info("PKV2-I: [Plugin] ✅ 已触发槽位轮转 - roomId=" + roomId);
		} catch (Exception e) {
			Logger.error("PKV2-E: [Plugin] 槽位轮转失败: " + e.getMessage());
			// 继续执行，不影响后续操作
		}

		result.success(SUCCESS);
	}

	/**
	 * 处理预加载房间号请求
	 */
	public final void handlePreloadRooms(MethodCall call, Result result) {
		if (!checkInitialized(result)) {
			return;
		}

		// An empty or missing list replies ERROR_INVALID_PARAMS (2) as a success payload.
		// Otherwise the list is passed on through a raw List cast.
		List<String> roomIds = call.argument("roomIds");
		if (roomIds == null || roomIds.isEmpty()) {
			Logger.warn("PKV2-W: [Preload] No room IDs provided");
			result.success(ERROR_INVALID_PARAMS);
			return;
		}

		Logger.info("PKV2-I: [Preload] Preloading rooms: " + roomIds);

		playerManager.preloadRooms((List) roomIds);

		result.success(SUCCESS);
	}

	/**
	 * 注册Activity生命周期回调
	 */
	public Application.ActivityLifecycleCallbacks lifecycleCallbacks;

	/**
	 * Registers on the Application, not on the Activity, so the callbacks are delivered for every
	 * activity of the app. A non-null lifecycleCallbacks field marks them as registered.
	 */
	public final void registerLifecycleCallbacks() {
		if (activity == null) {
			Logger.warn("PKV2-W: [Android-Plugin] Activity 为空，无法设置生命周期回调");
			return;
		}

		// 防止重复注册
		if (lifecycleCallbacks != null) {
			Logger.warn("PKV2-W: [Android-Plugin] 生命周期回调已经设置，跳过");
			return;
		}

		try {
			Application app = activity.getApplication();
			lifecycleCallbacks = new LifecycleCallbacks(this);
			app.registerActivityLifecycleCallbacks(lifecycleCallbacks);

			Logger.info("PKV2-I: [Android-Plugin] Activity 生命周期回调已注册 ✅");
		} catch (Exception e) {
			Logger.error("PKV2-E: [Android-Plugin] 设置 Activity 生命周期回调失败: " + e.getMessage(), e);
		}
	}

	/**
	 * 解除 Activity 生命周期回调注册
	 */
	public final void unregisterLifecycleCallbacks() {
		// 解除生命周期回调注册
		if (activity != null && lifecycleCallbacks != null) {
			// Unregistering needs activity to reach the Application. The field is cleared even if
			// unregistering throws, so a later registerLifecycleCallbacks can run again.
			try {
				activity.getApplication().unregisterActivityLifecycleCallbacks(lifecycleCallbacks);
				Logger.info("PKV2-I: [Android-Plugin] Activity 生命周期回调已移除 ✅");
			} catch (Exception e) {
				Logger.error("PKV2-E: [Android-Plugin] 移除 Activity 生命周期回调失败: " + e.getMessage(), e);
			}
			lifecycleCallbacks = null;
		}
	}

	// ========== 静态方法 ==========

	/**
	 * 设置应用后台状态
	 *
	 * @param isBackground true表示进入后台，false表示回到前台
	 */
	public static void setAppBackground(boolean isBackground) {
		// Has the same effect as setInBackground, including its log line.
		setInBackground(isBackground);
	}

	/**
	 * 强制设置为前台状态（用户主动操作时使用）
	 * 仅在当前处于后台状态时才更新
	 */
	public static void forceForeground() {
		// Writes false only when the flag is true and does not go through setInBackground, so it
		// logs its own line instead.
		if (inBackground) {
			Logger.info("PKV2-I: [Android-Plugin] 🔄 强制设置为前台状态（用户主动操作）");
			inBackground = false;
		}
	}

	/**
	 * 获取静态 Context（供其他类使用）
	 *
	 * @return 当前应用的 Context，如果为 null 则返回 null
	 */
	public static Context getAppContext() {
		return appContext;
	}

	/**
	 * 获取应用后台状态
	 *
	 * @return true 如果应用在后台，false 如果应用在前台
	 */
	public static boolean isInBackground() {
		return inBackground;
	}

	/**
	 * 报告频道状态给Flutter层
	 *
	 * @param mainChannelJoined      主频道是否已加入
	 * @param secondaryChannelJoined 副频道是否已加入
	 */
	public static void reportChannelState(boolean mainChannelJoined, boolean secondaryChannelJoined) {
		// Static, so other classes can report without a plugin instance. The event goes through
		// the EventManager singleton as onChannelStateChanged, with a type field inside the
		// payload.
		if (EventManager.getInstance() != null) {
			Map<String, Object> payload = new HashMap<>();
			payload.put("mainChannelJoined", mainChannelJoined);
			payload.put("secondaryChannelJoined", secondaryChannelJoined);
			payload.put("type", "channelStateChanged");
			EventManager.getInstance().dispatchEvent("onChannelStateChanged", payload);
			Logger.info("Reported channel state - main: " + mainChannelJoined + ", secondary: " + secondaryChannelJoined);
		}
	}

	/**
	 * 显式设置应用后台状态
	 *
	 * @param background true 表示进入后台，false 表示回到前台
	 */
	public static void setInBackground(boolean background) {
		// inBackground is volatile, so a write here is visible to other threads that read
		// isInBackground without locking.
		PlayerPlugin.inBackground = background;
		Logger.info("PKV2-I: [Android-Plugin] 🔄 应用后台状态变更: " + (background ? "后台" : "前台"));
	}

	// ========== PK布局相关方法 ==========

	/**
	 * 检测是否为PK播放模式
	 */
	public final boolean isPkPlayMode(int playMode) {
		// Modes 3 to 6 count as PK; 0, 1, 2, 7 and 8 do not.
		return playMode == 3 ||      // RTC+RTC
			   playMode == 4 ||      // RTC+RTMP
			   playMode == 5 ||      // RTMP+RTMP
			   playMode == 6;
	}

	/**
	 * 发送播放器状态丢失事件给Flutter层
	 */
	public final void sendPlayerStateEvent(Map<String, Object> eventData) {
		// This uses the plugin's own channel under the name onPlayerStateEvent. invokeMethod has
		// to run on the platform thread, which is why checkRtmpPlayersHealth posts this call to
		// the main looper.
		channel.invokeMethod("onPlayerStateEvent", eventData);
		Logger.info("PKV2-I: [Android-Plugin] 已发送播放器状态丢失事件");
	}

	/**
	 * Names modes 1 to 5 only; 0, 6, 7, 8 and any other value come back as Unknown. The hex case
	 * labels equal the decimal modes used elsewhere, so 0x0005 is mode 5.
	 */
	public final String describePlayMode(int playMode) {
		switch (playMode) {
			case 0x0001:
				return "Single RTC";
			case 0x0002:
				return "Single RTMP";
			case 0x0003:
				return "RTC + RTC";
			case 0x0004:
				return "RTC + RTMP";
			case 0x0005:
				return "RTMP + RTMP";
			default:
				return "Unknown";
		}
	}

	/**
	 * The container is captured now and validated 200 ms later on the main looper. If the video
	 * view changes in between, the container captured here is still the one validated.
	 */
	public final void verifyPkLayout() {
		try {
			if (playerManager.getCurrentVideoView() == null) {
				Logger.warn("PKV2-W: [Android-Plugin] 无VideoView，跳过布局验证");
				return;
			}

			PlayerLayoutContainer container =
					playerManager.getCurrentVideoView().getLayoutContainer();
			if (container == null) {
				Logger.warn("PKV2-W: [Android-Plugin] 无LayoutContainer，跳过布局验证");
				return;
			}

			// 延迟200ms验证并修复布局
			new Handler(Looper.getMainLooper()).postDelayed(() -> {
				try {
					container.validatePkLayout();
					Logger.info("PKV2-I: [Android-Plugin] ✅ PK布局验证和修复完成");
				} catch (Exception e) {
					Logger.error("PKV2-E: [Android-Plugin] PK布局修复异常: " + e.getMessage(), e);
				}
			}, 200);
		} catch (Exception e) {
			Logger.error("PKV2-E: [Android-Plugin] 验证PK布局异常: " + e.getMessage(), e);
		}
	}

	/**
	 * 清理PK布局缓存
	 */
	public final void handleClearPkLayoutCache(@NonNull MethodCall call, @NonNull Result result) {
		if (!checkInitialized(result)) {
			return;
		}

		Logger.info("PKV2-FIX: [Native Plugin] 收到清理PK布局缓存请求");

		try {
			// An exception from clearPkLayoutCache is logged and reported as a success payload of
			// 1.
			playerManager.clearPkLayoutCache();
			Logger.info("PKV2-FIX: [Native Plugin] ✅ PK布局缓存清理成功");
			result.success(SUCCESS);
		} catch (Exception e) {
			Logger.error("PKV2-E: [Native Plugin] 清理PK布局缓存失败", e);
			result.success(ERROR_NOT_INITIALIZED);
		}
	}

	/**
	 * 更新当前房间ID
	 */
	public final void handleUpdateCurrentRoomId(@NonNull MethodCall call, @NonNull Result result) {
		if (!checkInitialized(result)) {
			return;
		}

		// roomId is an Integer here, while notifyRoomSwitch takes roomId as a String.
		Integer roomId = call.argument("roomId");
		if (roomId == null) {
			result.error("INVALID_PARAMS", "房间ID不能为空", null);
			return;
		}

		Logger.info("PKV2-ROOM: [Plugin] 🏠 收到更新房间ID请求: " + roomId);
		playerManager.updateCurrentRoomId(roomId);
		result.success(SUCCESS);
	}

	/**
	 * 更新副频道
	 * 支持RTC和RTMP两种副频道类型
	 */
	public final void handleUpdateSecondaryChannel(@NonNull MethodCall call, @NonNull Result result) {
		if (!checkInitialized(result)) {
			return;
		}

		Logger.info("PKV2-I: [Native] 收到更新副频道请求");

		// 获取必要参数
		String channelType = call.argument("type");
		if (channelType == null) {
			result.error("INVALID_PARAMS", "Channel type is required", null);
			return;
		}

		// 获取房间信息
		Number roomId = call.argument("roomId");
		// Room ids are stored before the type branch, with 0 for a missing value. They are
		// therefore updated even when the RTC or RTMP arguments below turn out to be invalid.
		Number roomSessionId = call.argument("roomSessionId");

		// 更新PlayerManager中的房间信息
		playerManager.setRoomIds(
			roomId != null ? roomId.intValue() : 0,
			roomSessionId != null ? roomSessionId.intValue() : 0
		);

		try {
			// The type is compared case-sensitively with rtc and rtmp. Anything else is
			// INVALID_TYPE, after the room ids have already been set.
			if ("rtc".equals(channelType)) {
				// RTC副频道更新
				String dstChannelId = call.argument("dstChannelId");
				String dstToken = call.argument("dstToken");
				Integer dstTargetUid = call.argument("dstTargetUid");
				Integer uid = call.argument("uid");

				if (dstChannelId == null || dstToken == null || dstTargetUid == null) {
					result.error("INVALID_PARAMS", "RTC secondary channel requires dstChannelId, dstToken and dstTargetUid", null);
					return;
				}

				// 未传入uid时使用0
				if (uid == null) {
					uid = 0;
				}

				Logger.info("PKV2-I: [Native] 更新RTC副频道 - channelId: " + dstChannelId +
						   ", targetUid: " + dstTargetUid + ", uid: " + uid);

				int errorCode = playerManager.updateRtcSecondaryChannel(dstChannelId, dstToken, dstTargetUid, uid);
				result.success(errorCode);

			} else if ("rtmp".equals(channelType)) {
				// RTMP副频道更新
				String dstRtmpUrl = call.argument("dstRtmpUrl");
				Integer dstTargetUid = call.argument("dstTargetUid");

				if (dstRtmpUrl == null || dstTargetUid == null) {
					result.error("INVALID_PARAMS", "RTMP secondary channel requires dstRtmpUrl and dstTargetUid", null);
					return;
				}

				// The URL is logged only through Logger.maskUrl, and dstTargetUid is required but
				// not logged.
				Logger.info("PKV2-I: [Native] 更新RTMP副频道 - url: " + Logger.maskUrl(dstRtmpUrl));

				int errorCode = playerManager.updateRtmpSecondaryChannel(dstRtmpUrl, dstTargetUid);
				result.success(errorCode);

			} else {
				result.error("INVALID_TYPE", "Unknown channel type: " + channelType, null);
			}
		} catch (Exception e) {
			Logger.error("PKV2-E: [Native] 更新副频道失败", e);
			result.error("UPDATE_FAILED", "Failed to update secondary channel: " + e.getMessage(), null);
		}
	}

	/**
	 * 立即静音所有音频 - PKV2专用
	 * 离开房间时调用，不等待频道离开完成
	 */
	public final void handleImmediatelyMuteAllAudio(@NonNull MethodCall call, @NonNull Result result) {
		// No initialized check is made, and the call only mutes: no channel is left and no player
		// is stopped, so the streams keep running silently until a later leave or stop call.
		Logger.info("PKV2-FIX: [Plugin] 🔇 立即静音所有音频（离开房间时防止声音残留）");

		try {
			// 1. 立即静音所有RTC远程流
			ChannelManager channelManager = ChannelManager.getInstance();
			if (channelManager != null) {
				Logger.info("PKV2-FIX: [Plugin] 🔇 静音RTC频道");
				channelManager.muteAllRemoteAudio(true);
			}

			// 2. 立即静音所有RTMP播放器
			if (playerManager != null) {
				Logger.info("PKV2-FIX: [Plugin] 🔇 静音RTMP播放器");
				playerManager.setAllRtmpPlayersMuted(true);
			}

			Logger.info("PKV2-FIX: [Plugin] ✅ 立即静音完成");
			result.success(SUCCESS);

		} catch (Exception e) {
			Logger.error("PKV2-E: [Plugin] 立即静音异常: " + e.getMessage(), e);
			result.success(ERROR_NOT_INITIALIZED);
		}
	}

	/**
	 * 把 Flutter 资源文件复制到内部存储 flutter_licence 目录，返回其绝对路径
	 */
	public final void handleResolveLicenceAssetPath(@NonNull MethodCall call, @NonNull Result result) {
		// Replies null, never an error, for a missing assetName, for a call before attach, and for
		// any failure while copying.
		String assetName = call.argument("assetName");
		if (assetName == null || context == null) {
			result.success(null);
			return;
		}
		try {
			io.flutter.FlutterInjector injector = io.flutter.FlutterInjector.instance();
			// getLookupKeyForAsset turns the Dart asset name into its path inside the app's
			// assets, which AssetManager.open can read.
			String key = injector.flutterLoader().getLookupKeyForAsset(assetName);
			java.io.InputStream is = context.getAssets().open(key);

			File cacheDir = new File(context.getFilesDir(), "flutter_licence");
			if (!cacheDir.exists()) cacheDir.mkdirs();
			// Only the last path segment names the copy. For example, assets/lic/a.lic is copied
			// to flutter_licence/a.lic under the app's files directory.
			int slash = assetName.lastIndexOf('/');
			String fileName = slash >= 0 ? assetName.substring(slash + 1) : assetName;
			File outFile = new File(cacheDir, fileName);

			// Each call rewrites the file, replacing any earlier copy, before its absolute path is
			// returned.
			FileOutputStream fos = new FileOutputStream(outFile);
			byte[] buffer = new byte[4096];
			int len;
			while ((len = is.read(buffer)) != -1) fos.write(buffer, 0, len);
			fos.close();
			is.close();

			Logger.info("Resolved licence asset path: " + outFile.getAbsolutePath());
			result.success(outFile.getAbsolutePath());
		} catch (Exception e) {
			Logger.error("Failed to resolve licence asset path: " + assetName, e);
			result.success(null);
		}
	}
}
