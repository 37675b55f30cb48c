/*
 * Runs one of five suspendable bodies chosen by caseId: forwarding layout updates into a producer
 * until it closes, building and starting a share intent, feeding a channel-backed flow through a
 * producer into a collector, streaming a store's current value and then its later updates, and
 * queuing a store update for the store's write actor. Each constructor fixes caseId and fills arg1
 * and arg2, or arg0 to arg2 for the share body. create copies those into a fresh instance and puts
 * the incoming receiver value in arg0, and invoke runs that fresh instance from its start.
 * invokeSuspend keeps its place across suspensions in label, so every branch sets label before a
 * call that may return COROUTINE_SUSPENDED and checks the resumed value when it re-enters.
 */
package app.share

import android.app.Activity
import android.content.Intent

import basics.Failure
import basics.Outcome

import channelflow.ChannelBackedFlow

import channels.ChannelSupport
import channels.ClosedResult
import channels.FailedResult
import channels.Producer

import coroutinebase.SuspendBlock

import coroutines.Builders
import coroutines.CompletableValue

import datastore.CompletionStep
import datastore.DataState
import datastore.DataStoreCore
import datastore.FinalState
import datastore.FlowStep
import datastore.ReadFailure
import datastore.ReadStep
import datastore.State
import datastore.StateValueFlow
import datastore.Uninitialized
import datastore.UpdateMessage

import executors.DirectExecutor

import flowops.FlowTransform

import flows.Collector
import flows.FailingCollector
import flows.FlowEmitting

import java.util.concurrent.CancellationException

import kotlin.coroutines.Continuation
import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ClosedSendChannelException

import lambdas.SuspendStep

import producers.CollectStep

import sharecall.ShareRequest

import shareplugin.Sharer

import support.Failures

/**
 * Acts both as the continuation of a running body and as a two-argument function that starts a new
 * run; each constructor passes arity 2 and the caller's continuation to SuspendBlock.
 */
class ShareContinuation : SuspendBlock, (Any?, Any?) -> Any? {

    /**
     * Resume point within the current body: 0 on first entry, then the step to continue at; a
     * label the body does not expect raises IllegalStateException.
     */
    @JvmField
    var label = 0

    /**
     * Selects the body; 0 to 3 pick their own branch, and every other value runs the
     * update-message body.
     */
    @JvmField
    val caseId: Int

    /**
     * Holds the receiver given to create (a producer, scope or collector) or, for caseId 1, the
     * sharer. The store bodies also use it to keep values across a suspension and clear it once
     * they are no longer needed.
     */
    @JvmField
    var arg0: Any? = null

    @JvmField
    var arg1: Any? = null

    /**
     * Set by each constructor and never reassigned, so the copies made by create carry it
     * unchanged.
     */
    @JvmField
    val arg2: Any?

    constructor(sharer: Sharer, request: ShareRequest, arguments: Map<*, *>, cont: Continuation<Any?>?) : super(2, cont) {
        caseId = 1
        arg0 = sharer
        arg1 = request
        arg2 = arguments
    }

    /**
     * Used by create for caseId 0 and 2; first lands in arg1 and second in arg2, and arg0 is left
     * for create to fill.
     */
    constructor(first: Any?, second: Any?, cont: Continuation<Any?>?, caseId: Int) : super(2, cont) {
        this.caseId = caseId
        arg1 = first
        arg2 = second
    }

    constructor(store: DataStoreCore, cont: Continuation<Any?>) : super(2, cont) {
        caseId = 3
        arg2 = store
    }

    /**
     * The transform is cast to SuspendBlock here, so a function that is not one fails with
     * ClassCastException.
     */
    constructor(store: DataStoreCore, transform: (Any?, Any?) -> Any?, cont: Continuation<Any?>) : super(2, cont) {
        caseId = 4
        arg1 = store
        arg2 = transform as SuspendBlock
    }

