/*
 * Drives PlayerPlugin through a Host harness over the method channel CH, one test per group of
 * calls. The groups are setup, playback per play mode, secondary channels, room switching, layout,
 * private chat, local preview, effects, lifecycle and network, background playback, VOD hosts and
 * dispose. Each test sends a method name and JSON arguments through call, which flattens the
 * reply, and compares the result with fixed return codes and state fields. host.idle advances
 * queued work and frames between steps, and host.lastEvent reads back the events the plugin sent.
 */
package app.lifecycle;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.privatechat.ChannelManager;
import app.privatechat.InitializableSingleton;
import app.video.VideoViewManager;

import com.example.flutter_player_kit_v2.service.RtmpPlaybackService;

import host.Host;

import io.agora.rtc2.RtcEngine;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;

/** Each job of channel flutter_player_kit_v2, through PlayerPlugin as the host example attaches it. */
@RunWith(RobolectricTestRunner.class)
public class PlayerPluginTest {
    private static final String CH = "flutter_player_kit_v2";
    /**
     * Minimal initialize arguments: an app id and, under params, a proxy address.
     */
    private static final String INIT = "{\"appId\": \"app-id\", \"params\": {\"sellyProxyAddress\": \"http://127.0.0.1:9\"}}";

    private Host host;
    private PlayerPlugin plugin;

    @Before
    public void setUp() {
        // Resets the InitializableSingleton registry and the VideoViewManager instance, both of
        // which outlive a test, so each test starts uninitialized.
        InitializableSingleton.instances.clear();
        VideoViewManager.sInstance = null;
        // As in the host example: frames come as the clock moves, so SellyPlayer's wait for a rendered frame ends.
        ShadowChoreographer.setPaused(true);
        // A fresh plugin is kept in a field so tests can call its activity-attachment methods
        // directly.
        host = new Host(System.out).attach(plugin = new PlayerPlugin());
    }

    @After
    public void tearDown() {
        host.detach();
    }

    private Object call(String method, String json) throws Exception {
        // A null json sends no arguments; otherwise the JSON is converted to the host's value
        // types before the call.
        Host.Message reply = host.call(CH, method, json == null ? null : Host.fromJson(new JSONObject(json)));
        // A missing reply gives null and success gives the value; any other kind becomes its kind
        // plus the first element of the reply list, for example "error NOT_INITIALIZED".
        return reply == null ? null : reply.kind.equals("success") ? reply.value : reply.kind + " " + ((List<?>) reply.value).get(0);
    }

    private void start(int playMode, String params) throws Exception {
        assertEquals(0, call("initialize", INIT));
        host.createView("flutter_player_video_view", 1, null);
        assertEquals(0, call("setPlayMode", "{\"playMode\": " + playMode + "}"));
        assertEquals(0, call("startPlay", "{\"params\": " + params + "}"));
        // The shared start ends with 500 ms of idle so the players can reach their state before
        // the test checks it.
        host.idle(500);
    }


    @SuppressWarnings("unchecked")
    private Map<String, Object> map(Object value) {
        return (Map<String, Object>) value;
    }

    @Test
    public void setupAndSdk() throws Exception {
        // Before initialize, startPlay fails with NOT_INITIALIZED.
        assertEquals("error NOT_INITIALIZED", call("startPlay", "{\"params\": {}}"));
        assertEquals("error INVALID_PARAMS", call("initialize", "{}"));
        assertEquals(0, call("initialize", INIT));
        // A second initialize returns 4 instead of 0.
        assertEquals(4, call("initialize", INIT));
        assertEquals("2.2.1", call("getSdkVersion", null));
        // setSdkInstallId echoes the id back, while setLoggingEnabled without its argument reports
        // PLUGIN_ERROR rather than INVALID_PARAMS.
        assertEquals("install-1", call("setSdkInstallId", "{\"installId\": \"install-1\"}"));
        assertEquals("error PLUGIN_ERROR", call("setLoggingEnabled", "{}"));

        // The asset is copied out of the Flutter assets into files/flutter_licence and its
        // absolute path returned; the copy's bytes must match the source asset.
        String path = (String) call("resolveLicenceAssetPath", "{\"assetName\": \"assets/licence/host.lic\"}");
        File copied = new File(RuntimeEnvironment.getApplication().getFilesDir(), "flutter_licence/host.lic");
        assertEquals(copied.getAbsolutePath(), path);
        assertArrayEquals(Files.readAllBytes(Paths.get("src/test/assets/flutter_assets/assets/licence/host.lic")),
                Files.readAllBytes(copied.toPath()));
        // A missing asset gives null rather than an error.
        assertNull(call("resolveLicenceAssetPath", "{\"assetName\": \"assets/licence/none.lic\"}"));
    }

