/*
 * Callback taking a Throwable that resumes the held continuation with a cancelled-install error.
 * The cause is only null-checked and never passed on, so every failure resumes it the same way.
 */
package app.install;

import kotlin.coroutines.Continuation;

import kotlin.jvm.functions.Function1;

import kotlin.Unit;

public final class ResumeOnError implements Function1 {
    public final Continuation continuation;

    public ResumeOnError(InstallSessionManager dispatcher, Continuation continuation) {
        this.continuation = continuation;
    }

    @Override
    public final Object invoke(Object cause) {
        ((Throwable) cause).getClass();
        Continuation continuation = this.continuation;
        continuation.resumeWith((InstallSessionManager.errorInstallData(Suspension.cancelled())));
        return Unit.INSTANCE;
    }
}
