/*
 * Tests DataStoreCore through its explicit-continuation API. Each test gets its own parent Job,
 * and every store in a test uses the same file in the temporary folder, so a second store reads
 * what the first one wrote. A reader launches a collect of data that pushes each value into an
 * unlimited channel, and the tests wait on its receive.
 */
package app.share

import coroutinebase.SuspendBlock
import coroutines.Builders
import datastore.DataStoreCore
import java.io.IOException
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DataStoreCoreTest {
    @get:Rule
    val folder = TemporaryFolder()

    /**
     * Completing this Job closes each store's write queue and moves its cache to FinalState.
     */
    private val scope = Job()
    private val seen = Channel<Any?>(Channel.UNLIMITED)

    /** The caller's transform: adds amount to the current value. */
    class Add(private val amount: Int) : SuspendBlock(2, null), (Any?, Any?) -> Any? {
        override fun invoke(value: Any?, cont: Any?) = value as Int + amount

        override fun invokeSuspend(value: Any?) = value
    }

    private fun store() = DataStoreCore(folder.root.resolve("value"), 0, CoroutineScope(scope))

    /**
     * A nested runBlocking blocks the test thread until updateData answers.
     */
    private fun update(store: DataStoreCore, amount: Int) = runBlocking { Builders.call { store.updateData(Add(amount), it) } }

    private fun CoroutineScope.read(store: DataStoreCore) =
        launch { Builders.call { store.data.collect({ value, _ -> seen.trySend(value) }, it) } }

    @Test(timeout = 20_000)
    fun updatesAnswerNewValuesThatReadersAndNewStoresSee() = runBlocking {
        val store = store()
        val reader = read(store)
        assertEquals(0, seen.receive())
        assertEquals(1, update(store, 1))
        assertEquals(1, seen.receive())
        assertEquals(3, update(store, 2))
        assertEquals(3, seen.receive())
        reader.cancel()
        // The new store reads the file the first store wrote, at version 0, so its reader sees 3.
        read(store())
        assertEquals(3, seen.receive())
        scope.cancel() // ends the second reader
    }

    @Test(timeout = 20_000)
    fun unreadableFileFailsReadsAndUpdates() {
        // Text has no object stream header, so reading it throws StreamCorruptedException, which
        // is an IOException.
        folder.root.resolve("value").writeText("not a stored value")
        val store = store()
        assertThrows(IOException::class.java) { runBlocking { read(store) } }
        assertThrows(IOException::class.java) { update(store, 1) }
    }

    @Test(timeout = 20_000)
    fun cancelledScopeEndsReadersAndFailsUpdates() = runBlocking {
        val store = store()
        val reader = read(store)
        assertEquals(0, seen.receive())
        scope.cancelAndJoin()
        reader.join()
        assertThrows(CancellationException::class.java) { update(store, 1) }
        // JUnit 4 test methods must return void, so the body ends with Unit instead of the
        // exception that assertThrows answers.
        Unit
    }
}
