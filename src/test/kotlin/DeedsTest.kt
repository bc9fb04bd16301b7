/*
 * Runs DeedsStore, the deed sheet's preview and save, the charge inflow and HistoryPager against
 * TestServer. Each test swaps in its own handler through reset, then counts and reads the recorded
 * requests. DeedsStore is shared state, so clear empties it before every test, and the inflow
 * tests also remove their two prefs. Most checks launch work and then poll with waitUntil instead
 * of joining a job.
 */
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.geometry.Offset
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import okhttp3.mockwebserver.MockResponse
import planb.ChargeInflowDto
import planb.DeedDto
import planb.DeedFavoriteDto
import planb.DimensionChargeDto
import planb.TaskDto
import planb.planbPrefs

/** Ideas, favourites, planning, the deed sheet's save, inflow and history, against a local server. */
class DeedsTest {
    private val dim = "physical"
    private val run = DeedDto("Run", dim, 1f)

    /**
     * planned is emptied by unmarking each title, not by assignment.
     */
    @BeforeTest fun clear() {
        DeedsStore.ideas = emptyMap(); DeedsStore.ended = emptySet(); DeedsStore.loadingMore = emptySet()
        DeedsStore.done = emptySet(); DeedsStore.favorites = emptyList()
        DeedsStore.planned.forEach { DeedsStore.unmarkPlanned(it) }
    }

    /**
     * Polls every 10 ms and fails the test with a timeout after 5 seconds.
     */
    private suspend fun waitUntil(cond: () -> Boolean) = withTimeout(5000) { while (!cond()) delay(10) }
    private fun ok() = MockResponse().setResponseCode(204)
    /**
     * Compares paths without the query, and clones each body so a recorded request can be read
     * more than once.
     */
    private fun bodies(path: String) = TestServer.requests.filter { it.path!!.substringBefore('?') == path }.map { it.body.clone().readUtf8() }

    @Test fun ideasLoadThenMoreUntilNothingNewComes() = runBlocking {
        var mores = 0
        // Requests without "more":true get two ideas; each more request gets three items, of which
        // only Walk is new.
        TestServer.reset { r ->
            if (!r.body.clone().readUtf8().contains("\"more\":true")) TestServer.json("""{"ideas":["Run","Swim"]}""")
            else { mores++; TestServer.json("""{"items":[{"title":"Run"},{"title":"Swim"},{"title":"Walk"}]}""") }
        }
        DeedsStore.load(dim)
        waitUntil { DeedsStore.ideas[dim] != null }
        assertEquals(listOf("Run", "Swim"), DeedsStore.ideas.getValue(dim).map { it.title })
        DeedsStore.load(dim) // cached: no second request
        DeedsStore.loadMore(dim); waitUntil { dim !in DeedsStore.loadingMore }
        assertEquals(3, DeedsStore.ideas.getValue(dim).size)
        assertFalse(dim in DeedsStore.ended)
        DeedsStore.loadMore(dim); waitUntil { dim !in DeedsStore.loadingMore }
        assertTrue(dim in DeedsStore.ended) // nothing new came
        DeedsStore.loadMore(dim)
        // Three requests reached the server: the first load, a more that adds Walk, and a more
        // with nothing new that ends the dimension. The cached load and the more after the end
        // sent nothing.
        assertEquals(3, TestServer.requests.size)
        assertEquals(2, mores)
        // "Other ideas" refreshes an ended dimension: it is open again, planned is cleared, more loads.
        DeedsStore.markPlanned("Run")
        DeedsStore.load(dim, refresh = true); waitUntil { dim !in DeedsStore.ended }
        assertTrue(DeedsStore.planned.isEmpty())
        DeedsStore.loadMore(dim); waitUntil { dim !in DeedsStore.loadingMore }
        // The refresh reopened paging, so this more is the third to reach the server, and the list
        // is back to three ideas.
        assertEquals(3, mores)
        assertEquals(3, DeedsStore.ideas.getValue(dim).size)
    }