    @Test
    public void playbackByMode() throws Exception {
        // Mode 5 runs two RTMP players, reported under rtmp_player_1 and rtmp_player_2.
        start(5, "{\"playMode\": 5, \"rtmpUrl1\": \"rtmp://127.0.0.1/live/1\", \"rtmpUrl2\": \"rtmp://127.0.0.1/live/2\"}");
        assertEquals("PLAYING", map(call("getPlayerState", "{\"playerId\": \"rtmp_player_1\"}")).get("currentState"));
        assertEquals("PLAYING", map(call("getPlayerState", "{\"playerId\": \"rtmp_player_2\"}")).get("currentState"));
        assertEquals("RTMP + RTMP", map(call("getCurrentPlayMode", null)).get("description"));
        assertEquals(0, call("stopPlay", null));
        assertEquals("STOPPED", map(call("getPlayerState", "{\"playerId\": \"rtmp_player_1\"}")).get("currentState"));

        // Switches to mode 3 without initializing again; the dst fields add a secondary channel
        // beside the main one.
        assertEquals(0, call("setPlayMode", "{\"playMode\": 3}"));
        assertEquals(0, call("startPlay", "{\"params\": {\"playMode\": 3, \"channelId\": \"1001\", \"token\": \"t\", \"uid\": 8,"
                + " \"dstChannelId\": \"1002\", \"dstToken\": \"t2\", \"dstTargetUid\": 9}}"));
        host.idle(500);
        assertEquals("PLAYING", map(call("getPlayerState", "{\"playerId\": \"rtc_player\"}")).get("currentState"));
        assertEquals("RTC + RTC", map(call("getCurrentPlayMode", null)).get("description"));
        // The secondary channel shows the opponent (9), never our own uid (8), and its unbind clears that view.
        RtcEngine engine = ChannelManager.getInstance().getEngine();
        // The engine's remoteCanvases map is keyed by uid, so the test can check which uids were
        // given a view.
        assertNotNull(engine.remoteCanvases.get(9).view);
        assertFalse(engine.remoteCanvases.containsKey(8));
        ChannelManager.getInstance().unbindSecondaryRemoteVideo(9);
        assertNull(engine.remoteCanvases.get(9).view);
    }

    @Test
    public void channels() throws Exception {
        start(3, "{\"playMode\": 3, \"channelId\": \"1001\", \"token\": \"t\", \"uid\": 8}");
        // Without dstToken and dstTargetUid the update is refused.
        assertEquals("error INVALID_PARAMS", call("updateSecondaryChannel", "{\"type\": \"rtc\", \"dstChannelId\": \"1002\"}"));
        assertEquals(0, call("updateSecondaryChannel",
                "{\"type\": \"rtc\", \"dstChannelId\": \"1002\", \"dstToken\": \"t2\", \"dstTargetUid\": 9, \"uid\": 8}"));
        host.idle(500);
        // The ready event names the newly joined channel.
        assertEquals("1002", host.lastEvent("secondaryChannelReady").get("channelId"));
        assertEquals(0, call("renewToken", "{\"channelType\": \"main\", \"token\": \"t3\"}"));
        assertEquals(0, call("forceLeaveAllChannels", "{\"requestId\": 42}"));
        host.idle(1000);
        // After 1,000 ms for the leave to finish, leaving all channels has reset the play mode to
        // 0.
        assertEquals(0, map(call("getCurrentPlayMode", null)).get("playMode"));
    }

