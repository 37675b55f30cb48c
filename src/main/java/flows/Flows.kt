package flows

import channels.Producer
import continuation.Resumable
import coroutines.Builders
import kotlinx.coroutines.flow.MutableStateFlow

fun interface Collector {
    fun emit(value: Any?, cont: Resumable): Any?
}

fun interface Flow {
    fun collect(collector: Collector, cont: Resumable): Any?
}

/** Its emissions rethrow error. */
class FailingCollector(@JvmField val error: Throwable) : Collector {
    override fun emit(value: Any?, cont: Resumable) = throw error
}

/** Collecting emits the current value, then each new one. */
class ObservableFlow(initial: Any?) : Flow {
    val state = MutableStateFlow(initial)

    override fun collect(collector: Collector, cont: Resumable) =
        Builders.start(cont) { state.collect { value -> Builders.call { collector.emit(value, it) } } }
}

object FlowEmitting {
    /** Emits each element of the producer's channel; with consume, cancels the producer at the end. */
    fun emitAll(collector: Collector, producer: Producer, consume: Boolean, cont: Resumable) = Builders.start(cont) {
        try {
            for (element in producer.channel.channel) Builders.call { collector.emit(element, it) }
        } finally {
            if (consume) producer.job.cancel()
        }
    }
}
