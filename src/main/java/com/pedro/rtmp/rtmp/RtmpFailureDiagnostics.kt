/*
 * Builds RTMP connection-failure diagnostics from caller-chosen codes, thrown exceptions or server
 * replies. rtmpDiagnosticFor sorts a throwable by its most specific type into a detail code,
 * domain and native name. socketNativeName refines generic socket and IO errors from the message
 * text, and phaseFor replaces the caller's phase for DNS and TCP-connect failures. Server replies
 * go through rtmpServerCommandDiagnostic or rtmpServerStatusDiagnostic, which keep the server's
 * string as serverCode under the RTMP_AMF domain.
 */
package com.pedro.rtmp.rtmp

import com.pedro.common.ConnectFailureDiagnostic
import java.io.EOFException
import java.io.IOException
import java.net.ConnectException
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.UnknownHostException

internal const val PROTOCOL_RTMP = "RTMP"

/**
 * Phase values name the connection step that failed; callers pass one, but phaseFor may replace
 * it.
 */
internal const val PHASE_URL_PARSE = "RTMP_URL_PARSE"
internal const val PHASE_DNS = "RTMP_DNS"
internal const val PHASE_TCP_CONNECT = "RTMP_TCP_CONNECT"
internal const val PHASE_HANDSHAKE = "RTMP_HANDSHAKE"
internal const val PHASE_CONNECT_COMMAND = "RTMP_CONNECT_COMMAND"
internal const val PHASE_CREATE_STREAM = "RTMP_CREATE_STREAM"
internal const val PHASE_PUBLISH_COMMAND = "RTMP_PUBLISH_COMMAND"
internal const val PHASE_STREAMING = "RTMP_STREAMING"

/**
 * Detail codes classify the failure; rtmpDiagnosticFor picks one from the exception type unless
 * the caller passes an override.
 */
internal const val DETAIL_HANDSHAKE_FAILED = "HANDSHAKE_FAILED"
internal const val DETAIL_ENDPOINT_MALFORMED = "ENDPOINT_MALFORMED"
internal const val DETAIL_DNS_FAILED = "DNS_FAILED"
internal const val DETAIL_CONNECT_FAILED = "CONNECT_FAILED"
internal const val DETAIL_TIMEOUT = "TIMEOUT"
internal const val DETAIL_CONNECTION_REJECTED = "CONNECTION_REJECTED"
internal const val DETAIL_AUTH_REJECTED = "AUTH_REJECTED"
internal const val DETAIL_STREAM_NAME_REJECTED = "STREAM_NAME_REJECTED"
internal const val DETAIL_SERVER_COMMAND_REJECTED = "SERVER_COMMAND_REJECTED"
internal const val DETAIL_SERVER_UNRESPONSIVE = "SERVER_UNRESPONSIVE"
internal const val DETAIL_PEER_CLOSED = "PEER_CLOSED"
internal const val DETAIL_PEER_CLOSED_DURING_READ = "PEER_CLOSED_DURING_READ"
internal const val DETAIL_WRITE_FAILED = "WRITE_FAILED"
internal const val DETAIL_INTERNAL_ERROR = "INTERNAL_ERROR"
internal const val DETAIL_IO_ERROR = "IO_ERROR"

/**
 * Domains say which layer the native name belongs to: Java networking, Java IO, AMF server
 * replies, or the library itself.
 */
internal const val DOMAIN_ROOT_ENCODER = "ROOT_ENCODER"
internal const val DOMAIN_JAVA_NET = "JAVA_NET"
internal const val DOMAIN_JAVA_IO = "JAVA_IO"
internal const val DOMAIN_RTMP_AMF = "RTMP_AMF"

/**
 * Native names identify the specific error within its domain; EPIPE, ECONNRESET and SOCKET_CLOSED
 * come only from socketNativeName's message matching.
 */
internal const val NATIVE_UNKNOWN_HOST = "UNKNOWN_HOST"
internal const val NATIVE_CONNECT = "CONNECT"
internal const val NATIVE_SOCKET_TIMEOUT = "SOCKET_TIMEOUT"
internal const val NATIVE_SOCKET = "SOCKET"
internal const val NATIVE_SOCKET_CLOSED = "SOCKET_CLOSED"
internal const val NATIVE_BROKEN_PIPE = "EPIPE"
internal const val NATIVE_CONNECTION_RESET = "ECONNRESET"
internal const val NATIVE_EOF = "EOF"
internal const val NATIVE_IO = "IO"
internal const val NATIVE_UNEXPECTED = "UNEXPECTED"
internal const val NATIVE_HANDSHAKE_FAILED = "HANDSHAKE_FAILED"
internal const val NATIVE_NO_RESPONSE = "NO_RESPONSE"
internal const val NATIVE_INVALID_ENDPOINT = "INVALID_ENDPOINT"

internal const val MALFORMED_ENDPOINT_REASON =
  "Endpoint malformed, should be: rtmp://ip:port/appname/streamname"

/**
 * Uses the given values as they are, without inspecting any exception, and passes no serverCode.
 */
