package basics

/** A thrown error carried as a value. */
class Failure(@JvmField val exception: Throwable)

object Outcome {
    fun failureOf(value: Any?): Throwable? = (value as? Failure)?.exception
}
