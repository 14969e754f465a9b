package app.stream

/** The local log caches, one folder each (main, rtc, ijk). */
enum class CacheName { MAIN, RTC, IJK }
