package app.install;

import ab.d_2;

import com.installplus.sdk.android.InstallPlusSdk;

import kotlin.jvm.functions.Function1;

import va.i_2;
import va.v_2;

public final class AcceptanceCallback implements Function1 {
    public final d_2 continuation;
    public final Function1 callback;

    public AcceptanceCallback(d_2 Continuation, Function1 function1) {
        this.continuation = Continuation;
        this.callback = function1;
    }

    @Override
    public final Object invoke(Object obj) {
        InstallPlusSdk.EventAcceptance eventAcceptance =
                (InstallPlusSdk.EventAcceptance) obj;
        eventAcceptance.getClass();
        d_2 Continuation = this.continuation;
        Continuation.resumeWith(i_2.b(eventAcceptance));
        this.callback.invoke(eventAcceptance);
        return v_2.a;
    }
}
