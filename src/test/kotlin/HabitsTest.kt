/*
 * Drives the Habits tab's handlers against the shared TestServer and checks the HTTP requests they
 * send and the global state they leave. Each test swaps the server's responder with
 * TestServer.reset, calls one or more handlers, then reads TestServer.requests for method, path
 * and JSON body. The class-level state holders are only passed into the handlers that reload the
 * planner, and those calls run inside coroutineScope so that any reload they launch has finished
 * before the checks. Singletons that outlive a test, such as Outbox,
 * PlannerScreenBody.pendingHabit and ActivityReminders' clock and tray, are cleared or restored by
 * the tests that touch them.
 */
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.window.Notification
import androidx.compose.ui.window.TrayState
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.time.Clock
import java.time.LocalDate
import java.time.ZoneId
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import planb.DimensionChargeDto
import planb.HabitDto
import planb.StatsDto

/** The Habits tab's jobs, through the handlers its views call, against the local server. */
class HabitsTest {
    /**
     * Targets for the planner reload. The tests never read them back; they only fill the handlers'
     * parameters.
     */
    private val habitsSubs = mutableStateOf<Map<String, Map<String, String>>>(emptyMap())
    private val usage = mutableStateOf<Map<String, Map<String, Int>>>(emptyMap())
    private val charges = mutableStateOf<Map<String, DimensionChargeDto>>(emptyMap())
    private val stats = mutableStateOf<StatsDto?>(null)

    /**
     * readUtf8 consumes the recorded body's buffer, so each request is parsed here only once.
     */
    private fun body(r: RecordedRequest): JsonObject = JsonParser.parseString(r.body.readUtf8()).asJsonObject
    /**
     * Throws if the key is absent, because getAsJsonArray returns null for it, so an empty result
     * means the field was sent as an empty array.
     */
    private fun JsonObject.strings(k: String) = getAsJsonArray(k).map { it.asString }

    /** Habit writes answered with a habit, everything else (the reload's reads) with 404. */
    private fun habitServer(code: Int = 200) = TestServer.reset { r ->
        if (r.path!!.startsWith("/api/habits") && r.method != "GET") TestServer.json("""{"id":"h1","title":"x"}""", code)
        else MockResponse().setResponseCode(404)
    }

    /**
     * Two taps on a habit with targetCount 2 while the server fails with 503 leave one queued op
     * holding count 2. Once the server answers, that op goes out as one POST, and a third tap
     * wraps the count to 0.
     */
    @Test fun checkInIsQueuedOfflineThenSentWithTheDaysCount() = runBlocking {
        TestServer.reset { TestServer.json("{}", 503) }
        // Outbox is shared between tests, so leftover ops are removed before keys are counted.
        Outbox.removeKeys(*Outbox.ops.map { it.key }.toTypedArray())
        PlannerScreenBody.pendingHabit.clear()
        val h = HabitDto(id = "hc1", title = "Water", targetCount = 2)
        // The count goes 1, then 2, and the second tap replaces the first in the queue rather than
        // adding an op.
        checkInHabit(h, 100); checkInHabit(h, 100)
        Sync.drainForTest()
        // While the server fails, the newest count waits in the queue under one key per habit and day.
        assertEquals(listOf("habit.state:hc1:100"), Outbox.ops.map { it.key })
        // The optimistic count is keyed day first, then habit id, the reverse of the outbox key.
        assertEquals(2, PlannerScreenBody.pendingHabit["100:hc1"])
        // An empty 204 is enough for the queued POST to count as delivered and leave the queue.
        TestServer.reset { MockResponse().setResponseCode(204) }
        Sync.drainForTest()
        val sent = TestServer.requests.last()
        assertEquals("POST" to "/api/habits/state", sent.method to sent.path)
        val b = body(sent)
        assertEquals(listOf(100, 2), listOf(b["date"].asInt, b["count"].asInt))
        // done is true because the sent count 2 has reached targetCount 2.
        assertEquals("hc1", b["habit_id"].asString); assertTrue(b["done"].asBoolean)
        assertTrue(Outbox.ops.isEmpty())
        // A tap past the times a day starts the day over.
        checkInHabit(h, 100)
        Sync.drainForTest()
        // 2 + 1 exceeds targetCount 2, so the pending count goes back to 0 and done is sent as
        // false.
        assertEquals(0, PlannerScreenBody.pendingHabit["100:hc1"])
        assertEquals(false, body(TestServer.requests.last())["done"].asBoolean)
        PlannerScreenBody.pendingHabit.clear()
    }