    @Test fun favouriteTogglesOnAndOffAndRollsBackOnFailure() = runBlocking {
        // POSTs answer with id f1 and dimension "x"; every other request gets 204.
        TestServer.reset { r -> if (r.method == "POST") TestServer.json("""{"id":"f1","title":"Run","dimension":"x","weight":1}""") else ok() }
        DeedsStore.toggleFavorite(run, dim)
        assertEquals("", DeedsStore.favorites!!.single().id) // shown at once
        waitUntil { DeedsStore.favorites!!.singleOrNull()?.id == "f1" }
        // The stored favourite takes the dimension passed to toggleFavorite, not the server's "x".
        assertEquals(dim, DeedsStore.favorites!!.single().dimension)
        DeedsStore.toggleFavorite(run, dim)
        assertTrue(DeedsStore.favorites!!.isEmpty())
        waitUntil { TestServer.requests.size == 2 }
        assertEquals("DELETE /api/deeds/favorites/f1", TestServer.requests[1].let { "${it.method} ${it.path}" })

        // From here every request answers 500, and the request count starts over with this reset,
        // hence two at the end.
        TestServer.reset { TestServer.json("{}", 500) }
        DeedsStore.toggleFavorite(run, dim)
        waitUntil { DeedsStore.favorites!!.isEmpty() } // add refused: taken back
        // Seeding f2 makes the next toggle take the delete path.
        DeedsStore.favorites = listOf(DeedFavoriteDto("f2", "Run", dim, 1f))
        DeedsStore.toggleFavorite(run, dim)
        waitUntil { DeedsStore.favorites!!.singleOrNull()?.id == "f2" } // delete refused: put back
        assertEquals(2, TestServer.requests.size)
    }

    @Test fun planForADayAndWeeklyCreatesTasksWithTheDimension() = runBlocking {
        val today = todayJd
        // The bare /api/tasks path creates t1 on tomorrow's day, recurring-task calls return r1,
        // and a task query returns r1's occurrence t2. Anything else, such as a dimension update,
        // gets the physical dimension. The exact path is checked before the query prefix.
        TestServer.reset { r ->
            when {
                r.path == "/api/tasks" -> TestServer.json("""{"id":"t1","title":"Run","day":${today + 1},"done":false}""")
                r.path!!.startsWith("/api/recurring-tasks") -> TestServer.json("""{"id":"r1","title":"Run","period_type":"weekly"}""")
                r.path!!.startsWith("/api/tasks?") -> TestServer.json("""[{"id":"t2","title":"Run","day":$today,"done":false,"recurring_id":"r1"}]""")
                else -> TestServer.json("""{"dimension":"physical"}""")
            }
        }
        var after = 0
        DeedsStore.plan(run, dim, today + 1, 540) { after++ }
        waitUntil { after == 1 }
        // The one-off task is created with the chosen day and min, then its dimension is set in a
        // separate request.
        assertTrue(bodies("/api/tasks").single().let { it.contains("\"day\":${today + 1}") && it.contains("\"min\":540") })
        assertEquals("""{"dimension":"physical"}""", bodies("/api/tasks/t1/dimension").single())
        assertTrue("Run" in DeedsStore.planned)

        var saved: Boolean? = null
        // planWeekly reports success through its first callback, and the weekly days go out as
        // given.
        DeedsStore.planWeekly(run, dim, listOf("пн", "чт"), null, { saved = it }) {}
        waitUntil { saved != null }
        assertEquals(true, saved)
        assertTrue(bodies("/api/recurring-tasks/").single().contains("\"weekly_days\":[\"пн\",\"чт\"]"))
        // Only r1's occurrence, found by the task query, gets the dimension.
        assertEquals(1, bodies("/api/tasks/t2/dimension").size)

        // With every request failing, plan still calls its callback, and the idea loses its
        // planned mark.
        TestServer.reset { TestServer.json("{}", 500) }
        DeedsStore.plan(run, dim, today, null) { after++ }
        waitUntil { after == 2 }
        assertFalse("Run" in DeedsStore.planned) // a failure unmarks the idea
        // Marked again so the failed weekly plan has a mark to take away.
        DeedsStore.markPlanned("Run"); saved = null
        DeedsStore.planWeekly(run, dim, listOf("пн"), null, { saved = it }) {}
        waitUntil { saved != null }
        assertEquals(false, saved)
        assertFalse("Run" in DeedsStore.planned)
    }

