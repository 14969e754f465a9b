/*
 * Retires an encoder through a shared future: `retire` stores a fresh record in `current` and runs
 * one attempt. That attempt either stops the encoder at once or waits for the deferred-detach
 * callback, which stops it on another thread. Every path completes the record with true (stopped)
 * or false. `settle` waits on the current record for a few rounds and may start one more attempt.
 */
package com.pedro.encoder.utils

import com.pedro.common.logging.PedroLog
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

/**
 * Owns retirement of a codec whose input surface may still be bound to GL. The encoder is either
 * stopped right away or, when detaching is deferred, once the deferred detach reports back.
 * [settle] waits for the outcome and retries once when the first attempt did not stop the encoder.
 */
internal class EncoderRetirement(
  private val name: String,
  private val detachOrDefer: ((Boolean) -> Unit) -> Boolean,
  private val stopEncoder: () -> Unit,
  private val runDeferredStop: (Runnable) -> Unit = { command ->
    Thread(command, "EncoderRetire-$name").apply {
      // A daemon thread does not keep the JVM alive while it waits.
      isDaemon = true
      start()
    }
  },
) {
  private val lock = Any()
  // Null once a settle has seen a stop; otherwise the latest record, done or not.
  private var current: CompletableFuture<Boolean>? = null

  val isPending: Boolean
    get() = synchronized(lock) {
      val record = current
      record != null && !record.isDone
    }

  fun retire() {
    val record = synchronized(lock) {
      val pending = current
      // A call while an attempt is still running is ignored; a record that finished with false is
      // replaced.
      if (pending != null && !pending.isDone) return
      CompletableFuture<Boolean>().also { current = it }
    }
    run(record)
  }

  fun settle(timeoutMs: Long): Boolean {
    // Only one retry is allowed across all rounds
    var retried = false
    repeat(MAX_SETTLE_ROUNDS) {
      val record = synchronized(lock) { current } ?: return true
      val stopped = try {
        // Negative timeouts become zero, so the call only returns if the record is already done.
        record.get(timeoutMs.coerceAtLeast(0L), TimeUnit.MILLISECONDS)
      } catch (_: TimeoutException) {
        PedroLog.w(TAG, "$name: encoder retirement still pending")
        return false
      } catch (_: InterruptedException) {
        Thread.currentThread().interrupt()
        return false
      }

      val next = synchronized(lock) {
        when {
          // Another call replaced the record while this one waited, so the next round reads the
          // new one.
          current !== record -> Decision.Reread
          stopped -> {
            current = null
            Decision.Settled
          }
          // A zero timeout or a used retry leaves the failed record in place and returns false.
          timeoutMs <= 0L || retried -> Decision.Refuse
          else -> CompletableFuture<Boolean>().let {
            current = it
            Decision.Retry(it)
          }
        }
      }

      when (next) {
        Decision.Settled -> return true
        Decision.Refuse -> return false
        Decision.Reread -> Unit
        is Decision.Retry -> {
          try {
            run(next.record)
          } catch (error: Throwable) {
            PedroLog.e(TAG, "$name: encoder retirement retry failed", error)
            return false
          }
          // A retry that was deferred is still unfinished here, so it is left for a later
          // `settle`.
          if (!next.record.isDone) return false
          retried = true
        }
      }
    }
    // Reached when, for example, all four rounds end in Reread.
    return false
  }

  private fun run(record: CompletableFuture<Boolean>) {
    val immediateStop = try {
      detachOrDefer { matchingSurface ->
        onDeferredSettled(record, matchingSurface)
      }
    } catch (error: Throwable) {
      // The record is completed before the rethrow so a waiting `settle` does not block until its
      // timeout.
      record.complete(false)
      throw error
    }
    if (immediateStop) {
      stopNow(record)
    }
  }

  private fun onDeferredSettled(
    record: CompletableFuture<Boolean>,
    matchingSurface: Boolean,
  ) {
    if (!matchingSurface) {
      PedroLog.e(TAG, "$name: encoder retained, its surface is still bound to GL")
      record.complete(false)
      return
    }
    try {
      runDeferredStop(Runnable {
        try {
          stopNow(record)
        } catch (error: Throwable) {
          PedroLog.e(TAG, "$name: deferred encoder stop failed", error)
        }
      })
    } catch (error: Throwable) {
      PedroLog.e(TAG, "$name: deferred encoder stop not scheduled", error)
      record.complete(false)
    }
  }

  private fun stopNow(record: CompletableFuture<Boolean>) {
    try {
      stopEncoder()
    } catch (error: Throwable) {
      record.complete(false)
      throw error
    }
    record.complete(true)
  }

  // Each round's outcome is chosen under the lock and acted on after it, so `run` never executes
  // while holding the lock.
  sealed class Decision {
    class Retry(val record: CompletableFuture<Boolean>) : Decision()
    object Settled : Decision()
    object Reread : Decision()
    object Refuse : Decision()
  }

  private companion object {
    const val TAG = "EncoderRetirement"
    const val MAX_SETTLE_ROUNDS = 4
  }
}
