/*
 * Runs the planner's handlers against TestServer and checks the requests sent and what
 * PlannerStore holds afterwards. setUp brings every shared singleton to the same start: a server
 * answering each request with a generic task, a saved token pair, and an empty outbox, drag,
 * editor id and task list. tearDown clears the drag, drains Sync and removes the tokens. Queued
 * writes reach the server only when Sync.drainForTest runs, so tests drain after each step before
 * reading TestServer.requests. Work that runs in the background, such as file uploads and the
 * delivery animation, is awaited with waitUntil.
 */
import androidx.compose.runtime.MonotonicFrameClock
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.window.Notification
import androidx.compose.ui.window.TrayState
import java.awt.datatransfer.DataFlavor
import java.awt.datatransfer.Transferable
import java.awt.image.BufferedImage
import java.io.File
import java.io.RandomAccessFile
import java.time.LocalDate
import java.time.LocalTime
import java.util.UUID
import javax.imageio.ImageIO
import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import planb.TaskDto
import planb.TokenStore
import planb.UserTagDto
import planb.str

/** The planner's jobs through the handlers the view calls, against the local server. */
class PlannerTest {
    /**
     * A minimal task body that any endpoint can return without the client failing to parse it.
     */
    private val any = """{"id":"x","title":"x","day":null,"done":false}"""

    @BeforeTest fun setUp() {
        TestServer.reset { TestServer.json(any) }
        TokenStore.save("tok", "ref")
        Outbox.removeKeys(*Outbox.ops.map { it.key }.toTypedArray())
        TaskDrag.clear()
        PlannerScreenBody.editingId.value = null
        PlannerStore.setTasks(emptyList())
    }

    /**
     * Draining here sends any ops a test left queued to this test's server rather than the next
     * test's.
     */
    @AfterTest fun tearDown() = runBlocking<Unit> { TaskDrag.clear(); Sync.drainForTest(); TokenStore.clear() }

    /**
     * One "METHOD path" string per request, in arrival order.
     */
    private fun sent() = TestServer.requests.map { "${it.method} ${it.path}" }

    /**
     * Polls every 20 ms and throws a timeout if the condition does not hold within 5 seconds.
     */
    private suspend fun waitUntil(what: () -> Boolean) = withTimeout(5_000) { while (!what()) delay(20) }

    /**
     * The day card first asks /api/tasks/parse with the raw text and the user's tags. If that
     * works, it PUTs the parsed task with the chosen day; if the parse fails, it POSTs a plain
     * task titled with the raw text. The reload callback runs in both cases.
     */
    @Test fun dayCardAddPlansTheParsedTaskOrFallsBackToAPlainOne() = runBlocking<Unit> {
        TestServer.reset { TestServer.json("""{"id":"p1","title":"Milk","day":null,"done":false}""") }
        var reloads = 0
        saveDayCardTask({ reloads++ }, "Milk #home", listOf(UserTagDto("home", "#00AA00")), 20000)
        assertEquals(listOf("POST /api/tasks/parse", "PUT /api/tasks/p1"), sent())
        val parse = TestServer.requests[0].body.readUtf8()
        assertTrue(parse.contains("\"raw\":\"Milk #home\"") && parse.contains("\"user_tags\":[{\"name\":\"home\",\"color\":\"#00AA00\"}]"), parse)
        // The day is sent only in the follow-up PUT, not in the parse request.
        assertTrue(TestServer.requests[1].body.readUtf8().contains("\"day\":20000"))

        // Only the parse fails, so the fallback create can still succeed.
        TestServer.reset { if (it.path == "/api/tasks/parse") TestServer.json("{}", 500) else TestServer.json(any) }
        saveDayCardTask({ reloads++ }, "Call mum", emptyList(), 20001)
        assertEquals(listOf("POST /api/tasks/parse", "POST /api/tasks"), sent())
        val create = TestServer.requests[1].body.readUtf8()
        assertTrue(create.contains("\"title\":\"Call mum\"") && create.contains("\"day\":20001"), create)
        assertEquals(2, reloads)
    }

