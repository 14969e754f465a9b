package app.qoe

/** Quality grades, best first; a higher ordinal is worse. */
enum class ConnectionQuality {
    GOOD,
    FAIR,
    POOR,
    BAD,
}
