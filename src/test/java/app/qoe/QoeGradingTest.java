/*
 * Checks how QoeEvaluator grades metric windows and first-frame times under the default
 * QoeQualityPolicy, and how QoePolicySnapshot parses a remote policy map. Each test builds a
 * metrics map with the metrics helper and passes it to evaluate with a 10 s active window and a
 * session type. It then reads the send, receive and window grades from the returned decision, each
 * with its reason, value and threshold. The last test alters the same thresholds and map objects
 * in place between parses, so each rejection depends on the value restored just before it.
 */
package app.qoe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Quality grading: thresholds, freeze ratios, the worst-wins window and the startup grade. */
@RunWith(RobolectricTestRunner.class)
public class QoeGradingTest {
    /**
     * JUnit builds a new test instance per method, so each test gets its own evaluator on the
     * default policy.
     */
    private final QoeEvaluator evaluator = new QoeEvaluator(new QoeQualityPolicy());

    /**
     * Pairs alternating key and value arguments into a HashMap. For example, metrics("rttMs", 300,
     * "downlinkLoss", 1.0) gives {rttMs=300, downlinkLoss=1.0}. Keys must be Strings, an odd
     * argument count throws on the missing last value, and a repeated key keeps the later value.
     */
    private static Map<String, Object> metrics(Object... kv) {
        Map<String, Object> m = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    /**
     * Shared base config for every parsePolicy call, so the outcomes below differ only by the map
     * passed in.
     */
    private static final DCQoEConfig CONFIG = new DCQoEConfig("", 60_000L, 2_000L, 1000, false, true);

    @Test
    public void thresholdsAreInclusiveAndTheWorstMetricGradesTheWindow() {
        // rtt 300 ms is exactly the POOR threshold; 1 % loss alone would be GOOD.
        QoeQualityDecision d = evaluator.evaluate(metrics("rttMs", 300, "downlinkLoss", 1.0), 10_000L, SessionType.RTMP_PULL);
        assertEquals(ConnectionQuality.POOR, d.getRecv().getQuality());
        assertEquals(MetricKind.RTT, d.getRecv().getReason());
        assertEquals(300.0, d.getRecv().getThreshold(), 0.0);
        // The window takes the worst grade among the graded directions, so the POOR receive grade
        // becomes the window mode.
        assertEquals(ConnectionQuality.POOR, d.getWindowMode());
        // A pull session expects no upstream media, so send is not graded and does not lower the window.
        assertFalse(d.getSend().getEligible());
        assertEquals(MetricKind.NO_MEDIA_EXPECTED, d.getSend().getReason());
    }

    @Test
    public void freezeTimeIsGradedAsAShareOfActiveTime() {
        // 1500 ms frozen out of 10 s is 15 %: BAD (>= 10 %); a tie on grade goes to the higher-priority reason.
        QoeQualityDecision d = evaluator.evaluate(metrics("videoFreezeMs", 1500, "bufferingMs", 1500, "rttMs", 900), 10_000L, SessionType.RTC_PULL);
        assertEquals(ConnectionQuality.BAD, d.getWindowMode());
        assertEquals(MetricKind.VIDEO_FREEZE, d.getWindow().getReason());
        // The value is a percentage of active time: 1500 / 10000 × 100 = 15.0. The rtt of 900 also
        // reaches BAD, and freeze wins the tie.
        assertEquals(15.0, d.getWindow().getValue(), 1e-9);
    }

    @Test
    public void windowsWithoutMediaAreNotGraded() {
        // mediaExpected=false turns grading off even with a high rtt, and the mode name falls back
        // to the reason's name.
        QoeQualityDecision none = evaluator.evaluate(metrics("mediaExpected", false, "rttMs", 900), 10_000L, SessionType.RTC_PULL);
        assertFalse(none.isWindowAllowed());
        assertEquals("NO_MEDIA_EXPECTED", none.getWindowModeName());
        // Media unavailable for the whole window: stalled, not graded.
        QoeQualityDecision stalled = evaluator.evaluate(metrics("mediaUnavailableMs", 10_000, "rttMs", 900), 10_000L, SessionType.RTC_PULL);
        // 10000 ms unavailable equals the whole 10 s window.
        assertEquals(MetricKind.MEDIA_STALLED, stalled.getWindow().getReason());
        QoeQualityDecision empty = evaluator.evaluate(metrics(), 10_000L, SessionType.RTC_CALL);
        // With no metrics the window mode is null rather than a grade, so callers must allow for
        // null.
        assertNull(empty.getWindowMode());
        assertEquals(MetricKind.INSUFFICIENT_METRICS, empty.getWindow().getReason());
    }

    @Test
    public void startupIsGradedByFirstFrameTimeAndAFailedPlayIsBad() {
        assertEquals(ConnectionQuality.GOOD, evaluator.firstFrameMetric(1999L, false).getQuality());
        // 1999 stays GOOD while 2000 is FAIR, so the startup threshold counts as reached at
        // equality.
        assertEquals(ConnectionQuality.FAIR, evaluator.firstFrameMetric(2000L, false).getQuality());
        assertEquals(ConnectionQuality.BAD, evaluator.firstFrameMetric(5000L, false).getQuality());
        QualityDecision failed = evaluator.firstFrameMetric(null, true);
        assertEquals(ConnectionQuality.BAD, failed.getQuality());
        assertEquals(MetricKind.PLAY_START_FAILURE, failed.getReason());
        // A missing first-frame time without a failure is not eligible, so such a play gets no
        // startup grade.
        assertFalse(evaluator.firstFrameMetric(null, false).getEligible());
    }

    @Test
    public void remotePolicyChangesThresholdsAndBadPoliciesAreRejected() {
        Map<String, Object> thresholds = metrics("rttFairMs", 50, "rttPoorMs", 100, "rttBadMs", 200);
        Map<String, Object> map = metrics("qualityPolicy", metrics("version", "p-7", "thresholds", thresholds), "qoe_batch_size", 10);
        QoePolicySnapshot policy = QoePolicySnapshot.Companion.parsePolicy(map, CONFIG, 0L);
        assertEquals("p-7", policy.getClient().getPolicyVersion());
        assertEquals(10, policy.getClient().getBatchSize());
        // Under the parsed thresholds, 250 ms is at or above the 200 ms bad threshold.
        assertEquals(ConnectionQuality.BAD,
            new QoeEvaluator(policy.getQuality()).evaluate(metrics("rttMs", 250), 10_000L, SessionType.RTC_PULL).getWindowMode());
        // Thresholds out of order, a batch size above 64 or a retry window below 30 s reject the whole map.
        thresholds.put("rttFairMs", 150);
        assertNull(QoePolicySnapshot.Companion.parsePolicy(map, CONFIG, 0L));
        thresholds.put("rttFairMs", 50);
        map.put("qoe_batch_size", 65);
        assertNull(QoePolicySnapshot.Companion.parsePolicy(map, CONFIG, 0L));
        map.put("qoe_batch_size", 10);
        map.put("qoe_batch_max_age_ms", 10_000);
        assertNull(QoePolicySnapshot.Companion.parsePolicy(map, CONFIG, 0L));
        // An empty map passes validation, so each checked field only counts when present.
        assertTrue(QoePolicySnapshot.Companion.isValidPolicy(new HashMap<>(), 0L));
    }
}
