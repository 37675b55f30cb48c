package sharecall

import io.flutter.plugin.common.MethodChannel
import java.util.concurrent.atomic.AtomicBoolean
import shareplugin.Sharer

class ShareRequest(@JvmField val result: MethodChannel.Result, @JvmField val callbackHolder: Sharer)

class ShareCallback {
    @JvmField
    val done = AtomicBoolean(true)

    @JvmField
    var result: MethodChannel.Result? = null

    /** The host reports an activity result: the share activity's answers the pending result once. */
    fun onActivityResult(requestCode: Int): Boolean {
        if (requestCode != Sharer.REQUEST_CODE) return false
        if (done.compareAndSet(false, true)) result?.success(null)
        return true
    }
}