    @Test
    public void roomSwitch() throws Exception {
        start(2, "{\"playMode\": 2, \"url\": \"rtmp://127.0.0.1/live/1\", \"roomId\": 1001}");
        // Sent through host.call directly because its answer arrives only after idling; the last
        // reply is then checked for 0.
        host.call(CH, "cleanupForRoomSwitch", null);
        host.idle(1000);
        assertEquals(0, host.replies.get(host.replies.size() - 1).value);
        // An empty roomIds list gives 2 rather than 0.
        assertEquals(2, call("preloadRooms", "{\"roomIds\": []}"));
        assertEquals(0, call("notifyRoomSwitch", "{\"roomId\": \"1002\", \"isNext\": true}"));
        assertEquals(0, call("updateCurrentRoomId", "{\"roomId\": 1002}"));
    }

    @Test
    public void roomSwitchTwiceWhileTheLeaveIsPending() throws Exception {
        start(3, "{\"playMode\": 3, \"channelId\": \"1001\", \"token\": \"t\", \"uid\": 8}");
        // The count of replies before the two cleanups, so that the two new answers can be found
        // by index.
        int before = host.replies.size();
        host.call(CH, "cleanupForRoomSwitch", null);
        host.call(CH, "cleanupForRoomSwitch", null);
        host.idle(1000);
        // Both calls are answered once the channel is left.
        assertEquals(before + 2, host.replies.size());
        assertEquals(0, host.replies.get(before).value);
        assertEquals(0, host.replies.get(before + 1).value);
    }

    @Test
    public void layout() throws Exception {
        start(5, "{\"playMode\": 5, \"rtmpUrl1\": \"rtmp://127.0.0.1/live/1\", \"rtmpUrl2\": \"rtmp://127.0.0.1/live/2\"}");
        // Without layout fields the call fails as INVALID_ARGUMENT, a different code from the
        // INVALID_PARAMS used elsewhere.
        assertEquals("error INVALID_ARGUMENT", call("updateVideoLayout", "{}"));
        assertEquals(0, call("updateVideoLayout",
                "{\"usePKLayout\": true, \"pkTop\": 120.0, \"pkHeight\": 640.0, \"pkWidth\": 1080.0, \"cacheParams\": true}"));
        host.idle(500);
        // In mode 5 the PK layout's binding event reports viewType both.
        assertEquals("both", host.lastEvent("onViewBindingComplete").get("viewType"));
        assertEquals(0, call("switchLayoutMode", "{\"targetMode\": \"SINGLE\"}"));
    }

    @Test
    public void privateChat() throws Exception {
        start(7, "{\"playMode\": 7, \"channelId\": \"pc-1\", \"token\": \"t\", \"uid\": 8, \"targetUid\": 9}");
        // Starting mode 7 announces an active private chat through an event.
        assertEquals(true, host.lastEvent("onPrivateChatStateChanged").get("isActive"));
        // Both visibility flags are required.
        assertEquals("error INVALID_PARAMS", call("setPrivateChatVideoVisible", "{\"isLocalVisible\": true}"));
        assertEquals(0, call("setPrivateChatVideoVisible", "{\"isLocalVisible\": true, \"isRemoteVisible\": false}"));
        // A camera the user turned off stays off when the app comes back.
        assertEquals(0, call("enablePrivateChatVideo", "{\"enabled\": false}"));
        assertTrue(ChannelManager.getInstance().getEngine().localVideoMuted);
        assertEquals(0, call("onResume", null));
        assertTrue(ChannelManager.getInstance().getEngine().localVideoMuted);
        assertEquals(0, call("stopPrivateChat", "{}"));
    }

    @Test
    public void localPreview() throws Exception {
        assertEquals(0, call("initialize", INIT));
        host.createView("flutter_player_video_view", 1, null);
        // Mode 8 is set without startPlay, and local preview starts straight after the view is
        // created.
        assertEquals(0, call("setPlayMode", "{\"playMode\": 8}"));
        assertEquals(0, call("startLocalPreview", null));
        // enableLocalPreviewVideo needs its flag argument.
        assertEquals("error INVALID_PARAMS", call("enableLocalPreviewVideo", "{}"));
        assertEquals(0, call("stopLocalPreview", null));
    }

