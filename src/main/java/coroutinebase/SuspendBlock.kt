package coroutinebase

import basics.Failure
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED

/**
 * A suspend block in explicit form: resuming it runs invokeSuspend and hands a finished result or
 * error on to the completion.
 */
abstract class SuspendBlock(@JvmField val arity: Int, @JvmField val completion: Continuation<Any?>?) : Continuation<Any?> {

    override val context get() = completion!!.context

    override fun resumeWith(result: Result<Any?>) {
        val outcome = try {
            val value = invokeSuspend(result.getOrElse { Failure(it) })
            if (value === COROUTINE_SUSPENDED) return
            Result.success(value)
        } catch (e: Throwable) {
            Result.failure(e)
        }
        completion!!.resumeWith(outcome)
    }

    open fun create(value: Any?, cont: Continuation<Any?>): Continuation<Any?> = throw UnsupportedOperationException()

    abstract fun invokeSuspend(value: Any?): Any?
}
