/*
 * Runs each command at once in the calling thread, inside execute.
 */
package executors

import java.util.concurrent.Executor

class DirectExecutor : Executor {
    override fun execute(command: Runnable) = command.run()
}
