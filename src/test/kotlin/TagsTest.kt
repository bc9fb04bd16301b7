/*
 * Each test sets the routes the server answers with serve, runs a handler and then checks two
 * things: the request lines and bodies it sent, and the states it left on PlannerScreenBody.
 * Handlers that take a scope get the coroutineScope's this, and coroutineScope returns only after
 * every child launched into it has finished, so any reloads are done before the asserts. Those
 * states are shared by every test, so clear empties them before each one. A later serve() with no
 * routes answers every call with 404, which checks that a refused call changes nothing.
 */
import androidx.compose.runtime.mutableStateOf
import java.awt.HeadlessException
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import planb.ChatMsg
import planb.UserTagDto

/** The tags tab's jobs through the handlers its views call, against the local server. */
class TagsTest {
    /**
     * b is the shared screen body, so values set here outlast one test unless clear resets them.
     */
    private val b = PlannerScreenBody

    /** Answers "METHOD /path" with its JSON; every other call gets 404. */
    private fun serve(vararg routes: Pair<String, String>) = TestServer.reset { r ->
        routes.firstOrNull { it.first == "${r.method} ${r.path}" }?.let { TestServer.json(it.second) }
            ?: MockResponse().setResponseCode(404)
    }
    /**
     * Each recorded request as "METHOD path". MockWebServer keeps the query string in the path, so
     * a check can require "?with_tasks=1".
     */
    private fun calls() = TestServer.requests.map { "${it.method} ${it.path}" }
    /**
     * Takes the first matching request and throws if that call was never made, which fails the
     * test.
     */
    private fun body(call: String) = TestServer.requests.first { "${it.method} ${it.path}" == call }.body.readUtf8()

    /**
     * serve() with no routes clears the recorded requests and answers every call with 404.
     */
    @BeforeTest fun clear() {
        serve()
        b.userTags.value = emptyList(); b.chatTag.value = null; b.toast.value = null
        b.tagPages.value = emptyList(); b.pageEntries.value = emptyMap()
    }

    /**
     * The POST reply names only Work, so seeing both Home and Work proves userTags comes from the
     * reread GET and not from the create reply.
     */
    @Test fun createSendsNameAndColourThenRereadsTheTags() = runBlocking {
        serve("POST /api/user-tags/" to """{"name":"Work","color":"#E53935"}""",
            "GET /api/user-tags/" to """[{"name":"Home"},{"name":"Work","color":"#E53935"}]""")
        // saveUserTagAndReload reloads into the scope it is given, so the coroutineScope waits for
        // that GET.
        coroutineScope { saveUserTagAndReload("Work", "#E53935", this, b.userTags) }
        val sent = body("POST /api/user-tags/")
        assertTrue(sent.contains("\"name\":\"Work\"") && sent.contains("\"color\":\"#E53935\""), sent)
        assertEquals(listOf("Home", "Work"), b.userTags.value.map { it.name })
    }

    /**
     * The PUT reply becomes the tag list as it is. Because the chat tag moves to New, the pages of
     * New and the entries of each page are also loaded.
     */
    @Test fun renameReplacesTheTagsAndTheChatTagFollowsOnlyOnSuccess() = runBlocking {
        serve("PUT /api/user-tags/Old" to """[{"name":"New"}]""", "GET /api/tags/New/subtags" to """[{"id":"p1","title":"P"}]""",
            "GET /api/subtags/p1/entries" to "[]")
        b.chatTag.value = "Old"
        coroutineScope { renameUserTag("Old", "New", b.userTags, b.chatTag, this, b.habitSubs, b.usageHistory, b.charges, b.stats, b.tagPages, b.pageEntries) }
        assertEquals("""{"name":"New"}""", body("PUT /api/user-tags/Old"))
        assertEquals(listOf("New"), b.userTags.value.map { it.name })
        assertEquals("New", b.chatTag.value)
        assertEquals(listOf("p1"), b.tagPages.value.map { it.id })

        serve()   // a refused rename (404 here) changes nothing
        // Only the routes are reset here, not the states, so any change after this 404 would show.
        coroutineScope { renameUserTag("New", "Newer", b.userTags, b.chatTag, this, b.habitSubs, b.usageHistory, b.charges, b.stats, b.tagPages, b.pageEntries) }
        assertEquals("New", b.chatTag.value)
        assertEquals(listOf("New"), b.userTags.value.map { it.name })
    }

