/*
 * Drives ConfigClient with a scheduler that runs posted work inline and keeps timers in lists, and
 * a fetcher that logs each URL and answers at once from a queue. Every fetch therefore completes
 * inside the call that started it, and running a stored timer starts the next fetch. The tests
 * check which answers replace the snapshot, and the retry and refresh delays scheduled after each
 * outcome.
 */
package app.stream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.List;

import kotlin.Pair;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** ConfigClient's rules: which answers are applied, and when the next fetch is timed. */
@RunWith(RobolectricTestRunner.class)
public class ConfigClientTest {
    /**
     * Every delay passed to schedule, in order; lastDelay reads the newest.
     */
    private final List<Long> delays = new ArrayList<>();
    /**
     * Timers still pending. Cancelling removes one, and runLastTimer pops and runs the newest.
     */
    private final List<Function0<Unit>> timers = new ArrayList<>();
    /**
     * One answer is taken per fetch. removeFirst throws NoSuchElementException when the queue is
     * empty, so an unexpected extra fetch fails the test.
     */
    private final Deque<FetchResult> answers = new ArrayDeque<>();
    private final List<String> urls = new ArrayList<>();

    private final ConfigClient client = new ConfigClient(
            new Scheduler() {
                @Override
                public void execute(Function0<Unit> task) {
                    // Runs tasks inline so work posted by the client happens before the call
                    // returns.
                    task.invoke();
                }

                @Override
                public Cancellable schedule(long delayMs, Function0<Unit> task) {
                    delays.add(delayMs);
                    timers.add(task);
                    // Cancelling removes the task, which keeps the timers list equal to the timers
                    // still pending.
                    return () -> timers.remove(task);
                }
            },
            null,
            (url, headers, callback) -> {
                urls.add(url);
                // The answer is delivered before the fetch call returns, making each fetch
                // synchronous.
                callback.invoke(answers.removeFirst());
                return () -> { };
            },
            () -> "install-1",
            () -> new Pair<>("request-1", Collections.emptyMap()),
            "Pixel 7", "", "14", "2.2.1",
            block -> block.invoke(),
            "com.example.host", "", () -> 0L, null,
            (installId, endpoint) -> null,
            () -> null);

    private static FetchResult ok(String body) {
        // A 200 response carrying the given body.
        return new FetchResult.Response(200, body, false, 1L);
    }

    private long lastDelay() {
        return delays.get(delays.size() - 1);
    }

    private void runLastTimer() {
        timers.remove(timers.size() - 1).invoke();
    }

    @Test
    public void onlyAnswersThatKeepTheContractAreApplied() {
        // A non-object runtime, an answer with only updatedAt and an empty body should all be
        // rejected. The fourth answer is the first valid one.
        answers.add(ok("{\"runtime\":1}"));
        answers.add(ok("{\"updatedAt\":\"only-a-date\"}"));
        answers.add(new FetchResult.Response(200, "", false, 1L));
        answers.add(ok("{\"updatedAt\":\"v2\",\"runtime\":{\"force_software_decoder\":true},\"qoeSample\":null}"));

        // Surrounding spaces and the trailing slash are trimmed off the endpoint. Setting it
        // fetches at once, taking the first answer.
        client.setEndpoint(" http://cp.example.test/ ");
        assertTrue(urls.get(0), urls.get(0).startsWith("http://cp.example.test/live/sdk/config?install_id=install-1&device_model=Pixel+7&os_version=14&sdk_type=android"));
        client.scheduleRefetchOrDefer();
        // These take the second and third answers; both are rejected, so nothing has been applied
        // yet.
        client.scheduleRefetchOrDefer();
        assertEquals("none", client.getSnapshot().getSource());
        assertFalse(client.isEnabled());

        client.scheduleRefetchOrDefer();
        assertEquals("v2", client.getSnapshot().getUpdatedAt());
        assertEquals("network", client.getSnapshot().getSource());
        assertEquals(Collections.singletonMap("force_software_decoder", true), client.getSnapshot().getRuntime());
        assertTrue(client.isEnabled());
    }

    @Test
    public void failuresBackOffFromFourSecondsToFiveMinutesAndSuccessRefreshesLater() {
        // Ten failures, then a success, a failure and a 400, in the order the fetches below
        // consume them.
        for (int i = 0; i < 10; i++) answers.add(new FetchResult.Failure("timeout", false, false));
        answers.add(ok("{\"runtime\":{}}"));
        answers.add(new FetchResult.Failure("timeout", false, false));
        answers.add(new FetchResult.Response(400, null, false, 1L));

        client.setEndpoint("http://cp.example.test");
        List<Long> retries = new ArrayList<>();
        retries.add(lastDelay());
        for (int i = 0; i < 9; i++) {
            // Each timer run is one more fetch and consumes the next failure.
            runLastTimer();
            retries.add(lastDelay());
        }
        // The delay doubles from 4 s and is capped at 300 s: 256 s would become 512 s, so it is
        // clipped to 300 s.
        assertEquals(Arrays.asList(4_000L, 8_000L, 16_000L, 32_000L, 64_000L, 128_000L, 256_000L, 300_000L, 300_000L, 300_000L), retries);

        runLastTimer();
        long refresh = lastDelay();
        // After the success the refresh delay falls within 300 s ± 60 s.
        assertTrue(refresh + "", refresh >= 240_000L && refresh <= 360_000L);
        client.scheduleRefetchOrDefer();
        // The next failure restarts at 4 s, so a success resets the backoff.
        assertEquals(4_000L, lastDelay());
        client.scheduleRefetchOrDefer();
        // Each new schedule cancels the pending timer, so only one stays. The 400 schedules a
        // refresh-length delay instead of a backoff retry.
        assertEquals("400 is not retried", 1, timers.size());
        assertTrue(lastDelay() >= 240_000L);
    }
}
