/*
 * A Flow whose collect runs in a fresh scope through Builders.withContext, with a
 * ShareContinuation built from the collector and this flow; CollectStep case 1 later calls block
 * with the producer it runs in.
 */
package channelflow

import app.share.ShareContinuation
import coroutines.Builders
import flows.Collector
import flows.Flow
import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.channels.BufferOverflow

class ChannelBackedFlow(
    @JvmField val block: (Any?, Any?) -> Any?,
    @JvmField val context: CoroutineContext,
    @JvmField val capacity: Int,
    @JvmField val overflow: BufferOverflow,
) : Flow {
    // An empty context gives a new scope in the caller's, as coroutineScope does.
    override fun collect(collector: Collector, cont: Continuation<Any?>) =
        Builders.withContext(EmptyCoroutineContext, ShareContinuation(collector, this, cont, 2), cont)
}