    /**
     * Each Sync edit on a task turns into a PUT with its own fields. Edits queued while offline
     * are merged into one PUT, and a series delete adds scope=series.
     */
    @Test fun queuedEditsReachTheServerWithTheirFields() = runBlocking<Unit> {
        TestServer.reset { TestServer.json(any) }
        PlannerStore.setTasks(listOf(TaskDto("q1", "Task", day = 20000, done = false, recurringId = "r1")))
        Sync.toggleDone(PlannerStore.tasks[0]); Sync.drainForTest()
        // Moving to no day sends clear_day and leaves out the day key altogether.
        Sync.moveToDay(PlannerStore.tasks[0], null); Sync.drainForTest()
        // Two edits of one task queued while offline both reach the server, in one update.
        val online = Sync.transport
        // With the transport throwing IOException, both edits stay queued and are merged before
        // the next drain.
        Sync.transport = { throw java.io.IOException("offline") }
        Sync.setTitle(PlannerStore.tasks[0], "Renamed"); Sync.setArchived(PlannerStore.tasks[0], true)
        Sync.transport = online
        Sync.drainForTest()
        Sync.deleteTask(PlannerStore.tasks[0], series = true); Sync.drainForTest()
        // Four requests for five edits, because the rename and the archive went out together.
        assertEquals(listOf("PUT /api/tasks/q1", "PUT /api/tasks/q1", "PUT /api/tasks/q1", "DELETE /api/tasks/q1?scope=series"), sent())
        val bodies = TestServer.requests.map { it.body.readUtf8() }
        assertTrue(bodies[0].contains("\"done\":true"), bodies[0])
        assertTrue(bodies[1].contains("\"clear_day\":true") && !bodies[1].contains("\"day\":"), bodies[1])
        assertTrue(bodies[2].contains("\"title\":\"Renamed\"") && bodies[2].contains("\"archived\":true"), bodies[2])
        // The delete removes the task from the store, and nothing is left queued.
        assertTrue(PlannerStore.tasks.isEmpty() && Outbox.ops.isEmpty())
    }

    /**
     * Drops a dragged task on day columns, the inbox and a tag chip given by fixed rectangles,
     * then checks the PUTs and the chip animation that TaskDelivery gets.
     */
    @Test fun dropMovesToADayOrTheInboxAndADoneTaskOnAChipRidesTheWagon() = runBlocking<Unit> {
        TestServer.reset { TestServer.json(any) }
        // Index 0 is day 20000 and index 1 is day 20001.
        val week = (0L..6L).map { LocalDate.ofEpochDay(20000L + it) }
        // Column 0 covers x 0 to 100 and column 1 covers x 100 to 200, both at y 0 to 100.
        val days = mutableStateMapOf(0 to Rect(0f, 0f, 100f, 100f), 1 to Rect(100f, 0f, 200f, 100f))
        val inbox = arrayOf(Rect(0f, 200f, 100f, 300f))
        val tags = mutableStateOf(listOf(UserTagDto("Work", "#FF0000")))
        val delivery = TaskDelivery(1f)
        // chipRects is global; it is cleared before use and again at the end of the test.
        TagDrop.chipRects.clear(); TagDrop.chipRects["Work"] = Rect(300f, 0f, 400f, 50f)
        PlannerStore.setTasks(listOf(TaskDto("d1", "Open", day = 20000, done = false), TaskDto("d2", "Done", tag = "Home", day = 20000, done = true)))
        suspend fun drop(id: String, x: Float, y: Float) {
            // The drag is started at (x − 5, y − 5) with a grab offset of (5, 5), and the drop
            // action returned below is invoked at once.
            TaskDrag.start(PlannerStore.tasks.first { it.id == id }, Offset(5f, 5f), x - 5f, y - 5f, 80f)
            dropTaskAction(inbox, days, PlannerStore.tasks, delivery, tags, week)()
            Sync.drainForTest()
            assertNull(TaskDrag.task)
        }
        // (150, 50) lies in column 1, so the task moves to day 20001.
        drop("d1", 150f, 50f)
        // (50, 250) lies in the inbox rectangle, so the task's day is cleared.
        drop("d1", 50f, 250f)
        drop("d1", 350f, 20f) // an open task on a chip stays where it is
        // A done task dropped on the Work chip is retagged from Home to Work and archived.
        drop("d2", 350f, 20f)
        assertEquals(listOf("PUT /api/tasks/d1", "PUT /api/tasks/d1"), sent().take(2))
        val bodies = TestServer.requests.map { it.body.readUtf8() }
        assertTrue(bodies[0].contains("\"day\":20001") && bodies[1].contains("\"clear_day\":true"))
        // Every request after the first two is for d2; there may be more than one.
        val chip = TestServer.requests.drop(2).onEach { assertEquals("PUT /api/tasks/d2", "${it.method} ${it.path}") }
        val chipBodies = bodies.drop(2).joinToString()
        assertTrue(chip.isNotEmpty() && chipBodies.contains("\"tag\":\"Work\"") && chipBodies.contains("\"archived\":true"), chipBodies)
        // A frame clock that ticks every 16 ms, so code waiting on withFrameNanos can run outside
        // any window.
        val frames = object : MonotonicFrameClock {
            override suspend fun <R> withFrameNanos(onFrame: (Long) -> R): R { delay(16); return onFrame(System.nanoTime()) }
        }
        val serving = launch(frames) { val turn = AbortAndWaitIdle(InboxParade()); delivery.serve { turn() } }
        waitUntil { delivery.current != null }
        assertEquals("Done" to "Work", delivery.current!!.taskTitle to delivery.current!!.listName)
        // (345, 15) is the drop point (350, 20) minus 5 on each axis, the position handed to
        // TaskDrag.start.
        assertEquals(Offset(345f, 15f), delivery.current!!.startAt)
        serving.cancel()
        TagDrop.chipRects.clear()
    }