    @Test fun previewThenSaveShowsDoneWithTheCappedGainOrFailed() = runBlocking {
        // Quote requests get the quote; every other request gets two deeds: Run for physical with
        // weight 2, and Call for social with weight 1.
        TestServer.reset { r ->
            val deeds = """{"deeds":[{"title":"Run","dimension":"physical","weight":2},{"title":"Call","dimension":"social","weight":1}]}"""
            when (r.path) { "/api/deeds/quote" -> TestServer.json("""{"id":"q","text":"Go"}""") else -> TestServer.json(deeds) }
        }
        val phase = mutableStateOf<DeedPhase>(DeedPhase.Idle)
        deedSheetPreview(this, phase, DeedsStore, dim, "ran and called")
        waitUntil { phase.value is DeedPhase.Preview }
        val preview = phase.value as DeedPhase.Preview
        // The preview holds a physical deed, so it counts as here for physical; with only Run
        // kept, it is not here for social.
        assertFalse(deedSheetNotHere(dim, preview))
        assertNull(deedSheetMainDeed(dim, preview)) // two deeds: nothing to plan
        assertTrue(deedSheetNotHere("social", preview.copy(deeds = preview.deeds.take(1))))
        var changed = 0
        val charge = DimensionChargeDto(dim, charge = 40, gainedToday = 5f, dayCap = 6f)
        // The save sets Saving before any answer arrives, then Done, and calls the change callback
        // once.
        deedSheetSave(preview, charge, DeedsStore, { changed++ }, dim, phase, 40, this)
        assertEquals(DeedPhase.Saving, phase.value)
        // Waiting for quoteAsked means the quote request has finished too, so the quote can be
        // checked after.
        waitUntil { (phase.value as? DeedPhase.Done)?.quoteAsked == true }
        val done = phase.value as DeedPhase.Done
        assertEquals(1f, done.gain) // 2 of this dimension, 1 left under the day's cap
        // before is the charge passed to the save, 40.
        assertEquals(40, done.before)
        assertEquals("Go", done.quote?.text)
        assertEquals(1, changed)

        // A failed save turns the phase to Failed without calling the change callback again.
        TestServer.reset { TestServer.json("{}", 500) }
        deedSheetSave(preview, charge, DeedsStore, { changed++ }, dim, phase, 40, this)
        waitUntil { phase.value is DeedPhase.Failed }
        assertEquals(1, changed)
        phase.value = DeedPhase.Idle
        // A failed preview reports the no-connection text, while an empty deed list reports the
        // nothing-found text.
        deedSheetPreview(this, phase, DeedsStore, dim, "ran")
        waitUntil { phase.value is DeedPhase.Failed }
        assertEquals(planb.str("deed_net_svyazi"), (phase.value as DeedPhase.Failed).message)
        TestServer.reset { TestServer.json("""{"deeds":[]}""") }
        phase.value = DeedPhase.Idle
        deedSheetPreview(this, phase, DeedsStore, dim, "nothing")
        waitUntil { phase.value is DeedPhase.Failed }
        assertEquals(planb.str("deed_ne_nashel_del"), (phase.value as DeedPhase.Failed).message)
    }

    @Test fun quoteIsAttachedOnlyToTheDoneThatAskedForIt() = runBlocking {
        TestServer.reset { TestServer.json("""{"id":"q","text":"Go"}""") }
        val saved = listOf(run)
        val done = DeedPhase.Done(saved, 40, 1f)
        val phase = mutableStateOf<DeedPhase>(done)
        // The phase still holds this Done, so the quote is attached and quoteAsked is set.
        quoteAndMarkDone(DeedsStore, saved, dim, done, phase)
        assertEquals("Go", (phase.value as DeedPhase.Done).quote?.text)
        assertTrue((phase.value as DeedPhase.Done).quoteAsked) // no longer shown as loading
        val newer = DeedPhase.Done(listOf(run), 40, 1f)
        phase.value = newer
        // The phase now holds a newer Done, so the quote for the older one must leave it
        // untouched, which is checked by identity.
        quoteAndMarkDone(DeedsStore, saved, dim, done, phase)
        assertTrue(phase.value === newer)
    }

