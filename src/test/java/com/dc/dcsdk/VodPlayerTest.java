/*
 * Runs VodPlayer under Robolectric and records its listener callbacks as tags in events. Each
 * stage calls a player method, settles, then compares the exact tag list, clearing it before the
 * next stage. One test reads the private engine field by reflection to check the start position a
 * source switch sets. Another checks that an unsupported URL fails during prepare.
 */
package com.dc.dcsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.FrameLayout;

import org.robolectric.RuntimeEnvironment;

import app.render.RenderViewType;
import app.stream.CompletionInfo;
import app.stream.DCLiveError;
import app.stream.DCPlaybackConfig;
import app.stream.DCPlayerError;
import app.stream.PlaybackState;
import app.stream.PlayerEventListener;
import app.stream.VideoDecodeStrategy;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class VodPlayerTest {
    private final List<String> events = new ArrayList<>();

    /**
     * Each callback appends a fixed tag: onBufferingStarted appends prepared, onBuffering appends
     * firstFrame, onError appends seeked: plus the position, onMetadata appends error: plus the
     * code, and onSubtitle appends the state name. Size and loading changes append nothing, so
     * they never disturb the exact lists.
     */
    private final PlayerEventListener listener = new PlayerEventListener() {
        @Override public void onCompletion(CompletionInfo info) { events.add("completion"); }
        @Override public void onMetadata(DCLiveError error) { events.add("error:" + error.getCode()); }
        @Override public void onReleased() { events.add("released"); }
        @Override public void onSubtitle(PlaybackState state) { events.add(state.name()); }
        @Override public void onVideoSizeChanged(int w, int h, int r, int dw, int dh) {}
        @Override public void onLoadingChanged(boolean loading) {}
        @Override public void onBufferingStarted(long durationMs) { events.add("prepared"); }
        @Override public void onBuffering() { events.add("firstFrame"); }
        @Override public void onError(long positionMs, DCPlayerError error) { events.add("seeked:" + positionMs); }
    };

    /** Lets the main looper and the resolve thread finish their work. */
    private static void settle() throws InterruptedException {
        // Twenty idles with 5 ms sleeps and no clock advance, so only work that is already due
        // runs.
        for (int i = 0; i < 20; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(5);
        }
    }

    private static VodPlayer create(String url) {
        Context context = RuntimeEnvironment.getApplication();
        // Every player here gets AUTO decoding and two 10000 ms values.
        return VodPlayer.Companion.create(context, url,
                new DCPlaybackConfig(VideoDecodeStrategy.AUTO, false, 10_000L, 10_000L, null));
    }

    @Test
    public void vodPlaysPausesSeeksChangesSpeedAndStops() throws Exception {
        VodPlayer player = create("https://127.0.0.1/media/clip.mp4");
        player.setListener(listener);
        // The render view goes into a throwaway container. The second test skips this step and
        // still plays.
        player.createRenderView(new FrameLayout(RuntimeEnvironment.getApplication()), RenderViewType.TEXTURE_VIEW);
        player.prepare();
        settle();
        // prepare alone ends in Paused, after the prepared tag.
        assertEquals(List.of("prepared", "Paused"), events);
        assertFalse(player.isPlaying());

        events.clear();
        player.play();
        settle();
        assertTrue(player.isPlaying());
        assertEquals(List.of("Playing", "firstFrame"), events);

        events.clear();
        // seekTo returns true when the seek is accepted, and the finished seek comes back as the
        // seeked tag with the requested 5000 ms.
        assertTrue(player.seekTo(5_000L));
        settle();
        assertEquals(List.of("seeked:5000"), events);
        assertEquals(5_000L, player.getCurrentPosition());

        // setSpeed returns null on success and a DCPlayerError on refusal: 2x is accepted and 5x
        // refused.
        assertNull(player.setSpeed(2f));
        DCPlayerError refused = player.setSpeed(5f);
        assertNotNull(refused);

        events.clear();
        player.pause();
        settle();
        assertFalse(player.isPlaying());
        assertEquals(List.of("Paused"), events);

        events.clear();
        player.stop();
        settle();
        assertEquals(List.of("StoppedOrEnded"), events);
        // After stop, seekTo returns false.
        assertFalse(player.seekTo(0L));
        player.release();
    }

    @Test
    public void switchSourceResumesFromTheRequestedPosition() throws Exception {
        VodPlayer player = create("https://127.0.0.1/media/clip.mp4");
        player.setListener(listener);
        player.prepare();
        settle();
        player.play();
        settle();
        assertTrue(player.seekTo(5_000L));
        settle();

        List<String> results = new ArrayList<>();
        // The callback gets the error or null, and String.valueOf turns null into the string null,
        // so a list holding null means the switch succeeded. The lambda returns Unit.INSTANCE
        // because the callback is a Kotlin function type.
        player.switchSource("https://127.0.0.1/media/other.mp4", 8_000L, error -> { results.add(String.valueOf(error)); return kotlin.Unit.INSTANCE; });
        settle();
        assertEquals(List.of("null"), results);
        // The stub player ignores seek-at-start, so the position the new source starts from is
        // read from the engine.
        Field engineField = VodPlayer.class.getDeclaredField("engine");
        engineField.setAccessible(true);
        Object engine = engineField.get(player);
        Field start = engine.getClass().getDeclaredField("startPositionMs");
        start.setAccessible(true);
        // The engine must hold the 8000 ms asked for, not the 5000 ms the old source had reached.
        assertEquals(8_000L, start.getLong(engine));
        player.release();
    }

    @Test
    public void unknownSourceFailsWithResolveError() throws Exception {
        VodPlayer player = create("ftp://127.0.0.1/clip.mp4");
        player.setListener(listener);
        player.prepare();
        settle();
        // Only the presence of the two tags is checked, not their order.
        assertTrue(events.contains("error:SOURCE_RESOLVE_FAILED"));
        assertTrue(events.contains("Failed"));
    }
}
