/*
 * Applies one kotlinx flow operator to explicit-form Flows: upstream wraps the source Flow in a
 * kotlinx flow, the operator chosen by kind is applied to it, and each resulting value is emitted
 * into the given Collector. Predicates and actions are explicit-form lambdas called through
 * Builders.call, so they may suspend.
 */
package flowops

import coroutines.Builders
import flows.Collector
import flows.FailingCollector
import flows.Flow
import kotlin.coroutines.Continuation
import kotlinx.coroutines.flow.dropWhile
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.onCompletion
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.flow.takeWhile

/** One flow operator: 24 onCompletion, 25 onStart (action first, then the upstream), 26 dropWhile, 27 takeWhile. */
class FlowTransform(@JvmField val first: Any, @JvmField val second: Any, @JvmField val kind: Int, @JvmField val flag: Boolean) : Flow {

    override fun collect(collector: Collector, cont: Continuation<Any?>) = Builders.start(cont) {
        // Any kind other than 25, 26 or 27 takes onCompletion. Its action gets the collector on
        // normal completion and a FailingCollector on error or cancellation, so an emit from the
        // action rethrows the cause.
        when (kind) {
            25 -> upstream(second).onStart { Builders.call { (first as (Any?, Any?) -> Any?)(collector, it) } }
            27 -> upstream(first).takeWhile { value -> Builders.call { (second as (Any?, Any?) -> Any?)(value, it) } as Boolean }
            26 -> upstream(first).dropWhile { value -> Builders.call { (second as (Any?, Any?) -> Any?)(value, it) } as Boolean }
            else -> upstream(first).onCompletion { cause ->
                @Suppress("UNCHECKED_CAST")
                val action = second as (Any?, Any?, Any?) -> Any?
                Builders.call { action(if (cause == null) collector else FailingCollector(cause), cause, it) }
            }
        }.collect { value -> Builders.call { collector.emit(value, it) } }
    }

    private fun upstream(source: Any) = flow {
        val downstream = this
        Builders.call { (source as Flow).collect({ value, cont -> Builders.start(cont) { downstream.emit(value) } }, it) }
    }
}
