/*
 * Builds the message reported when an operation is dropped because SDK initialization failed, and
 * attaches that report to a RetryGate request.
 */
package app.install;

import com.installplus.sdk.android.InstallPlusSdk;

import kotlin.jvm.functions.Function1;

import tasks.CancelHandle;

import kotlin.Unit;

public abstract class InitFailureReporter {
    public static final Unit reportInitFailure(Function1 report, String operation, CancelHandle handle) {
        String reason = handle.errorMessage();
        StringBuilder append = new StringBuilder().append(operation).append(" dropped: init failed (");
        // A missing reason leaves empty parentheses: operation "track" with no message gives
        // "track dropped: init failed ()".
        report.invoke(append.append(reason == null ? "" : reason).append(')').toString());
        return Unit.INSTANCE;
    }

    public static final void reportInitFailureOn(RetryGate retryGate, String operation, Function1<String, Unit> report, Function1<InstallPlusSdk, Unit> callback) {
        // The second function receives the CancelHandle and turns it into the report.
        retryGate.request(callback, handle -> reportInitFailure(report, operation, (CancelHandle) handle));
    }
}
