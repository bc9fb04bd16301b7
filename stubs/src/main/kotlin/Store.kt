package planb.stub

import com.google.gson.JsonObject
import java.security.SecureRandom
import java.time.Instant
import java.time.LocalDate
import java.util.UUID

fun newId(): String = UUID.randomUUID().toString()
fun now(): String = Instant.now().toString()
fun todayJd(): Int = LocalDate.now().toEpochDay().toInt()
private val rnd = SecureRandom()
fun randomToken(bytes: Int = 24): String =
    ByteArray(bytes).also { rnd.nextBytes(it) }.joinToString("") { "%02x".format(it) }

const val INBOX = "Входящие"
val DEFAULT_DIMENSIONS = listOf("physical", "mental", "spirit", "social")

class Task(val id: String, var title: String) {
    var tag = INBOX; var color = "#7B838F"; var listName = ""
    var day: Int? = null; var done = false; var min = 30
    val createdAt = now(); var updatedAt = createdAt
    var archived = false; var archivedAt: String? = null
    var deleted = false; var deletedAt: String? = null
    var recurringId: String? = null; var dimension: String? = null
    var remindBefore = 0
    val checklist = ArrayList<ChecklistItem>()

    fun json() = linkedMapOf<String, Any?>(
        "id" to id, "title" to title, "tag" to tag, "color" to color, "list_name" to listName,
        "day" to day, "done" to done, "min" to min, "created_at" to createdAt, "updated_at" to updatedAt,
        "archived" to archived, "archived_at" to archivedAt, "deleted" to deleted, "deleted_at" to deletedAt,
        "checklist_count" to checklist.size, "share_token" to null, "completed_by" to null, "shared" to false,
        "owner" to null, "recurring_id" to recurringId, "list_locked" to false, "dimension" to dimension,
        "remind_before" to remindBefore, "mail" to false,
    )
}

class ChecklistItem(val id: String, val taskId: String, var text: String, var position: Int) {
    var done = false
    fun json() = linkedMapOf<String, Any?>("id" to id, "task_id" to taskId, "text" to text, "done" to done, "position" to position)
}

class HabitState(var done: Boolean, var count: Int)

class UserTag(var name: String, var color: String, var keywords: List<String>, var sortOrder: Int, var baseScore: Int)

/** A page (subtag) under a user tag; members share it once a share token is accepted. */
class Page(val id: String, val ownerId: String, var tagName: String, var title: String) {
    var status = ""; var archived = false; var shareToken: String? = null; var contentText = ""
    val members = linkedSetOf(ownerId)
    val entries = ArrayList<Entry>()
    fun json(me: User) = linkedMapOf<String, Any?>(
        "id" to id, "tag_name" to tagName, "title" to title, "status" to status, "archived" to archived,
        "share_token" to shareToken, "foreign" to (ownerId != me.id), "content_text" to contentText,
    )
}

class Entry(val id: String, val authorId: String, val author: String, var text: String) {
    val createdAt = now(); var editedAt: String? = null
    fun json(me: User) = linkedMapOf<String, Any?>(
        "id" to id, "author" to author, "text" to text, "mine" to (authorId == me.id),
        "created_at" to createdAt, "edited_at" to editedAt,
    )
}

/** One movement of a dimension's charge: a done task, a habit check-in or a committed deed. */
class ChargeEvent(val seq: Long, val dimension: String, val day: Int, val title: String?, val delta: Double, val kind: String, val ref: String) {
    val at = now()
    val key get() = "$day|$kind|${title ?: ""}"
}

class Diary(val id: String, var name: String) {
    val createdAt = now()
    val posts = ArrayList<DiaryPost>()
}

class DiaryPost(val id: String, var content: String, val role: String, val fileId: String?, val fileMime: String?, val rotation: Int) {
    val createdAt = now()
    fun json() = linkedMapOf<String, Any?>(
        "id" to id, "content" to content, "role" to role, "task_title" to null,
        "file_url" to fileId?.let { "/api/files/$it" }, "file_mime" to fileMime, "created_at" to createdAt,
    )
}