    /**
     * The chat tag is "work" and the deleted tag is "Work", so clearing the chat tag must ignore
     * case. With no last argument, the tasks go too (with_tasks=1).
     */
    @Test fun deleteClearsTheChatTagWhateverItsCaseAndAsksForTheTasksOrNot() = runBlocking {
        serve("DELETE /api/user-tags/Work?with_tasks=1" to "", "GET /api/user-tags/" to """[{"name":"Home"}]""",
            "DELETE /api/user-tags/Home" to "")
        b.chatTag.value = "work"
        coroutineScope { deleteUserTagAndReload(this, "Work", b.chatTag, b.userTags, b.habitSubs, b.usageHistory, b.charges, b.stats) }
        assertTrue("DELETE /api/user-tags/Work?with_tasks=1" in calls())
        assertNull(b.chatTag.value)
        assertEquals(listOf("Home"), b.userTags.value.map { it.name })

        b.chatTag.value = "Trip"   // another tag's chat stays open; without tasks the query is left off
        // The trailing null drops the with_tasks query, so the tag's tasks are kept.
        coroutineScope { deleteUserTagAndReload(this, "Home", b.chatTag, b.userTags, b.habitSubs, b.usageHistory, b.charges, b.stats, null) }
        assertTrue("DELETE /api/user-tags/Home" in calls())
        assertEquals("Trip", b.chatTag.value)
    }

    /**
     * Reordering happens locally first and is sent to the server second. tagOrderAfterDrop gives
     * null when nothing should move.
     */
    @Test fun aDraggedChipLandsAtTheTargetsPlace() = runBlocking {
        val names = listOf("a", "b", "c", "d")
        // Worked example: taking b out of [a,b,c,d] leaves [a,c,d], and b goes back in at index 3
        // (where d stood), which gives [a,c,d,b].
        assertEquals(listOf("a", "c", "d", "b"), tagOrderAfterDrop(names, "b", "d"))
        // Taking d out leaves [a,b,c], and d goes in at index 0 (where a stood), which gives
        // [d,a,b,c].
        assertEquals(listOf("d", "a", "b", "c"), tagOrderAfterDrop(names, "d", "a"))
        assertNull(tagOrderAfterDrop(names, "b", "b"))
        assertNull(tagOrderAfterDrop(names, "b", "x"))
        // The reorder reply, which lists only d and a, becomes userTags as it is.
        serve("POST /api/user-tags/reorder" to """[{"name":"d"},{"name":"a"}]""")
        reorderPlannerUserTags(listOf("d", "a"), b.userTags)
        assertEquals("""{"order":["d","a"]}""", body("POST /api/user-tags/reorder"))
        assertEquals(listOf("d", "a"), b.userTags.value.map { it.name })
    }

    @Test fun pagesAreCreatedRetitledAndDeletedThenReread() = runBlocking {
        serve("POST /api/tags/Work/subtags" to """{"id":"p1","title":"Plan"}""", "PATCH /api/subtags/p1" to """{"id":"p1"}""",
            "DELETE /api/subtags/p1" to "", "GET /api/tags/Work/subtags" to """[{"id":"p1","title":"Plan"}]""",
            "GET /api/subtags/p1/entries" to """[{"id":"e1","text":"x"}]""")
        // The three calls run in order in one scope, and each one rereads the tag's pages.
        coroutineScope {
            createSubtagAndReload(this, "Work", "Plan", b.tagPages, b.pageEntries)
            updateSubtagAndReload(this, "Work", "p1", "Plan B", b.tagPages, b.pageEntries)
            plannerDeleteSubtag("Work", "p1", this, b.tagPages, b.pageEntries)
        }
        assertEquals("""{"title":"Plan"}""", body("POST /api/tags/Work/subtags"))
        assertEquals("""{"title":"Plan B"}""", body("PATCH /api/subtags/p1"))
        assertTrue("DELETE /api/subtags/p1" in calls())
        // One page reread per create, update and delete gives 3.
        assertEquals(3, calls().count { it == "GET /api/tags/Work/subtags" })
        assertEquals(listOf("e1"), b.pageEntries.value["p1"]?.map { it.id })
    }

    /**
     * The first call still uses clear's routes, so the share POST gets 404.
     */
    @Test fun shareCopiesTheLinkOnlyOnSuccess() = runBlocking {
        // A refused share touches neither the clipboard nor the toast, and rereads nothing.
        plannerShareSubtag("p1", "Work", b.toast, this, b.tagPages, b.pageEntries)
        assertNull(b.toast.value)
        // Only the share POST was sent, so a refused share starts no reread.
        assertEquals(listOf("POST /api/subtags/p1/share"), calls())
        // On success the link goes to the clipboard first (which a headless test run refuses).
        serve("POST /api/subtags/p1/share" to """{"token":"t","url":"plnb://n/t"}""")
        // The HeadlessException on success shows that the clipboard write comes before the toast
        // and before any reread.
        assertFailsWith<HeadlessException> { plannerShareSubtag("p1", "Work", b.toast, this, b.tagPages, b.pageEntries) }
    }

