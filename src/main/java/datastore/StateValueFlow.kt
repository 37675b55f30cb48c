/*
 * Maps a flow of store states to values: a DataState emits its value, a ReadFailure rethrows its
 * cause into the collecting caller, and Uninitialized or FinalState fails with an error.
 */
package datastore

import flows.Collector
import flows.Flow
import kotlin.coroutines.Continuation

/** Case 5 maps the data store's states to their values. */
class StateValueFlow(@JvmField val upstream: Any, @JvmField val caseId: Int) : Flow {
    override fun collect(collector: Collector, cont: Continuation<Any?>) = (upstream as Flow).collect({ state, next ->
        when (state) {
            is ReadFailure -> throw state.cause
            is DataState -> collector.emit(state.value, next)
            else -> error("This is a bug in DataStore. Please file a bug at: https://issuetracker.google.com/issues/new?component=907884&template=1466542")
        }
    }, cont)
}
