/*
 * Adapts an event-acceptance result into a Kotlin one-argument function. When invoked, it resumes
 * the stored continuation with the result and then passes the same result to the wrapped callback.
 */
package app.install;

import kotlin.coroutines.Continuation;

import com.installplus.sdk.android.InstallPlusSdk;

import kotlin.jvm.functions.Function1;

import kotlin.Unit;

public final class AcceptanceCallback implements Function1 {
    public final Continuation continuation;
    public final Function1 callback;

    public AcceptanceCallback(Continuation Continuation, Function1 function1) {
        this.continuation = Continuation;
        this.callback = function1;
    }

    @Override
    public final Object invoke(Object obj) {
        InstallPlusSdk.EventAcceptance eventAcceptance =
                (InstallPlusSdk.EventAcceptance) obj;
        // A null argument throws NullPointerException here, before the continuation is resumed or
        // the callback runs.
        eventAcceptance.getClass();
        Continuation Continuation = this.continuation;
        Continuation.resumeWith((eventAcceptance));
        this.callback.invoke(eventAcceptance);
        return Unit.INSTANCE;
    }
}
