package app.install

/** The part of a configuration that a running engine binds for good. */
internal data class DurableConfig(val appKey: String)
