package app.stream

/** The live protocol of a URL: RTMP, or RTC over http(s). */
enum class StreamProtocol { RTMP, RTC }
