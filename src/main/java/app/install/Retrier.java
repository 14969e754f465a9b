/*
 * Retries a mapping of one input until it yields a PollResult, giving up with NoValue after three
 * misses. Each attempt is tagged with a generation number. reset bumps that number, so retries
 * already handed to the scheduler do nothing once a result or a rejected input has ended the
 * round.
 */
package app.install;

import android.view.View;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

import kotlin.Unit;

public final class Retrier {
    public final Function1 mapper;
    public final Function2 scheduler;
    public final Function1 onResult;
    public final Function1 validator;

    public volatile View view;
    public volatile int currentAttempt;
    public int failures;

    public Retrier(Function1 mapper, Function1 validator, Function2 scheduler, Function1 onResult) {
        mapper.getClass();
        validator.getClass();
        scheduler.getClass();
        onResult.getClass();
        this.mapper = mapper;
        this.validator = validator;
        this.scheduler = scheduler;
        this.onResult = onResult;
    }

    public static final Unit runAttempt(Retrier retrier, int attempt, Object input) {
        retrier.attempt(attempt, input);
        return Unit.INSTANCE;
    }

    public final void reset() {
        this.currentAttempt++;
        this.view = null;
        this.failures = 0;
    }

    /**
     * An invalid input ends the round silently: reset runs and onResult is not called.
     */
    public final void attempt(int attempt, Object input) {
        if (attempt != this.currentAttempt) {
            return;
        }
        if (!((Boolean) this.validator.invoke(input)).booleanValue()) {
            reset();
            return;
        }
        PollResult result = (PollResult) this.mapper.invoke(input);
        if (result != null) {
            reset();
            this.onResult.invoke(result);
            return;
        }
        // Example: three null results in a row give failures 1 and then 2, each rescheduling with
        // a delay argument of 1000. The third gives 3, which resets and reports NoValue.
        int failures = this.failures + 1;
        this.failures = failures;
        if (failures >= 3) {
            reset();
            this.onResult.invoke(NoValue.INSTANCE);
        } else {
            this.scheduler.invoke(1000L, (Function0) () -> runAttempt(this, attempt, input));
        }
    }
}
