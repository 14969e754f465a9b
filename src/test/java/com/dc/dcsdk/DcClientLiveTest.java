/*
 * Plays an RTMP live stream through DcClient under Robolectric and checks the sequence of listener
 * callbacks across start, network loss, reconnection, an exhausted reconnect budget, stop and
 * release. One shared SessionListener appends a short tag to events for each callback. Tests clear
 * the list before each stage, so each assertion sees only that stage's tags. Network loss and
 * return are produced by calling every registered ConnectivityManager callback by hand, and settle
 * lets looper work and background threads run between steps.
 */
package com.dc.dcsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.os.Looper;
import android.widget.FrameLayout;

import org.robolectric.RuntimeEnvironment;

import app.render.RenderViewType;
import app.stream.DCLiveError;
import app.stream.PlaybackState;
import app.stream.SessionListener;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class DcClientLiveTest {
    private Context context;
    /**
     * Tags appear in callback order, and the assertions compare them as exact lists.
     */
    private final List<String> events = new ArrayList<>();

    /**
     * Each callback appends a fixed tag: onInfo appends the state name, onDuration appends
     * firstFrame, onFailure appends failure: plus the error code, and onDetails appends
     * recovering: or recovered: plus the reason. onBytes appends audio, which no expected list
     * contains, so any such callback during an exact-list stage fails that assertion.
     */
    private final SessionListener listener = new SessionListener() {
        @Override public void onBytes(DcClient client, long bytes) { events.add("audio"); }
        @Override public void onInfo(DcClient client, PlaybackState state) { events.add(state.name()); }
        @Override public void onFailure(DcClient client, DCLiveError error) { events.add("failure:" + error.getCode()); }
        @Override public void onDuration(DcClient client, long positionMs) { events.add("firstFrame"); }
        @Override public void onDetails(DcClient client, boolean reconnecting, String reason, Map<String, String> details) {
            events.add((reconnecting ? "recovering:" : "recovered:") + reason);
        }
    };

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // Granted at install on a device, as the manifest asks.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_NETWORK_STATE);
        // NetworkStateManager is process-wide; each test starts it on its own context.
        Field instance = NetworkStateManager.class.getDeclaredField("instance");
        // The field is private, so reflection opens it first. Passing null as the target in set
        // works only because the field is static.
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** Lets the main looper and the release thread finish their work, moving the clock by [ms]. */
    private static void settle(long ms) throws InterruptedException {
        // Twenty short idles with 5 ms sleeps give background threads time to post results back.
        // The clock advance between the two loops then runs main-looper tasks delayed by up to ms,
        // and the second loop collects the work those tasks start.
        for (int i = 0; i < 20; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(5);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        for (int i = 0; i < 20; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(5);
        }
    }

    private DcClient startLive() throws InterruptedException {
        // Every client in a test shares the listener, so all their callbacks land in the same
        // list.
        DcClient client = DcClient.Companion.create(context);
        client.setSessionListener(listener);
        FrameLayout container = new FrameLayout(context);
        client.attachTo(container, RenderViewType.TEXTURE_VIEW);
        // Attaching adds exactly one child, the render view, to the container.
        assertEquals(1, container.getChildCount());
        client.startPlay("rtmp://127.0.0.1/live/room1");
        // settle(0) runs posted work without moving the clock, which is enough here for
        // Connecting, Playing and firstFrame to arrive.
        settle(0);
        return client;
    }

    @Test
    public void liveRtmpPlaysReconnectsAfterNetworkLossAndStops() throws Exception {
        DcClient client = startLive();
        assertEquals(List.of("Connecting", "Playing", "firstFrame"), events);
        assertTrue(client.isPlaying());

        ConnectivityManager cm = context.getSystemService(ConnectivityManager.class);
        Network network = cm.getActiveNetwork();
        events.clear();
        // Calls each registered callback directly, so the client reacts as it would when the
        // system reports the active network lost.
        for (ConnectivityManager.NetworkCallback callback : shadowOf(cm).getNetworkCallbacks()) callback.onLost(network);
        settle(0);
        // A loss first reports recovery with the reason network_lost, then the Reconnecting state.
        assertEquals(List.of("recovering:network_lost", "Reconnecting"), events);

        events.clear();
        for (ConnectivityManager.NetworkCallback callback : shadowOf(cm).getNetworkCallbacks()) callback.onAvailable(network);
        settle(0);
        // A new player opens the same source: prepared, then its first frame.
        assertEquals(List.of("Playing", "firstFrame"), events);
        // The recovered detail is not sent with the new first frame. It appears only once the
        // clock has moved 4 s further.
        settle(4_000);
        assertEquals(List.of("Playing", "firstFrame", "recovered:recovered"), events);

        events.clear();
        client.stop();
        // stop reports StoppedOrEnded at once, with no settle needed.
        assertEquals(List.of("StoppedOrEnded"), events);
        assertFalse(client.isPlaying());
        client.release();
        // After release, a new startPlay produces no callbacks, so the list still holds only the
        // stop's tag.
        client.startPlay("rtmp://127.0.0.1/live/room1");
        settle(0);
        assertEquals(List.of("StoppedOrEnded"), events);
    }

    /**
     * true sends onLost and false sends onAvailable to every registered callback, both for the
     * current active network.
     */
    private void dropNetwork(boolean lost) {
        ConnectivityManager cm = context.getSystemService(ConnectivityManager.class);
        Network network = cm.getActiveNetwork();
        for (ConnectivityManager.NetworkCallback callback : shadowOf(cm).getNetworkCallbacks()) {
            if (lost) callback.onLost(network); else callback.onAvailable(network);
        }
    }

    @Test
    public void recoveryBudgetAndOfflineGraceEndInFailure() throws Exception {
        DcClient client = startLive();
        // With a budget of one attempt, the first loss and return use it up.
        client.setReconnectCount(1);
        dropNetwork(true);
        settle(0);
        dropNetwork(false);
        settle(0);
        // The one attempt is spent; a second loss within the same recovery has none left.
        events.clear();
        dropNetwork(true);
        settle(0);
        dropNetwork(false);
        settle(0);
        // Across the second loss and return, the client reports Reconnecting, then Failed with
        // recovery_exhausted, instead of reconnecting.
        assertEquals(List.of("Reconnecting", "Failed", "failure:recovery_exhausted"), events);

        events.clear();
        client.startPlay("rtmp://127.0.0.1/live/room1");
        settle(0);
        ConnectivityManager cm = context.getSystemService(ConnectivityManager.class);
        dropNetwork(true);
        // Clearing the active network info leaves the client offline. The failure then arrives
        // after more than 14 s and within 15 s of clock time.
        shadowOf(cm).setActiveNetworkInfo(null);
        settle(14_000);
        assertFalse(events.contains("Failed"));
        settle(1_000);
        assertTrue(events.contains("failure:recovery_exhausted"));
    }

    @Test
    public void onlyRtmpUrlsAreOpened() throws Exception {
        // No render view is attached, and each rejection is still reported.
        DcClient client = DcClient.Companion.create(context);
        client.setSessionListener(listener);
        client.startPlay("https://127.0.0.1/index/api/whep?app=live&stream=s1");
        client.startPlay("https://127.0.0.1/vod/clip.m3u8");
        client.startPlay("not a url");
        settle(0);
        // The first rejected URL moves the client to Failed once. Each later rejection adds only
        // its own failure tag.
        assertEquals(List.of("Failed", "failure:unsupported_url", "failure:unsupported_url", "failure:unsupported_url"), events);
        // The classifier still tells WHEP and VOD URLs apart even though the client opens only
        // RTMP ones. A .m3u8 path outranks a WHEP marker in the query.
        assertEquals(app.stream.ResultCallback.RTMP, app.stream.UrlClassifier.INSTANCE.resolveKind("RTMPS://h/live/s"));
        assertEquals(app.stream.ResultCallback.WHEP, app.stream.UrlClassifier.INSTANCE.resolveKind("http://h/index/api/webrtc?s=1"));
        assertEquals(app.stream.ResultCallback.VOD_MEDIA, app.stream.UrlClassifier.INSTANCE.resolveKind("http://h/a.m3u8?index/api/whep"));
        assertEquals(app.stream.ResultCallback.VOD_MEDIA, app.stream.UrlClassifier.INSTANCE.resolveKind("/sdcard/a.mp4"));
    }
}
