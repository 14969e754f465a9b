/*
 * Runs a block between a before-hook and an after-hook; the default constructor uses zero retries
 * and no-op hooks.
 */
package app.install;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

import kotlin.Unit;

public final class HookedRunner {
    public final Function1 onAfter;

    public final Function1 onBefore;

    public final int retries;

    static {
        new HookedRunner();
    }

    public HookedRunner() {
        this(0, given -> ignoreBefore((Integer) given), given -> ignoreAfter((Integer) given));
    }

    public static final Unit ignoreBefore(int it) {
        return Unit.INSTANCE;
    }

    public static final Unit ignoreAfter(int it) {
        return Unit.INSTANCE;
    }

    // Failures of the after-hook are ignored.
    public final Object runWithHooks(Function0 block) {
        // If the before-hook throws, the block never runs and the after-hook is skipped, because
        // this call sits outside the try.
        this.onBefore.invoke(2);
        try {
            return block.invoke();
        } finally {
            // The after-hook runs whether the block returns or throws, and the caller sees the
            // block's own result or exception.
            try {
                this.onAfter.invoke(2);
            } catch (Exception ignored) {
            }
        }
    }

    public HookedRunner(int retries, Function1 onBefore, Function1 onAfter) {
        this.retries = retries;
        this.onBefore = onBefore;
        this.onAfter = onAfter;
    }
}
