/*
 * Drives ChannelManager through main and secondary channel joins, leaves, token renewal, forced
 * leaves, remote-audio muting and the local preview, and checks what reaches Dart through
 * EventManager. Each test starts from a cleared singleton registry, so getInstance builds fresh
 * managers. EventManager is bound to a MethodChannel on the Host, and the channel manager is
 * initialized with that host's activity. Calls answer with an integer code at once, while their
 * results show in state and in host.lastEvent only after host.idle lets queued work run. The leave
 * callback records channel types in the left list, and tearDown ends all channels and disposes the
 * event manager.
 */
package app.privatechat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import app.channel.ChannelInfo;

import host.Host;

import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The Agora channel jobs through ChannelManager and the engine stand-in; events reach Dart through EventManager. */
@RunWith(RobolectricTestRunner.class)
public class ChannelManagerTest {
    private static final ChannelInfo.ClientRole AUDIENCE = ChannelInfo.ClientRole.AUDIENCE;

    private Host host;
    private ChannelManager cm;
    /**
     * Receives the channel type string passed to the callback set in setUp; tests look in it for
     * main or secondary after a leave.
     */
    private final List<String> left = new ArrayList<>();

    @Before
    public void setUp() {
        // Clearing the registry makes the getInstance calls below build new instances instead of
        // reusing ones kept by an earlier test.
        InitializableSingleton.instances.clear();
        host = new Host(System.out);
        // Events can reach Dart only once EventManager is bound to this channel;
        // eventManagerSendsOnlyWhileInitialized shows that nothing is sent after dispose.
        EventManager.getInstance().initialize(new MethodChannel(host, "flutter_player_kit_v2"));
        cm = ChannelManager.getInstance();
        // Initialization must answer 0 before any join; renewMainToken before a join and
        // startLocalPreview after destroyAll show the code 3 when their preconditions fail.
        assertEquals(0, cm.initialize(host.activity, "app-id"));
        cm.setCallback(left::add);
    }

    @After
    public void tearDown() {
        // Ends whatever the test joined and unbinds events, so the next setUp binds again on a new
        // host.
        cm.destroyAll();
        EventManager.getInstance().dispose();
    }


    @Test
    public void mainChannelJoinAndLeaveReachDart() {
        // The last two arguments reappear unchanged in the joinChannelSuccess payload as callId 3
        // and attemptSeq 2.
        assertEquals(0, cm.joinMainChannelWithMode("1001", "token", 42, AUDIENCE, 3, 2));
        host.idle(0);

        assertTrue(cm.isMainChannelActive());
        // lastEvent gives the most recent payload sent under that method name, or null when none
        // was sent, which later null checks rely on.
        Map<String, Object> joined = host.lastEvent("joinChannelSuccess");
        assertEquals("main", joined.get("channelType"));
        assertEquals("1001", joined.get("channelId"));
        assertEquals(42, joined.get("uid"));
        assertEquals(3, joined.get("callId"));
        assertEquals(2, joined.get("attemptSeq"));
        // A second event, onChannelJoinedForUI, carries the same channel id.
        assertEquals("1001", host.lastEvent("onChannelJoinedForUI").get("channelId"));

        assertEquals(0, cm.leaveMainChannel());
        // The leave is given 200 ms of idle time, where the join needed none, before its results
        // are checked.
        host.idle(200);
        assertFalse(cm.isMainChannelActive());
        assertNull(cm.getMainChannelId());
        assertEquals("main", host.lastEvent("leaveChannelSuccess").get("channelType"));
        // The leave callback fires with the channel type, here main.
        assertTrue(left.contains("main"));
    }

    @Test
    public void mainChannelJoinRules() {
        // An empty channel id is refused with 2 and joins nothing.
        assertEquals(2, cm.joinMainChannel("", "token", 42, AUDIENCE));
        assertEquals(0, cm.joinMainChannel("1001", "token", 42, AUDIENCE));
        host.idle(0);
        ChannelInfo first = cm.getMainChannel();

        // the same channel again keeps the joined channel; another one leaves it first
        assertEquals(0, cm.joinMainChannel("1001", "token", 42, AUDIENCE));
        // assertSame proves that asking for 1001 again keeps the very same ChannelInfo object,
        // with no leave and rejoin.
        assertSame(first, cm.getMainChannel());
        // Switching to 1002 leaves 1001 first; after idle(200) the main channel is 1002 and
        // currentRoomId follows it.
        assertEquals(0, cm.joinMainChannel("1002", "token", 42, AUDIENCE));
        host.idle(200);
        assertEquals("1002", cm.getMainChannelId());
        assertTrue(cm.isMainChannelActive());
        assertEquals("1002", cm.currentRoomId);

        // Removing the registry entry makes getInstance build a manager that was never
        // initialized, and it refuses the join with 3, while cm stays registered elsewhere for
        // tearDown.
        InitializableSingleton.instances.remove(ChannelManager.class);
        assertEquals(3, ChannelManager.getInstance().joinMainChannel("1003", "token", 42, AUDIENCE));
    }

