package app.install;

import kotlin.jvm.functions.Function1;

import kotlin.Unit;

public final class StringConsumerAdapter implements Function1 {
    public final Dispatcher host;

    public StringConsumerAdapter(Dispatcher host) {
        this.host = host;
    }

    @Override
    public final Object invoke(Object value) {
        String message = (String) value;
        this.host.sessionReporter.report(message);
        return Unit.INSTANCE;
    }
}