    /**
     * Offers a single file only as a file list, the flavor FileToTask takes.
     */
    private fun files(f: File) = object : Transferable {
        override fun getTransferDataFlavors() = arrayOf(DataFlavor.javaFileListFlavor)
        override fun isDataFlavorSupported(flavor: DataFlavor) = flavor == DataFlavor.javaFileListFlavor
        override fun getTransferData(flavor: DataFlavor): Any = listOf(f)
    }

    @Test fun droppedFileBecomesATaskImageAsJpegOversizedRefused() = runBlocking<Unit> {
        TestServer.reset { TestServer.json("""{"id":"f1","title":"pic","day":null,"done":false}""") }
        val big = File.createTempFile("big", ".pdf").apply { deleteOnExit() }
        // setLength makes the file 25 MiB plus one byte without writing any data.
        RandomAccessFile(big, "rw").use { it.setLength(25L * 1024 * 1024 + 1) }
        assertTrue(FileToTask.take(files(big)))
        // The oversized file is refused with a note before any request is made.
        waitUntil { FileToTask.note == str("fail_bolshoy") }
        assertTrue(TestServer.requests.isEmpty())

        val png = File.createTempFile("pic", ".png").apply { deleteOnExit() }
        // An empty 40 × 30 ARGB PNG, just enough for the upload path to accept it.
        ImageIO.write(BufferedImage(40, 30, BufferedImage.TYPE_INT_ARGB), "png", png)
        assertTrue(FileToTask.take(files(png)))
        waitUntil { PlannerStore.tasks.any { it.id == "f1" } }
        assertEquals(listOf("POST /api/tasks/from-file"), sent())
        val body = TestServer.requests[0].body.readUtf8()
        // The PNG is uploaded as a JPEG: same base name, ".jpg" extension and image/jpeg content
        // type.
        assertTrue(body.contains("filename=\"${png.nameWithoutExtension}.jpg\"") && body.contains("Content-Type: image/jpeg"))
        // busy is back to 0 once the upload has finished.
        assertEquals(0, FileToTask.busy)
        big.delete(); png.delete()
    }

    /**
     * Starts a one-minute timer and checks that time spent paused does not count down.
     */
    @Test fun focusTimerPauseKeepsTheTimeLeft() {
        FocusTimer.start("t1", "Focus", 1)
        assertEquals("01:00", FocusTimer.mmss())
        FocusTimer.pauseToggle()
        Thread.sleep(1_200)
        FocusTimer.tick()
        // The 1.2 s spent paused leave the 60 seconds untouched.
        assertEquals(60, FocusTimer.remainingSec)
        FocusTimer.pauseToggle()
        Thread.sleep(10)
        FocusTimer.tick()
        // Only about 10 ms of running time follow the resume, yet this tick brings the timer to
        // 59.
        assertEquals(59, FocusTimer.remainingSec)
        FocusTimer.stop()
        assertTrue(!FocusTimer.active)
    }