    @Test
    public void effects() throws Exception {
        assertEquals(0, call("initialize", INIT));
        // playEffect needs an effectType as well as a url.
        assertEquals("error INVALID_PARAMS", call("playEffect", "{\"url\": \"src/test/resources/effects/gift.webp\"}"));
        Map<String, Object> started = map(call("playEffect",
                "{\"url\": \"src/test/resources/effects/gift.webp\", \"effectType\": \"webp\"}"));
        // A started effect returns a map with a taskId, and 1,000 ms of idle lets it run before
        // all effects are stopped.
        assertNotNull(started.get("taskId"));
        host.idle(1000);
        assertEquals(0, call("stopAllEffects", null));
    }

    @Test
    public void lifecycleAndNetwork() throws Exception {
        start(2, "{\"playMode\": 2, \"url\": \"rtmp://127.0.0.1/live/1\"}");
        // Stopping the host activity puts the plugin in the background, as isInBackground reports.
        host.activityController.pause().stop();
        assertTrue(PlayerPlugin.isInBackground());
        assertEquals(0, call("onStop", null));
        host.activityController.restart().start().resume();
        assertFalse(PlayerPlugin.isInBackground());
        assertEquals(0, call("onResume", null));
        // A new activity attachment registers the lifecycle callbacks again.
        plugin.onDetachedFromActivity();
        // The new attachment is given a supplier of the same host activity.
        plugin.onAttachedToActivity(() -> host.activity);
        host.activityController.pause().stop();
        assertTrue(PlayerPlugin.isInBackground());
        host.activityController.restart().start().resume();
        assertFalse(PlayerPlugin.isInBackground());
        // In mode 2, one disconnect pauses one player, and the restore resumes one RTMP player.
        assertEquals(1, map(call("onNetworkDisconnected", null)).get("pauseCount"));
        assertEquals(1, map(call("onNetworkRestored", null)).get("rtmpResumeCount"));
        // setBackgroundState without arguments returns 2.
        assertEquals(2, call("setBackgroundState", "{}"));
    }

    @Test
    public void backgroundPlayback() throws Exception {
        assertEquals(0, call("enableBackgroundPlayback", null));
        // Enabling background playback starts RtmpPlaybackService, which the host records;
        // disabling removes it again.
        assertTrue(RtmpPlaybackService.isRunning());
        assertTrue(host.services.containsKey(RtmpPlaybackService.class.getName()));
        assertEquals(0, call("disableBackgroundPlayback", null));
        assertFalse(host.services.containsKey(RtmpPlaybackService.class.getName()));
    }

    @Test
    public void sellyVodHosts() throws Exception {
        assertEquals(0, call("initialize", INIT));
        // Without a viewId no VOD host is created, and 2 is returned.
        assertEquals(2, call("createSellyVodHost", "{\"params\": {}}"));
        assertEquals(0, call("createSellyVodHost",
                "{\"viewId\": 7, \"params\": {\"url\": \"http://127.0.0.1:9/vod/a.mp4\", \"playWhenReady\": true}}"));
        // A created host gets its own channel, named after the view id, which answers getDuration.
        assertNotNull(host.call(CH + "/selly_vod_7", "getDuration", null));
        // Disposing returns no value, which call maps to null.
        assertNull(call("disposeSellyVodHost", "{\"viewId\": 7}"));
    }

    @Test
    public void dispose() throws Exception {
        start(2, "{\"playMode\": 2, \"url\": \"rtmp://127.0.0.1/live/1\"}");
        // dispose returns the plugin to its uninitialized state: calls fail with NOT_INITIALIZED
        // until initialize runs again, and that returns 0, not the already-initialized 4.
        assertEquals(0, call("dispose", null));
        assertEquals("error NOT_INITIALIZED", call("stopPlay", null));
        assertEquals(0, call("initialize", INIT));
    }
}
