/*
 * Turns a resume value that carries a Failure back into its thrown exception; other values pass
 * through.
 */
package support

import basics.Failure

object Failures {
    fun throwIfFailure(value: Any?) {
        if (value is Failure) throw value.exception
    }
}