    /**
     * Gives DesktopPopups tasks due now, due soon with a matching lead time, 16 minutes late, and
     * already done, ticks twice, and checks that only the first two pop up, once each.
     */
    @Test fun taskReminderFiresOnceWithinFifteenMinutesNotLater() = runBlocking<Unit> {
        val tray = TrayState()
        val got = mutableListOf<Notification>()
        val collecting = launch(Dispatchers.Unconfined) { tray.notificationFlow.collect { got += it } }
        DesktopPopups.tray = tray
        // The current time as minutes since midnight, the same unit as the tasks' min field.
        val now = LocalTime.now().let { it.hour * 60 + it.minute }
        // A fresh id each run, so tasks fired in earlier runs are not matched.
        val id = UUID.randomUUID().toString()
        val atNow = if (now == 30) 29 else now
        // Ten minutes ahead with remindBefore set to that gap, so its reminder falls due now.
        val early = (now + 10).let { if (it == 30) 31 else it }
        val tasks = listOf(
            TaskDto("$id-1", "On time", day = todayJd, done = false, min = atNow),
            TaskDto("$id-2", "Early", day = todayJd, done = false, min = early, remindBefore = early - now),
            TaskDto("$id-3", "Late", day = todayJd, done = false, min = now - 16),
            TaskDto("$id-4", "Done", day = todayJd, done = true, min = atNow),
        )
        DesktopPopups.tickTasks(tasks, todayJd)
        // The second tick must not repeat the two reminders already shown.
        DesktopPopups.tickTasks(tasks, todayJd)
        assertEquals(listOf("On time", "Early"), got.map { it.title })
        // The early task's message is the localized lead-time text filled in with the 10-minute
        // gap.
        assertEquals(str("rem_zadacha_cherez").format(early - now), got[1].message)
        collecting.cancel()
        DesktopPopups.tray = null
    }

    /**
     * plannerSync compares the server's version with lastVersion. A first version is only stored,
     * a changed one reloads the tasks, and nothing is requested at all while a drag is under way.
     */
    @Test fun plannerSyncReloadsOnANewVersionButNotDuringADrag() = runBlocking<Unit> {
        val b = PlannerScreenBody
        TestServer.reset {
            when (it.path!!.substringBefore('?')) {
                "/api/sync/version" -> TestServer.json("""{"version":"2"}""")
                "/api/tasks" -> TestServer.json("""[{"id":"s1","title":"From server","day":null,"done":false}]""")
                else -> TestServer.json("[]")
            }
        }
        // Wraps plannerSync with the shared state from PlannerScreenBody and no habits.
        suspend fun sync() = plannerSync(emptyList(), this, b.editingId, b.pendingHabit, b.lastVersion, b.habitSubs, b.userTags, b.recurringTasks)
        b.lastVersion.value = null
        sync() // the first version is only remembered
        assertEquals(listOf("GET /api/sync/version"), sent())
        assertEquals("2", b.lastVersion.value)

        // A stale "1" against the server's "2" would normally trigger a reload.
        b.lastVersion.value = "1"
        TaskDrag.start(TaskDto("d", "d", day = null, done = false), Offset.Zero, 0f, 0f, 10f)
        TestServer.requests.clear()
        sync()
        // During the drag not even the version is requested.
        assertTrue(TestServer.requests.isEmpty())
        TaskDrag.clear()
        sync()
        // The reload requests tasks with today's epoch day as the today parameter.
        assertTrue(sent().contains("GET /api/tasks?today=${LocalDate.now().toEpochDay()}"), sent().toString())
        // The store now holds exactly the server's list, and lastVersion has caught up to "2".
        assertEquals(listOf("s1"), PlannerStore.tasks.map { it.id })
        assertEquals("2", b.lastVersion.value)
    }
}
