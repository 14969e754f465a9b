/*
 * Drives the plug-in's three platform view factories through a Robolectric host. Each test creates
 * a view by type name and id, then checks the view tree, the channel calls the view answers and
 * the messages it sends to Dart, which the host records in toDart. The video view test also
 * reaches the shared VideoViewManager and PlayerManager singletons. The live and VOD views are
 * driven only over their own channels, whose names carry the view id.
 */
package app.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;

import app.lifecycle.PlayerPlugin;
import app.privatechat.PlayerManager;

import com.example.flutter_player_kit_v2.layout.PlayerLayoutContainer;

import host.Host;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The plug-in's three platform views, created by the host as the engine creates them for Dart widgets. */
@RunWith(RobolectricTestRunner.class)
public class PlatformViewsTest {
    /**
     * JUnit builds a new instance for each test method, so each test gets a fresh host with the
     * plug-in attached.
     */
    private final Host host = new Host(System.out).attach(new PlayerPlugin());

    @After
    public void tearDown() {
        // Paired with the attach in the field initializer, so the plug-in is detached after every
        // test, including a failed one.
        host.detach();
    }

    /**
     * Builds a map from alternating keys and values, e.g. args("pkTop", 100.0, "pkHeight", 300.0)
     * gives {pkTop=100.0, pkHeight=300.0}. An odd count throws ArrayIndexOutOfBoundsException on
     * the last key, and a non-String key throws ClassCastException.
     */
    private static Map<String, Object> args(Object... kv) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            map.put((String) kv[i], kv[i + 1]);
        }
        return map;
    }

    /** The values of the messages sent to Dart on a channel under a method. */
    @SuppressWarnings("unchecked")
    private List<Map<String, Object>> events(String channel, String method) {
        // Keeps the order in which host.toDart yields its messages, so callers read get(0) as the
        // earliest match.
        List<Map<String, Object>> values = new ArrayList<>();
        for (Host.Message m : host.toDart) {
            // The cast checks only that the value is a Map, so a matching message with any other
            // value throws ClassCastException.
            if (m.channel.equals(channel) && m.method.equals(method)) values.add((Map<String, Object>) m.value);
        }
        return values;
    }

    /**
     * Walks up from child through every ancestor, so child may sit at any depth inside parent.
     * Passing parent itself as child gives false. The loop stops when a parent is not a View, such
     * as at the top of a detached tree.
     */
    private static boolean holds(ViewGroup parent, View child) {
        for (View v = child; v != null && v.getParent() instanceof View; v = (View) v.getParent()) {
            if (v.getParent() == parent) return true;
        }
        return false;
    }

    @Test
    public void videoViewShowsTheLayoutContainerWithTheMainSlotAndTellsDartItIsBound() {
        // Only pkTop is read back below; the pair is expected to mark the container as holding
        // custom PK params.
        View view = host.createView("flutter_player_video_view", 1, args("pkTop", 100.0, "pkHeight", 300.0));

        PlayerLayoutContainer container = (PlayerLayoutContainer) view;
        // The factory's view is the layout container itself, placed directly under the host's
        // root.
        assertSame(host.root, container.getParent());
        // The shared main slot's container must end up somewhere inside the left video area, not
        // necessarily as a direct child.
        assertTrue(holds(container.getLeftVideoContainer(), VideoViewManager.getInstance().getMainSlot().getContainer()));
        assertTrue(PlayerLayoutContainer.isCustomPkParamsSet(container));
        assertEquals(100.0, PlayerLayoutContainer.getCustomPkTop(container), 0.0);
        // Map equality uses equals, so the Integer 1 here matches only if the plug-in sends the
        // view id as an Integer and not as a Long.
        Map<String, Object> bound = events("flutter_player_kit_v2", "onViewBindingStateChanged").get(0);
        assertEquals(args("viewId", 1, "state", "bound", "event", "bindingComplete"), bound.get("data"));

        host.disposeView(1);
        // The idle lets posted work run before the second binding message is read.
        host.idle(100);
        Map<String, Object> unbound = events("flutter_player_kit_v2", "onViewBindingStateChanged").get(1);
        assertEquals("unbound", ((Map<?, ?>) unbound.get("data")).get("state"));
    }

    @Test
    public void aSingleModeRefusedWhileThePkLastsIsAppliedOnceItEnds() {
        // Null creation args are accepted, and the view is still the layout container.
        PlayerLayoutContainer container = (PlayerLayoutContainer) host.createView("flutter_player_video_view", 1, null);
        PlayerManager manager = PlayerManager.getInstance();
        PlayerVideoView video = manager.getCurrentVideoView();
        // While the manager's playMode is 3, which the refusal below treats as PK, the view's own
        // request for 3 puts the container in PK_DUAL.
        manager.playMode = 3;
        video.setPlayMode(3);
        video.setPlayMode(1); // refused: the player manager still plays PK
        assertEquals(PlayerLayoutContainer.LayoutMode.PK_DUAL, container.getCurrentMode());
        // Changing the field alone is not what the assertion checks; the request for 1 is made
        // again and now takes effect.
        manager.playMode = 1;
        video.setPlayMode(1);
        assertEquals(PlayerLayoutContainer.LayoutMode.SINGLE, container.getCurrentMode());
    }

    @Test
    public void liveViewPlaysPausesAndSwitchesStreamWithEventsOnItsOwnChannel() {
        // This channel name carries view id 2. The last assertion shows the live view sends no
        // stateChanged on the shared plug-in channel.
        String channel = "flutter_player_kit_v2/selly_live_2";
        ViewGroup view = (ViewGroup) host.createView("selly_live_player_view", 2,
                args("url", "rtmp://127.0.0.1/live/1001", "playWhenReady", true));
        host.idle(100);

        // The live view's first child is the TextureView it renders into.
        assertTrue(view.getChildAt(0) instanceof TextureView);
        assertEquals(1, events(channel, "firstVideoFrame").size());
        // isPlaying answers with a Boolean as the call result.
        assertEquals(true, host.call(channel, "isPlaying", null).value);
        host.call(channel, "pause", null);
        assertEquals(false, host.call(channel, "isPlaying", null).value);
        List<Map<String, Object>> states = events(channel, "stateChanged");
        // Only the latest stateChanged is checked, because earlier ones from startup come before
        // it.
        assertEquals("paused", states.get(states.size() - 1).get("state"));

        // switchStream answers true. A second firstVideoFrame after the idle shows the new stream
        // rendering, and playback continues without a play call.
        assertEquals(true, host.call(channel, "switchStream", args("url", "rtmp://127.0.0.1/live/1002")).value);
        host.idle(100);
        assertEquals(2, events(channel, "firstVideoFrame").size());
        assertEquals(true, host.call(channel, "isPlaying", null).value);
        assertTrue(events("flutter_player_kit_v2", "stateChanged").isEmpty());
    }

    @Test
    public void vodViewSetsASourcePlaysSeeksChangesSpeedAndSendsProgress() {
        // proxyAddress is given only at creation; later calls go over the channel for view id 3.
        String channel = "flutter_player_kit_v2/selly_vod_3";
        host.createView("selly_vod_player_view", 3, args("proxyAddress", "http://127.0.0.1:9"));
        assertEquals(true, host.call(channel, "setSource",
                args("url", "http://127.0.0.1:9/vod/clip.mp4", "playWhenReady", true)).value);
        // The source is resolved on the SDK's own thread.
        for (int i = 0; i < 50 && events(channel, "firstVideoFrame").isEmpty(); i++) host.idle(100);
        // After at most 50 idles of 100 ms each, exactly one prepared event must have been sent.
        assertEquals(1, events(channel, "prepared").size());

        assertEquals(true, host.call(channel, "seekTo", args("positionMs", 5000)).value);
        // The call sent the Integer 5000, but seekComplete reports the Long 5000L, so the view
        // widens the position before sending it.
        assertEquals(5000L, events(channel, "seekComplete").get(0).get("positionMs"));
        assertEquals(true, host.call(channel, "setSpeed", args("speed", 1.5)).value);
        // 1.5 is accepted and 4.0 refused, so the speed limit lies between them.
        assertEquals(false, host.call(channel, "setSpeed", args("speed", 4.0)).value);
        host.idle(100);
        List<Map<String, Object>> progress = events(channel, "progress");
        // The latest progress event, sent during the idle after the seek, must still show 5000 ms
        // and playing. The position stays at 5000 over this idle.
        Map<String, Object> last = progress.get(progress.size() - 1);
        assertEquals(5000L, last.get("positionMs"));
        assertEquals(true, last.get("isPlaying"));
        assertEquals(5000L, host.call(channel, "getCurrentPosition", null).value);
    }
}
