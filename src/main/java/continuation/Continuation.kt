package continuation

import kotlin.coroutines.Continuation
import kotlin.coroutines.ContinuationInterceptor

typealias Resumable = Continuation<Any?>

object Interceptor {
    @JvmField
    val key = ContinuationInterceptor
}