    /**
     * Builds form requests with habitFormReq, sends one through the create handler and one through
     * the update handler, and checks each field in the JSON bodies.
     */
    @Test fun createAndEditSendEveryFieldOfTheForm() = runBlocking {
        // editingId is shared across tests and is reset so that a value left behind cannot reach
        // the handlers.
        PlannerScreenBody.editingId.value = null
        habitServer()
        // The padded title is sent trimmed as "Read". monthly_days arrives empty for this weekly
        // habit even though [5] is passed, and parseTimes turns "9:00" into "09:00" and leaves out
        // "25:00".
        val created = habitFormReq(" Read ", "#4A90E2", 3, "weekly", listOf("пн", "ср"), listOf(5), 4, "день",
            parseTimes("9:00, 18:30, 25:00"), "mental", "Work", null)
        coroutineScope { createHabitAndReload(created, this, habitsSubs, usage, charges, stats) }
        // The first POST is taken, because habitServer answers the reload's GETs with 404.
        val post = TestServer.requests.first { it.method == "POST" }
        assertEquals("/api/habits", post.path)
        val c = body(post)
        assertEquals(listOf("Read", "#4A90E2", "weekly", "mental", "Work"),
            listOf("title", "color", "period_type", "category", "tag").map { c[it].asString })
        assertEquals(3, c["target_count"].asInt)
        assertEquals(listOf("пн", "ср"), c.strings("weekly_days"))
        assertEquals(emptyList(), c.strings("monthly_days"))
        assertEquals(listOf("09:00", "18:30"), c.strings("reminders"))

        // reset also clears the recorded requests, so the create's POST and GETs are not matched
        // below.
        habitServer()
        // Kind, package, label and duration are not parameters of the form call. The edit gets
        // them from the old habit passed as its last argument.
        val old = HabitDto(id = "h9", title = "Old", habitKind = "app", appPackage = "org.x", appLabel = "X", durationMin = 15)
        val edited = habitFormReq("Run", "#E94E77", 1, "custom", emptyList(), emptyList(), 2, "неделю",
            emptyList(), "physical", "", old)
        // coroutineScope: the reload the handler launches is done before the checks.
        coroutineScope { updateHabitAndReload(old.id, edited, this, habitsSubs, usage, charges, stats) }
        val patch = TestServer.requests.first { it.method == "PATCH" }
        assertEquals("/api/habits/h9", patch.path)
        val e = body(patch)
        // The custom unit and the empty tag are sent as given, not dropped.
        assertEquals(listOf("Run", "#E94E77", "custom", "неделю", "physical", "", "app", "org.x", "X"),
            listOf("title", "color", "period_type", "custom_unit", "category", "tag", "habit_kind", "app_package", "app_label")
                .map { e[it].asString })
        // custom_count 2 comes from the form, and duration_min 15 comes from the old habit.
        assertEquals(listOf(1, 2, 15), listOf("target_count", "custom_count", "duration_min").map { e[it].asInt })
        // No reminder times give an empty array rather than a missing key.
        assertEquals(emptyList(), e.strings("reminders"))
        // The edit reloads the planner afterwards.
        assertTrue(TestServer.requests.any { it.method == "GET" && it.path!!.startsWith("/api/habits?date=") })
    }

    /**
     * Deletes one habit through the sheet handler and one through the planner handler, then checks
     * which path bumps HabitSheetState.version, including when the server answers 500.
     */
    @Test fun deleteFromTheSheetAndFromTheFormEvenWhenTheServerFails() = runBlocking {
        habitServer()
        val v = HabitSheetState.version
        deleteHabitAndNotify(HabitDto(id = "d1", title = "x"))
        coroutineScope { plannerDeleteHabit("d2", this, habitsSubs, usage, charges, stats) }
        assertEquals(listOf("/api/habits/d1", "/api/habits/d2"), TestServer.requests.filter { it.method == "DELETE" }.map { it.path })
        // Two deletes give only one bump: plannerDeleteHabit leaves the version alone, and
        // deleteHabitAndNotify raises it, as the 500 case below shows again.
        assertEquals(v + 1, HabitSheetState.version)
        // A failed delete still tells the observers to reload.
        habitServer(500)
        deleteHabitAndNotify(HabitDto(id = "d3", title = "x"))
        assertEquals(v + 2, HabitSheetState.version)
    }

