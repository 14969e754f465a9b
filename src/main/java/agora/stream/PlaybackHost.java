/*
 * A Flutter plug-in that routes method-channel calls into the Utils and controllers owned by one
 * PlayerState. onAttachedToEngine must set the shared context before building PlayerState, then
 * wire each helper back to that state, and only then register itself as the call handler. While an
 * activity is attached, a full-screen FrameLayout sits on top of its content and is given to
 * PlayerState as the overlay container. Across a configuration change, that overlay is removed
 * from the old activity and added to the new one.
 */
package agora.stream;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.example.flutter_plugin_player.Utils;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

/**
 * The start of the Agora broadcast helpers: a Flutter plug-in on the method channel
 * "flutter_plugin_player". It creates the PlayerState (which creates Utils and the controllers),
 * hands each method call to the method that handles it, and gives the views an overlay container
 * over the Activity's content. Handlers that send no reply of their own are answered with null.
 */
public class PlaybackHost implements FlutterPlugin, ActivityAware, MethodChannel.MethodCallHandler {
    private MethodChannel channel;
    private PlayerState state;
    private FrameLayout overlay;

    @Override public void onAttachedToEngine(FlutterPluginBinding binding) {
        // Utils, created with the PlayerState, reads the context in its constructor.
        AppComponents.getInstance().setContext(binding.getApplicationContext());
        // Must follow setContext, since building PlayerState creates Utils.
        state = new PlayerState();
        channel = new MethodChannel(binding.getBinaryMessenger(), "flutter_plugin_player");
        state.setChannel(channel);
        state.reset();
        // Each helper gets a back-reference to the same PlayerState. These calls run before
        // setMethodCallHandler so that no call reaches a helper that is not yet wired.
        state.getUtils().setPlayerState(state);
        state.getEventHelper().setContext(state);
        state.getCallbackHelper().setContext(state);
        state.getStatsHelper().setContext(state);
        channel.setMethodCallHandler(this);
    }

    @Override public void onDetachedFromEngine(FlutterPluginBinding binding) {
        // Clearing the handler first stops calls from arriving while Utils detaches its
        // components.
        channel.setMethodCallHandler(null);
        state.getUtils().detachComponents();
    }

    @Override public void onAttachedToActivity(ActivityPluginBinding binding) {
        Activity activity = binding.getActivity();
        // Built once with the application context and kept across re-attachments, so a
        // configuration change reuses the same overlay.
        if (overlay == null) overlay = new FrameLayout(activity.getApplicationContext());
        // Added after the existing content with MATCH_PARENT on both sides, so it covers the whole
        // activity. The overlay must have no parent here, which is why each detach removes it.
        activity.addContentView(overlay, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        state.setOverlayContainer(overlay);
    }

    /**
     * Same as a full detach: the overlay leaves the old activity so
     * onReattachedToActivityForConfigChanges can add it to the new one.
     */
    @Override public void onDetachedFromActivityForConfigChanges() {
        onDetachedFromActivity();
    }

    @Override public void onReattachedToActivityForConfigChanges(ActivityPluginBinding binding) {
        onAttachedToActivity(binding);
    }

    @Override public void onDetachedFromActivity() {
        ((ViewGroup) overlay.getParent()).removeView(overlay);
    }

    /**
     * Four cases pass the Result on and return, so their handlers reply themselves. Every other
     * known case breaks and gets success(null) at the end. Unknown methods get notImplemented.
     */
    @Override public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        Utils utils = state.getUtils();
        BroadcastController broadcast = state.getEventHelper();
        switch (call.method) {
            case "initKit":
                // releaseResources detaches Utils from the engine's events; a new kit attaches it again.
                utils.attachComponents();
                // Given the Result, so the reply comes from initKit. The return keeps
                // success(null) from answering a second time.
                utils.initKit(call, result);
                return;
            case "joinChannel":
                utils.joinChannel(call, result);
                return;
            case "joinChannelMediaRelay":
                broadcast.joinChannelRelay(call, result);
                return;
            case "stopChannelMediaRelay":
                broadcast.stopChannelRelayResult(result);
                return;
            case "startPreview": utils.startPreview(call); break;
            case "switchLocalView": utils.switchLocalView(call); break;
            case "initPkView": utils.initPkView(call); break;
            case "setOnAir": utils.setOnAir(call); break;
            case "setVideo": utils.setVideo(call); break;
            case "setVideoConfig": utils.setVideoConfig(call); break;
            case "setVideoBitrate": utils.setVideoBitrate(call); break;
            case "setOpenSpeaker": utils.setOpenSpeaker(call); break;
            case "setAudio": utils.setAudio(call); break;
            case "setMute": utils.setMute(call); break;
            case "setMuteVoice": utils.setMuteVoice(call); break;
            case "setRole": utils.setRole(call); break;
            case "changeCamera": utils.changeCamera(); break;
            // The channel argument itself is taken as the int value.
            case "release": utils.handleRelease((int) call.arguments); break;
            case "enableInEarMonitoring": broadcast.setInEarMonitoring(call); break;
            case "setBeautificationParam": broadcast.setBeautification(call); break;
            case "setEffect": broadcast.setEffect(call); break;
            case "setMirror": broadcast.setMirrorMode(call); break;
            case "startPkUi": broadcast.startPk(call); break;
            case "leaveChannel": broadcast.stopPush(); break;
            case "setVideoArgs": state.getCallbackHelper().setVideoArgs(call); break;
            case "updateUrls": state.getCallbackHelper().updateUrls(call); break;
            case "play": state.getStatsHelper().handleStartCall(call); break;
            case "stop": state.getStatsHelper().pauseStream(); break;
            default:
                result.notImplemented();
                return;
        }
        // Reached only by the cases that break, after their handler has returned.
        result.success(null);
    }
}