    /**
     * Starts a fresh run: create builds a new instance bound to value and the caller's
     * continuation, and its body runs from label 0 with Unit as the resumed value. Every case
     * takes the same path, so this instance is never itself run from here.
     */
    override operator fun invoke(value: Any?, cont: Any?): Any? {
        return when (caseId) {
            0 -> (create(value, cont as Continuation<Any?>) as ShareContinuation).invokeSuspend(Unit)
            1 -> (create(value, cont as Continuation<Any?>) as ShareContinuation).invokeSuspend(Unit)
            2 -> (create(value, cont as Continuation<Any?>) as ShareContinuation).invokeSuspend(Unit)
            3 -> (create(value, cont as Continuation<Any?>) as ShareContinuation).invokeSuspend(Unit)
            else -> (create(value, cont as Continuation<Any?>) as ShareContinuation).invokeSuspend(Unit)
        }
    }

    /**
     * Copies this instance's arguments into a new one for continuation cont. value becomes arg0 of
     * the copy in every case except caseId 1, whose copy takes the sharer, request and arguments
     * and ignores value.
     */
    override fun create(value: Any?, cont: Continuation<Any?>): Continuation<Any?> {
        return when (caseId) {
            0 -> {
                val k = ShareContinuation(arg1 as LayoutInfoTracker, arg2 as Activity, cont, 0)
                k.arg0 = value
                k
            }
            1 -> ShareContinuation(arg0 as Sharer, arg1 as ShareRequest, arg2 as Map<*, *>, cont)
            2 -> {
                val k = ShareContinuation(arg1 as Collector, arg2 as ChannelBackedFlow, cont, 2)
                k.arg0 = value
                k
            }
            3 -> {
                val k = ShareContinuation(arg2 as DataStoreCore, cont)
                k.arg0 = value
                k
            }
            else -> {
                val k = ShareContinuation(arg1 as DataStoreCore, arg2 as (Any?, Any?) -> Any?, cont)
                k.arg0 = value
                k
            }
        }
    }

