/*
 * Forwards each string it receives to the host's session reporter flush; a non-string argument
 * fails the cast with ClassCastException.
 */
package app.install;

import kotlin.jvm.functions.Function1;

import kotlin.Unit;

public final class StringConsumerAdapter implements Function1 {
    public final InstallSessionManager host;

    public StringConsumerAdapter(InstallSessionManager host) {
        this.host = host;
    }

    @Override
    public final Object invoke(Object value) {
        String message = (String) value;
        this.host.sessionReporter.flush(message);
        return Unit.INSTANCE;
    }
}
