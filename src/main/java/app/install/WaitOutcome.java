/*
 * The three results a wait can end with: signalled, settled or timed out.
 */
package app.install;

import kotlin.enums.EnumEntriesKt;

public enum WaitOutcome {
	SIGNALLED,
	SETTLED,
	TIMED_OUT;

	static { EnumEntriesKt.enumEntries(new WaitOutcome[0]); }

	WaitOutcome() {
	}
}
