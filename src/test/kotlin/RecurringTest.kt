/*
 * Drives the Recurring tab's handlers for create, replace, pause and resume, delete and birthday
 * against TestServer. It checks the JSON each handler sends and the calls that follow it. Each
 * test first installs server(), then runs a handler inside coroutineScope, and only then reads the
 * recorded requests and the states. The five mutable states are handed to every handler. Only
 * recurring is read back, and since every GET returns the one task "r1", its value shows whether a
 * reload took place. Expected dates are recomputed here with java.time from todayJd, read as an
 * epoch day, and compared as epoch-day ints.
 */
import androidx.compose.runtime.mutableStateOf
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.YearMonth
import java.time.temporal.TemporalAdjusters
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import planb.DimensionChargeDto
import planb.RecurringTaskDto
import planb.StatsDto

/** The Recurring tab's jobs, through the handlers its views call, against the local server. */
class RecurringTest {
    /**
     * Receives the reloaded task list. The other four states are only passed through to the
     * handlers, and no test here reads them.
     */
    private val recurring = mutableStateOf<List<RecurringTaskDto>>(emptyList())
    private val habitSubs = mutableStateOf<Map<String, Map<String, String>>>(emptyMap())
    private val usage = mutableStateOf<Map<String, Map<String, Int>>>(emptyMap())
    private val charges = mutableStateOf<Map<String, DimensionChargeDto>>(emptyMap())
    private val stats = mutableStateOf<StatsDto?>(null)

    /**
     * Reads the recorded body as UTF-8, which drains its okio Buffer, so each request's body can
     * be parsed once only.
     */
    private fun body(r: RecordedRequest): JsonObject = JsonParser.parseString(r.body.readUtf8()).asJsonObject
    /**
     * Fails if the key is missing, so it also checks that the field is sent at all.
     */
    private fun JsonObject.ints(k: String) = getAsJsonArray(k).map { it.asInt }
    /**
     * The trailing slash makes this the exact path of a create POST, and with an id appended it is
     * the path of one task.
     */
    private val rPath = "/api/recurring-tasks/"

    /** The recurring calls answered (the list with one task), the planner reload's reads with 404. */
    private fun server(deleteCode: Int = 204) = TestServer.reset { r ->
        when {
            // The prefix has no slash, so both the list path and the per-task paths fall through
            // to the answers below.
            !r.path!!.startsWith("/api/recurring-tasks") -> MockResponse().setResponseCode(404)
            // Every GET gets the same one-task list, whatever was created.
            r.method == "GET" -> TestServer.json("""[{"id":"r1","title":"Gym","period_type":"weekly"}]""")
            // The replace test passes 500 here to make the DELETE fail.
            r.method == "DELETE" -> MockResponse().setResponseCode(deleteCode)
            else -> TestServer.json("""{"id":"r1","title":"Gym","period_type":"weekly"}""")
        }
    }
    /**
     * Only POSTs to exactly rPath count, so creates are listed in send order and the DELETE and
     * reload GET are left out.
     */
    private fun posts() = TestServer.requests.filter { it.method == "POST" && it.path == rPath }.map { body(it) }

    @Test fun createSendsTheFormWithTheFirstDaysOfItsPeriod() = runBlocking {
        server()
        val today = LocalDate.ofEpochDay(todayJd.toLong())
        // nextOrSame counts today itself when it already has weekday d.
        fun next(d: DayOfWeek) = today.with(TemporalAdjusters.nextOrSame(d)).toEpochDay().toInt()
        // Takes the next month once day d has passed this month, then clamps to the month's
        // length. For example, on 15 April, d=1 gives 1 May and d=31 gives 30 April.
        fun nextDayOfMonth(d: Int): Int {
            val m = YearMonth.from(today).let { if (d < today.dayOfMonth) it.plusMonths(1) else it }
            return m.atDay(minOf(d, m.lengthOfMonth())).toEpochDay().toInt()
        }
        // The padded title must arrive trimmed (see the title check below), and 18 * 60 = 1080
        // minutes is the reminder that is checked.
        val weekly = recurringFormReq(" Gym ", "weekly", listOf("чт", "пн"), listOf(3), 1, "день", 18 * 60, "Sport", "#123456")
        // Day 31 exercises the clamping to shorter months.
        val monthly = recurringFormReq("Rent", "monthly", emptyList(), listOf(1, 31), 1, "день", null, "Входящие", "#7B838F")
        // A custom period every 2 "неделю" starting on "пн". The weekly_days sent for it must be
        // empty.
        val every = recurringFormReq("Plants", "custom", listOf("пн"), emptyList(), 2, "неделю", null, "Home", "#7B838F")
        // coroutineScope: the reloads the handlers launch are done before the checks.
        for (req in listOf(weekly, monthly, every)) coroutineScope { createRecurringAndReload(req, this, recurring, habitSubs, usage, charges, stats) }
        // Destructuring needs at least three create POSTs, taken in the order the forms were sent.
        val (w, m, c) = posts()
        assertEquals(listOf("Gym", "weekly", "Sport", "#123456"), listOf("title", "period_type", "tag", "color").map { w[it].asString })
        // weekly_days keeps the given order, while first_days below is sorted.
        assertEquals(listOf("чт", "пн"), w.getAsJsonArray("weekly_days").map { it.asString })
        assertEquals(emptyList(), w.ints("monthly_days"))
        // first_days holds one date per chosen weekday, in ascending order.
        assertEquals(listOf(next(DayOfWeek.MONDAY), next(DayOfWeek.THURSDAY)).distinct().sorted(), w.ints("first_days"))
        assertEquals(1080, w["remind_min"].asInt)
        assertEquals(listOf(1, 31).map(::nextDayOfMonth).distinct().sorted(), m.ints("first_days"))
        // A custom period starts today, so its one first day is todayJd.
        assertEquals(listOf(2, todayJd), listOf(c["custom_count"].asInt, c.ints("first_days").single()))
        assertEquals("неделю", c["custom_unit"].asString)
        assertTrue(c.getAsJsonArray("weekly_days").isEmpty)
        // Each create reloads the list.
        assertEquals(listOf("r1"), recurring.value.map { it.id })
    }

