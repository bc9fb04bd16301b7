/*
 * Tests quote favourites, share links, announcements and habit reminder slots against TestServer.
 * These mix suspend handlers, run under runBlocking, with AnnouncementsStore, whose load and read
 * work finishes later and partly on the UI dispatcher. For that work the tests poll with waitFor
 * and then flush Dispatchers.Main so queued UI work is done before they assert. Random UUIDs serve
 * as ids because popped-up keys are written to a file under planbDir that survives between runs.
 */
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.window.TrayState
import java.awt.GraphicsEnvironment
import java.awt.HeadlessException
import java.awt.Toolkit
import java.awt.datatransfer.DataFlavor
import java.io.File
import java.time.OffsetDateTime
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import planb.I18n
import planb.Lang
import planb.QuoteDto
import planb.planbDir

/** Favourite quotes, sharing, announcements read and popped up, the reminders board. */
class QuotesTest {
    /**
     * Blocks the thread, polling every 10 ms, and fails with a message naming what it waited for
     * after 5 seconds.
     */
    private fun waitFor(what: String, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 5000
        while (!cond()) { check(System.currentTimeMillis() < end) { "timed out waiting for $what" }; Thread.sleep(10) }
    }

    /** Lets the work already queued on the UI thread (AnnouncementsStore's scope) finish. */
    private fun flushMain() = runBlocking { withContext(Dispatchers.Main) {} }

    private fun uid() = UUID.randomUUID().toString()

    /**
     * Favourites are requested for the current I18n language; a successful load replaces the list,
     * and a failed one leaves it as it was.
     */
    @Test fun favoritesAreLoadedForTheLanguageAndKeptOnFailure() = runBlocking {
        // I18n.lang is global and is restored in finally.
        val was = I18n.lang
        try {
            TestServer.reset { TestServer.json("""{"quotes":[{"id":"q1","text":"Hi","author":"A","fav":true}]}""") }
            I18n.lang = Lang.EN
            // The list starts with a placeholder, to show that the load replaces it rather than
            // appending to it.
            val favs = mutableStateListOf(QuoteDto("old"))
            loadFavoriteQuotes(favs)
            assertEquals("/api/quotes/favorites?lang=en", TestServer.requests.single().path)
            assertEquals(listOf("q1"), favs.map { it.id })
            TestServer.reset { TestServer.json("{}", 500) }
            I18n.lang = Lang.RU
            // The 500 keeps the previously loaded list unchanged.
            loadFavoriteQuotes(favs)
            assertEquals("/api/quotes/favorites?lang=ru", TestServer.requests.single().path)
            assertEquals(listOf("q1"), favs.map { it.id })
        } finally { I18n.lang = was }
    }

    /**
     * Share asks the server for a link and copies its url to the clipboard. The quote is marked as
     * copied only after that copy succeeds.
     */
    @Test fun shareCopiesTheServersLinkOnlyOnSuccess() = runBlocking {
        val q = QuoteDto("q1", "Hi", "A", true)
        val copied = mutableStateOf<String?>(null)
        TestServer.reset { TestServer.json("{}", 500) }
        copyQuoteShareLink(q, copied)
        assertEquals("POST /api/quotes/q1/share", TestServer.requests.single().let { "${it.method} ${it.path}" })
        // After a failed share nothing is copied or marked.
        assertNull(copied.value)
        TestServer.reset { TestServer.json("""{"token":"tk","url":"http://s/q/tk"}""") }
        if (GraphicsEnvironment.isHeadless()) {
            // No system clipboard without a display: the copy is reached, and the quote is marked only after it.
            assertFailsWith<HeadlessException> { copyQuoteShareLink(q, copied) }
            assertNull(copied.value)
        } else {
            copyQuoteShareLink(q, copied)
            assertEquals("http://s/q/tk", Toolkit.getDefaultToolkit().systemClipboard.getData(DataFlavor.stringFlavor))
            assertEquals("q1", copied.value)
        }
    }

