package com.dc.dcsdk

/**
 * Returns a provider that always yields null.
 */
internal fun nullProvider(): () -> Nothing? = { null }