    override fun invokeSuspend(value: Any?): Any? {
        return when (caseId) {
            0 -> {
                // Registers a layout listener and keeps the producer open until it is closed
                val tracker = arg1 as LayoutInfoTracker
                val suspended = COROUTINE_SUSPENDED
                when (label) {
                    0 -> {
                        // Rethrows if the resumed value carries a failure.
                        Failures.throwIfFailure(value)
                        val producer = arg0 as Producer
                        val consumer = LayoutInfoConsumer(producer, 0)
                        // Registers a consumer wrapping the producer for the activity held in
                        // arg2.
                        tracker.backend.registerLayoutCallback(arg2 as Activity, DirectExecutor(), consumer)
                        val unregister = UnregisterCallback(0, tracker, consumer)
                        label = 1
                        // Hands unregister to awaitClose together with the producer. label is set
                        // to 1 first, so a resume only checks the result and does not register
                        // again.
                        if (ChannelSupport.awaitClose(producer, unregister, this) === suspended) {
                            return suspended
                        }
                    }
                    1 -> {
                        Failures.throwIfFailure(value)
                    }
                    else -> {
                        error("call to 'resume' before 'invoke' with coroutine")
                    }
                }
                Unit
            }
            1 -> {
                // Builds the share intent on the plugin's dispatcher, then starts the share
                val request = arg1 as ShareRequest
                val resultHandler = request.result
                val callbackHolder = request.callbackHolder
                val sharer = arg0 as Sharer
                val suspended = COROUTINE_SUSPENDED
                val state = label
                // Only labels 0 and 1 are valid. Because this check sits outside the try, its
                // error is not turned into a share failure below.
                if (state != 0 && state != 1) {
                    error("call to 'resume' before 'invoke' with coroutine")
                }
                if (state == 0) {
                    Failures.throwIfFailure(value)
                }
                // Holds Unit on success or a Failure carrying the thrown error; cancellation is
                // rethrown so it is never reported as a share failure.
                val outcome: Any = try {
                    var data = value
                    if (state == 0) {
                        val dispatcher = sharer.dispatcher
                        val block = SuspendStep(sharer, arg2 as Map<*, *>, null, 2)
                        label = 1
                        // withContext runs the intent-building step on the sharer's dispatcher.
                        // When it suspends, the resumed value comes back at label 1 and is checked
                        // in the else branch.
                        data = Builders.withContext(dispatcher, block, this)
                        if (data === suspended) {
                            return suspended
                        }
                    } else {
                        Failures.throwIfFailure(value)
                    }
                    // Reached on both paths with data holding the built Intent.
                    Sharer.startShare(sharer, data as Intent)
                    Unit
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Throwable) {
                    Failure(e)
                }
                // failureOf yields null for the Unit result, which ends the body. Otherwise the
                // pending callback is marked done with no result, and then the error is passed to
                // the request's result handler.
                val shareError = Outcome.failureOf(outcome)
                if (shareError == null) {
                    return Unit
                }
                val callback = callbackHolder.callback
                callback.done.set(true)
                callback.result = null
                resultHandler.error("Share failed", shareError.message, shareError)
                Unit
            }
            2 -> {
                // Runs the channel-backed flow in a producer and emits everything it sends
                val suspended = COROUTINE_SUSPENDED
                when (label) {
                    0 -> {
                        Failures.throwIfFailure(value)
                        val scope = arg0 as CoroutineScope
                        val collector = arg1 as Collector
                        val flow = arg2 as ChannelBackedFlow
                        val flowContext = flow.context
                        val capacity = flow.capacity
                        // A capacity of -3 is passed to the channel as BUFFERED; every other
                        // capacity, such as 0 or 64, is passed unchanged.
                        val produceCapacity = if (capacity == -3) Channel.BUFFERED else capacity
                        val overflow = flow.overflow
                        val collectBlock = CollectStep(flow, null, 1)
                        val channel = ChannelSupport.newChannel(produceCapacity, overflow, 4)
                        val combined = Builders.newContext(scope.coroutineContext, flowContext, true)
                        val defaultDispatcher = Dispatchers.Default
                        // Falls back to the default dispatcher when the context has no interceptor
                        val producerContext = if (combined !== defaultDispatcher && combined.get(ContinuationInterceptor) == null) combined.plus(defaultDispatcher) else combined
                        val producer = Producer(producerContext, channel)
                        // Starts the producer with ATOMIC start, so it begins running collectBlock
                        // even if it is cancelled before its first step; the producer also serves
                        // as the block's receiver.
                        producer.start(CoroutineStart.ATOMIC, producer, collectBlock)
                        // The scope is not needed once the producer is running, so arg0 is cleared
                        // before the possible suspension.
                        arg0 = null
                        label = 1
                        // Forwards what the producer sends to the collector; label 1 lets a resume
                        // only check the result.
                        if (FlowEmitting.emitAll(collector, producer, true, this) === suspended) {
                            return suspended
                        }
                    }
                    1 -> {
                        Failures.throwIfFailure(value)
                    }
                    else -> {
                        error("call to 'resume' before 'invoke' with coroutine")
                    }
                }
                Unit
            }
            3 -> {
                // Emits the stored value first, then follows the store's later updates
                val store = arg2 as DataStoreCore
                val suspended = COROUTINE_SUSPENDED
                val collector: Collector
                val state: State
                when (label) {
                    0, 1 -> {
                        var readResult = value
                        if (label == 0) {
                            Failures.throwIfFailure(value)
                            collector = arg0 as Collector
                            // Keeps the collector in arg0 so it is still there when the read
                            // resumes at label 1.
                            arg0 = collector
                            label = 1
                            // Reads the current state on the context of the store's own scope.
                            readResult = Builders.withContext(store.scope.coroutineContext, ReadStep(store, null, 2), this)
                            if (readResult === suspended) {
                                return suspended
                            }
                        } else {
                            collector = arg0 as Collector
                            Failures.throwIfFailure(value)
                        }
                        // Example: a DataState holding 5 emits 5 to the collector, and label 2
                        // makes a suspended emit resume into the update chain below. A FinalState
                        // ends the body without emitting.
                        state = readResult as State
                        if (state is DataState) {
                            arg0 = collector
                            arg1 = state
                            label = 2
                            if (collector.emit(state.value, this) === suspended) {
                                return suspended
                            }
                        } else {
                            if (state is Uninitialized) {
                                // An Uninitialized state after a completed read is treated as
                                // impossible and raises IllegalStateException.
                                error("This is a bug in DataStore. Please file a bug at: https://issuetracker.google.com/issues/new?component=907884&template=1466542")
                            }
                            if (state is ReadFailure) {
                                throw state.cause
                            }
                            if (state is FinalState) {
                                return Unit
                            }
                        }
                    }
                    2 -> {
                        // Resuming after the first emit restores the state and collector saved in
                        // arg1 and arg0.
                        state = arg1 as DataState
                        collector = arg0 as Collector
                        Failures.throwIfFailure(value)
                    }
                    3 -> {
                        Failures.throwIfFailure(value)
                        return Unit
                    }
                    else -> {
                        error("call to 'resume' before 'invoke' with coroutine")
                    }
                }
                // Builds the update stream from the cache's flow through a chain of FlowTransform
                // stages, each given a step and a numeric kind. The state just emitted goes to
                // stateStep, and the last stage adds CompletionStep for the store.
                val cacheFlow = store.cache.flow
                val readStep = ReadStep(store, null, 0)
                val first = FlowTransform(readStep, cacheFlow, 25, false)
                val flowStep = FlowStep(2, null)
                val second = FlowTransform(first, flowStep, 27, false)
                val stateStep = SuspendStep(state, null, 3)
                val third = FlowTransform(second, stateStep, 26, false)
                val wrapped = StateValueFlow(third, 5)
                val completionStep = CompletionStep(store, null)
                val fourth = FlowTransform(wrapped, completionStep, 24, false)
                // Clears the saved references and sets label 3 before collecting, so a resume
                // after collect only checks the value and returns Unit.
                arg0 = null
                arg1 = null
                label = 3
                // A FailingCollector has its stored error thrown instead of being collected into.
                if (collector is FailingCollector) {
                    throw collector.error
                }
                if (fourth.collect(collector, this) === suspended) {
                    return suspended
                }
                Unit
            }
            else -> {
                // Queues an update message for the write actor and waits for its result
                val store = arg1 as DataStoreCore
                val suspended = COROUTINE_SUSPENDED
                when (label) {
                    0 -> {
                        Failures.throwIfFailure(value)
                        val scope = arg0 as CoroutineScope
                        // ack is completed by the write actor. The message bundles the transform,
                        // ack, the cached state and the caller's context.
                        val ack = CompletableValue(true)
                        ack.initParent(null)
                        val currentState = store.cache.currentState()
                        val message = UpdateMessage(arg2 as (Any?, Any?) -> Any?, ack, currentState, scope.coroutineContext)
                        val actor = store.writeActor
                        val sendResult = actor.queue.trySend(message)
                        // A closed queue rethrows the close cause, or a ClosedSendChannelException
                        // when the queue was closed without one.
                        if (sendResult is ClosedResult) {
                            val cause = sendResult.cause
                            throw cause ?: ClosedSendChannelException("Channel was closed normally")
                        }
                        // A failed send that is not a close reaches the error below, and no
                        // consumer is launched for it.
                        if (sendResult !is FailedResult) {
                            // Starts the consumer when the first pending message arrives
                            if (actor.counter.remaining.getAndIncrement() == 0) {
                                Builders.launch(actor.scope, null, CollectStep(actor, null, 7), 3)
                            }
                            // The awaited value is the body's result, returned directly or through
                            // label 1 after a suspension.
                            label = 1
                            val awaited = ack.await(this)
                            if (awaited === suspended) {
                                return suspended
                            }
                            return awaited
                        }
                        error("Check failed.")
                    }
                    1 -> {
                        Failures.throwIfFailure(value)
                        return value
                    }
                    else -> {
                        error("call to 'resume' before 'invoke' with coroutine")
                    }
                }
                null
            }
        }
    }
}
