package app.install;

import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.jvm.functions.Function0;

/**
 * Holds an action and an AtomicBoolean that starts false, for tracking whether the action has run.
 */
public final class OnceRunner {
	public final Function0 action;
	public final AtomicBoolean ran;

	public OnceRunner(Function0 action) {
		this.action = action;
		this.ran = new AtomicBoolean(false);
	}
}
