/*
 * Forwards to a CallbackHandle: register null-checks a Kotlin function and passes it to deliver,
 * and clear calls fire.
 */
package app.stream;

import kotlin.jvm.functions.Function1;

public final class ListenerHandle {
    public final CallbackHandle listeners;

    public ListenerHandle(CallbackHandle callbackHandle) {
        callbackHandle.getClass();
        this.listeners = callbackHandle;
    }

    public final void register(Function1 function1) {
        function1.getClass();
        this.listeners.deliver(function1);
    }

    public final void clear() {
        this.listeners.fire();
    }
}
