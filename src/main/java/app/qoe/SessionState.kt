package app.qoe

/** Stage of a session, kept with the session so that a recovered one tells where it stopped. */
enum class SessionState {
    STARTUP,
    ACTIVE,
    RECONNECT;

    companion object {
        fun fromName(name: String?): SessionState? = entries.firstOrNull { it.name == name }
    }
}
