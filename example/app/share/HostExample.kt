/*
 * Runs three host scenarios in turn under Robolectric and prints what each answers: a share call
 * through Sharer, a layout flow from LayoutInfoTracker over a DeviceWindowBackend, and reads and
 * updates on a DataStoreCore. Calls into the explicit-form API go through Builders.call, which
 * hands in the current continuation as it. Collectors push each value into an unlimited channel
 * with trySend, and each receive here waits for the next value.
 */
package app.share

import android.app.Activity
import android.content.Intent
import coroutinebase.SuspendBlock
import coroutines.Builders
import datastore.DataStoreCore
import io.flutter.plugin.common.MethodChannel
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import shareplugin.Sharer
import windowbackend.DeviceWindowBackend

/** Plays the host's part: the Flutter engine's share call, and an app's layout and data store calls. */
@RunWith(RobolectricTestRunner::class)
class HostExample {
    @Test
    fun run() = runBlocking {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

        // Unconfined runs the launched share work in this thread at once, so the chooser has been
        // started by the time share returns.
        val sharer = Sharer(activity, Dispatchers.Unconfined, CoroutineScope(Dispatchers.Unconfined))
        sharer.share(mapOf("text" to "Hello from the host", "subject" to "Greeting"), object : MethodChannel.Result {
            override fun success(result: Any?) = println("share answered success($result)")

            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) = println("share answered error($errorCode, $errorMessage)")
        })
        val started = shadowOf(activity).nextStartedActivityForResult
        // createChooser wraps the share intent in EXTRA_INTENT, so the text and subject are read
        // from that inner intent.
        val shared = started.intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        println("share started ${started.intent.action} for text '${shared.getStringExtra(Intent.EXTRA_TEXT)}', subject '${shared.getStringExtra(Intent.EXTRA_SUBJECT)}'")
        // A matching request code makes the callback answer success on the pending result, once.
        sharer.callback.onActivityResult(started.requestCode)

        val device = DeviceWindowBackend("flat")
        val layouts = Channel<Any?>(Channel.UNLIMITED)
        val collecting = launch {
            Builders.call { LayoutInfoTracker(device).windowLayoutInfo(activity).collect({ layout, _ -> layouts.trySend(layout) }, it) }
        }
        // The backend reports its current layout when the consumer registers, so the first value
        // is flat.
        println("layout: ${layouts.receive()}")
        device.changeLayout("half-opened")
        println("layout: ${layouts.receive()}")
        collecting.cancel()

        // The temp file is deleted at once, so the store starts with no file and reads the default
        // 0.
        val store = DataStoreCore(File.createTempFile("host", ".value").apply { delete() }, 0, CoroutineScope(Job()))
        val seen = Channel<Any?>(Channel.UNLIMITED)
        val reading = launch { Builders.call { store.data.collect({ value, _ -> seen.trySend(value) }, it) } }
        println("reader saw ${seen.receive()}")
        // Each update answers the new value and the reader then sees it: 0 becomes 1, then 3.
        for (amount in listOf(1, 2)) {
            // The app's transform: adds amount to the stored value.
            val add = object : SuspendBlock(2, null), (Any?, Any?) -> Any? {
                override fun invoke(value: Any?, cont: Any?) = value as Int + amount

                override fun invokeSuspend(value: Any?) = value
            }
            println("updateData(+$amount) answered ${Builders.call { store.updateData(add, it) }}")
            println("reader saw ${seen.receive()}")
        }
        reading.cancel()
    }
}
