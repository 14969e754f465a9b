package app.stream

/** The kind of stream a URL names, as UrlClassifier.resolveKind routes it. */
enum class ResultCallback { RTMP, WHEP, VOD_MEDIA }
