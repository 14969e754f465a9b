/*
 * Adapts a two-argument share callback into a coroutine resumption. A non-null share resumes the
 * continuation with that share; otherwise the error is wrapped in an OperationException and
 * delivered as a failure.
 */
package app.install;

import kotlin.coroutines.Continuation;

import com.installplus.sdk.android.InstallPlusSdk;

import kotlin.jvm.functions.Function2;

import kotlin.ResultKt;
import kotlin.Unit;

public final class ShareResultCallback implements Function2 {
    public final Continuation continuation;

    public ShareResultCallback(Continuation continuation) {
        this.continuation = continuation;
    }

    @Override
    public final Object invoke(Object p1, Object p2) {
        InstallPlusSdk.PreparedShare share = (InstallPlusSdk.PreparedShare) p1;
        InstallPlusSdk.Error error = (InstallPlusSdk.Error) p2;
        Continuation continuation = this.continuation;
        if (share != null) {
            // Passing the share object directly produces a successful Result under Kotlin's
            // inline-class encoding.
            continuation.resumeWith((share));
        } else {
            if (error == null) {
                // Both arguments null breaks the callback contract: it throws here and leaves the
                // continuation unresumed.
                throw new IllegalStateException("Required value was null.");
            }
            InstallPlusSdk.OperationException exception = new InstallPlusSdk.OperationException(error, null);
            continuation.resumeWith(ResultKt.createFailure(exception));
        }
        return Unit.INSTANCE;
    }
}
