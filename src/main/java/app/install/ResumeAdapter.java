/*
 * Adapts a (value, failure) callback to a coroutine Continuation: it resumes with a failure result
 * when failure is non-null and with the value otherwise.
 */
package app.install;

import kotlin.coroutines.Continuation;

import kotlin.jvm.functions.Function2;

import kotlin.ResultKt;
import kotlin.Unit;

public final class ResumeAdapter implements Function2 {
    public final Continuation continuation;

    public ResumeAdapter(Continuation continuation) {
        this.continuation = continuation;
    }

    @Override
    public final Object invoke(Object value, Object failure) {
        Throwable error = (Throwable) failure;
        // A Continuation may be resumed only once, so each adapter must be invoked once.
        if (error != null) {
            this.continuation.resumeWith(ResultKt.createFailure(error));
        } else {
            this.continuation.resumeWith(value);
        }
        return Unit.INSTANCE;
    }
}
