/*
 * Two steps share one frame: case 1 calls a ChannelBackedFlow's block with the producer held in
 * arg0, and case 7 runs the data store's write loop over the WriteActor in arg1. The loop takes
 * one UpdateMessage at a time and runs its transform in the caller's context on the current
 * DataState. It writes and publishes a new version only when the value changed, then completes the
 * ack with the new value or the error.
 */
package producers

import channelflow.ChannelBackedFlow
import coroutinebase.SuspendBlock
import coroutines.Builders
import datastore.DataState
import datastore.ReadFailure
import datastore.UpdateMessage
import datastore.WriteActor
import kotlin.coroutines.Continuation
import kotlinx.coroutines.withContext
import support.Failures

/** Case 1 runs a channel-backed flow's block in its producer; case 7 is the data store's write actor. */
class CollectStep(@JvmField val arg1: Any?, cont: Continuation<Any?>?, @JvmField val caseId: Int) : SuspendBlock(2, cont), (Any?, Any?) -> Any? {

    @JvmField
    var label = 0

    @JvmField
    var arg0: Any? = null

    override fun invoke(value: Any?, cont: Any?): Any? {
        val step = CollectStep(arg1, cont as Continuation<Any?>, caseId)
        step.arg0 = value
        return step.invokeSuspend(Unit)
    }

    override fun invokeSuspend(value: Any?): Any? {
        Failures.throwIfFailure(value)
        // Label 1 is the resume with the result of the one call below.
        if (label++ > 0) return value
        // This step is the block's continuation, so a suspended block resumes here with label 1
        // and its result passes on to the completion.
        if (caseId == 1) return (arg1 as ChannelBackedFlow).block(arg0, this)
        val actor = arg1 as WriteActor
        return Builders.start(this) {
            do {
                val message = actor.queue.channel.receive() as UpdateMessage
                try {
                    val state = actor.store.readState()
                    // A failed read fails only this message's ack; the loop goes on, and the next
                    // message reads the file again.
                    if (state is ReadFailure) throw state.cause
                    state as DataState
                    val newValue = withContext(message.callerContext) { Builders.call { message.transform(state.value, it) } }
                    // The values are compared with equals, so a transform that answers the current
                    // value skips the write and keeps the version.
                    if (newValue != state.value) {
                        actor.store.write(newValue)
                        actor.store.cache.flow.state.value = DataState(newValue, state.version + 1)
                    }
                    message.ack.deferred.complete(newValue)
                } catch (e: Throwable) {
                    message.ack.deferred.completeExceptionally(e)
                }
            } while (actor.counter.remaining.decrementAndGet() != 0)
        }
    }
}
