/*
 * Drives PlaybackHost through the Host harness. Each test calls methods on the player channel as
 * Dart would and lets posted work run with idle. It then checks the RtcEngine's recorded state,
 * the views added over the activity's content, and the events sent back to Dart on the same
 * channel. A join succeeds only after initKit. tearDown detaches the host and destroys the engine
 * so that each test starts with a fresh one.
 */
package agora.stream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;

import host.Host;

import io.agora.rtc2.Constants;
import io.agora.rtc2.RtcEngine;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The Agora broadcast jobs, through PlaybackHost as the host example attaches it. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackHostTest {
    private static final String CHANNEL = "flutter_plugin_player";

    /**
     * JUnit makes a new instance for each test, so each test gets its own host and no channel
     * state carries over.
     */
    private final Host host = new Host(System.out).attach(new PlaybackHost());

    @After
    public void tearDown() {
        host.detach();
        // Destroyed after every test so that the next test's engine() does not reach this engine.
        RtcEngine.destroy();
    }

    /**
     * Builds an argument map from alternating keys and values. The keys must be Strings and the
     * count must be even, or the cast or kv[i + 1] throws.
     */
    private static HashMap<String, Object> args(Object... kv) {
        HashMap<String, Object> map = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            map.put((String) kv[i], kv[i + 1]);
        }
        return map;
    }

    /** initKit as Dart sends it; isUser 0 is the audience, above 0 a broadcaster. */
    private void initKit(int isUser) {
        Host.Message reply = host.call(CHANNEL, "initKit", args("appkey", "app-id", "width", 720, "height", 1280, "fps", 15,
                "isAgora", 1, "openType", 1, "isUser", isUser, "selfUrl", "", "fontSize", 14.0, "screenW", 360.0, "screenH", 640.0));
        // initKit answers 1 when the kit is set up.
        assertEquals(1, reply.value);
    }

    private void joinChannel(int battleId, int dstId) {
        Host.Message reply = host.call(CHANNEL, "joinChannel",
                args("token", "tok", "channelId", "1001", "rtmpUrl", "", "uid", 7, "battleId", battleId, "dstId", dstId));
        // joinChannel answers 0 when the join is accepted; without a kit it answers 1.
        assertEquals(0, reply.value);
    }

    private static RtcEngine engine() throws Exception {
        // The assertions read state that PlaybackHost set, so they rely on create handing back the
        // engine the plugin already holds, whatever the arguments.
        return RtcEngine.create(null, null, null);
    }

    /**
     * Collects, in send order, the values of every message sent to Dart with this method on the
     * player channel.
     */
    private List<Object> events(String method) {
        List<Object> values = new ArrayList<>();
        for (Host.Message m : host.toDart) {
            if (m.channel.equals(CHANNEL) && m.method.equals(method)) values.add(m.value);
        }
        return values;
    }

    private ViewGroup overlay() {
        ViewGroup content = host.activity.findViewById(android.R.id.content);
        // The plugin's overlay is taken to be the last child added to the content view.
        return (ViewGroup) content.getChildAt(content.getChildCount() - 1);
    }

    @Test
    public void joinsAsBroadcasterWithItsCameraInTheMainView() throws Exception {
        initKit(2);
        // initKit sends a single onTestHandler event.
        assertEquals(1, events("onTestHandler").size());
        RtcEngine engine = engine();
        assertTrue(engine.previewing);
        // uid 0 is the local user, and the broadcaster previews its camera unmirrored.
        assertEquals(0, engine.localCanvas.uid);
        assertEquals(Constants.VIDEO_MIRROR_MODE_DISABLED, engine.localCanvas.mirrorMode);
        TextureView main = (TextureView) engine.localCanvas.view;
        // The texture sits inside a container, and that container is a child of the overlay.
        assertSame(overlay(), main.getParent().getParent());

        joinChannel(0, 0);
        host.idle(0);
        // 3 is the engine's connected state; 1, asserted after leaving, is disconnected.
        assertEquals(3, engine.getConnectionState());
        assertEquals(Constants.CLIENT_ROLE_BROADCASTER, engine.clientRole);
        // onJoinSuccess carries the uid from the join arguments.
        assertEquals(List.of(7), events("onJoinSuccess"));

        host.call(CHANNEL, "leaveChannel", null);
        host.idle(0);
        assertEquals(1, engine.getConnectionState());
        assertFalse(engine.previewing);
        assertEquals(List.of(0), events("onLeaveSuccess"));
    }

    @Test
    public void broadcasterWithoutATokenPushesToTheRtmpUrlUntilItLeaves() throws Exception {
        initKit(2);
        // An empty token with an RTMP URL publishes to that URL without joining, so the state
        // stays 1.
        assertEquals(0, host.call(CHANNEL, "joinChannel", args("token", "", "channelId", "1001",
                "rtmpUrl", "rtmp://127.0.0.1/live/1001", "uid", 7, "battleId", 0, "dstId", 0)).value);
        RtcEngine engine = engine();
        assertEquals("rtmp://127.0.0.1/live/1001", engine.cdnPublishUrl);
        assertEquals(1, engine.getConnectionState());

        host.call(CHANNEL, "leaveChannel", null);
        // Leaving clears the publish URL.
        assertNull(engine.cdnPublishUrl);
    }

    @Test
    public void broadcasterWithoutATokenOrRtmpUrlJoinsTheChannel() throws Exception {
        initKit(2);
        // Strings decoded from Dart are not interned.
        assertEquals(0, host.call(CHANNEL, "joinChannel", args("token", new String(""), "channelId", "1001",
                "rtmpUrl", new String(""), "uid", 7, "battleId", 0, "dstId", 0)).value);
        host.idle(0);
        RtcEngine engine = engine();
        assertNull(engine.cdnPublishUrl);
        // With neither a token nor a URL, the broadcaster joins the channel.
        assertEquals(3, engine.getConnectionState());
    }

    @Test
    public void joinsAsAudienceAndShowsTheChannelsHost() throws Exception {
        initKit(0);
        RtcEngine engine = engine();
        // The audience (isUser 0) starts no preview.
        assertFalse(engine.previewing);

        joinChannel(0, 0);
        host.idle(0);
        assertEquals(Constants.CLIENT_ROLE_AUDIENCE, engine.clientRole);
        assertEquals(List.of(7), events("onJoinSuccess"));
        // The audience binds the channel's host (uid = channel id) full screen.
        View main = (View) engine.remoteCanvases.get(1001).view.getParent();
        assertSame(overlay(), main.getParent());
        // The host's view takes screenW and screenH from initKit, 360 by 640.
        assertEquals(360, main.getLayoutParams().width);
        assertEquals(640, main.getLayoutParams().height);
    }

    @Test
    public void previewShowsTheCameraAndReportsItsFirstFrame() throws Exception {
        initKit(1);
        host.call(CHANNEL, "startPreview", null);
        RtcEngine engine = engine();
        assertTrue(engine.previewing);
        assertEquals(0, engine.localCanvas.uid);
        assertEquals(View.VISIBLE, engine.localCanvas.view.getVisibility());
        // firstFrame reports 0 for the local camera.
        assertTrue(events("firstFrame").contains(0));
        // The camera fills the main view; the second view waits as the small window.
        assertEquals(2, overlay().getChildCount());
    }

    @Test
    public void muteAndSpeakerSwitchesReachTheEngine() throws Exception {
        initKit(1);
        RtcEngine engine = engine();

        // setMute is inverted: false mutes and sets the recording volume to 0, and true unmutes at
        // 100.
        host.call(CHANNEL, "setMute", false);
        assertTrue(engine.localAudioMuted);
        assertEquals(0, engine.recordingVolume);
        host.call(CHANNEL, "setMute", true);
        assertFalse(engine.localAudioMuted);
        assertEquals(100, engine.recordingVolume);

        // setMuteVoice mutes or unmutes one remote uid, here 9.
        host.call(CHANNEL, "setMuteVoice", args("mute", true, "uid", 9));
        assertTrue(engine.mutedRemoteAudio.contains(9));
        host.call(CHANNEL, "setMuteVoice", args("mute", false, "uid", 9));
        assertFalse(engine.mutedRemoteAudio.contains(9));

        host.call(CHANNEL, "setOpenSpeaker", false);
        assertFalse(engine.speakerphone);
        host.call(CHANNEL, "setOpenSpeaker", true);
        assertTrue(engine.speakerphone);
    }

    @Test
    public void pkViewBindsBothHostsAndSplitsTheScreen() throws Exception {
        initKit(0);
        // A nonzero battleId with dstId 2002 names the opposing host that initPkView binds next.
        joinChannel(1, 2002);
        host.idle(0);
        host.call(CHANNEL, "initPkView", args("isPk", 1, "scrId", 1001, "dstId", 2002, "isAgora", 1, "token", "",
                "channelId", "1001", "rtmpUrl", "", "uid", 7, "srcWidth", 360.0, "srcHeight", 300.0, "topPos", 100.0,
                "targetUserUrl", "", "selfUserUrl", ""));
        RtcEngine engine = engine();
        View src = engine.remoteCanvases.get(1001).view;
        View dst = engine.remoteCanvases.get(2002).view;
        assertNotNull(src);
        assertNotNull(dst);

        // With no first frame from either host, the PK check splits the screen after 10 s and asks
        // Flutter to update its view.
        host.idle(10_100);
        // onUpdateView carries the source host's id, 1001.
        assertEquals(List.of(1001), events("onUpdateView"));
        View left = (View) src.getParent();
        // Each half is srcWidth/2 = 360/2 = 180 wide and srcHeight, 300, high.
        assertEquals(180, left.getLayoutParams().width);
        assertEquals(300, left.getLayoutParams().height);
        // The opposing host's view sits one container deeper than the source's.
        View right = (View) dst.getParent().getParent();
        assertEquals(180, right.getLayoutParams().width);
        assertEquals(300, right.getLayoutParams().height);
    }

    @Test
    public void playLeavesTheChannelAndRunsTheRtmpStreamInTheMainViewUntilStop() throws Exception {
        initKit(0);
        joinChannel(0, 0);
        host.idle(0);
        ViewGroup main = (ViewGroup) overlay().getChildAt(0);

        host.call(CHANNEL, "play", "rtmp://127.0.0.1/live/1001");
        // The 200 ms let the leave and the stream start run.
        host.idle(200);
        assertEquals(1, engine().getConnectionState());
        // Playing leaves the RTC channel first, with one onLeaveSuccess.
        assertEquals(List.of(0), events("onLeaveSuccess"));
        // The stream's render view replaces the RTC views, and its first frame is the host's.
        assertEquals(1, main.getChildCount());
        assertTrue(main.getChildAt(0) instanceof TextureView);
        // firstFrame carries the channel id 1001 from the join.
        assertEquals(List.of(1001), events("firstFrame"));

        host.call(CHANNEL, "stop", null);
        // stop removes the render view and leaves the main view empty.
        assertEquals(0, main.getChildCount());
    }

    @Test
    public void joinWithoutAKitFailsAndReleaseStopsEngineEventsUntilTheNextKit() throws Exception {
        // Leaving with no kit must not throw, and a join then answers 1.
        host.call(CHANNEL, "leaveChannel", null);
        assertEquals(1, host.call(CHANNEL, "joinChannel",
                args("token", "tok", "channelId", "1001", "rtmpUrl", "", "uid", 7, "battleId", 0, "dstId", 0)).value);

        initKit(1);
        // After release the engine still joins (state 3), but no onJoinSuccess reaches Dart.
        host.call(CHANNEL, "release", 1);
        joinChannel(0, 0);
        host.idle(0);
        assertEquals(3, engine().getConnectionState());
        assertTrue(events("onJoinSuccess").isEmpty());

        // A new initKit restores event delivery, so the next join reports uid 7.
        initKit(1);
        joinChannel(0, 0);
        host.idle(0);
        assertEquals(List.of(7), events("onJoinSuccess"));
    }
}