    /**
     * The effect compares text with seen when it is disposed and saves only when they differ.
     */
    @Test fun notesAreSavedOnLeaveOnlyWhenChanged() = runBlocking {
        serve("PATCH /api/subtags/p1" to """{"id":"p1"}""")
        val page = planb.SubtagDto("p1")
        val text = mutableStateOf("old"); val seen = mutableStateOf("old")
        // dispose is not a suspend call, so the save callback wraps the suspend updateSubtagText
        // in runBlocking and the PATCH is sent before dispose returns.
        val effect = NotepadNotesDisposeEffect({ id, t -> runBlocking { updateSubtagText(id, t) } }, page, text, seen)
        effect.dispose()
        // text still equals seen, so no request went out.
        assertTrue(TestServer.requests.isEmpty())
        text.value = "new"
        effect.dispose()
        assertEquals("""{"content_text":"new"}""", body("PATCH /api/subtags/p1"))
    }

    /**
     * Each entry change is followed by a GET of that page's entries, and the result is stored
     * under the page id in pageEntries.
     */
    @Test fun entriesAreAddedEditedAndDeletedThenReread() = runBlocking {
        serve("POST /api/subtags/p1/entries" to """{"id":"e1","text":"milk"}""", "PATCH /api/subtags/entries/e1" to """{"id":"e1"}""",
            "DELETE /api/subtags/entries/e1" to "", "GET /api/subtags/p1/entries" to """[{"id":"e1","text":"milk","mine":true}]""")
        coroutineScope { addSubtagEntryAndReload(this, "p1", "milk", b.pageEntries) }
        assertEquals("""{"text":"milk"}""", body("POST /api/subtags/p1/entries"))
        assertEquals(listOf("milk"), b.pageEntries.value["p1"]?.map { it.text })
        coroutineScope { plannerEditSubtagEntry("p1", "e1", "oat milk", this, b.pageEntries) }
        assertEquals("""{"text":"oat milk"}""", body("PATCH /api/subtags/entries/e1"))
        // serve also clears the recorded requests, so calls() holds only what the delete does.
        serve("DELETE /api/subtags/entries/e1" to "", "GET /api/subtags/p1/entries" to "[]")
        coroutineScope { plannerDeleteSubtagEntry("p1", "e1", this, b.pageEntries) }
        assertEquals(listOf("DELETE /api/subtags/entries/e1", "GET /api/subtags/p1/entries"), calls())
        // The empty reread is stored as an empty list under p1. The key is not removed.
        assertEquals(emptyList(), b.pageEntries.value["p1"])
    }

    /**
     * Accepting a share opens its tag in chat. It then rereads the user tags, that tag's pages
     * (keeping the foreign flag) and each page's entries.
     */
    @Test fun anAcceptedSharedPageOpensItsTag() = runBlocking {
        serve("POST /api/subtags/shared/tok/accept" to """{"id":"p9","tag_name":"Trip","title":"Packing","foreign":true}""",
            "GET /api/user-tags/" to """[{"name":"Trip"}]""", "GET /api/tags/Trip/subtags" to """[{"id":"p9","tag_name":"Trip","foreign":true}]""",
            "GET /api/subtags/p9/entries" to """[{"id":"e1","text":"tent"}]""")
        coroutineScope { acceptSharedTag("tok", this, b.userTags, b.chatTag, b.tagPages, b.pageEntries) }
        assertEquals("Trip", b.chatTag.value)
        assertEquals(listOf("Trip"), b.userTags.value.map { it.name })
        assertTrue(b.tagPages.value.single().foreign)
        assertEquals(listOf("tent"), b.pageEntries.value["p9"]?.map { it.text })

        serve()   // an unknown token changes nothing
        // Set to null so the check below shows the unknown token opened nothing.
        b.chatTag.value = null
        coroutineScope { acceptSharedTag("gone", this, b.userTags, b.chatTag, b.tagPages, b.pageEntries) }
        assertNull(b.chatTag.value)
    }

