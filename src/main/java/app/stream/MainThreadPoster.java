/*
 * Runs blocks on the Android main thread when a main-looper handler can be built, and otherwise
 * runs them at once on the caller's thread. The handler is built once in the constructor. If
 * building it throws, mainHandler stays null and every postOnMain call executes inline.
 */
package app.stream;

import android.os.Handler;
import android.os.Looper;

import kotlin.jvm.functions.Function0;

import kotlin.Result;
import kotlin.ResultKt;

public final class MainThreadPoster {
    public final Handler mainHandler;

    public MainThreadPoster() {
        Object result;
        try {
            Result.Companion companion = Result.Companion;
            result = new Handler(Looper.getMainLooper());
        } catch (Throwable th) {
            Result.Companion companion2 = Result.Companion;
            result = ResultKt.createFailure(th);
        }
        // A failure becomes null instead of being rethrown, so construction never fails at this
        // step.
        this.mainHandler = (Handler) (result instanceof Result.Failure ? null : result);
    }

    // Runs the block inline when there is no main handler or posting fails.
    public final void postOnMain(Function0 block) {
        boolean posted;
        Handler handler = this.mainHandler;
        if (handler != null) {
            // Handler.post returns false when the message cannot be queued, which sends the block
            // down the inline path.
            posted = handler.post(() -> runBlock(block));
        } else {
            posted = false;
        }
        if (!posted) {
            // The inline run is synchronous on the calling thread, so callers cannot assume the
            // block ran on the main thread.
            block.invoke();
        }
    }

    public static void runBlock(Function0 block) {
        block.invoke();
    }
}
