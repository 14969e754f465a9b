package app.stream

internal data class VodProgressEmission(val totalDurationMs: Long, val progressUpdate: Long?)
