/*
 * Checks two parts of the install code under Robolectric: the device profile that
 * EnvironmentProbe.gatherProfile builds and DeviceFingerprint.toBytes writes as UTF-8 JSON, and
 * the tick loop of RetryScheduler. The first test passes a fixed launch source and a HookedRunner
 * that counts renderer runs, then reads fields back out of the parsed JSON. The second drives
 * RetryScheduler with hand-made functions for scheduling, polling, consuming and running. Each
 * tick can then be fired by hand and its future inspected.
 */
package app.install;

import android.content.Context;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Device evidence as EnvironmentProbe gathers and DeviceFingerprint writes it, and RetryScheduler's ticks. */
@RunWith(RobolectricTestRunner.class)
public class InstallEvidenceTest {

    @Test
    public void fingerprintKeepsKnownLaunchSourcesAndSkipsDeclaredFactors() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Bumped by the runner's first callback; the test expects it to stay at zero.
        AtomicInteger rendererRuns = new AtomicInteger();
        // Factor bit 2 declared: the GL renderer probe must not run.
        HookedRunner runner = new HookedRunner(2, step -> rendererRuns.incrementAndGet(), step -> Unit.INSTANCE);
        DeviceFingerprint profile = EnvironmentProbe.INSTANCE.gatherProfile(context, () -> "browser", runner);
        // Parses the written bytes rather than the object, so the assertions cover the field names
        // and types that toBytes produces.
        JSONObject json = new JSONObject(new String(profile.toBytes(), StandardCharsets.UTF_8));

        assertEquals(0, rendererRuns.get());
        // With the probe skipped, the key is left out entirely rather than written as empty.
        assertFalse(json.has("gpu_renderer"));
        assertEquals("browser", json.getString("launch_source"));
        assertTrue(json.getBoolean("env_checked"));
        assertEquals(LocaleSupport.currentLanguageTag(), json.getString("lang"));
        assertTrue(json.has("screen"));
        // getBoolean throws when a key is absent, so every code in featureMap must be written, and
        // each must be false here.
        for (Object code : DeviceSignals.featureMap.keySet()) {
            assertFalse(json.getBoolean((String) code));
        }
        // A source outside the known kinds is sent as unknown.
        DeviceFingerprint other = EnvironmentProbe.INSTANCE.gatherProfile(context, () -> "market", runner);
        assertEquals("unknown", new JSONObject(new String(other.toBytes(), StandardCharsets.UTF_8)).getString("launch_source"));
    }

    @Test
    public void retryTicksTakeOneTaskEachAndStopWhenNoneIsLeft() {
        ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
        try {
            // Two distinct anonymous tasks, so the consumed list checks both identity and order.
            RetryTask first = new RetryTask() {};
            RetryTask second = new RetryTask() {};
            ArrayDeque<RetryTask> tasks = new ArrayDeque<>(Arrays.asList(first, second));
            List<Object> consumed = new ArrayList<>();
            List<Long> delays = new ArrayList<>();
            List<Function0> ticks = new ArrayList<>();
            List<ScheduledFuture<?>> futures = new ArrayList<>();
            // The four functions schedule a tick after a delay, take the next task
            // (ArrayDeque.poll gives null once the deque is empty), receive each taken task, and
            // run an action, here at once on the calling thread.
            RetryScheduler scheduler = new RetryScheduler(
                    (delay, tick) -> {
                        delays.add((Long) delay);
                        ticks.add((Function0) tick);
                        // Schedules a no-op an hour out only to get a cancellable future; the
                        // ticks are instead fired by hand from the recorded list.
                        ScheduledFuture<?> future = executor.schedule(() -> { }, 1, TimeUnit.HOURS);
                        futures.add(future);
                        return future;
                    },
                    tasks::poll,
                    task -> consumed.add(task),
                    action -> ((Function0) action).invoke());

            scheduler.reschedule();
            // Firing the first tick consumes the first task, schedules the next tick and cancels
            // its own future.
            ticks.get(0).invoke();
            assertTrue(futures.get(0).isCancelled());
            // The second tick consumes the last task; with the deque empty no third tick is
            // scheduled, which the size of two confirms.
            ticks.get(1).invoke();

            assertEquals(Arrays.asList(first, second), consumed);
            // Both ticks use the same 30,000 ms delay, so the interval does not grow from tick to
            // tick.
            assertEquals(Arrays.asList(30_000L, 30_000L), delays);
            assertTrue(futures.get(1).isCancelled());
            assertEquals(2, ticks.size());
            assertNull(scheduler.pendingTask);
        } finally {
            // shutdownNow ends the executor thread even though the hour-long no-op jobs are still
            // queued or cancelled.
            executor.shutdownNow();
        }
    }
}
