package app.install;

import ab.Continuation2;

import kotlin.jvm.functions.Function1;

import va.Result;
import va.Unit;

public final class ResumeOnError implements Function1 {
    public final Continuation2 continuation;

    public ResumeOnError(Dispatcher dispatcher, Continuation2 continuation) {
        this.continuation = continuation;
    }

    @Override
    public final Object invoke(Object cause) {
        ((Throwable) cause).getClass();
        Continuation2 continuation = this.continuation;
        Result.Companion companion = Result.Companion;
        continuation.resumeWith(Result.constructorImpl(Dispatcher.errorInstallData(Suspension.cancelled())));
        return Unit.INSTANCE;
    }
}
