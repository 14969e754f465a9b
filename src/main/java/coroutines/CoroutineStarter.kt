/*
 * Runs suspend lambdas directly, with no dispatch. startCoroutine runs a block in the caller's
 * thread and reports its outcome to the completion. The two invokeSuspending variants run a block
 * with a ScopeCoroutine as its continuation, settle the provider through makeCompletingOnce, and
 * map the answer to a value, COROUTINE_SUSPENDED or a throw. They differ only when the provider
 * failed with a timeout aimed at itself.
 */
package coroutines

import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.intrinsics.wrapWithContinuationImpl
import kotlin.coroutines.jvm.internal.BaseContinuationImpl
import kotlin.coroutines.jvm.internal.probeCoroutineCreated
import kotlin.coroutines.jvm.internal.probeCoroutineResumed
import kotlin.jvm.functions.Function2
import kotlinx.coroutines.COMPLETING_WAITING_CHILDREN
import kotlinx.coroutines.CompletedExceptionally
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.internal.ScopeCoroutine
import kotlinx.coroutines.internal.restoreThreadContext
import kotlinx.coroutines.internal.updateThreadContext
import kotlinx.coroutines.unboxState

object CoroutineStarter {
    // Runs the block right away in the calling thread, with the completion's context installed.
    @JvmStatic
    fun startCoroutine(coroutine: Function2<Any?, Continuation<Any?>, Any?>, receiver: Any?, completion: Continuation<Any?>) {
        // Debug probes may substitute the completion, so every later step uses the returned one.
        val actualCompletion: Continuation<Any?> = probeCoroutineCreated(completion)
        val value = try {
            val context: CoroutineContext = actualCompletion.context
            // The returned prior thread state must reach restoreThreadContext in the finally
            // block, even when the block throws.
            val oldValue = updateThreadContext(context, null)
            try {
                probeCoroutineResumed(actualCompletion)
                // Lambdas that are not BaseContinuationImpl get wrapped first; compiled ones take
                // the completion directly as their continuation.
                if (coroutine !is BaseContinuationImpl) {
                    coroutine.wrapWithContinuationImpl(receiver, actualCompletion)
                } else {
                    coroutine.invoke(receiver, actualCompletion)
                }
            } finally {
                restoreThreadContext(context, oldValue)
            }
        } catch (e: Throwable) {
            // A throw from context setup or the block reaches the completion as a failure, and the
            // caller returns normally.
            actualCompletion.resumeWith(Result.failure(e))
            return
        }
        // When the block returns COROUTINE_SUSPENDED, this method does not resume the completion.
        if (value !== COROUTINE_SUSPENDED) {
            actualCompletion.resumeWith(Result.success(value))
        }
    }

    @JvmStatic
    fun invokeSuspending(provider: ScopeCoroutine<Any?>, receiver: Any?, block: Function2<Any?, Continuation<Any?>, Any?>): Any? {
        val suspension: Any?
        var result: Any?
        try {
            result = if (block !is BaseContinuationImpl) {
                block.wrapWithContinuationImpl(receiver, provider)
            } else {
                block.invoke(receiver, provider)
            }
        } catch (e: Throwable) {
            // Wrapping the throw lets it pass through provider.makeCompletingOnce like any other result.
            result = CompletedExceptionally(e)
        }
        // A suspended block skips makeCompletingOnce; its later resumption goes to provider, its
        // continuation.
        if (result === COROUTINE_SUSPENDED) {
            suspension = COROUTINE_SUSPENDED
        } else {
            // The provider's final state comes back, not result, so a failure recorded on the
            // provider can replace the block's value.
            val result2 = provider.makeCompletingOnce(result)
            // When makeCompletingOnce answers COMPLETING_WAITING_CHILDREN, the caller gets COROUTINE_SUSPENDED instead of a value.
            if (result2 === COMPLETING_WAITING_CHILDREN) {
                suspension = COROUTINE_SUSPENDED
            } else {
                // A failed final state is thrown, whether it came from the block or the provider.
                if (result2 is CompletedExceptionally) {
                    throw result2.cause
                }
                suspension = unboxState(result2)
            }
        }
        return suspension
    }

    @JvmStatic
    fun invokeSuspendingCatching(provider: ScopeCoroutine<Any?>, receiver: Any?, block: Function2<Any?, Continuation<Any?>, Any?>): Any? {
        var result: Any?
        try {
            result = if (block !is BaseContinuationImpl) {
                block.wrapWithContinuationImpl(receiver, provider)
            } else {
                block.invoke(receiver, provider)
            }
        } catch (e: Throwable) {
            result = CompletedExceptionally(e)
        }
        if (result === COROUTINE_SUSPENDED) {
            return COROUTINE_SUSPENDED
        }
        val result2 = provider.makeCompletingOnce(result)
        if (result2 === COMPLETING_WAITING_CHILDREN) {
            return COROUTINE_SUSPENDED
        }
        if (result2 is CompletedExceptionally) {
            val failureCause = result2.cause
            // A timeout raised for this very coroutine is not rethrown; the block's own result is returned.
            if (failureCause is TimeoutCancellationException && failureCause.coroutine === provider) {
                // A throw from the block is rethrown here, and a plain result skips unboxState.
                if (result is CompletedExceptionally) {
                    throw result.cause
                }
                // Example: the block returns 7 but the provider timed out; the caller gets 7.
                return result
            }
            // Any other failure, including a timeout owned by another coroutine, is thrown
            // unchanged.
            throw failureCause
        }
        return unboxState(result2)
    }
}
