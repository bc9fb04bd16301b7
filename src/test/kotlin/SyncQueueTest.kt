/*
 * Checks the offline Outbox and the Sync pass that sends it through ApiClient. Each PendingOp
 * carries a key, a type and a JSON payload. Outbox.put queues it, and Sync.drainForTest runs one
 * pass in queue order. The reply to each op decides whether it is removed, kept with a try
 * counted, or stops the pass. clearQueue runs before every test: it makes TestServer answer with
 * the task and empties the Outbox. The last test checks outbox.json and what restore reads back
 * from it.
 */
import java.io.File
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull
import planb.UpdateTaskRequest
import planb.planbDir

/** The offline queue's rules, sent through the real ApiClient to a local server. */
class SyncQueueTest {
    private val task = """{"id":"t1","title":"x","day":null,"done":false}"""

    @BeforeTest fun clearQueue() {
        TestServer.reset { TestServer.json(task) }
        // Removes every queued key.
        Outbox.removeKeys(*Outbox.ops.map { it.key }.toTypedArray())
    }

    /**
     * The key holds the task id, so a later update to the same task replaces the earlier one.
     */
    private fun update(id: String, title: String) =
        PendingOp("task.update:$id", "task.update", gson.toJson(TaskUpdateOp(id, UpdateTaskRequest(title = title))))

    @Test fun opsAreSentInOrderAndRemovedOnSuccess() = runBlocking {
        Outbox.put(update("a", "one")); Outbox.put(update("b", "two"))
        Sync.drainForTest()
        // Each op becomes PUT /api/tasks/<id>, in the order put.
        assertEquals(listOf("/api/tasks/a", "/api/tasks/b"), TestServer.requests.map { it.path })
        assertEquals("PUT", TestServer.requests[0].method)
        assertTrue(TestServer.requests[0].body.readUtf8().contains("\"title\":\"one\""))
        assertTrue(Outbox.ops.isEmpty())
        assertEquals(SyncStatus.Synced, Sync.status)
    }

    @Test fun notFoundDropsTheOpAndGoesOn() = runBlocking {
        // A 404 drops the op and the pass goes on to the next one.
        TestServer.reset { if (it.path == "/api/tasks/a") TestServer.json("{}", 404) else TestServer.json(task) }
        Outbox.put(update("a", "gone")); Outbox.put(update("b", "kept"))
        Sync.drainForTest()
        assertEquals(2, TestServer.requests.size)
        assertTrue(Outbox.ops.isEmpty())
    }

    @Test fun paymentRequiredStopsThePassWithTheServersMessage() = runBlocking {
        TestServer.reset { TestServer.json("""{"error":"Trial ended"}""", 402) }
        Outbox.put(update("a", "one")); Outbox.put(update("b", "two"))
        Sync.drainForTest()
        assertEquals(1, TestServer.requests.size)
        // A 402 stops the pass after the first op. The status carries the queue size and the
        // server's text, and no try is counted.
        assertEquals(SyncStatus.NeedsPayment(2, "Trial ended"), Sync.status)
        assertEquals(listOf(0, 0), Outbox.ops.map { it.tries })
    }

    @Test fun serverErrorKeepsTheOpAndCountsATry() = runBlocking {
        TestServer.reset { TestServer.json("{}", 503) }
        Outbox.put(update("a", "one")); Outbox.put(update("b", "two"))
        Sync.drainForTest()
        assertEquals(1, TestServer.requests.size)
        // A 503 also stops the pass. It counts a try on the first op only and leaves the second
        // untouched.
        assertEquals(listOf(1, 0), Outbox.ops.map { it.tries })
        assertEquals(SyncStatus.Pending(2), Sync.status)
    }

    @Test fun repeatedClientErrorIsDroppedAfterItsTries() = runBlocking {
        TestServer.reset { TestServer.json("{}", 400) }
        Outbox.put(update("a", "bad"))
        // A 400 counts a try on each pass.
        Sync.drainForTest(); Sync.drainForTest()
        assertEquals(listOf(2), Outbox.ops.map { it.tries })
        // The third pass drops the op, which makes three requests in all.
        Sync.drainForTest()
        assertTrue(Outbox.ops.isEmpty())
        assertEquals(3, TestServer.requests.size)
    }

    @Test fun newerOpWithTheSameKeyReplacesTheOlder() = runBlocking {
        Outbox.put(update("a", "old")); Outbox.put(update("b", "other")); Outbox.put(update("a", "new"))
        // The replacing op moves to the end of the queue, behind b.
        assertEquals(listOf("task.update:b", "task.update:a"), Outbox.ops.map { it.key })
        Sync.drainForTest()
        val bodies = TestServer.requests.map { it.path to it.body.readUtf8() }
        assertEquals(listOf("/api/tasks/b", "/api/tasks/a"), bodies.map { it.first })
        assertTrue(bodies[1].second.contains("\"title\":\"new\""))
    }

    @Test fun theQueueFileEndsAtTheNewestQueue() = runBlocking {
        // 200 rounds of put then done, so the queue is empty each time before the last put.
        repeat(200) { Outbox.put(update("a$it", "x")); Outbox.done(Outbox.ops.last()) }
        Outbox.put(update("last", "x"))
        val file = File(planbDir, "outbox.json")
        // The file is written in the background. The loop waits up to 3 s for it to match the
        // queue and does not fail on timeout; the check after restore does.
        withTimeoutOrNull(3000) { while (file.readText() != gson.toJson(Outbox.ops)) delay(20) }
        Outbox.restore() // as at the next start
        assertEquals(listOf("task.update:last"), Outbox.ops.map { it.key })
    }
}
