package com.pedro.common

/**
 * Protocol-level diagnostics describing a failed connection.
 */
data class ConnectFailureDiagnostic(
    val protocol: String,
    val phase: String,
    val detailCode: String,
    val nativeErrorDomain: String? = null,
    val nativeErrorName: String? = null,
    val serverCode: String? = null
)
