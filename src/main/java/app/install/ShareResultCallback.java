package app.install;

import ab.d_2;

import com.installplus.sdk.android.InstallPlusSdk;

import kotlin.jvm.functions.Function2;

import va.i_2;
import va.j_2;
import va.v_2;

public final class ShareResultCallback implements Function2 {
    public final d_2 continuation;

    public ShareResultCallback(d_2 continuation) {
        this.continuation = continuation;
    }

    @Override
    public final Object invoke(Object p1, Object p2) {
        InstallPlusSdk.PreparedShare share = (InstallPlusSdk.PreparedShare) p1;
        InstallPlusSdk.Error error = (InstallPlusSdk.Error) p2;
        d_2 continuation = this.continuation;
        // A non-null share wins, even if an error is also passed.
        if (share != null) {
            continuation.resumeWith(i_2.b(share));
        } else {
            // When both are null, the continuation is never resumed and null is returned.
            if (error == null) {
                xc.d_2.a("Required value was null.");
                return null;
            }
            // The error is wrapped so the awaiting caller receives it as a thrown
            // OperationException.
            InstallPlusSdk.OperationException exception = new InstallPlusSdk.OperationException(error, null);
            continuation.resumeWith(i_2.b(j_2.a(exception)));
        }
        return v_2.a;
    }
}
