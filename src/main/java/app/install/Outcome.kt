package app.install

/** What [ActivityTracker.begin] asks the session manager to do. */
internal abstract class Outcome

/** A new session [key] starts. */
internal data class ErrorOutcome(val key: ScopedKey) : Outcome()
