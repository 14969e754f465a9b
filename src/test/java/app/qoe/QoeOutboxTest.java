package app.qoe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The SQLite outbox dc_qoe_outbox.db: claims, retry scheduling and the persisted 401/403 suspension. */
@RunWith(RobolectricTestRunner.class)
public class QoeOutboxTest {
    private static StoredQoeBatch batch(String id, long createdAt, int priority) {
        return new StoredQoeBatch(id, "{\"events\":[]}", 3, createdAt, createdAt + 600_000L, createdAt, priority);
    }

    @Test
    public void batchesAreClaimedByPriorityAndLeasedToOneInstance() {
        OutboxDatabase mine = new OutboxDatabase(RuntimeEnvironment.getApplication());
        OutboxDatabase other = new OutboxDatabase(RuntimeEnvironment.getApplication());
        assertTrue(mine.enqueue(batch("low", 1_000L, 0)));
        assertTrue(mine.enqueue(batch("end", 1_000L, 3)));
        assertFalse(mine.enqueue(batch("end", 1_000L, 3)));
        // Another instance waits for the 90 s lease that enqueue took.
        assertNull(other.claimNextBatch(2_000L));
        assertEquals("end", mine.claimNextBatch(2_000L).getBatchId());
        mine.deleteBatch("end");
        // A retry is released with its next attempt time; before it nothing is due.
        assertTrue(mine.rescheduleBatch("low", 50_000L));
        assertNull(mine.claimNextBatch(49_999L));
        assertEquals(Long.valueOf(50_000L), other.earliestAttemptAtMs(49_999L));
        assertEquals("low", other.claimNextBatch(50_000L).getBatchId());
        assertFalse(mine.releaseClaim("low", 60_000L));
    }

    @Test
    public void expiredBatchesGoAndOver10MiBTheLowestPriorityOldestIsEvicted() {
        OutboxDatabase db = new OutboxDatabase(RuntimeEnvironment.getApplication());
        String sixMiB = "x".repeat(6 * 1024 * 1024);
        // Expired on arrival: trimmed in the same transaction, so not kept.
        assertFalse(db.enqueue(new StoredQoeBatch("old", "{}", 1, 1_000L, 500L, 1_000L, 3)));
        assertTrue(db.enqueue(new StoredQoeBatch("low", sixMiB, 1, 1_000L, 600_000L, 1_000L, 0)));
        assertTrue(db.enqueue(new StoredQoeBatch("end", sixMiB, 1, 2_000L, 600_000L, 2_000L, 3)));
        assertEquals(1L, db.batchCount());
        assertTrue(db.isClaimedByMe("end"));
        // Over the limit with the lower priority, a new batch evicts itself.
        assertFalse(db.enqueue(new StoredQoeBatch("later", sixMiB, 1, 4_000L, 600_000L, 4_000L, 0)));
    }

    @Test
    public void authFailuresSuspendUploadsLongerEachTimeAndOneProbeFollows() {
        OutboxDatabase db = new OutboxDatabase(RuntimeEnvironment.getApplication());
        db.enqueue(batch("b", 1_000L, 1));
        long[] steps = {600_000L, 1_200_000L};
        AuthenticationState first = db.recordAuthFailure(10_000L, steps);
        assertEquals(1, first.getFailureCount());
        assertEquals(610_000L, first.getSuspendedUntilMs());
        // Batches wait for the end of the suspension.
        assertNull(db.claimNextBatch(600_000L));
        assertFalse(db.acquireAuthProbe(600_000L, 30_000L));
        assertEquals(1_220_000L, db.recordAuthFailure(20_000L, steps).getSuspendedUntilMs());
        assertEquals(2, db.getAuthState().getFailureCount());
        // Past the suspension one instance gets the probe; a reset clears the state.
        OutboxDatabase other = new OutboxDatabase(RuntimeEnvironment.getApplication());
        assertTrue(db.acquireAuthProbe(1_220_000L, 30_000L));
        assertFalse(other.acquireAuthProbe(1_220_000L, 30_000L));
        db.resetAuthState();
        assertFalse(db.getAuthState().hasFailures());
    }
}