    @Test fun replaceDeletesThenCreatesEvenWhenTheDeleteFails() = runBlocking {
        // Both rounds must give the same calls, so the create and reload still happen after a
        // refused DELETE.
        for (code in listOf(204, 500)) {
            server(code)
            // Emptied so that the final check proves this round's reload filled it.
            recurring.value = emptyList()
            val req = recurringFormReq("Gym", "weekly", listOf("вт"), emptyList(), 1, "день", null, "Sport", "#123456")
            coroutineScope { replaceRecurring("r0", req, this, recurring, habitSubs, usage, charges, stats) }
            val calls = TestServer.requests.filter { it.path!!.startsWith(rPath) }.map { it.method to it.path }
            // The old task is deleted first, then the new one is posted, then the list is read
            // once.
            assertEquals(listOf("DELETE" to "${rPath}r0", "POST" to rPath, "GET" to rPath), calls)
            assertEquals(listOf("вт"), posts().single().getAsJsonArray("weekly_days").map { it.asString })
            assertEquals(listOf("r1"), recurring.value.map { it.id })
        }
    }

    @Test fun pauseSendsTheDayAndResumeSendsNull() = runBlocking {
        server()
        coroutineScope {
            pauseRecurringAndReload("r1", todayJd + 10, this, recurring, habitSubs, usage, charges, stats)
            pauseRecurringAndReload("r1", null, this, recurring, habitSubs, usage, charges, stats)
        }
        val patches = TestServer.requests.filter { it.method == "PATCH" }
        // Both PATCHes go to the task's own path, in call order.
        assertEquals(listOf("${rPath}r1", "${rPath}r1"), patches.map { it.path })
        val (pause, resume) = patches.map { body(it) }
        assertEquals(todayJd + 10, pause["paused_until"].asInt)
        // has() tells an explicit JSON null apart from a missing key: resuming must send
        // paused_until as null.
        assertTrue(resume.has("paused_until") && resume["paused_until"].isJsonNull)
        // deleting goes the same way: the call, then the list reload
        server()
        coroutineScope { deleteRecurringAndReload("r1", this, recurring, habitSubs, usage, charges, stats) }
        assertEquals(listOf("DELETE", "GET"), TestServer.requests.filter { it.path!!.startsWith(rPath) }.map { it.method })
    }

    @Test fun birthdayRepeatsYearlyFromItsNextDate() = runBlocking {
        val today = LocalDate.ofEpochDay(todayJd.toLong())
        val yesterday = today.minusDays(1); val tomorrow = today.plusDays(1)
        // A birthday falling today gives today, not next year.
        assertEquals(todayJd, nextBirthdayJd(today.dayOfMonth, today.monthValue))
        assertEquals(tomorrow.toEpochDay().toInt(), nextBirthdayJd(tomorrow.dayOfMonth, tomorrow.monthValue))
        // A date already past rolls on to the same day next year.
        assertEquals(yesterday.plusYears(1).toEpochDay().toInt(), nextBirthdayJd(yesterday.dayOfMonth, yesterday.monthValue))
        // 29 February falls on the 28th in a common year; the next one is never in the past.
        val feb29 = LocalDate.ofEpochDay(nextBirthdayJd(29, 2).toLong())
        assertEquals(2, feb29.monthValue)
        assertEquals(if (feb29.isLeapYear) 29 else 28, feb29.dayOfMonth)
        // The date lies within a year from today, today included.
        assertTrue(!feb29.isBefore(today) && feb29.isBefore(today.plusYears(1).plusDays(1)))
        server()
        coroutineScope { createBirthdayRecurring("Anna", 29, 2, this, recurring, habitSubs, usage, charges, stats) }
        val b = posts().single()
        // A birthday is sent as a custom period of 1 "год" with kind "birthday".
        assertEquals(listOf("Anna", "custom", "год", "birthday"), listOf("title", "period_type", "custom_unit", "kind").map { b[it].asString })
        // Its single first day is the same date nextBirthdayJd gives for 29 February.
        assertEquals(listOf(1, feb29.toEpochDay().toInt()), listOf(b["custom_count"].asInt, b.ints("first_days").single()))
    }
}
