/*
 * Decides remedies for decode failures. The failure kind gives a base action. A remedy failure is
 * refined only when automatic remedy is on and the strategy is AUTO. The refinement depends on
 * whether a frame arrived recently and whether a reopen is awaiting its first frame.
 */
package app.stream;

import stream.FailureKind;
import stream.ReopenState;

public abstract class RemedyPolicy {
    public static final boolean isTerminalCode(int code) {
        // Only codes 4 and 6 count as terminal. All others, including 0 and negatives, do not.
        return code == 4 || code == 6;
    }

    public static final RemedyAction decideRemedy(VideoDecodeStrategy strategy, boolean autoRemedy, FailureKind failureKind, ReopenState reopenState, boolean hasRecentFrame) {
        RemedyAction base;
        switch (failureKind) {
            case IGNORE:
                base = RemedyAction.IGNORE;
                break;
            case RUNTIME_POLICY:
                base = RemedyAction.RUNTIME_POLICY;
                break;
            case REMEDY_FAILURE:
                base = RemedyAction.REMEDY_FAILURE;
                break;
            default:
                Failures.fail();
                return null;
        }
        // When auto remedy is off or the strategy is not AUTO, the base action is returned
        // unchanged.
        if (!autoRemedy || strategy != VideoDecodeStrategy.AUTO) {
            return base;
        }
        switch (failureKind) {
            case IGNORE:
            case RUNTIME_POLICY:
                return base;
            case REMEDY_FAILURE:
                // With a recent frame, awaiting the reopen frame gives NONE and any other state
                // gives REMEDY_FAILURE. Without one, awaiting gives RUNTIME_SOFTWARE_REBUILD and
                // any other state gives LOCK_SOFTWARE_THEN_REMEDY_FAILURE.
                if (hasRecentFrame) {
                    if (reopenState == ReopenState.AWAIT_REOPEN_FRAME) {
                        return RemedyAction.NONE;
                    }
                    return base;
                }
                if (reopenState == ReopenState.AWAIT_REOPEN_FRAME) {
                    return RemedyAction.RUNTIME_SOFTWARE_REBUILD;
                }
                return RemedyAction.LOCK_SOFTWARE_THEN_REMEDY_FAILURE;
            default:
                Failures.fail();
                return null;
        }
    }
}