    @Test
    public void secondaryChannelJoinAndLeaveReachDart() {
        // Play mode 3 is set before the join; secondaryJoinWithoutPlayModeIsLeftAsStale shows that
        // without it the secondary join result is discarded.
        cm.setPlaybackMode(3);
        cm.joinMainChannel("1001", "token", 42, AUDIENCE);
        host.idle(0);

        // A token made only of a space is rejected with 2, so a blank token counts as missing.
        assertEquals(2, cm.joinSecondaryChannel("2002", " ", 42, AUDIENCE));
        assertEquals(0, cm.joinSecondaryChannel("2002", "token2", 42, AUDIENCE));
        host.idle(100);
        assertTrue(cm.isSecondaryJoined());
        // The secondary success is sent as joinDstChannelSuccess rather than joinChannelSuccess,
        // with channelType secondary.
        Map<String, Object> joined = host.lastEvent("joinDstChannelSuccess");
        assertEquals("secondary", joined.get("channelType"));
        assertEquals("2002", joined.get("channelId"));
        assertTrue(cm.isMainChannelActive());

        // Leaving the secondary channel reports leaveChannelSuccess with type secondary and leaves
        // the main channel active.
        assertEquals(0, cm.leaveSecondaryChannel());
        host.idle(200);
        assertFalse(cm.isSecondaryJoined());
        assertNull(cm.getSecondaryChannelId());
        assertEquals("secondary", host.lastEvent("leaveChannelSuccess").get("channelType"));
        assertTrue(left.contains("secondary"));
        assertTrue(cm.isMainChannelActive());
    }

    @Test
    public void secondaryJoinWithoutPlayModeIsLeftAsStale() {
        cm.joinMainChannel("1001", "token", 42, AUDIENCE);
        host.idle(0);
        // The call itself answers 0; the refusal shows only after idle, when the join result is
        // dropped and no joinDstChannelSuccess is sent.
        assertEquals(0, cm.joinSecondaryChannel("2002", "token2", 42, AUDIENCE));
        host.idle(100);
        assertFalse(cm.isSecondaryJoined());
        assertNull(host.lastEvent("joinDstChannelSuccess"));
    }

    @Test
    public void renewTokenKeepsOrRejoinsTheChannel() {
        // Renewing before any main join answers 3.
        assertEquals(3, cm.renewMainToken("t2"));
        cm.setPlaybackMode(3);
        cm.joinMainChannel("1001", "t1", 42, AUDIENCE);
        host.idle(0);
        // The new main token replaces the old one on the stored ChannelInfo.
        assertEquals(0, cm.renewMainToken("t2"));
        assertEquals("t2", cm.getMainChannel().token);

        cm.joinSecondaryChannel("2002", "s1", 42, AUDIENCE);
        host.idle(100);
        // Whether the secondary channel is kept or rejoined, after 600 ms of idle it is joined and
        // holds the new token s2.
        assertEquals(0, cm.renewSecondaryToken("s2"));
        host.idle(600);
        assertTrue(cm.isSecondaryJoined());
        assertEquals("s2", cm.secondaryChannel.token);
    }

    @Test
    public void forceLeaveReportsOnceBothChannelsAreDone() {
        cm.joinMainChannel("1001", "token", 42, AUDIENCE);
        host.idle(0);

        // forceLeave sends nothing during the call; forceLeaveCompleted arrives only after idle.
        cm.forceLeave(7);
        assertNull(host.lastEvent("forceLeaveCompleted"));
        host.idle(0);
        Map<String, Object> done = host.lastEvent("forceLeaveCompleted");
        assertEquals(7, done.get("requestId"));
        // The result names how each channel was left: sdk for the joined main channel, none for a
        // secondary that was never joined.
        assertEquals("sdk", done.get("main"));
        assertEquals("none", done.get("secondary"));
        assertFalse(cm.isMainChannelActive());

        // a second request finds nothing to leave
        cm.forceLeave(8);
        host.idle(0);
        // requestId echoes the caller's number, so each request gets its own completion event.
        assertEquals(8, host.lastEvent("forceLeaveCompleted").get("requestId"));
        assertEquals("none", host.lastEvent("forceLeaveCompleted").get("main"));
    }

