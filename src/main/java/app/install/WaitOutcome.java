package app.install;

import db.b_2;

public enum WaitOutcome {
	SIGNALLED,
	SETTLED,
	TIMED_OUT;

	static { b_2.a(new WaitOutcome[0]); }

	WaitOutcome() {
	}
}
