/*
 * Plays animated gift effects of three kinds, vap, svga and webp, through the EffectManager taken
 * from PlayerManager. It checks that each finished or failed effect reports through EventManager
 * and removes its view from effectContainer. Setup destroys the engine, clears the singleton
 * registry, registers listeners that collect effectComplete and effectError payloads, then
 * initializes PlayerManager with an app id and a proxy address. Playback answers from other
 * threads, so tests poll with await, which sleeps and advances the main looper, and idle the
 * looper once more before counting views. Events are matched by the task id playEffect returns
 * together with the effect type.
 */
package app.privatechat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.opensource.svgaplayer.SVGAImageView;
import com.tencent.qgame.animplayer.AnimView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EffectRulesTest {
    private EffectManager effects;
    private final List<Map<String, Object>> completed = new ArrayList<>();
    private final List<Map<String, Object>> failed = new ArrayList<>();

    @Before
    @SuppressWarnings("unchecked")
    public void initialize() {
        io.agora.rtc2.RtcEngine.destroy();
        InitializableSingleton.instances.clear();
        EventManager events = EventManager.getInstance();
        // The listeners copy each payload into completed or failed; has searches those lists by
        // taskId and effectType.
        events.addListener("effectComplete", (type, data) -> completed.add((Map<String, Object>) data));
        events.addListener("effectError", (type, data) -> failed.add((Map<String, Object>) data));
        Map<String, Object> args = new HashMap<>();
        args.put("appId", "app");
        args.put("sellyProxyAddress", "http://127.0.0.1:9");
        assertEquals(0, PlayerManager.getInstance().initialize(RuntimeEnvironment.getApplication(), args));
        // getPlayerConfig returns the EffectManager whose effectContainer the tests inspect.
        effects = PlayerManager.getInstance().getPlayerConfig();
    }

    private static String file(String name) {
        // Turns a file in the effects test resource folder into a file-system path, which is what
        // playEffect takes.
        return EffectRulesTest.class.getResource("/effects/" + name).getPath();
    }

    /** Runs the main looper until the condition holds; the worker and the parser answer from other threads. */
    private void await(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 500 times, each round sleeping 10 ms of real time and advancing the looper
        // by 100 ms, so the wait lasts at most about 5 s of real time; the final assert fails when
        // the condition never held.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * True when any collected payload has this taskId and effectType; a payload with no taskId
     * simply does not match.
     */
    private static boolean has(List<Map<String, Object>> events, String taskId, String type) {
        for (Map<String, Object> event : events) {
            if (taskId.equals(event.get("taskId")) && type.equals(event.get("effectType"))) return true;
        }
        return false;
    }

    @Test
    public void localFilesOfEachKindPlayToTheEndAndMissingOnesFail() throws InterruptedException {
        String[][] kinds = {{"vap", "gift.mp4"}, {"svga", "gift.svga"}, {"webp", "gift.webp"}};
        for (String[] kind : kinds) {
            // The fourth argument is 1 here, where the endless SVGA test passes 0, so each of
            // these effects runs to its end.
            String played = effects.playEffect(file(kind[1]), kind[0], 1, 1, true, null, null);
            await(() -> has(completed, played, kind[0]));
            // One more idle lets the removal of the finished view run before the count is checked.
            shadowOf(Looper.getMainLooper()).idle();
            // A finished effect takes its view away (the SVGA view also clears the failed VAP view).
            assertEquals(kind[0], 0, effects.effectContainer.getChildCount());

            // A path that does not exist must end in effectError, never effectComplete, under the
            // id playEffect returned.
            String missing = effects.playEffect("/no/such/" + kind[1], kind[0], 1, 1, true, null, null);
            await(() -> has(failed, missing, kind[0]));
            assertFalse(has(completed, missing, kind[0]));
        }
        // An empty path is refused at once with a null id, so no event is awaited.
        assertNull(effects.playEffect("", "svga", 1, 1, true, null, null));
        // An unknown type still gets an id, and its failure is reported under that type, gif.
        String unknown = effects.playEffect(file("gift.svga"), "gif", 1, 1, true, null, null);
        await(() -> has(failed, unknown, "gif"));
    }

    @Test
    public void twoWebpEffectsInARowEachTakeTheirOwnViewAway() throws InterruptedException {
        // Two webp effects started back to back must each complete and each remove its own view,
        // leaving the container empty.
        String first = effects.playEffect(file("gift.webp"), "webp", 1, 1, true, null, null);
        String second = effects.playEffect(file("gift.webp"), "webp", 1, 1, true, null, null);
        await(() -> has(completed, first, "webp") && has(completed, second, "webp"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, effects.effectContainer.getChildCount());
    }

    @Test
    public void stopEffectEndsAnEndlessSvgaAndStopAllEffectsClearsAFailedVapView() throws InterruptedException {
        String endless = effects.playEffect(file("gift.svga"), "svga", 1, 0, true, null, null);
        // Waits until the single SVGA view exists and is animating before stopping it.
        await(() -> effects.effectContainer.getChildCount() == 1
                && ((SVGAImageView) effects.effectContainer.getChildAt(0)).isAnimating());
        SVGAImageView view = (SVGAImageView) effects.effectContainer.getChildAt(0);
        // stopEffect halts the animation and removes the view without sending effectComplete.
        effects.stopEffect(endless);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(view.isAnimating());
        assertEquals(0, effects.effectContainer.getChildCount());
        assertFalse(has(completed, endless, "svga"));

        String missing = effects.playEffect("/no/such/gift.mp4", "vap", 1, 1, true, null, null);
        await(() -> has(failed, missing, "vap"));
        // After a VAP failure its AnimView stays in the container; stopAllEffects is what removes
        // it.
        assertTrue(effects.effectContainer.getChildAt(0) instanceof AnimView);
        effects.stopAllEffects();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, effects.effectContainer.getChildCount());
    }
}
