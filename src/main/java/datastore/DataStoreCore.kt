/*
 * Keeps one serialized value in a file and publishes its state through the ObservableFlow in
 * cache. readState answers a cached DataState or FinalState and otherwise reads the file and
 * caches the outcome, so a ReadFailure is tried again on the next call. The write actor takes
 * UpdateMessages from the WriteActor queue and raises the version after each changed write. When
 * the scope's Job completes for any reason, the queue closes and the cache moves to FinalState,
 * which FlowStep case 2 treats as the end.
 */
package datastore

import app.share.ShareContinuation
import channels.ChannelSupport
import coroutines.Builders
import coroutines.CompletableValue
import flows.Flow
import flows.ObservableFlow
import java.io.File
import java.io.IOException
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.util.concurrent.atomic.AtomicInteger
import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.Channel

/** One value kept in a file; a missing file reads as defaultValue. */
class DataStoreCore(@JvmField val file: File, @JvmField val defaultValue: Any?, @JvmField val scope: CoroutineScope) {
    @JvmField
    val cache = DataCache()

    @JvmField
    val writeActor = WriteActor(this)

    /**
     * ReadStep case 0 counts collectors in and CompletionStep counts them out.
     */
    @JvmField
    val collectors = AtomicInteger()

    @JvmField
    val data = Flow { collector, cont -> ShareContinuation(this, cont)(collector, cont) }

    init {
        scope.coroutineContext[Job]?.invokeOnCompletion {
            // Closing with the Job's cause makes the actor's next receive throw, which ends its
            // loop.
            writeActor.queue.channel.close(it)
            cache.flow.state.value = FinalState
        }
    }

    fun updateData(transform: (Any?, Any?) -> Any?, cont: Continuation<Any?>) =
        Builders.withContext(EmptyCoroutineContext, ShareContinuation(this, transform, cont), cont)

    /** A cached DataState or FinalState, else the file read into the cache. */
    fun readState(): State {
        val cached = cache.currentState()
        if (cached is DataState || cached is FinalState) return cached
        val state = try {
            // A value read from the file and the default both start at version 0. A file that is
            // not an object stream makes the ObjectInputStream constructor throw
            // StreamCorruptedException, which is an IOException.
            DataState(if (file.exists()) ObjectInputStream(file.inputStream()).use { it.readObject() } else defaultValue, 0)
        } catch (e: IOException) {
            ReadFailure(e)
        }
        cache.flow.state.value = state
        return state
    }

    /**
     * outputStream truncates the file, so each write replaces the whole stored value.
     */
    fun write(value: Any?) = ObjectOutputStream(file.outputStream()).use { it.writeObject(value) }
}

class DataCache {
    @JvmField
    val flow = ObservableFlow(Uninitialized)

    fun currentState() = flow.state.value as State
}

class WriteActor(@JvmField val store: DataStoreCore) {
    @JvmField
    val queue = ChannelSupport.newChannel(Channel.UNLIMITED, BufferOverflow.SUSPEND, 4)

    @JvmField
    val counter = MessageCounter()

    @JvmField
    val scope = store.scope
}

class MessageCounter {
    @JvmField
    val remaining = AtomicInteger()
}

class UpdateMessage(
    @JvmField val transform: (Any?, Any?) -> Any?,
    @JvmField val ack: CompletableValue,
    @JvmField val lastState: State,
    @JvmField val callerContext: CoroutineContext,
)

sealed interface State

data class DataState(@JvmField val value: Any?, @JvmField val version: Int) : State

object Uninitialized : State

class ReadFailure(@JvmField val cause: Throwable) : State

object FinalState : State
