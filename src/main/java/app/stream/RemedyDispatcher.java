/*
 * Turns a failure into a remedy through RemedyPolicy, drives the lifecycle handler to match, and
 * returns the chosen action to the caller.
 */
package app.stream;

import stream.FailureKind;
import stream.ReopenState;

public final class RemedyDispatcher {
    public final Lifecycle handler;

    public RemedyDispatcher(Lifecycle handler) {
        this.handler = handler;
    }

    public final RemedyAction applyRemedy(VideoDecodeStrategy strategy, boolean autoRemedy, FailureKind failureKind, ReopenState reopenState, boolean hasRecentFrame) {
        RemedyAction resolved = RemedyPolicy.decideRemedy(strategy, autoRemedy, failureKind, reopenState, hasRecentFrame);
        // IGNORE and NONE leave the handler alone. The two runtime remedies call start,
        // LOCK_SOFTWARE_THEN_REMEDY_FAILURE stops and then releases, and REMEDY_FAILURE only
        // releases.
        switch (resolved) {
            case IGNORE:
            case NONE:
                break;
            case RUNTIME_POLICY:
            case RUNTIME_SOFTWARE_REBUILD:
                this.handler.start();
                break;
            case LOCK_SOFTWARE_THEN_REMEDY_FAILURE:
                // stop runs before release so the handler is halted before its resources are
                // freed.
                this.handler.stop();
                this.handler.release();
                break;
            case REMEDY_FAILURE:
                this.handler.release();
                break;
            default:
                Failures.fail();
                return null;
        }
        return resolved;
    }

}
