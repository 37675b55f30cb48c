package flows

import channels.Producer
import coroutines.Builders
import kotlin.coroutines.Continuation
import kotlinx.coroutines.flow.MutableStateFlow

fun interface Collector {
    fun emit(value: Any?, cont: Continuation<Any?>): Any?
}

fun interface Flow {
    fun collect(collector: Collector, cont: Continuation<Any?>): Any?
}

/** Its emissions rethrow error. */
class FailingCollector(@JvmField val error: Throwable) : Collector {
    override fun emit(value: Any?, cont: Continuation<Any?>) = throw error
}

/** Collecting emits the current value, then each new one. */
class ObservableFlow(initial: Any?) : Flow {
    val state = MutableStateFlow(initial)

    override fun collect(collector: Collector, cont: Continuation<Any?>) =
        Builders.start(cont) { state.collect { value -> Builders.call { collector.emit(value, it) } } }
}

object FlowEmitting {
    /** Emits each element of the producer's channel; with consume, cancels the producer at the end. */
    fun emitAll(collector: Collector, producer: Producer, consume: Boolean, cont: Continuation<Any?>) = Builders.start(cont) {
        try {
            for (element in producer.channel.channel) Builders.call { collector.emit(element, it) }
        } finally {
            if (consume) producer.job.cancel()
        }
    }
}
