/*
 * Explicit-form steps for the data store. Each invoke builds a fresh copy bound to the caller's
 * continuation and runs invokeSuspend at once, so the answer comes back directly and never as
 * COROUTINE_SUSPENDED, and one instance can serve many calls.
 */
package datastore

import coroutinebase.SuspendBlock
import kotlin.coroutines.Continuation
import support.Failures

/** Case 2 reads the store's state; case 0 counts a collector in. */
class ReadStep(@JvmField val store: DataStoreCore, cont: Continuation<Any?>?, @JvmField val caseId: Int) : SuspendBlock(2, cont), (Any?, Any?) -> Any? {

    override fun invoke(value: Any?, cont: Any?) = ReadStep(store, cont as Continuation<Any?>, caseId).invokeSuspend(Unit)

    override fun invokeSuspend(value: Any?): Any? {
        Failures.throwIfFailure(value)
        // Any caseId but 2 takes the counting branch: with no collectors yet, case 0 answers 1.
        return if (caseId == 2) store.readState() else store.collectors.incrementAndGet()
    }
}

/** Case 2 keeps states while they are not FinalState. */
class FlowStep(@JvmField val caseId: Int, cont: Continuation<Any?>?) : SuspendBlock(2, cont), (Any?, Any?) -> Any? {

    @JvmField
    var arg0: Any? = null

    override fun invoke(value: Any?, cont: Any?): Any? {
        val step = FlowStep(caseId, cont as Continuation<Any?>)
        // The argument goes in arg0 because invokeSuspend's parameter carries the resume value,
        // Unit or a Failure.
        step.arg0 = value
        return step.invokeSuspend(Unit)
    }

    override fun invokeSuspend(value: Any?): Any? {
        Failures.throwIfFailure(value)
        // FinalState answers false; DataState, Uninitialized and ReadFailure answer true.
        return arg0 !is FinalState
    }
}

/** Counts a collector out when its flow completes. */
class CompletionStep(@JvmField val store: DataStoreCore, cont: Continuation<Any?>?) : SuspendBlock(3, cont), (Any?, Any?, Any?) -> Any? {

    /**
     * The collector and cause are ignored, so a collector is counted out however its flow ended.
     */
    override fun invoke(collector: Any?, cause: Any?, cont: Any?) = CompletionStep(store, cont as Continuation<Any?>).invokeSuspend(Unit)

    override fun invokeSuspend(value: Any?): Any? {
        Failures.throwIfFailure(value)
        return store.collectors.decrementAndGet()
    }
}
