/*
 * Polls for a Link until a caller-supplied stop flag clears, a deadline on the elapsed() clock
 * passes, or the fetched status settles, and reports which of these happened as a PollResult. Each
 * round fetches with a bounded timeout and hands the first live, pending or unknown link to
 * consumeLink once. While isAvailable() holds, time spent fetching or waiting is added back to the
 * deadline, so only unavailable time counts.
 */
package com.dc.dcsdk

import com.dc.dcsdk.PlayerManager.ConnectionStatus
import com.dc.dcsdk.PlayerManager.Link
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive

/**
 * Outcome of pollUntil: stopped by isActive, deadline reached, or a link whose status ended the
 * loop.
 */
internal sealed interface PollResult {
    data object Stopped : PollResult
    data object TimedOut : PollResult
    data class Pending(val link: Link) : PollResult
}

private val liveStates = setOf(
    ConnectionStatus.LIVE,
    ConnectionStatus.PENDING,
    ConnectionStatus.UNKNOWN
)

internal suspend fun pollUntil(
    timeoutMillis: Long,
    interval: Int,
    isActive: () -> Boolean,
    elapsed: () -> Long,
    fetch: (Int) -> Link?,
    waitFor: suspend (Long) -> Unit = { delay(it) },
    isAvailable: () -> Boolean = ::defaultIsAvailable,
    consumeCode: (Int) -> Unit = { defaultConsumeCode(it) },
    consumeLink: (Link) -> Unit = { defaultConsumeLink(it) }
): PollResult {
    // Starts at timeoutMillis on the elapsed() clock and only grows, by the time spent while
    // available.
    var deadline = timeoutMillis
    var linkConsumed = false
    while (true) {
        coroutineContext.ensureActive()
        if (!isActive()) return PollResult.Stopped

        val available = isAvailable()
        // Once a link was consumed, wait while available; the pause does not count against the deadline.
        if (available && linkConsumed) {
            val pauseStartedAt = elapsed()
            waitFor(250)
            deadline += (elapsed() - pauseStartedAt).coerceAtLeast(0)
            continue
        }

        val remaining = deadline - elapsed()
        if (!available && remaining <= 0) return PollResult.TimedOut
        val fetchStartedAt = elapsed()
        // With interval 5000, 1200 ms left and not available, the fetch gets 1200; an interval of
        // 0 becomes 1.
        val timeout = maxOf(interval, 1).toLong().let { if (available) it else minOf(remaining, it) }
        val link = try {
            fetch(timeout.toInt())
        } catch (exception: CancellationException) {
            throw exception
        } catch (_: Exception) {
            null
        }
        coroutineContext.ensureActive()
        // The fetch may have taken a while, so check again whether polling should stop.
        if (!isActive()) return PollResult.Stopped
        // linkConsumed keeps consumeLink to a single call per pollUntil.
        if (!linkConsumed && link != null && link.status in liveStates) {
            consumeLink(link)
            linkConsumed = true
        }

        // While available, the fetch time is not counted against the deadline.
        if (isAvailable() && link?.status != ConnectionStatus.AUTH_FAILED) {
            deadline += (elapsed() - fetchStartedAt).coerceAtLeast(0)
            if (!linkConsumed) {
                val reconnectStartedAt = elapsed()
                waitFor(1_000)
                deadline += (elapsed() - reconnectStartedAt).coerceAtLeast(0)
            }
            continue
        }

        if (elapsed() >= deadline) return PollResult.TimedOut
        if (link?.status == ConnectionStatus.GONE) consumeCode(link.code)
        // PENDING and GONE links are not returned here; they keep polling until the deadline.
        if (link?.status in setOf(
                ConnectionStatus.LIVE, ConnectionStatus.UNKNOWN,
                ConnectionStatus.UNSUPPORTED, ConnectionStatus.AUTH_FAILED
            )
        ) return PollResult.Pending(link!!)

        // At most one second and never past the deadline, but at least 1 ms.
        waitFor(minOf(1_000, (deadline - elapsed()).coerceAtLeast(1)))
    }
}

internal fun defaultConsumeLink(link: Link) {
}

internal fun defaultConsumeCode(code: Int) {
}

/**
 * With this default the deadline is never extended.
 */
internal fun defaultIsAvailable(): Boolean = false
