/*
 * Checks how stopCall decides whether to end a private call, based on the callId and attemptSeq
 * the call was started with. Setup destroys the engine, resets the singleton registry and
 * PrivateChatController, collects joinChannelSuccess payloads and initializes PlayerManager before
 * taking the controller. A stop ends the chat only when both numbers match the current attempt;
 * any other pair leaves it running. connectionState lets the looper run 300 ms and then reads the
 * engine's state, which the tests compare between 3 and 1.
 */
package app.privatechat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PrivateChatCallStateTest {
    private PlayerManager manager;
    private PrivateChatController chat;
    private final List<Map<String, Object>> joins = new ArrayList<>();

    @Before
    @SuppressWarnings("unchecked")
    public void initialize() {
        io.agora.rtc2.RtcEngine.destroy();
        InitializableSingleton.instances.clear();
        PrivateChatController.instance = null;
        EventManager.getInstance().addListener("joinChannelSuccess", (type, data) -> joins.add((Map<String, Object>) data));
        manager = PlayerManager.getInstance();
        Map<String, Object> args = new HashMap<>();
        args.put("appId", "app");
        args.put("sellyProxyAddress", "http://127.0.0.1:9");
        assertEquals(0, manager.initialize(RuntimeEnvironment.getApplication(), args));
        chat = PrivateChatController.getInstance();
    }

    /**
     * Builds startPrivateChat arguments for local uid 11 calling target 22 on the channel call,
     * tagged with the given callId and attemptSeq.
     */
    private static Map<String, Object> call(int callId, int attemptSeq) {
        Map<String, Object> args = new HashMap<>();
        args.put("channelId", "call");
        args.put("token", "token");
        args.put("uid", 11);
        args.put("targetUid", 22);
        args.put("callId", callId);
        args.put("attemptSeq", attemptSeq);
        return args;
    }

    private int connectionState() {
        // A join right after a leave waits out the rest of 300 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        return ChannelManager.getInstance().getEngine().getConnectionState();
    }

    @Test
    public void aStopNamingAnotherAttemptLeavesTheCurrentCallRunning() {
        // Mode 7 is set before the call is started.
        assertEquals(0, manager.setPlayMode2(7));
        // 20 fps has no encoder constant: the encoder falls back to 15 fps and the video setup runs on to the remote uid.
        Map<String, Object> args = call(5, 2);
        args.put("fps", 20);
        assertEquals(0, chat.startPrivateChat(args));
        // The target uid becomes PlayerManager's mainUid.
        assertEquals(22, manager.mainUid);
        assertEquals(3, connectionState());
        // The single join success carries the callId 5 and attemptSeq 2 that were passed in.
        assertEquals(1, joins.size());
        assertEquals(5, joins.get(0).get("callId"));
        assertEquals(2, joins.get(0).get("attemptSeq"));

        // (5, 1) matches the call but not the attempt and (4, 2) the attempt but not the call, so
        // both answer 0 and change nothing.
        assertEquals(0, chat.stopCall(5, 1));
        assertEquals(0, chat.stopCall(4, 2));
        assertTrue(chat.privateChatActive);
        assertEquals(3, connectionState());

        // Only (5, 2) ends the chat, and the connection state drops from 3 to 1.
        assertEquals(0, chat.stopCall(5, 2));
        assertFalse(chat.privateChatActive);
        assertEquals(1, connectionState());
    }

    @Test
    public void aStopForTheCurrentAttemptAfterTheChatEndedReleasesAnUnclaimedConnection() {
        // A start that joined but never became active: the connection is the play mode's if it has one.
        assertEquals(0, manager.setPlayMode2(1));
        // These three steps join without startPrivateChat, so privateChatActive never becomes
        // true.
        chat.applyJoinParams(call(5, 2));
        chat.bindChannelAndEvents(ChannelManager.getInstance(), EventManager.getInstance());
        assertEquals(0, chat.joinChannel());
        assertEquals(3, connectionState());
        // With mode 1 still set, the stop for the current attempt answers 0 and the state stays 3.
        assertEquals(0, chat.stopCall(5, 2));
        assertEquals(3, connectionState());

        // With playMode cleared by hand, a stale attemptSeq 1 still changes nothing, while the
        // matching (5, 2) drops the state to 1.
        manager.playMode = 0;
        assertEquals(0, chat.stopCall(5, 1));
        assertEquals(3, connectionState());
        assertEquals(0, chat.stopCall(5, 2));
        assertEquals(1, connectionState());
    }
}
