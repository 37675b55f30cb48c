/*
 * One explicit-form step whose caseId picks its work; invoke copies the step onto the caller's
 * continuation, puts the value in arg0 and runs it at once.
 */
package lambdas

import android.content.Intent
import coroutinebase.SuspendBlock
import datastore.DataState
import kotlin.coroutines.Continuation
import support.Failures

/** Case 2 builds the share intent from the arguments; case 3 drops states not newer than arg1. */
class SuspendStep(
    @JvmField val arg1: Any?,
    @JvmField val arg2: Any?,
    cont: Continuation<Any?>?,
    @JvmField val caseId: Int,
) : SuspendBlock(2, cont), (Any?, Any?) -> Any? {

    @JvmField
    var arg0: Any? = null

    constructor(state: Any?, cont: Continuation<Any?>?, caseId: Int) : this(state, null, cont, caseId)

    override fun invoke(value: Any?, cont: Any?): Any? {
        val step = SuspendStep(arg1, arg2, cont as Continuation<Any?>, caseId)
        step.arg0 = value
        return step.invokeSuspend(Unit)
    }

    override fun invokeSuspend(value: Any?): Any? {
        Failures.throwIfFailure(value)
        if (caseId == 2) {
            val arguments = arg2 as Map<*, *>
            // A missing key puts a null extra; a value that is not a String fails the cast.
            return Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, arguments["text"] as String?)
                .putExtra(Intent.EXTRA_SUBJECT, arguments["subject"] as String?)
        }
        val state = arg0
        // arg1 is cast only when arg0 is a DataState. With arg1 at version 3, states at versions 2
        // and 3 answer true and a state at version 4 answers false.
        return state is DataState && state.version <= (arg1 as DataState).version
    }
}
