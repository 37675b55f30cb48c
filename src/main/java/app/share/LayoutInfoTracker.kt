/*
 * Turns a WindowBackend's layout callbacks into a flow: windowLayoutInfo builds a
 * ChannelBackedFlow with a buffered channel, LayoutInfoConsumer pushes each reported layout into a
 * producer's channel, and UnregisterCallback removes that consumer from the tracker's backend.
 */
package app.share

import android.app.Activity
import channelflow.ChannelBackedFlow
import channels.Producer
import java.util.function.Consumer
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.Channel
import windowbackend.WindowBackend

class LayoutInfoTracker(@JvmField val backend: WindowBackend) {
    fun windowLayoutInfo(activity: Activity) =
        ChannelBackedFlow(ShareContinuation(this, activity, null, 0), EmptyCoroutineContext, Channel.BUFFERED, BufferOverflow.SUSPEND)
}

/** Sends each layout it accepts into the producer. */
class LayoutInfoConsumer(@JvmField val producer: Producer, @JvmField val caseId: Int) : Consumer<Any?> {
    override fun accept(layout: Any?) {
        // trySend does not suspend, so accept can run on the backend's executor outside any
        // coroutine.
        producer.channel.trySend(layout)
    }
}

class UnregisterCallback(
    @JvmField val caseId: Int,
    @JvmField val tracker: LayoutInfoTracker,
    @JvmField val consumer: LayoutInfoConsumer,
) : () -> Unit {
    override fun invoke() = tracker.backend.unregisterLayoutCallback(consumer)
}
