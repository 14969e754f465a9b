package app.stream

/** The live protocol a play session connects with. */
enum class ConnectParams { RTMP, RTC }