    @Test fun inflowEventsAreShownOnce() = runBlocking {
        // Removes both inflow prefs so that no seen keys are left from earlier runs.
        planbPrefs.remove("charge_inflow_init"); planbPrefs.remove("charge_inflow_seen")
        val t = todayJd
        // Of these five events only two are today's and not already seen: physical Run worth 2 and
        // social Call worth 1. Yesterday's, the one five days back and the seen one are neither
        // marked nor held.
        val events = """{"events":[
            {"dimension":"physical","day":${t - 1},"title":"Old","delta":1,"kind":"habit"},
            {"dimension":"physical","day":${t - 5},"title":"Older","delta":1,"kind":"habit"},
            {"dimension":"physical","day":$t,"title":"Seen","delta":1,"kind":"task","seen":true},
            {"dimension":"physical","day":$t,"title":"Run","delta":2,"kind":"deed"},
            {"dimension":"social","day":$t,"title":"Call","delta":1,"kind":"task"}]}"""
        TestServer.reset { r ->
            when {
                r.path!!.startsWith("/api/dimensions/inflow/seen") -> ok()
                r.path!!.startsWith("/api/dimensions/inflow") -> TestServer.json(events)
                else -> TestServer.json("""{"id":"q","text":"Go"}""")
            }
        }
        val inflow = ChargeInflow()
        showChargeInflow(inflow)
        // Seen keys take the form day|kind|title and go out together in one request.
        assertEquals("""{"keys":["$t|deed|Run","$t|task|Call"]}""", bodies("/api/dimensions/inflow/seen").single())
        assertEquals(2f, inflow.heldBack("physical"))
        assertEquals(1f, inflow.heldBack("social"))
        assertEquals(1, bodies("/api/deeds/quote").size) // only the big first flight
        // A second show finds nothing new: no further seen request, and the hold stays the same.
        showChargeInflow(inflow)
        assertEquals(1, bodies("/api/dimensions/inflow/seen").size)
        assertEquals(2f, inflow.heldBack("physical"))
        // a ninth waiting flight drops the oldest (physical's), and with it that flight's hold
        repeat(7) { inflow.send(InflowFlight("social", "task", 1f, emptyList())) }
        assertEquals(0f, inflow.heldBack("physical"))
        // keys older than three days are dropped when marking
        inflowSeen.mark(listOf(ChargeInflowDto("social", t + 4, "New", kind = "task")), t + 4)
        assertEquals("${t + 4}|task|New", InflowPrefs.get("charge_inflow_seen"))
    }

    @Test fun aDoneTasksChargeFliesOnceFromTheTask() = runBlocking {
        val t = todayJd
        TestServer.reset { r ->
            when {
                // Charge reads give mental 51, the inflow lists one task event, Read, worth 1, and
                // seen marks get 204.
                r.path!!.startsWith("/api/dimensions/charge") -> TestServer.json("""{"dims":[{"dimension":"mental","charge":51,"gained_today":1}]}""")
                r.path!!.startsWith("/api/dimensions/inflow/seen") -> ok()
                r.path!!.startsWith("/api/dimensions/inflow") -> TestServer.json("""{"events":[{"dimension":"mental","day":$t,"title":"Read","delta":1,"kind":"task"}]}""")
                else -> ok()
            }
        }
        planbPrefs.remove("charge_inflow_init"); planbPrefs.remove("charge_inflow_seen")
        // chargeInflowMain is shared, so the check is made against its hold from before the
        // celebration.
        val held = chargeInflowMain.heldBack("mental")
        val task = TaskDto("t1", "Read", day = t, done = true, dimension = "mental")
        // Celebrating the done task reads the inflow, marks its event seen and adds the task's own
        // flight of 1 to mental.
        celebrateDone(this, TaskDelivery(1f), mutableStateOf(emptyMap()), mutableStateOf(emptyList()), listOf(task), task, Offset.Zero)
        waitUntil { bodies("/api/dimensions/inflow/seen").isNotEmpty() }
        assertEquals(held + 1f, chargeInflowMain.heldBack("mental")) // the task's own flight
        assertEquals("""{"keys":["$t|task|Read"]}""", bodies("/api/dimensions/inflow/seen").single())
        val later = ChargeInflow()
        // A later show without the big first flight finds the event already seen and holds
        // nothing.
        showChargeInflow(later, bigFirst = false) // as after a deed is saved
        assertEquals(0f, later.heldBack("mental"))
    }

    @Test fun historyPagesBackUntilTheEnd() = runBlocking {
        // The first page has days 3 and 2 with cursor 10; asking before 10 gives day 1 and end.
        TestServer.reset { r ->
            if (r.path!!.contains("before=10")) TestServer.json("""{"events":[{"day":1,"delta":1}],"end":true}""")
            else TestServer.json("""{"events":[{"day":3,"delta":1},{"day":2,"delta":-1}],"before":10}""")
        }
        val pager = HistoryPager { before -> loadChargeHistory(dim, before) }
        // The third next returns at once because end is set, so only two requests go out.
        pager.next(); pager.next(); pager.next()
        assertEquals(2, TestServer.requests.size)
        assertEquals(listOf(3, 2, 1), pager.events.map { it.day })
        assertTrue(pager.end)
        TestServer.reset { TestServer.json("{}", 500) }
        // Every answer is 500, and the test expects failed to be set with end still false, so a
        // retry stays possible.
        val failing = HistoryPager { before -> loadChargeHistory(dim, before) }
        failing.next()
        assertTrue(failing.failed && !failing.end)
    }
}
