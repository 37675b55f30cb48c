// Stand-in for the device's window extensions, a host: it reports its current layout to each
// consumer on registration, and a new layout to all registered consumers when it is changed.
package windowbackend

import android.app.Activity
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executor
import java.util.function.Consumer

class DeviceWindowBackend(@Volatile var layout: Any?) : WindowBackend {
    val consumers = ConcurrentHashMap<Consumer<Any?>, Executor>()

    override fun registerLayoutCallback(activity: Activity, executor: Executor, consumer: Consumer<Any?>) {
        consumers[consumer] = executor
        executor.execute { consumer.accept(layout) }
    }

    override fun unregisterLayoutCallback(consumer: Consumer<Any?>) {
        consumers.remove(consumer)
    }

    fun changeLayout(layout: Any?) {
        this.layout = layout
        consumers.forEach { (consumer, executor) -> executor.execute { consumer.accept(layout) } }
    }
}