    /**
     * pauseHabit takes the close callback, the habit, whether it is paused now, and today's day
     * number. When the habit is not paused it pauses until today + 7; when it is paused it resumes
     * by sending null.
     */
    @Test fun pauseSendsTodayPlusSevenAndResumeNull() = runBlocking {
        habitServer()
        val today = 20_000
        var closed = 0
        val h = HabitDto(id = "p1", title = "x")
        // h has no pausedUntil, so it counts as not paused and the call pauses it: paused_until =
        // 20000 + 7 = 20007.
        pauseHabit({ closed++ }, h, habitPaused(h, today), today)
        // pausedUntil 20007 lies after today 20000, so it counts as paused and the call resumes
        // it.
        pauseHabit({ closed++ }, h.copy(pausedUntil = today + 7), habitPaused(h.copy(pausedUntil = today + 7), today), today)
        // The first two requests are the pause and the resume, in that order.
        val (pause, resume) = TestServer.requests.map { it.method to it.path to body(it) }
        assertEquals("PATCH" to "/api/habits/p1/pause", pause.first)
        assertEquals(today + 7, pause.second["paused_until"].asInt)
        // A missing paused_until and an explicit JSON null both pass as a resume.
        assertTrue(resume.second["paused_until"]?.isJsonNull ?: true)
        // The form closes whether or not the server took it.
        habitServer(500)
        pauseHabit({ closed++ }, h, false, today)
        // Three calls give three closes, the one answered with 500 included.
        assertEquals(3, closed)
    }

    /**
     * Sets a fixed clock on ActivityReminders, ticks it at chosen times of day, and counts the
     * notifications the tray emits to check when each reminder slot fires.
     */
    @Test fun reminderSlotsFireWhenDueUntilDoneHourlyByDayNeverAtNight() = runBlocking {
        val zone = ZoneId.systemDefault()
        val monday = LocalDate.of(2026, 3, 2)
        val tray = TrayState()
        val got = mutableListOf<Notification>()
        // Unconfined collects each notification as soon as it is sent, so got.size is current when
        // tick returns.
        val collector = launch(Dispatchers.Unconfined) { tray.notificationFlow.collect { got += it } }
        ActivityReminders.tray = tray
        // A new id each run: what fired is remembered on disk across runs.
        val h = HabitDto(id = "r" + System.nanoTime(), title = "Stretch", periodType = "weekly",
            weeklyDays = listOf("пн"), targetCount = 2, reminders = listOf("13:00", "9:00"))
        // Fixes the clock at the given local time, ticks with the epoch day as the day number, and
        // returns the running total of notifications.
        fun tickAt(day: LocalDate, hour: Int, min: Int, habit: HabitDto = h): Int {
            ActivityReminders.clock = Clock.fixed(day.atTime(hour, min).atZone(zone).toInstant(), zone)
            ActivityReminders.tick(listOf(habit), day.toEpochDay().toInt())
            return got.size
        }
        try {
            assertEquals(0, tickAt(monday, 8, 30))                  // not due yet
            assertEquals(1, tickAt(monday, 10, 0))                  // the 9:00 slot
            assertEquals(1, tickAt(monday, 10, 30))                 // not twice within the hour
            assertEquals(2, tickAt(monday, 11, 0))                  // again after an hour
            // One check-in of two covers the 9:00 slot, so only the 13:00 slot is left.
            val once = h.copy(doneCount = 1)
            assertEquals(2, tickAt(monday, 12, 30, once))           // first slot checked
            assertEquals(2, tickAt(monday, 22, 30, once))           // night: the 13:00 slot waits
            assertEquals(3, tickAt(monday, 14, 0, once))            // the 13:00 slot
            // doneToday stops all reminders even though doneCount is below targetCount.
            assertEquals(3, tickAt(monday, 16, 0, h.copy(doneToday = true)))
            assertEquals(3, tickAt(monday.plusDays(1), 10, 0))      // Tuesday: the habit is off
            assertEquals(3, tickAt(monday.plusDays(7), 7, 59))      // next Monday, before 8:00
            // A week later the same 9:00 slot fires again, so what was remembered on the earlier
            // day does not block it.
            assertEquals(4, tickAt(monday.plusDays(7), 9, 0))       // due again on its next day
            assertEquals("Stretch", got.last().message)
        } finally {
            // The clock and tray are globals and are restored even when an assertion fails.
            ActivityReminders.clock = Clock.systemDefaultZone(); ActivityReminders.tray = null; collector.cancel()
        }
    }
}