class CalSource(val id: String, val name: String, val url: String, val tagName: String, val timezone: String, val login: String, val password: String) {
    var lastSyncAt: String? = null; var lastError = ""; var eventsCount = 0
    val taskIds = HashSet<String>()
}

class StoredFile(val ownerId: String, val mime: String, val bytes: ByteArray)

class User(val id: String, val email: String, var password: String, var displayName: String) {
    val createdAt = now()
    val ideasShown = HashMap<String, Int>()
    var batteriesEnabled: Boolean? = null
    var dimensionOrder: List<String>? = null
    var lang = "ru"
    var version = 1L
    val tasks = LinkedHashMap<String, Task>()
    val habits = LinkedHashMap<String, JsonObject>()
    val habitStates = java.util.TreeMap<Int, LinkedHashMap<String, HabitState>>()
    val substitutions = java.util.TreeMap<Int, LinkedHashMap<String, String>>()
    val recurring = LinkedHashMap<String, JsonObject>()
    /** "recurringId|day" of every occurrence already made into a task (kept after the task is deleted). */
    val occurrences = HashSet<String>()
    val tags = ArrayList<UserTag>()
    val deedFavorites = LinkedHashMap<String, Map<String, Any?>>()
    val quoteFavorites = LinkedHashMap<String, Map<String, Any?>>()
    val calendars = LinkedHashMap<String, CalSource>()
    var mailAddress = "u${randomToken(4)}@inbox.planb.local"
    var tgConsent = false; var tgPaused = false; var tgLinked = false; var tgCode = ""
    var country = ""
    val readAnnouncements = HashSet<String>()
    val charges = ArrayList<ChargeEvent>()
    val seenInflow = HashSet<String>()
    var deedsCommitted = 0
    val diaries = LinkedHashMap<String, Diary>()

    fun json() = linkedMapOf<String, Any?>(
        "id" to id, "email" to email, "display_name" to displayName, "created_at" to createdAt,
        "batteries_enabled" to batteriesEnabled, "dimension_order" to dimensionOrder,
    )
}

object Store {
    val users = LinkedHashMap<String, User>()
    private class Access(val userId: String, val expiresAtMillis: Long)
    private val access = HashMap<String, Access>()
    private val refresh = HashMap<String, String>()
    val pages = LinkedHashMap<String, Page>()
    val pageShares = HashMap<String, String>()          // share token -> page id
    val quoteShares = HashMap<String, String>()         // share token -> quote id
    val files = HashMap<String, StoredFile>()
    private var seq = 0L
    fun nextSeq() = ++seq

    fun userByEmail(email: String) = users.values.firstOrNull { it.email.equals(email.trim(), ignoreCase = true) }

    fun userForAccess(token: String): User? {
        val a = access[token] ?: return null
        if (System.currentTimeMillis() > a.expiresAtMillis) { access.remove(token); return null }
        return users[a.userId]
    }

    /** Issues a fresh access + refresh pair; the body is what register, login and refresh answer. */
    fun issueTokens(u: User): Map<String, Any?> {
        val at = randomToken(); val rt = randomToken()
        access[at] = Access(u.id, System.currentTimeMillis() + Settings.tokenTtlSeconds * 1000)
        refresh[rt] = u.id
        return linkedMapOf("access_token" to at, "refresh_token" to rt, "user" to u.json())
    }

    /** A refresh token is good for one use: it is swapped for a new pair. */
    fun useRefresh(token: String): User? {
        val uid = refresh.remove(token) ?: return null
        return users[uid]
    }

    fun deleteUser(u: User) {
        users.remove(u.id)
        access.values.removeIf { it.userId == u.id }
        refresh.values.removeIf { it == u.id }
        pages.values.forEach { it.members.remove(u.id) }
        pages.values.removeIf { it.ownerId == u.id }
        files.values.removeIf { it.ownerId == u.id }
    }
}
