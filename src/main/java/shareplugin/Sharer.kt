package shareplugin

import android.app.Activity
import android.content.Intent
import app.share.ShareContinuation
import coroutines.Builders
import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import sharecall.ShareCallback
import sharecall.ShareRequest

/** The share plugin; the host's method channel calls share for "share". */
class Sharer(@JvmField val activity: Activity?, @JvmField val dispatcher: CoroutineDispatcher, @JvmField val scope: CoroutineScope) {
    @JvmField
    val callback = ShareCallback()

    fun share(arguments: Map<*, *>, result: MethodChannel.Result) {
        callback.done.set(false)
        callback.result = result
        Builders.launch(scope, null, ShareContinuation(this, ShareRequest(result, this), arguments, null), 3)
    }

    companion object {
        const val REQUEST_CODE = 22643

        /** Starts the system chooser for the intent from the activity, for a result. */
        fun startShare(sharer: Sharer, intent: Intent) {
            val activity = sharer.activity ?: throw IllegalStateException("Share needs an activity")
            activity.startActivityForResult(Intent.createChooser(intent, null), REQUEST_CODE)
        }
    }
}
