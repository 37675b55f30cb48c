/*
 * Tests the layout flow and the share plugin under Robolectric; result records each answer in
 * calls, success by name and an error by its code. The layout test collects in a child job, moves
 * the backend from flat to folded, then checks that cancelling unregisters the consumer. The share
 * tests run on Unconfined, so share's launched work finishes before share returns.
 */
package app.share

import android.app.Activity
import android.content.Intent
import coroutines.Builders
import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import shareplugin.Sharer
import windowbackend.DeviceWindowBackend

@RunWith(RobolectricTestRunner::class)
class ShareContinuationTest {
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val calls = mutableListOf<String>()
    private val result = object : MethodChannel.Result {
        override fun success(result: Any?) {
            calls += "success"
        }

        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
            calls += errorCode
        }
    }

    @Test
    fun layoutFlowEmitsEachLayoutAndUnregistersWhenCollectionStops() = runBlocking {
        val backend = DeviceWindowBackend("flat")
        val seen = Channel<Any?>(Channel.UNLIMITED)
        val collecting = launch {
            Builders.call { LayoutInfoTracker(backend).windowLayoutInfo(activity).collect({ layout, _ -> seen.trySend(layout) }, it) }
        }
        assertEquals("flat", seen.receive())
        backend.changeLayout("folded")
        assertEquals("folded", seen.receive())
        // cancelAndJoin waits until the collecting job has finished; by then the consumers map
        // must be empty.
        collecting.cancelAndJoin()
        assertTrue(backend.consumers.isEmpty())
    }

    @Test
    fun shareStartsChooserAndAnswersSuccessOnceWhenShareReturns() {
        val sharer = Sharer(activity, Dispatchers.Unconfined, CoroutineScope(Dispatchers.Unconfined))
        sharer.share(mapOf("text" to "hello", "subject" to "greeting"), result)
        val started = shadowOf(activity).nextStartedActivityForResult
        val shared = started.intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("hello", shared.getStringExtra(Intent.EXTRA_TEXT))
        assertEquals("greeting", shared.getStringExtra(Intent.EXTRA_SUBJECT))
        // The first matching result answers true and records success; the repeat finds done
        // already set and adds nothing to calls.
        assertTrue(sharer.callback.onActivityResult(started.requestCode))
        sharer.callback.onActivityResult(started.requestCode)
        assertEquals(listOf("success"), calls)
    }

    @Test
    fun shareWithoutActivityAnswersErrorAndNeverSuccess() {
        // startShare throws IllegalStateException when the activity is null, and this test expects
        // the error code Share failed with no success after it.
        val sharer = Sharer(null, Dispatchers.Unconfined, CoroutineScope(Dispatchers.Unconfined))
        sharer.share(mapOf("text" to "hello"), result)
        sharer.callback.onActivityResult(Sharer.REQUEST_CODE)
        assertEquals(listOf("Share failed"), calls)
    }
}
