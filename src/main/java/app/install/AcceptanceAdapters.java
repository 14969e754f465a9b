/*
 * Turns an acceptance result from the Install+ SDK into a conditional call: the callback gets the
 * stored value only when the event was accepted.
 */
package app.install;

import com.installplus.sdk.android.InstallPlusSdk;

import kotlin.jvm.functions.Function1;

import kotlin.Unit;

public abstract class AcceptanceAdapters {
    /**
     * Both arguments are null-checked here, so a missing value fails at once rather than inside
     * the lambda.
     */
    public static Function1 adaptAcceptance(String value, Function1 callback) {
        value.getClass();
        callback.getClass();
        return given -> invokeIfAccepted(callback, value, (InstallPlusSdk.EventAcceptance) given);
    }

    public static final Unit invokeIfAccepted(Function1 callback, String value, InstallPlusSdk.EventAcceptance eventAcceptance) {
        eventAcceptance.getClass();
        if (eventAcceptance.getAccepted()) {
            callback.invoke(value);
        }
        return Unit.INSTANCE;
    }
}
