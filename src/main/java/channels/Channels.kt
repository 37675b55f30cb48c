package channels

import coroutines.Builders
import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.resume
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine

class BufferChannel(@JvmField val channel: Channel<Any?>) {
    /** Answers Unit, ClosedResult or FailedResult. */
    fun trySend(element: Any?): Any {
        val result = channel.trySend(element)
        return if (result.isSuccess) Unit else if (result.isClosed) ClosedResult(result.exceptionOrNull()) else FailedResult
    }
}

class ClosedResult(@JvmField val cause: Throwable?)

object FailedResult

/** A coroutine that sends into the channel, which closes, with the error if any, when it ends. */
class Producer(@JvmField val context: CoroutineContext, @JvmField val channel: BufferChannel) {
    lateinit var job: Job

    fun start(mode: CoroutineStart, receiver: Any?, block: (Any?, Any?) -> Any?) {
        job = CoroutineScope(context).launch(start = mode) { Builders.call { block(receiver, it) } }
        job.invokeOnCompletion { channel.channel.close(it) }
    }
}

object ChannelSupport {
    fun newChannel(capacity: Int, overflow: BufferOverflow, mask: Int) = BufferChannel(Channel(capacity, overflow))

    /** Suspends until the channel closes or the producer is cancelled, then runs block. */
    fun awaitClose(producer: Producer, block: () -> Unit, cont: Continuation<Any?>) = Builders.start(cont) {
        try {
            suspendCancellableCoroutine { waiter -> producer.channel.channel.invokeOnClose { waiter.resume(Unit) } }
        } finally {
            block()
        }
    }
}
