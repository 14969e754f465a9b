package app.result;

import kotlin.jvm.functions.Function1;

import errors.ErrorDetails;
import outcome.Failure;
import outcome.Result;

public abstract class ResultKt {
    /**
     * Hands the callback a failed result whose failure carries an ErrorDetails built from the
     * three arguments. str2 and obj may be null.
     */
    public static final void reportError(Function1 function1, String str, String str2, Object obj) {
        Result.Companion companion = Result.Companion;
        function1.invoke(Result.unwrap(Result.wrap(Failure.createFailure(new ErrorDetails(str, str2, obj)))));
    }

    // Bits 2 and 4 of the mask leave the matching parameter at its default of null.
    public static /* synthetic */ void reportError$default(Function1 function1, String str, String str2, Object obj, int i, Object obj2) {
        if ((i & 2) != 0) {
            str2 = null;
        }
        if ((i & 4) != 0) {
            obj = null;
        }
        reportError(function1, str, str2, obj);
    }

    /**
     * Success counterpart of reportError: obj is wrapped as the result value before the callback
     * is invoked.
     */
    public static final void reportResult(Function1 function1, Object obj) {
        function1.invoke(Result.unwrap(Result.wrap(obj)));
    }
}