internal fun fixedRtmpDiagnostic(
  phase: String,
  detailCode: String,
  domain: String,
  name: String,
): ConnectFailureDiagnostic =
  ConnectFailureDiagnostic(
    protocol = PROTOCOL_RTMP,
    phase = phase,
    detailCode = detailCode,
    nativeErrorDomain = domain,
    nativeErrorName = name,
  )

/**
 * For example, a SocketException("Broken pipe") in phase RTMP_STREAMING gives IO_ERROR, JAVA_NET,
 * EPIPE, with the phase kept. An UnknownHostException passed with RTMP_TCP_CONNECT becomes
 * DNS_FAILED in phase RTMP_DNS.
 */
internal fun rtmpDiagnosticFor(
  throwable: Throwable,
  phase: String,
  overrideDetailCode: String? = null,
): ConnectFailureDiagnostic {
  // Used only by the SocketException and IOException branches, where it replaces the generic name
  // when the message matches.
  val nativeName = socketNativeName(throwable)
  // Subtypes must come before their supertypes, because EOFException, UnknownHostException and
  // SocketTimeoutException are IOExceptions and ConnectException is a SocketException. The
  // override changes only the detail code; domain and name still follow the type.
  val (defaultDetailCode, domain, name) =
    when (throwable) {
      is EOFException -> FailureParts(overrideDetailCode ?: DETAIL_PEER_CLOSED_DURING_READ, DOMAIN_JAVA_IO, NATIVE_EOF)
      is UnknownHostException -> FailureParts(overrideDetailCode ?: DETAIL_DNS_FAILED, DOMAIN_JAVA_NET, NATIVE_UNKNOWN_HOST)
      is ConnectException -> FailureParts(overrideDetailCode ?: DETAIL_CONNECT_FAILED, DOMAIN_JAVA_NET, NATIVE_CONNECT)
      is SocketTimeoutException -> FailureParts(overrideDetailCode ?: DETAIL_TIMEOUT, DOMAIN_JAVA_NET, NATIVE_SOCKET_TIMEOUT)
      is SocketException -> FailureParts(overrideDetailCode ?: DETAIL_IO_ERROR, DOMAIN_JAVA_NET, nativeName ?: NATIVE_SOCKET)
      is IOException -> FailureParts(overrideDetailCode ?: DETAIL_IO_ERROR, DOMAIN_JAVA_IO, nativeName ?: NATIVE_IO)
      else -> FailureParts(overrideDetailCode ?: DETAIL_INTERNAL_ERROR, DOMAIN_ROOT_ENCODER, NATIVE_UNEXPECTED)
    }

  val detailCode = defaultDetailCode
  return ConnectFailureDiagnostic(
    protocol = PROTOCOL_RTMP,
    phase = phaseFor(throwable, phase),
    detailCode = detailCode,
    nativeErrorDomain = domain,
    nativeErrorName = name,
  )
}

/**
 * The message may be null and is stored as serverCode; no native name is set.
 */
internal fun rtmpServerCommandDiagnostic(
  message: String?,
  phase: String,
): ConnectFailureDiagnostic =
  ConnectFailureDiagnostic(
    protocol = PROTOCOL_RTMP,
    phase = phase,
    detailCode = DETAIL_SERVER_COMMAND_REJECTED,
    nativeErrorDomain = DOMAIN_RTMP_AMF,
    serverCode = message,
  )

/**
 * Status strings outside the three known codes all map to PEER_CLOSED. serverCode keeps the raw
 * status, so "NetStream.Publish.BadAuth" gives AUTH_REJECTED with that exact string.
 */
internal fun rtmpServerStatusDiagnostic(
  statusCode: String,
  phase: String,
): ConnectFailureDiagnostic {
  val detailCode =
    when (statusCode) {
      "NetStream.Publish.BadName" -> DETAIL_STREAM_NAME_REJECTED
      "NetConnection.Connect.Rejected" -> DETAIL_CONNECTION_REJECTED
      "NetStream.Publish.BadAuth" -> DETAIL_AUTH_REJECTED
      else -> DETAIL_PEER_CLOSED
    }
  return ConnectFailureDiagnostic(
    protocol = PROTOCOL_RTMP,
    phase = phase,
    detailCode = detailCode,
    nativeErrorDomain = DOMAIN_RTMP_AMF,
    serverCode = statusCode,
  )
}

/**
 * UnknownHostException and ConnectException always report their own phase whatever the caller
 * passed; all other throwables keep the fallback.
 */
private fun phaseFor(
  throwable: Throwable,
  fallback: String,
): String =
  when (throwable) {
    is UnknownHostException -> PHASE_DNS
    is ConnectException -> PHASE_TCP_CONNECT
    else -> fallback
  }

/**
 * The message is lowercased, so "Connection reset by peer" matches. A null message becomes empty
 * and yields null. Checks run in order, so a message containing both "broken pipe" and "connection
 * reset" yields EPIPE.
 */
private fun socketNativeName(throwable: Throwable): String? {
  val message = throwable.message?.lowercase().orEmpty()
  return when {
    "broken pipe" in message -> NATIVE_BROKEN_PIPE
    "connection reset" in message -> NATIVE_CONNECTION_RESET
    "socket closed" in message || "socket is closed" in message -> NATIVE_SOCKET_CLOSED
    else -> null
  }
}
