package errors

object Checks {
    fun fail(message: String): Nothing = throw IllegalStateException(message)
}
