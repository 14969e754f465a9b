package app.privatechat;

import static org.junit.Assert.assertEquals;

import app.lifecycle.PlayerPlugin;
import app.video.VideoViewManager;

import host.Host;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;

/** PlayerManager's play-mode and state rules, reached through the plug-in as the host attaches it. */
@RunWith(RobolectricTestRunner.class)
public class PlayerManagerRulesTest {
    private static final String CH = "flutter_player_kit_v2";
    private static final String PK = "{\"params\": {\"playMode\": 5, \"rtmpUrl1\": \"rtmp://127.0.0.1/live/1\","
            + " \"rtmpUrl2\": \"rtmp://127.0.0.1/live/2\"}}";

    private Host host;

    @Before
    public void setUp() throws Exception {
        InitializableSingleton.instances.clear();
        VideoViewManager.sInstance = null;
        ShadowChoreographer.setPaused(true);
        host = new Host(System.out).attach(new PlayerPlugin());
    }

    @After
    public void tearDown() {
        host.detach();
    }

    private Object call(String method, String json) throws Exception {
        return host.call(CH, method, json == null ? null : Host.fromJson(new JSONObject(json))).value;
    }

    private int mode() throws Exception {
        return (Integer) ((Map<?, ?>) call("getCurrentPlayMode", null)).get("playMode");
    }

    private void initialize() throws Exception {
        assertEquals(0, call("initialize", "{\"appId\": \"app-id\", \"params\": {\"sellyProxyAddress\": \"http://127.0.0.1:9\"}}"));
        host.createView("flutter_player_video_view", 1, null);
    }

    @Test
    public void startPlayCodes() throws Exception {
        Map<String, Object> single = new HashMap<>();
        single.put("playMode", 2);
        // 3 before initialize, 1 with no play mode set, 2 for an unknown mode, 0 for the preview (nothing to start)
        assertEquals(3, PlayerManager.getInstance().startPlay(single));
        initialize();
        assertEquals(1, call("startPlay", "{\"params\": {}}"));
        assertEquals(2, call("startPlay", "{\"params\": {\"playMode\": 9}}"));
        assertEquals(0, call("startPlay", "{\"params\": {\"playMode\": 8}}"));
        // a single-stream mode needs its URL
        assertEquals(2, call("startPlay", "{\"params\": {\"playMode\": 2}}"));
    }

    @Test
    public void pkModeIsProtectedAfterItsStart() throws Exception {
        initialize();
        assertEquals(0, call("setPlayMode", "{\"playMode\": 5}"));
        assertEquals(0, call("startPlay", PK));
        host.idle(500);
        // a late single-stream start while the PK main stream plays keeps PK
        assertEquals(0, call("startPlay", "{\"params\": {\"playMode\": 2, \"url\": \"rtmp://127.0.0.1/live/1\"}}"));
        assertEquals(5, mode());
        // inside the protection a single mode is answered 0 and not set; forceClearProtection sets it
        assertEquals(0, call("setPlayMode", "{\"playMode\": 2}"));
        assertEquals(5, mode());
        assertEquals(0, call("setPlayMode", "{\"playMode\": 2, \"forceClearProtection\": true}"));
        assertEquals(2, mode());
    }
}
