package windowbackend

import android.app.Activity
import java.util.concurrent.Executor
import java.util.function.Consumer

/** The device's window extensions: they report each window layout to the registered consumers. */
interface WindowBackend {
    fun registerLayoutCallback(activity: Activity, executor: Executor, consumer: Consumer<Any?>)

    fun unregisterLayoutCallback(consumer: Consumer<Any?>)
}
