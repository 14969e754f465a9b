/*
 * Checks StreamOpenWatchdog's open, first-frame and reopen deadlines, driven by explicit
 * timestamps in ms with budgets of 6000, 4000 and 15000. checkTimeout returns Idle until a
 * deadline is reached, then Reopen or Exhausted with a reason. Ticks with the frozen flag set
 * spend none of the budget.
 */
package com.dc.dcsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import stream.FailureKind;
import stream.ReopenState;

/** Open, first-frame and reopen budgets of the watchdog DcClient ticks every 500 ms. */
public class StreamOpenWatchdogTest {

    @Test
    public void openThenFrameTimeoutAskForReopenAndReopenTimeoutExhausts() {
        StreamOpenWatchdog watchdog = new StreamOpenWatchdog(6000L, 4000L, 15000L);
        assertTrue(watchdog.beginOpen(1000L));
        assertEquals(ReconnectState.Idle.INSTANCE, watchdog.checkTimeout(6999L, false));
        // The open began at 1000 with a 6000 ms budget, so the deadline is 7000: 6999 is still
        // Idle and 7000 times out.
        assertEquals(new ReconnectState.Reopen("kernel_open_timeout"), watchdog.checkTimeout(7000L, false));

        watchdog.reset();
        watchdog.beginOpen(0L);
        assertEquals(ReconnectState.Idle.INSTANCE, watchdog.onKernelOpenResult(true, 100L));
        // A successful open at 100 starts the 4000 ms frame budget, which expires at 4100.
        assertEquals(new ReconnectState.Reopen("kernel_frame_timeout"), watchdog.checkTimeout(4100L, false));
        assertEquals(FailureKind.REMEDY_FAILURE, watchdog.decideRecovery());

        // Waiting for the reopen starts at 5000 with the 15000 ms budget, so 19999 is Idle and
        // 20000 exhausts.
        watchdog.awaitReopen(5000L);
        assertEquals(ReopenState.AWAIT_REOPEN_FRAME, watchdog.getState());
        assertEquals(ReconnectState.Idle.INSTANCE, watchdog.checkTimeout(19999L, false));
        assertEquals(new ReconnectState.Exhausted("reopen_frame_timeout"), watchdog.checkTimeout(20000L, false));
        assertEquals(ReopenState.EXHAUSTED, watchdog.getState());
    }

    @Test
    public void frozenTicksSpendNoBudgetAndAFrameEndsTheWatch() {
        StreamOpenWatchdog watchdog = new StreamOpenWatchdog(6000L, 4000L, 15000L);
        watchdog.beginOpen(1000L);
        // 1000 to 2500 spends 1500 ms, the frozen tick at 3000 spends nothing, and 3000 to 3500
        // spends 500, so 6000 - 2000 leaves 4000.
        watchdog.checkTimeout(2500L, false);
        watchdog.checkTimeout(3000L, true);
        watchdog.checkTimeout(3500L, false);
        assertEquals(4000L, watchdog.remainingBudgetMs());

        assertEquals(new ReconnectState.Reopen("kernel_open_failed"), watchdog.onKernelOpenResult(false, 3600L));
        // markSucceeded is true only the first time. After that, checkTimeout stays Idle even far
        // past every deadline.
        assertTrue(watchdog.markSucceeded());
        assertFalse(watchdog.markSucceeded());
        assertEquals(ReconnectState.Idle.INSTANCE, watchdog.checkTimeout(60000L, false));
        assertEquals(FailureKind.RUNTIME_POLICY, watchdog.decideRecovery());
    }
}
