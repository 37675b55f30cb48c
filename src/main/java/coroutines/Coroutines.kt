/*
 * Bridges explicit-continuation code and kotlinx coroutines: start runs a suspend body against a
 * given continuation, and call passes the current continuation into an explicit-form block. Either
 * one answers a value directly or answers COROUTINE_SUSPENDED, and in that case the result comes
 * later through the continuation.
 */
package coroutines

import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

object Builders {
    /** Starts a suspend body with an explicit continuation. */
    fun start(cont: Continuation<Any?>, body: suspend () -> Any?): Any? = body.startCoroutineUninterceptedOrReturn(cont)

    /** Calls an explicit-form block from suspend code. */
    suspend fun call(block: (Continuation<Any?>) -> Any?): Any? = suspendCoroutineUninterceptedOrReturn(block)

    fun withContext(context: CoroutineContext, block: (Any?, Any?) -> Any?, cont: Continuation<Any?>) =
        start(cont) { kotlinx.coroutines.withContext(context) { call { block(this, it) } } }

    fun launch(scope: CoroutineScope, context: CoroutineContext?, block: (Any?, Any?) -> Any?, mask: Int) =
        scope.launch(context ?: EmptyCoroutineContext) { call { block(this, it) } }

    /**
     * Plus on contexts: an element in second replaces the element with the same key in first, so a
     * Job in second wins.
     */
    fun newContext(first: CoroutineContext, second: CoroutineContext, isNew: Boolean) = first + second
}

/** A value to complete or fail once. */
class CompletableValue(active: Boolean) {
    /**
     * initParent must run before await, or reading this lateinit field throws.
     */
    lateinit var deferred: CompletableDeferred<Any?>

    fun initParent(parent: Job?) {
        deferred = CompletableDeferred(parent)
    }

    fun await(cont: Continuation<Any?>) = Builders.start(cont) { deferred.await() }
}
