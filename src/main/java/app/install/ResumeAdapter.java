package app.install;

import coroutines.Continuation2;

import kotlin.jvm.functions.Function2;

import lang.Result;
import lang.ResultKt;
import lang.Unit;

public final class ResumeAdapter implements Function2 {
    public final Continuation2 continuation;

    public ResumeAdapter(Continuation2 continuation) {
        this.continuation = continuation;
    }

    @Override
    public final Object invoke(Object value, Object failure) {
        Throwable error = (Throwable) failure;
        if (error != null) {
            Result.Companion companion = Result.Companion;
            this.continuation.resumeWith(Result.wrap(ResultKt.createFailure(error)));
        } else {
            this.continuation.resumeWith(Result.wrap(value));
        }
        return Unit.INSTANCE;
    }
}
