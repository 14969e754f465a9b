/*
 * Provides shared HTTP helpers: a pool of daemon worker threads, a table pairing request paths
 * with short labels, Retry-After parsing, overflow-safe addition and two server URL checks.
 * normalizeServerUrl both rejects bad URLs and rewrites good ones into one canonical form, while
 * validateServerUrl only rejects.
 */
package app.install

import java.net.URI
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

object HttpSupport {
  /**
   * Every pooled thread comes from newDaemonThread, so the pool creates threads on demand and none
   * of them block JVM shutdown.
   */
  val threadPool: ExecutorService = Executors.newCachedThreadPool(::newDaemonThread)
  val routes =
    listOf(
      "/report/active" to "report-active",
      "/share/prepare" to "share-prepare",
      "/resolve-open" to "resolve-open",
      "/init" to "init",
      "/event" to "event",
      "/evidence-challenge" to "evidence-challenge",
      "/evidence" to "evidence",
    )

  // Accepts delay seconds or an HTTP date; the result is in milliseconds, capped at 15 minutes.
  fun parseRetryAfter(value: String?, nowEpochMillis: Long): Long? {
    val trimmed = value?.trim()?.takeIf { it.isNotEmpty() } ?: return null
    // Digit-only input is a count of seconds. The loop returns the cap once 900 is reached, so
    // long digit strings cannot overflow: "120" gives 120000 and "99999999999999999999" gives
    // 900000.
    if (trimmed.all(Char::isDigit)) {
      var seconds = 0L
      for (ch in trimmed) {
        seconds = seconds * 10 + ch.digitToInt()
        if (seconds >= 900) return 900_000L
      }
      return seconds * 1000L
    }
    // Any other value must be a GMT date in this exact pattern. A past date clamps to 0, and any
    // parse failure gives null.
    return try {
      val formatter =
        SimpleDateFormat(
          "EEE, dd MMM yyyy HH:mm:ss zzz",
          Locale.US,
        ).apply {
          isLenient = false
          timeZone = TimeZone.getTimeZone("GMT")
        }
      val delay =
        formatter
          .parse(trimmed)
          ?.time
          ?.let { time ->
            try {
              Math.subtractExact(time, nowEpochMillis)
            } catch (_: ArithmeticException) {
              // On overflow, the true difference has the opposite sign to nowEpochMillis, so the
              // matching extreme still clamps correctly.
              if (nowEpochMillis < 0L) Long.MAX_VALUE else Long.MIN_VALUE
            }
          }
      delay?.coerceIn(0L, 900_000L)
    } catch (_: Exception) {
      null
    }
  }

  fun saturatingAdd(base: Long, addend: Long): Long =
    try {
      // A negative addend counts as 0, so the result is never below base, and overflow saturates
      // at Long.MAX_VALUE.
      Math.addExact(base, addend.coerceAtLeast(0))
    } catch (_: ArithmeticException) {
      Long.MAX_VALUE
    }

  fun normalizeServerUrl(value: String): String {
    if (value.isEmpty() || value != value.trim()) {
      throw ConfigurationException("serverUrl must be a valid http or https URL", null)
    }
    val uri =
      try {
        URI(value).normalize()
      } catch (_: Exception) {
        throw ConfigurationException("serverUrl must be a valid http or https URL", null)
      }
    val scheme = uri.scheme?.lowercase(Locale.ROOT)
    val host = uri.host?.takeIf { it.isNotEmpty() }?.lowercase(Locale.ROOT)
    // A port of -1 means none was given. User info, query and fragment are all refused, so only
    // the scheme, host, port and path can pass.
    if (
      uri.isOpaque ||
      (scheme != "https" && scheme != "http") ||
      host == null ||
      uri.rawUserInfo != null ||
      uri.rawQuery != null ||
      uri.rawFragment != null ||
      (uri.port != -1 && uri.port !in 1..65535)
    ) {
      throw ConfigurationException("serverUrl must be a valid http or https URL", null)
    }
    val defaultPort = if (scheme == "http") 80 else 443
    val port = uri.port.takeIf { it >= 0 && it != defaultPort }?.let { ":$it" }.orEmpty()
    val path = uri.rawPath.orEmpty().trimEnd('/')
    return "$scheme://$host$port$path"
  }

  private fun newDaemonThread(runnable: Runnable): Thread =
    Thread(runnable, "installplus-http").apply {
      isDaemon = true
      ThreadFailureHandler.installHandler(this)
    }

  fun extractErrorMessage(body: String): String? =
    try {
      // JSON that is not an object, a missing or empty "error" string, or a parse failure all give
      // null.
      val map = JsonCodec.parse(body) as? Map<*, *>
      (map?.get("error") as? String)?.takeIf(String::isNotEmpty)
    } catch (_: Exception) {
      null
    }

  /**
   * Query strings are allowed here and nothing is normalized or returned.
   */
  fun validateServerUrl(value: String) {
    val uri =
      try {
        URI(value)
      } catch (e: Exception) {
        throw ConfigurationException("server URL is invalid", e)
      }
    val scheme = uri.scheme?.lowercase(Locale.ROOT)
    if (
      uri.host.isNullOrBlank() ||
      uri.userInfo != null ||
      uri.fragment != null ||
      (scheme != "https" && scheme != "http")
    ) {
      throw ConfigurationException("server URL must be a valid http or https URL", null)
    }
  }
}