    /**
     * The diary is picked by matching its name to the tag without regard to case: "trip" (d1) is
     * chosen for "Trip", not Home (d0).
     */
    @Test fun chatOpensWithItsHistoryAndPostsAMessage() = runBlocking {
        val post1 = """{"id":"m1","content":"hi","role":"user","created_at":"2026-12-13T10:00:00"}"""
        serve("GET /api/diaries" to """[{"id":"d0","name":"Home"},{"id":"d1","name":"trip"}]""",
            "GET /api/diaries/d1/posts" to "[$post1]", "POST /api/habits/suggest" to """{"titles":["Pack"]}""",
            "POST /api/tags/Trip/read" to "", "GET /api/tags/Trip/subtags" to "[]")
        // The unread count of 3 must drop to 0 locally, and the tag must also be marked read on
        // the server.
        b.userTags.value = listOf(UserTagDto("Trip", unread = 3))
        val diaryId = mutableStateOf<String?>(null); val history = mutableStateOf<List<ChatMsg>>(emptyList())
        val suggestions = mutableStateOf<List<String>>(emptyList()); val loading = mutableStateOf(false)
        coroutineScope { openTagChat(this, b.chatTag, diaryId, history, suggestions, loading, b.tagPages, b.pageEntries, b.userTags, "Trip") }
        assertEquals("d1", diaryId.value)
        // The post's role, content, created_at and id fill ChatMsg, and the two fields in between
        // stay null.
        assertEquals(listOf(ChatMsg("user", "hi", "2026-12-13T10:00:00", null, null, "m1")), history.value)
        assertEquals(listOf("Pack"), suggestions.value)
        assertFalse(loading.value)
        assertEquals(0, b.userTags.value.single().unread)
        assertTrue("POST /api/tags/Trip/read" in calls())

        serve("POST /api/diaries/d1/messages" to """{"id":"m2"}""",
            "GET /api/diaries/d1/posts" to """[$post1,{"id":"m2","content":"see you","role":"user","created_at":"t"},{"id":"m3","content":"ok","role":"assistant","created_at":"t"}]""")
        // true means the message was accepted. history is then replaced by the reread posts, which
        // include the assistant's reply.
        assertTrue(postTagChatMessage("d1", "see you", history))
        assertEquals("""{"role":"user","content":"see you"}""", body("POST /api/diaries/d1/messages"))
        assertEquals(listOf("hi", "see you", "ok"), history.value.map { it.text })
        assertFalse(postTagChatMessage(null, "lost", history))   // a tag with no chat posts nothing
        // Only the POST and its reread GET were recorded. The call with a null diary id sent
        // nothing.
        assertEquals(2, TestServer.requests.size)
    }

    /**
     * The input's trailing spaces are trimmed before exactly one space and the transcript are
     * added, so "hi  " plus "there" gives "hi there".
     */
    @Test fun aTranscriptIsAppendedWithOneSpace() = runBlocking {
        serve("POST /api/voice/transcribe" to """{"transcript":"there"}""")
        val busy = mutableStateOf(true); val input = mutableStateOf("hi  ")
        // busy starts true to show the call resets it on success and on failure alike.
        transcribeVoiceIntoInput(byteArrayOf(1, 2), busy, input)
        assertEquals("hi there", input.value)
        assertFalse(busy.value)
        // The audio goes as a multipart form upload, not as JSON.
        assertTrue(TestServer.requests.single().getHeader("Content-Type")!!.startsWith("multipart/form-data"))

        serve()   // a failed transcription leaves the input as it was
        busy.value = true
        transcribeVoiceIntoInput(byteArrayOf(1, 2), busy, input)
        assertEquals("hi there", input.value)
        assertFalse(busy.value)
    }

    /**
     * The server here answers with raw bytes and a PDF content type, because json() would label
     * the reply as JSON.
     */
    @Test fun journalPdfIsFetchedForThePeriodAndNullOnFailure() = runBlocking {
        val pdf = "%PDF-1.4 x"
        // This route ignores the path, so the path is checked through calls() below.
        TestServer.reset { MockResponse().setHeader("Content-Type", "application/pdf").setBody(pdf) }
        val bytes = exportDiaryPdfBytes("d1", "2026-12-01", "2026-12-13")
        assertContentEquals(pdf.toByteArray(), bytes)
        // The period goes as from and to query parameters on the diary's pdf path.
        assertEquals(listOf("GET /api/diaries/d1/pdf?from=2026-12-01&to=2026-12-13"), calls())
        serve()
        assertNull(exportDiaryPdfBytes("d1", "2026-12-01", "2026-12-13"))
        // A null diary id gives null without a request, so only the 404 call above was recorded.
        assertNull(exportDiaryPdfBytes(null, "2026-12-01", "2026-12-13"))
        assertEquals(1, TestServer.requests.size)
    }
}
