/*
 * Checks PlayerManager's rules for changing play mode: when a 0 passed to startPlay or
 * setPlayMode2 is ignored, how the PK protection window works, and what stopPlay resets. Setup
 * destroys the engine, resets the singleton registry and the PrivateChatController instance,
 * collects onPlayModeChanged and onPlayerStateChanged payloads, and initializes PlayerManager. The
 * lists are read only after settle idles the main looper, while getCurrentPlayMode is read
 * straight after each call.
 */
package app.privatechat;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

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
public class PlayModeRulesTest {
    private PlayerManager manager;
    private final List<Map<String, Object>> modeChanges = new ArrayList<>();
    private final List<Map<String, Object>> stateChanges = new ArrayList<>();

    @Before
    @SuppressWarnings("unchecked")
    public void initialize() {
        io.agora.rtc2.RtcEngine.destroy();
        InitializableSingleton.instances.clear();
        PrivateChatController.instance = null;
        EventManager events = EventManager.getInstance();
        events.addListener("onPlayModeChanged", (type, data) -> modeChanges.add((Map<String, Object>) data));
        events.addListener("onPlayerStateChanged", (type, data) -> stateChanges.add((Map<String, Object>) data));
        manager = PlayerManager.getInstance();
        Map<String, Object> args = new HashMap<>();
        args.put("appId", "app");
        args.put("sellyProxyAddress", "http://127.0.0.1:9");
        assertEquals(0, manager.initialize(RuntimeEnvironment.getApplication(), args));
    }

    /**
     * Wraps a play mode as a startPlay argument map, with no URL.
     */
    private static Map<String, Object> play(int mode) {
        Map<String, Object> args = new HashMap<>();
        args.put("playMode", mode);
        return args;
    }

    private void settle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aNoneInStartPlaysArgumentsIsStaleAndTheCurrentModeStays() {
        assertEquals(0, manager.setPlayMode2(8));
        // startPlay with mode 0 answers 0 but leaves mode 8 in place.
        assertEquals(0, manager.startPlay(play(0)));
        assertEquals(8, manager.getCurrentPlayMode());
    }

    @Test
    public void aResetToNoneRightAfterAModeChangeIsIgnoredUnlessInARoomSwitchOrCleared() {
        assertEquals(0, manager.setPlayMode2(8));
        settle();
        assertEquals(1, modeChanges.size());
        assertEquals(0, modeChanges.get(0).get("oldMode"));
        assertEquals(8, modeChanges.get(0).get("newMode"));

        // A reset to 0 straight after the change to 8 is answered 0 but ignored.
        assertEquals(0, manager.setPlayMode2(0));
        assertEquals(8, manager.getCurrentPlayMode());

        // Clearing the cooldown protection lets the same reset through.
        manager.clearCooldownProtection("test");
        assertEquals(0, manager.setPlayMode2(0));
        settle();
        assertEquals(0, manager.getCurrentPlayMode());

        assertEquals(0, manager.setPlayMode2(8));
        // Setting roomSwitching by hand also lets a reset through, even right after a change.
        manager.roomSwitching = true;
        assertEquals(0, manager.setPlayMode2(0));
        settle();
        assertEquals(0, manager.getCurrentPlayMode());
    }

    @Test
    public void pkProtectionLetsPkModesThroughAndEndsAfterThreeSeconds() {
        // 3 then 4 in a row both take effect: the PK protection that follows 3 lets the PK mode 4
        // through.
        assertEquals(0, manager.setPlayMode2(3));
        assertEquals(0, manager.setPlayMode2(4));
        assertEquals(4, manager.getCurrentPlayMode());

        // Moving protectStartTime back 3100 ms, past three seconds, ends the protection, so single
        // mode 1 is accepted and reported as a change from 4.
        manager.protectStartTime = System.currentTimeMillis() - 3100;
        assertEquals(0, manager.setPlayMode2(1));
        settle();
        assertEquals(1, manager.getCurrentPlayMode());
        assertEquals(4, modeChanges.get(modeChanges.size() - 1).get("oldMode"));
    }

    @Test
    public void stopPlayStopsEveryPlayerAndResetsTheMode() {
        assertEquals(0, manager.setPlayMode2(1));
        // stopPlay sends one state change for rtc_player, from INITIALIZED to STOPPED, and resets
        // the mode to 0.
        assertEquals(0, manager.stopPlay());
        settle();
        assertEquals(0, manager.getCurrentPlayMode());
        assertEquals(1, stateChanges.size());
        assertEquals("rtc_player", stateChanges.get(0).get("playerId"));
        assertEquals("INITIALIZED", stateChanges.get(0).get("oldState"));
        assertEquals("STOPPED", stateChanges.get(0).get("newState"));
    }
}