    @Test
    public void forceLeaveAllChannelsLeavesBoth() {
        cm.setPlaybackMode(3);
        cm.joinMainChannel("1001", "token", 42, AUDIENCE);
        host.idle(0);
        cm.joinSecondaryChannel("2002", "token2", 42, AUDIENCE);
        host.idle(100);

        // Unlike forceLeave, forceLeaveAllChannels sends no forceLeaveCompleted.
        cm.forceLeaveAllChannels();
        host.idle(0);
        assertFalse(cm.isMainChannelActive());
        assertFalse(cm.isSecondaryJoined());
        assertNull(host.lastEvent("forceLeaveCompleted"));
        // a join callback that lands now is left as stale
        assertEquals(0, cm.joinSecondaryChannel("2003", "token3", 42, AUDIENCE));
        host.idle(100);
        assertFalse(cm.isSecondaryJoined());
        // With an RTMP main stream (mode 6) no main join comes, so the secondary join itself ends the force leave.
        cm.setPlaybackMode(6);
        assertEquals(0, cm.joinSecondaryChannel("2004", "token4", 42, AUDIENCE));
        host.idle(100);
        assertTrue(cm.isSecondaryJoined());
    }

    @Test
    public void mutedUidIsRefusedAudioRecoveryUntilUnmuted() {
        cm.setPlaybackMode(1);
        // Muting uid 55 in mode 1 makes allowAudioRecovery refuse that uid until it is unmuted.
        assertEquals(0, cm.muteRemoteAudio(55, true));
        assertFalse(cm.allowAudioRecovery(55, "test"));
        assertEquals(0, cm.muteRemoteAudio(55, false));
        assertTrue(cm.allowAudioRecovery(55, "test"));

        cm.setPlaybackMode(0);
        // In mode 0 the same mute call answers 1 instead of 0.
        assertEquals(1, cm.muteRemoteAudio(56, true));
    }

    @Test
    public void localPreviewAndItsSwitchesReachDart() {
        assertEquals(0, cm.startLocalPreview());

        assertEquals(0, cm.enablePreviewAudio(false));
        assertFalse(cm.getVideoEnabled());
        assertEquals(0, cm.setPreviewEnabled(false));
        assertFalse(cm.getAudioEnabled());
        host.idle(0);
        // Both switches reach Dart after idle: the audio event carries isEnabled false and mode
        // preview, and the video event carries isEnabled false.
        Map<String, Object> audio = host.lastEvent("onPreviewAudioStateChanged");
        assertEquals(false, audio.get("isEnabled"));
        assertEquals("preview", audio.get("mode"));
        assertEquals(false, host.lastEvent("onPreviewVideoStateChanged").get("isEnabled"));

        assertEquals(0, cm.stopLocalPreview());
        // After destroyAll the manager answers 3 to preview calls, so it needs initialize again.
        cm.destroyAll();
        assertEquals(3, cm.startLocalPreview());
        assertEquals(3, cm.enablePreviewAudio(true));
    }

    @Test
    public void eventManagerSendsOnlyWhileInitialized() {
        EventManager events = EventManager.getInstance();
        // hasLeftoverState is true while the manager is initialized and false after dispose.
        assertTrue(events.hasLeftoverState());
        events.dispatchEvent("userJoined", 1);
        host.idle(0);
        // toDart records each message sent to Dart in order; the last one is the event just
        // dispatched, with its value under the key data.
        Host.Message sent = host.toDart.get(host.toDart.size() - 1);
        assertEquals("flutter_player_kit_v2", sent.channel);
        assertEquals("userJoined", sent.method);
        assertEquals(1, ((Map<?, ?>) sent.value).get("data"));

        // an event still queued when the manager is disposed is dropped, and so is any later one
        events.dispatchEvent("userOffline", 2);
        events.dispose();
        events.dispatchEvent("userOffline", 3);
        host.idle(0);
        assertFalse(events.hasLeftoverState());
        // The last message is still the userJoined one, which shows that both userOffline events
        // were dropped.
        assertSame(sent, host.toDart.get(host.toDart.size() - 1));
    }
}
