/*
 * Maps each signal number from 1 through 31 to its name through one fixed read-only map.
 */
package app.qoe

/** POSIX signal numbers (Linux/ARM and x86 numbering) to their names. */
object SignalNameLookup {
    /**
     * Only numbers 1 through 31 are keys, so zero and higher numbers have no entry.
     */
    private val names = mapOf(
        1 to "SIGHUP", 2 to "SIGINT", 3 to "SIGQUIT", 4 to "SIGILL", 5 to "SIGTRAP", 6 to "SIGABRT",
        7 to "SIGBUS", 8 to "SIGFPE", 9 to "SIGKILL", 10 to "SIGUSR1", 11 to "SIGSEGV", 12 to "SIGUSR2",
        13 to "SIGPIPE", 14 to "SIGALRM", 15 to "SIGTERM", 16 to "SIGSTKFLT", 17 to "SIGCHLD",
        18 to "SIGCONT", 19 to "SIGSTOP", 20 to "SIGTSTP", 21 to "SIGTTIN", 22 to "SIGTTOU", 23 to "SIGURG",
        24 to "SIGXCPU", 25 to "SIGXFSZ", 26 to "SIGVTALRM", 27 to "SIGPROF", 28 to "SIGWINCH", 29 to "SIGIO",
        30 to "SIGPWR", 31 to "SIGSYS",
    )

    /**
     * Returns null for any unmapped number, such as 0, 32 or a negative value; nameOf(11) gives
     * "SIGSEGV".
     */
    fun nameOf(signal: Int): String? = names[signal]
}
