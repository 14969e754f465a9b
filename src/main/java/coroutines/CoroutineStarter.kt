package coroutines

import ac.k0_2
import ac.z_2
import bb.b_2
import bb.c_2
import cb.a_2
import cb.h_2
import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.jvm.functions.Function2
import vb.a0_2
import vb.f2_2
import vb.y2_2

object CoroutineStarter {
    // Runs the block right away in the calling thread, with the completion's context installed.
    @JvmStatic
    fun startCoroutine(coroutine: Function2<Any?, Continuation<Any?>, Any?>, receiver: Any?, completion: Continuation<Any?>) {
        val actualCompletion: Continuation<Any?> = h_2.a(completion)
        val value = try {
            val context: CoroutineContext = actualCompletion.context
            // Saved so the finally block can put it back once the block returns or throws.
            val oldValue = k0_2.f(context, null)
            try {
                h_2.b(actualCompletion)
                if (coroutine !is a_2) {
                    b_2.d(coroutine, receiver, actualCompletion)
                } else {
                    coroutine.invoke(receiver, actualCompletion)
                }
            } finally {
                // Restored before any result or failure reaches the completion, even when the
                // block throws.
                k0_2.d(context, oldValue)
            }
        } catch (e: Throwable) {
            // A throw goes to the completion, not the caller; returning prevents a second resume.
            actualCompletion.resumeWith(Result.failure(e))
            return
        }
        // When the block returns c_2.e(), this method does not resume the completion.
        if (value !== c_2.e()) {
            actualCompletion.resumeWith(Result.success(value))
        }
    }

    @JvmStatic
    fun invokeSuspending(provider: z_2, receiver: Any?, block: Function2<Any?, Continuation<Any?>, Any?>): Any? {
        val suspension: Any?
        var result: Any?
        try {
            result = if (block !is a_2) {
                b_2.d(block, receiver, provider)
            } else {
                block.invoke(receiver, provider)
            }
        } catch (e: Throwable) {
            // Wrapping the throw lets it pass through provider.j0 like any other result.
            result = a0_2(e, false, 2, null)
        }
        if (result === c_2.e()) {
            suspension = c_2.e()
        } else {
            val result2 = provider.j0(result)
            // When j0 answers f2_2.b, the caller gets c_2.e() instead of a value.
            if (result2 === f2_2.b) {
                suspension = c_2.e()
            } else {
                if (result2 is a0_2) {
                    throw result2.a
                }
                suspension = f2_2.h(result2)
            }
        }
        return suspension
    }

    @JvmStatic
    fun invokeSuspendingCatching(provider: z_2, receiver: Any?, block: Function2<Any?, Continuation<Any?>, Any?>): Any? {
        var result: Any?
        try {
            result = if (block !is a_2) {
                b_2.d(block, receiver, provider)
            } else {
                block.invoke(receiver, provider)
            }
        } catch (e: Throwable) {
            result = a0_2(e, false, 2, null)
        }
        if (result === c_2.e()) {
            return c_2.e()
        }
        val result2 = provider.j0(result)
        if (result2 === f2_2.b) {
            return c_2.e()
        }
        if (result2 is a0_2) {
            val failureCause = result2.a
            // A timeout raised for this very coroutine is not rethrown; the block's own result is returned.
            if (failureCause is y2_2 && failureCause.a === provider) {
                // A throw from the block is rethrown here, and a plain result skips f2_2.h.
                if (result is a0_2) {
                    throw result.a
                }
                return result
            }
            throw failureCause
        }
        return f2_2.h(result2)
    }
}