    /**
     * Reading an announcement lowers unread at once. A second read of the same id and a read of an
     * unknown id change nothing, and exactly one POST carries the read id.
     */
    @Test fun readMarksOnceSendsOnceAndUnreadDropsAtOnce() {
        val a = uid(); val b = uid()
        TestServer.reset {
            if (it.method == "GET") TestServer.json("""{"items":[{"id":"$a","title":"A"},{"id":"$b","title":"B"}],"unread":2}""")
            else TestServer.json("{}")
        }
        // No tray, so the load cannot pop anything up here.
        DesktopPopups.tray = null
        AnnouncementsStore.load()
        waitFor("the list") { AnnouncementsStore.items.map { it.id } == listOf(a, b) }
        AnnouncementsStore.read(a)
        // unread drops from the server's 2 to 1 locally, without waiting for the POST.
        assertEquals(1, AnnouncementsStore.unread)
        AnnouncementsStore.read(a)
        AnnouncementsStore.read("unknown")
        waitFor("the read request") { TestServer.requests.any { it.method == "POST" } }
        // Extra time lets any second, unwanted POST arrive before the count below.
        flushMain(); Thread.sleep(200)
        val posts = TestServer.requests.filter { it.method == "POST" }
        assertEquals(listOf("/api/announcements/read"), posts.map { it.path })
        assertTrue(posts[0].body.readUtf8().contains(""""ids":["$a"]"""))
        assertEquals(listOf(true, false), AnnouncementsStore.items.map { it.read })
    }

    /**
     * Only an announcement that is unread and carries a parseable timestamp from the last couple
     * of hours pops up. It pops up once, even across a second load, and its key is saved to the
     * popups file.
     */
    @Test fun announcementsPopUpOnlyWhenFreshAndUnreadOnce() {
        val fresh = uid(); val stale = uid(); val seen = uid(); val undated = uid()
        val now = OffsetDateTime.now()
        // Fresh is 2 hours old and unread. Stale is 2 days old, Seen is already read, and Undated
        // has a created_at that does not parse.
        TestServer.reset {
            TestServer.json("""{"items":[
                {"id":"$fresh","title":"Fresh","body":"new","created_at":"${now.minusHours(2)}"},
                {"id":"$stale","title":"Stale","created_at":"${now.minusDays(2)}"},
                {"id":"$seen","title":"Seen","read":true,"created_at":"${now.minusHours(1)}"},
                {"id":"$undated","title":"Undated","created_at":"yesterday"}]}""")
        }
        val tray = TrayState()
        val popped = CopyOnWriteArrayList<String>()
        // The test is not inside runBlocking, so the collector gets its own scope and is cancelled
        // in finally.
        val collector = CoroutineScope(Dispatchers.Unconfined).launch { tray.notificationFlow.collect { popped += it.title } }
        DesktopPopups.tray = tray
        try {
            AnnouncementsStore.load()
            waitFor("the list") { AnnouncementsStore.items.firstOrNull()?.id == fresh }
            flushMain()
            assertEquals(listOf("Fresh"), popped)
            // The second load returns the same list, and Fresh must not pop up again.
            AnnouncementsStore.load()
            waitFor("the second load") { TestServer.requests.size == 2 }
            flushMain(); Thread.sleep(100); flushMain()
            assertEquals(listOf("Fresh"), popped)
            // Remembered across restarts: the key is in the file DesktopPopups reads at start.
            val kept = File(planbDir, "popups").readLines()
            assertTrue("a:$fresh" in kept)
            assertTrue(listOf(stale, seen, undated).none { "a:$it" in kept })
        } finally {
            DesktopPopups.tray = null
            collector.cancel()
        }
    }

    /**
     * After a reload, openReminderIdx returns indexes into each habit's own reminders list for the
     * slots still open. Check-ins close slots in time order, and a finished day closes them all.
     */
    @Test fun openReminderSlotsFollowTheDaysDoneCount() = runBlocking {
        TestServer.reset {
            // Only the habits list succeeds; every other request made by the reload answers 500.
            if (it.path!!.startsWith("/api/habits?")) TestServer.json("""[
                {"id":"x3","title":"Water","target_count":3,"done_count":1,"reminders":["20:00","8:00","bad","12:30"]},
                {"id":"none","title":"Walk","target_count":2,"done_count":0},
                {"id":"x1","title":"Read","done_count":0,"reminders":["7:00","21:00"]},
                {"id":"x1done","title":"Read","done_count":1,"reminders":["7:00","21:00"]},
                {"id":"marked","title":"Stretch","done_today":true,"target_count":3,"reminders":["9:00"]}]""")
            else TestServer.json("{}", 500)
        }
        val b = PlannerScreenBody
        b.editingId.value = null
        // reload returns a Job; joining it makes PlannerStore.habits current.
        b.reload(this, b.habitSubs, b.usageHistory, b.charges, b.stats).join()
        val open = PlannerStore.habits.associate { it.id to openReminderIdx(it) }
        // x3: "bad" is skipped, the valid times sort as 8:00 (index 1), 12:30 (index 3) and 20:00
        // (index 0), and one check-in closes 8:00, leaving {3, 0}. Without target_count, x1done's
        // single check-in closes both of its slots.
        assertEquals(
            mapOf("x3" to setOf(3, 0), "none" to emptySet(), "x1" to setOf(0, 1), "x1done" to emptySet(), "marked" to emptySet()),
            open,
        )
    }
}
