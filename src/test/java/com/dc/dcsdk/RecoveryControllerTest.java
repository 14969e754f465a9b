/*
 * Checks RecoveryController's reconnect budget against a fake clock read from the now field; the
 * second supplier always answers true. A recovery starts with begin. Attempts are drawn one at a
 * time with nextAttempt until it returns null. complete ends the recovery only when given the
 * current recovery id, and it reports the elapsed clock time.
 */
package com.dc.dcsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.stream.DCLiveRecoverySnapshot;
import app.stream.ExpectedTracks;
import app.stream.RecoveryController;
import app.stream.RecoveryOutcome;
import app.stream.RecoveryState;

import org.junit.Test;

import z.RecoveryConfig;

/** The reconnect budget DcClient's recoveries spend: attempts, interval, top-up and completion. */
public class RecoveryControllerTest {
    /**
     * Fake clock in ms, read by the controller through the lambda; tests move it by adding to it.
     */
    private long now = 1_000L;
    private final RecoveryController controller = new RecoveryController(() -> now, () -> true);

    @Test
    public void attemptsStopAtTheBudgetAndATopUpAppliesOnce() {
        DCLiveRecoverySnapshot begun = controller.begin("network_lost", "rtmp", new RecoveryConfig(2, 3000L), ExpectedTracks.UNKNOWN);
        // The interval comes from the config of the recovery that was begun.
        assertEquals(3000L, controller.getRetryIntervalMs());
        // A second begin while one runs keeps the first recovery.
        assertEquals(begun.getRecoveryId(),
                controller.begin("stall", "rtmp", new RecoveryConfig(9, 1L), ExpectedTracks.UNKNOWN).getRecoveryId());
        assertEquals(1, controller.nextAttempt().getAttempt());
        assertEquals(2, controller.nextAttempt().getAttempt());
        // With a budget of 2, attempts 1 and 2 are drawn, then null.
        assertNull(controller.nextAttempt());

        // A top-up applies once per recovery: the first call adds 3 and returns true, the second
        // returns false and adds nothing, leaving 3.
        assertTrue(controller.addAttempts(3));
        assertFalse(controller.addAttempts(3));
        assertEquals(3, controller.remainingAttempts());

        // A later config never lowers the budget below the attempts already made.
        controller.applyConfig(new RecoveryConfig(1, 500L));
        // With 2 attempts already made, a budget of 1 leaves 0 remaining rather than a negative
        // count, while the 500 ms interval takes effect at once.
        assertEquals(0, controller.remainingAttempts());
        assertEquals(500L, controller.getRetryIntervalMs());
    }

    @Test
    public void onlyTheCurrentRecoveryCompletes() {
        long id = controller.begin("player_error", "rtmp", new RecoveryConfig(3, 1000L), ExpectedTracks.UNKNOWN).getRecoveryId();
        now += 2_500L;
        // A wrong id completes nothing and returns null, and the recovery stays open.
        assertNull(controller.complete(id + 1, RecoveryOutcome.RECOVERED, null));
        assertTrue(controller.hasRecovery());
        controller.recoverVideo();
        // hasRecoveredTracks(false, true) holds once recoverVideo alone has been called.
        assertTrue(controller.hasRecoveredTracks(false, true));
        DCLiveRecoverySnapshot done = controller.complete(id, RecoveryOutcome.RECOVERED, null);
        assertEquals(RecoveryState.RECOVERED, done.getState());
        // Elapsed time is the clock at completion minus the clock at begin: 3500 - 1000 = 2500 ms.
        assertEquals(2_500L, done.getElapsedMs());
        assertFalse(controller.hasRecovery());
        // Recovery ids go up by one for each recovery begun.
        assertEquals(id + 1, controller.begin("again", "rtmp", new RecoveryConfig(1, 1L), ExpectedTracks.UNKNOWN).getRecoveryId());
    }
}
