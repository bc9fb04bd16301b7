package planb.stub

import com.google.gson.JsonObject
import java.time.LocalDate
import java.time.temporal.ChronoUnit
import java.util.UUID

private fun notFound(what: String): Nothing = throw HttpError(404, "$what not found")
private fun User.task(id: String) = tasks[id] ?: notFound("task")
private fun User.habit(id: String) = habits[id] ?: notFound("habit")
private fun User.en() = lang.startsWith("en")
private fun shareUrl(token: String) = "plnb://n/$token"

// ---------------- charges ----------------
fun User.addCharge(dim: String?, day: Int, title: String?, delta: Double, kind: String, ref: String) {
    if (dim.isNullOrBlank()) return
    charges += ChargeEvent(Store.nextSeq(), dim, day, title, delta, kind, ref)
}
fun User.dropCharge(ref: String) { charges.removeIf { it.ref == ref } }
fun User.dims(): List<String> =
    ((dimensionOrder?.takeIf { it.isNotEmpty() } ?: DEFAULT_DIMENSIONS) + charges.map { it.dimension }).distinct()

private fun ChargeEvent.json() = linkedMapOf<String, Any?>(
    "day" to day, "at" to at, "title" to title, "delta" to delta, "kind" to kind,
    "measure" to null, "value" to 0.0, "stats" to null,
)

/** A done task charges its dimension by one credit; undoing it takes the credit back. */
private fun User.setTaskDone(t: Task, done: Boolean) {
    if (done == t.done) return
    t.done = done
    val ref = "task:${t.id}"
    dropCharge(ref)
    if (done) addCharge(t.dimension, t.day ?: todayJd(), t.title, 1.0, "task", ref)
}

// ---------------- recurring ----------------
private val WEEKDAYS_RU = listOf("пн", "вт", "ср", "чт", "пт", "сб", "вс")
private val WEEKDAYS_EN = listOf("mon", "tue", "wed", "thu", "fri", "sat", "sun")
private fun weekdayIndex(s: String): Int? {
    val l = s.trim().lowercase()
    return WEEKDAYS_RU.indexOf(l).takeIf { it >= 0 }
        ?: WEEKDAYS_EN.indexOfFirst { l.startsWith(it) }.takeIf { it >= 0 }
        ?: l.toIntOrNull()?.let { (it - 1).takeIf { i -> i in 0..6 } }
}
private fun unitOf(u: String?): Char {
    val l = (u ?: "").lowercase()
    return when {
        l.startsWith("нед") || l.startsWith("week") -> 'w'
        l.startsWith("мес") || l.startsWith("month") -> 'm'
        l.startsWith("год") || l.startsWith("year") || l.startsWith("лет") -> 'y'
        else -> 'd'
    }
}
private fun recurStart(r: JsonObject): Int = r.intList("first_days")?.minOrNull() ?: r.int("start_day") ?: todayJd()

/** Whether recurring task r falls on epoch day `day`. */
fun occurs(r: JsonObject, day: Int): Boolean {
    val start = recurStart(r)
    if (day < start) return false
    r.int("end_date")?.let { if (day > it) return false }
    r.int("paused_until")?.let { if (day < it) return false }
    if (day in r.intList("first_days").orEmpty()) return true
    val d = LocalDate.ofEpochDay(day.toLong()); val s = LocalDate.ofEpochDay(start.toLong())
    return when (r.str("period_type")?.lowercase()) {
        "daily" -> true
        "weekly" -> {
            val days = r.strList("weekly_days").orEmpty().mapNotNull(::weekdayIndex).ifEmpty { listOf(s.dayOfWeek.value - 1) }
            val weekNo = (day - (start - (s.dayOfWeek.value - 1))) / 7
            (d.dayOfWeek.value - 1) in days && (r.bool("bi_weekly") != true || weekNo % 2 == 0)
        }
        "monthly" -> d.dayOfMonth in r.intList("monthly_days").orEmpty().ifEmpty { listOf(s.dayOfMonth) }
        "yearly" -> d.monthValue == s.monthValue && d.dayOfMonth == s.dayOfMonth
        "custom" -> {
            val n = maxOf(1, r.int("custom_count") ?: 1)
            when (unitOf(r.str("custom_unit"))) {
                'w' -> (day - start) % (7 * n) == 0
                'm' -> d.dayOfMonth == s.dayOfMonth && ChronoUnit.MONTHS.between(s, d) % n == 0L
                'y' -> d.monthValue == s.monthValue && d.dayOfMonth == s.dayOfMonth && (d.year - s.year) % n == 0
                else -> (day - start) % n == 0
            }
        }
        else -> false
    }
}

/** Makes the occurrences of every recurring task around `today` into tasks (each only once). */
private fun User.materialize(today: Int) {
    for ((rid, r) in recurring) for (day in (today - 14)..(today + 60)) {
        val key = "$rid|$day"
        if (key in occurrences || !occurs(r, day)) continue
        occurrences += key
        val t = Task(newId(), r.str("title") ?: "")
        t.tag = r.str("tag")?.ifBlank { null } ?: INBOX
        t.color = r.str("color")?.ifBlank { null } ?: "#7B838F"
        // remind_min is the series' start time, so each occurrence is at that time of day.
        t.day = day; t.recurringId = rid; r.int("remind_min")?.let { t.min = it }
        tasks[t.id] = t
    }
}

private fun recurringJson(r: JsonObject, today: Int) = linkedMapOf<String, Any?>(
    "id" to r.str("id"), "title" to r.str("title"), "period_type" to r.str("period_type"),
    "monthly_days" to r.intList("monthly_days").orEmpty(), "weekly_days" to r.strList("weekly_days").orEmpty(),
    "bi_weekly" to (r.bool("bi_weekly") ?: false), "custom_count" to r.int("custom_count"), "custom_unit" to r.str("custom_unit"),
    "tag" to (r.str("tag") ?: ""), "color" to (r.str("color")?.ifBlank { null } ?: "#7B838F"),
    "active" to (r.int("paused_until")?.let { it <= today } ?: true), "kind" to (r.str("kind") ?: ""),
    "paused_until" to r.int("paused_until"), "remind_min" to r.int("remind_min"),
)

/** Drops the undone occurrences of a recurring task from `fromDay` on (optionally only before `untilDay`). */
private fun User.dropOccurrences(rid: String, fromDay: Int, untilDay: Int? = null) {
    val gone = tasks.values.filter { it.recurringId == rid && !it.done && (it.day ?: Int.MAX_VALUE) >= fromDay && (untilDay == null || (it.day ?: 0) < untilDay) }
    gone.forEach { tasks.remove(it.id); if (untilDay != null) occurrences.remove("$rid|${it.day}") }
}

// ---------------- habits ----------------
private fun habitJson(u: User, h: JsonObject, date: Int): JsonObject {
    val o = h.deepCopy()
    val st = u.habitStates[date]?.get(h.str("id"))
    o.addProperty("done_today", st?.done ?: false)
    o.addProperty("done_count", st?.count ?: 0)
    o.addProperty("usage_minutes", 0)
    return o
}
private fun habitFields(h: JsonObject, b: JsonObject) {
    for ((k, v) in b.entrySet()) if (k != "id") h.add(k, v)
}

// ---------------- fixed content ----------------
private val IDEAS_RU = mapOf(
    "physical" to listOf("Пройтись пешком 30 минут", "Сделать зарядку", "Лечь спать до 23:00", "Выпить 2 литра воды", "Потянуться 10 минут", "Подняться по лестнице вместо лифта"),
    "mental" to listOf("Прочитать 20 страниц", "Выучить 10 новых слов", "Решить головоломку", "Послушать лекцию", "Записать три идеи", "Разобрать одну сложную тему"),
    "spirit" to listOf("Помедитировать 10 минут", "Записать три благодарности", "Погулять без телефона", "Провести вечер без экранов", "Подумать о целях на неделю", "Сделать доброе дело"),
    "social" to listOf("Позвонить близкому человеку", "Написать старому другу", "Поужинать с семьёй", "Помочь коллеге", "Поблагодарить кого-то лично", "Договориться о встрече"),
)
private val IDEAS_EN = mapOf(
    "physical" to listOf("Walk for 30 minutes", "Do a morning workout", "Go to bed before 11 pm", "Drink 2 litres of water", "Stretch for 10 minutes", "Take the stairs instead of the lift"),
    "mental" to listOf("Read 20 pages", "Learn 10 new words", "Solve a puzzle", "Listen to a lecture", "Write down three ideas", "Work through one hard topic"),
    "spirit" to listOf("Meditate for 10 minutes", "Write down three things you are grateful for", "Take a walk without your phone", "Spend an evening without screens", "Think over the week's goals", "Do a good deed"),
    "social" to listOf("Call someone close", "Write to an old friend", "Have dinner with family", "Help a colleague", "Thank someone in person", "Arrange a meeting"),
)
private fun ideasFor(u: User, dim: String): List<String> {
    val m = if (u.en()) IDEAS_EN else IDEAS_RU
    return m[dim.lowercase()] ?: m.values.flatten().let { all -> List(6) { all[(it * 4 + dim.length) % all.size] }.distinct() }
}

private class Quote(val id: String, val ru: String, val en: String, val authorRu: String, val authorEn: String)
private val QUOTES = listOf(
    Quote("q1", "Дорогу осилит идущий.", "The road is mastered by the one who walks it.", "Пословица", "Proverb"),
    Quote("q2", "Хорошо начать — половина дела.", "Well begun is half done.", "Аристотель", "Aristotle"),
    Quote("q3", "Мы есть то, что мы делаем постоянно.", "We are what we repeatedly do.", "Уилл Дюрант", "Will Durant"),
    Quote("q4", "Лучшее время посадить дерево было двадцать лет назад. Следующее лучшее время — сегодня.", "The best time to plant a tree was twenty years ago. The second best time is now.", "Пословица", "Proverb"),
    Quote("q5", "Тише едешь — дальше будешь.", "Slow and steady wins the race.", "Пословица", "Proverb"),
    Quote("q6", "Кто хочет — ищет возможности, кто не хочет — ищет причины.", "Those who want to find a way; those who don't find an excuse.", "Сократ", "Socrates"),
)
private fun quoteJson(u: User, q: Quote, lang: String) = linkedMapOf<String, Any?>(
    "id" to q.id, "text" to if (lang == "en") q.en else q.ru, "author" to if (lang == "en") q.authorEn else q.authorRu,
    "fav" to u.quoteFavorites.containsKey(q.id),
)

private class Announcement(val id: String, val kind: String, val titleRu: String, val bodyRu: String, val titleEn: String, val bodyEn: String, val createdAt: String)
private val ANNOUNCEMENTS = listOf(
    Announcement("welcome", "info", "Добро пожаловать в Plan B", "Планируйте дни, отмечайте привычки и следите за зарядом измерений.",
        "Welcome to Plan B", "Plan your days, check off habits and watch your dimensions' charge.", "2026-01-01T00:00:00Z"),
    Announcement("local-backend", "info", "Локальный сервер", "Вы подключены к локальной заглушке сервера: данные хранятся в памяти до её перезапуска.",
        "Local server", "You are connected to the local stand-in backend: data lives in memory until it restarts.",
        java.time.OffsetDateTime.now().minusHours(1).toString()),
)

// ---------------- holidays ----------------
private fun easter(y: Int): LocalDate {
    val a = y % 19; val b = y / 100; val c = y % 100; val d = b / 4; val e = b % 4
    val f = (b + 8) / 25; val g = (b - f + 1) / 3; val h = (19 * a + b - d - g + 15) % 30
    val i = c / 4; val k = c % 4; val l = (32 + 2 * e + 2 * i - h - k) % 7; val m = (a + 11 * h + 22 * l) / 451
    return LocalDate.of(y, (h + l - 7 * m + 114) / 31, ((h + l - 7 * m + 114) % 31) + 1)
}
private fun nthWeekday(y: Int, month: Int, dow: Int, n: Int): LocalDate {
    var d = LocalDate.of(y, month, 1); while (d.dayOfWeek.value != dow) d = d.plusDays(1)
    if (n > 0) return d.plusWeeks((n - 1).toLong())
    var last = d; while (last.plusWeeks(1).monthValue == month) last = last.plusWeeks(1); return last
}
private fun holidaysOf(country: String, y: Int): List<Pair<LocalDate, String>>? {
    fun d(m: Int, day: Int) = LocalDate.of(y, m, day)
    val e = easter(y)
    return when (country.uppercase()) {
        "RU" -> (1..8).map { d(1, it) to if (it == 7) "Рождество Христово" else "Новогодние каникулы" } + listOf(
            d(2, 23) to "День защитника Отечества", d(3, 8) to "Международный женский день", d(5, 1) to "Праздник Весны и Труда",
            d(5, 9) to "День Победы", d(6, 12) to "День России", d(11, 4) to "День народного единства")
        "US" -> listOf(d(1, 1) to "New Year's Day", nthWeekday(y, 1, 1, 3) to "Martin Luther King Jr. Day", nthWeekday(y, 2, 1, 3) to "Presidents' Day",
            nthWeekday(y, 5, 1, -1) to "Memorial Day", d(6, 19) to "Juneteenth", d(7, 4) to "Independence Day", nthWeekday(y, 9, 1, 1) to "Labor Day",
            nthWeekday(y, 10, 1, 2) to "Columbus Day", d(11, 11) to "Veterans Day", nthWeekday(y, 11, 4, 4) to "Thanksgiving Day", d(12, 25) to "Christmas Day")
        "GB" -> listOf(d(1, 1) to "New Year's Day", e.minusDays(2) to "Good Friday", e.plusDays(1) to "Easter Monday", nthWeekday(y, 5, 1, 1) to "Early May bank holiday",
            nthWeekday(y, 5, 1, -1) to "Spring bank holiday", nthWeekday(y, 8, 1, -1) to "Summer bank holiday", d(12, 25) to "Christmas Day", d(12, 26) to "Boxing Day")
        "DE" -> listOf(d(1, 1) to "Neujahr", e.minusDays(2) to "Karfreitag", e.plusDays(1) to "Ostermontag", d(5, 1) to "Tag der Arbeit",
            e.plusDays(39) to "Christi Himmelfahrt", e.plusDays(50) to "Pfingstmontag", d(10, 3) to "Tag der Deutschen Einheit", d(12, 25) to "1. Weihnachtstag", d(12, 26) to "2. Weihnachtstag")
        "FR" -> listOf(d(1, 1) to "Jour de l'an", e.plusDays(1) to "Lundi de Pâques", d(5, 1) to "Fête du Travail", d(5, 8) to "Victoire 1945", e.plusDays(39) to "Ascension",
            e.plusDays(50) to "Lundi de Pentecôte", d(7, 14) to "Fête nationale", d(8, 15) to "Assomption", d(11, 1) to "Toussaint", d(11, 11) to "Armistice", d(12, 25) to "Noël")
        "" -> emptyList()
        else -> null
    }
}

// ---------------- subscription ----------------
private fun User.trialEnds() = java.time.Instant.parse(createdAt).plus(Settings.trialDays, ChronoUnit.DAYS)
private fun User.inTrial() = java.time.Instant.now().isBefore(trialEnds())
private fun User.unpaidMessage() =
    if (en()) "No paid subscription: payments are not taken by the local stand-in." else "Подписка не оплачена: локальная заглушка платежей не принимает."
/** Billing stays unpaid, so once the trial has ended the writes that the app's Sync sends are refused with 402. */
private fun Ctx.needTrialOrPaid() { if (!user.inTrial()) throw HttpError(402, user.unpaidMessage()) }

private fun subscriptionJson(u: User, message: String? = null): Map<String, Any?> {
    val trialEnds = u.trialEnds()
    val left = ((ChronoUnit.MILLIS.between(java.time.Instant.now(), trialEnds) + 86_399_999) / 86_400_000).toInt()
    val inTrial = u.inTrial()
    return linkedMapOf(
        "status" to if (inTrial) "trial" else "expired", "plan" to "", "active" to false, "lifetime" to false,
        "trial_ends_at" to trialEnds.toString(), "expires_at" to null, "days_left" to maxOf(0, left),
        "message" to (message ?: u.unpaidMessage()),
    )
}

// ---------------- pages ----------------
private fun User.page(id: String) = Store.pages[id]?.takeIf { this.id in it.members } ?: notFound("page")
private fun User.entry(id: String): Pair<Page, Entry> {
    for (p in Store.pages.values) if (this.id in p.members) p.entries.firstOrNull { it.id == id }?.let { return p to it }
    notFound("entry")
}
private fun User.tagJson(t: UserTag) = linkedMapOf<String, Any?>(
    "name" to t.name, "color" to t.color, "keywords" to t.keywords, "sort_order" to t.sortOrder, "base_score" to t.baseScore,
    "done_count" to tasks.values.count { it.tag == t.name && it.done }, "unread" to 0,
)
private fun User.tagsJson() = tags.sortedBy { it.sortOrder }.map { tagJson(it) }
private fun Page.touchMembers() = members.mapNotNull { Store.users[it] }.forEach { it.version++ }

// ---------------- diaries ----------------
private fun User.diary(id: String) = diaries[id] ?: notFound("diary")
private fun diaryJson(d: Diary) = linkedMapOf<String, Any?>(
    "id" to d.id, "name" to d.name, "description" to "", "color" to "#7B838F", "diary_type" to "goal",
    "posts_count" to d.posts.size, "created_at" to d.createdAt,
)

// ---------------- calendars ----------------
private fun calJson(u: User, s: CalSource) = linkedMapOf<String, Any?>(
    "id" to s.id, "name" to s.name, "url" to s.url, "tag_name" to s.tagName,
    "tag_color" to (u.tags.firstOrNull { it.name == s.tagName }?.color ?: ""), "enabled" to true,
    "last_sync_at" to s.lastSyncAt, "last_error" to s.lastError, "events_count" to s.eventsCount,
    "auth_user" to s.login, "has_auth" to s.password.isNotEmpty(),
)

/** Reads an iCalendar source into tasks of its tag. The stand-in goes to no outside host: only file: URLs and loopback http(s) are read. */
private fun User.syncCalendar(src: CalSource): Int {
    val uri = java.net.URI(src.url.trim().replaceFirst(Regex("^webcal://"), "http://"))
    val text = when (uri.scheme?.lowercase()) {
        "file" -> java.io.File(uri).readText()
        "http", "https" -> {
            if (uri.host !in setOf("127.0.0.1", "localhost", "::1", "[::1]")) throw IllegalStateException("the local stand-in reads only file: and loopback calendar URLs")
            val conn = uri.toURL().openConnection().apply { connectTimeout = 5000; readTimeout = 10000 }
            if (src.login.isNotEmpty()) conn.setRequestProperty("Authorization", "Basic " +
                java.util.Base64.getEncoder().encodeToString("${src.login}:${src.password}".toByteArray()))
            conn.getInputStream().use { String(it.readBytes(), Charsets.UTF_8) }
        }
        else -> throw IllegalStateException("unsupported URL scheme")
    }
    val zone = runCatching { java.time.ZoneId.of(src.timezone) }.getOrDefault(java.time.ZoneId.systemDefault())
    val lines = text.replace("\r\n", "\n").replace(Regex("\n[ \t]"), "").split("\n")
    val keep = HashSet<String>()
    var summary = ""; var start: String? = null; var uid = ""; var inEvent = false
    for (l in lines) {
        val name = l.substringBefore(':').substringBefore(';').uppercase(); val value = l.substringAfter(':', "")
        when {
            l.startsWith("BEGIN:VEVENT") -> { inEvent = true; summary = ""; start = null; uid = "" }
            !inEvent -> {}
            name == "SUMMARY" -> summary = value.replace("\\,", ",").replace("\\;", ";").replace("\\n", " ")
            name == "UID" -> uid = value
            name == "DTSTART" -> start = value
            l.startsWith("END:VEVENT") -> {
                inEvent = false
                val s = start ?: continue
                val date = LocalDate.parse(s.take(8), java.time.format.DateTimeFormatter.BASIC_ISO_DATE)
                var day = date; var min: Int? = null
                if (s.length >= 15) {
                    var t = java.time.LocalDateTime.of(date, java.time.LocalTime.of(s.substring(9, 11).toInt(), s.substring(11, 13).toInt()))
                    if (s.endsWith("Z")) t = t.atZone(java.time.ZoneOffset.UTC).withZoneSameInstant(zone).toLocalDateTime()
                    day = t.toLocalDate(); min = t.hour * 60 + t.minute
                }
                val id = "cal-" + UUID.nameUUIDFromBytes("${src.id}|${uid.ifBlank { summary }}|$s".toByteArray())
                val task = tasks.getOrPut(id) { Task(id, summary) }
                task.title = summary.ifBlank { src.name }; task.day = day.toEpochDay().toInt(); min?.let { task.min = it }
                if (src.tagName.isNotBlank()) { task.tag = src.tagName; tags.firstOrNull { it.name == src.tagName }?.let { task.color = it.color } }
                keep += id
            }
        }
    }
    (src.taskIds - keep).forEach { tasks.remove(it) }
    src.taskIds.clear(); src.taskIds += keep
    src.eventsCount = keep.size
    return keep.size
}

// ---------------- audio ----------------
private fun le(b: ByteArray, at: Int, n: Int): Long { var v = 0L; for (i in n - 1 downTo 0) v = (v shl 8) or (b[at + i].toLong() and 0xff); return v }
/** Length in seconds, sample rate and channels from a RIFF/WAVE header, or null when it is not one. */
private fun wavInfo(b: ByteArray): Triple<Double, Int, Int>? {
    if (b.size < 12 || String(b, 0, 4, Charsets.ISO_8859_1) != "RIFF" || String(b, 8, 4, Charsets.ISO_8859_1) != "WAVE") return null
    var pos = 12; var rate = 0; var channels = 0; var byteRate = 0L
    while (pos + 8 <= b.size) {
        val id = String(b, pos, 4, Charsets.ISO_8859_1); val len = le(b, pos + 4, 4)
        if (id == "fmt " && pos + 20 <= b.size) { channels = le(b, pos + 10, 2).toInt(); rate = le(b, pos + 12, 4).toInt(); byteRate = le(b, pos + 16, 4) }
        if (id == "data") {
            if (byteRate <= 0) return null
            return Triple(minOf(len, (b.size - pos - 8).toLong()).toDouble() / byteRate, rate, channels)
        }
        pos += 8 + len.toInt() + (len.toInt() and 1)
    }
    return null
}

private val TEXT_EXT = setOf("txt", "md", "csv", "text", "log")

fun registerRoutes() = with(Router) {
    // ======== accounts ========
    post("api/auth/register", open = true) { c ->
        val b = c.body()
        val email = b.need("email").trim(); val pw = b.need("password")
        if (Store.userByEmail(email) != null) throw HttpError(409, "an account with this email already exists")
        val u = User(newId(), email, pw, b.str("display_name")?.ifBlank { null } ?: email.substringBefore('@'))
        // The app sends its UI language with every request; a new user starts in it.
        c.ex.requestHeaders.getFirst("Accept-Language")?.substringBefore(',')?.substringBefore('-')?.trim()?.lowercase()
            ?.ifBlank { null }?.let { u.lang = it }
        Store.users[u.id] = u
        json(Store.issueTokens(u))
    }
    post("api/auth/login", open = true) { c ->
        val b = c.body()
        val u = Store.userByEmail(b.str("email") ?: "")?.takeIf { it.password == b.str("password") }
            ?: throw HttpError(401, "wrong email or password")
        json(Store.issueTokens(u))
    }
    post("api/auth/refresh", open = true) { c ->
        val u = Store.useRefresh(c.body().str("refresh_token") ?: "") ?: throw HttpError(401, "refresh token is invalid")
        json(Store.issueTokens(u))
    }
    post("api/auth/forgot-password", open = true) { c ->
        val email = c.body().need("email")
        json(mapOf("message" to "If an account exists for $email, a password reset link has been sent to it."))
    }
    get("api/auth/me") { c -> json(c.user.json()) }
    delete("api/auth/me") { c -> Store.deleteUser(c.user); noContent() }
    post("api/auth/prefs") { c ->
        val b = c.body(); val u = c.user; val out = linkedMapOf<String, Any?>()
        if (b.has("batteries_enabled")) { u.batteriesEnabled = b.bool("batteries_enabled"); out["batteries_enabled"] = u.batteriesEnabled }
        if (b.has("dimension_order")) { u.dimensionOrder = b.strList("dimension_order"); out["dimension_order"] = u.dimensionOrder }
        json(out)
    }
    post("api/auth/lang") { c ->
        val lang = c.body().need("lang").lowercase(); c.user.lang = lang
        json(mapOf("lang" to lang))
    }
    get("api/desktop-version") { _ -> json(mapOf("version" to Settings.desktopVersion, "url" to "", "notes" to "")) }
    get("api/sync/version") { c -> json(mapOf("version" to c.user.version.toString())) }

    // ======== tasks ========
    get("api/tasks") { c ->
        val today = c.query["today"]?.toIntOrNull() ?: todayJd()
        c.user.materialize(today)
        json(c.user.tasks.values.sortedWith(compareBy<Task>({ it.day ?: Int.MAX_VALUE }, { it.createdAt })).map { it.json() })
    }
    post("api/tasks/parse") { c ->
        c.needTrialOrPaid()
        val b = c.body(); val u = c.user
        val raw = b.need("raw").trim()
        val reqTags = b.get("user_tags")?.takeIf { it.isJsonArray }?.asJsonArray?.map { it.asJsonObject }.orEmpty()
            .map { (it.str("name") ?: "") to (it.str("color") ?: "#7B838F") }
        val known = reqTags + u.tags.map { it.name to it.color }
        val lists = b.strList("backlog_lists").orEmpty()
        var title = raw; var tag: Pair<String, String>? = null; var list: String? = null
        for (m in Regex("#([\\p{L}\\p{N}_-]+)").findAll(raw)) {
            val word = m.groupValues[1]
            val t = known.firstOrNull { it.first.equals(word, true) }
            val l = lists.firstOrNull { it.equals(word, true) }
            if (t != null && tag == null) { tag = t; title = title.replace(m.value, " ") }
            else if (l != null && list == null) { list = l; title = title.replace(m.value, " ") }
        }
        val t = Task(newId(), title.replace(Regex("\\s+"), " ").trim().ifBlank { raw })
        tag?.let { t.tag = it.first; t.color = it.second }
        list?.let { t.listName = it }
        u.tasks[t.id] = t
        json(t.json())
    }
    post("api/tasks/from-file") { c ->
        val part = c.parts().firstOrNull { it.name == "file" } ?: throw HttpError(400, "file part is required")
        val name = part.fileName?.ifBlank { null } ?: "file"
        val t = Task(newId(), name)
        val ext = name.substringAfterLast('.', "").lowercase()
        if (part.contentType?.startsWith("text/") == true || ext in TEXT_EXT) {
            part.text.lines().map { it.trim().removePrefix("- ").removePrefix("* ").removePrefix("[ ]").trim() }
                .filter { it.isNotEmpty() }.take(200)
                .forEachIndexed { i, line -> t.checklist += ChecklistItem(newId(), t.id, line, i) }
        }
        c.user.tasks[t.id] = t
        json(t.json())
    }
    post("api/tasks") { c ->
        c.needTrialOrPaid()
        val b = c.body(); val u = c.user
        val id = b.str("id")?.ifBlank { null } ?: newId()
        // The client makes the id and may send the same create twice: the second one answers the task as it is.
        u.tasks[id]?.let { return@post json(it.json()) }
        val lines = b.need("title").lines()
        val t = Task(id, lines.first().trim())
        lines.drop(1).map { it.trim().removePrefix("- ").trim() }.filter { it.isNotEmpty() }
            .forEachIndexed { i, s -> t.checklist += ChecklistItem(newId(), id, s, i) }
        b.str("tag")?.ifBlank { null }?.let { t.tag = it }
        b.str("color")?.ifBlank { null }?.let { t.color = it }
        b.str("list_name")?.let { t.listName = it }
        t.day = b.int("day"); t.min = b.int("min") ?: 30
        b.str("dimension")?.ifBlank { null }?.let { t.dimension = it }
        b.int("remind_before")?.let { t.remindBefore = it }
        u.tasks[id] = t
        if (b.bool("done") == true) u.setTaskDone(t, true)
        json(t.json())
    }
    put("api/tasks/{id}") { c ->
        c.needTrialOrPaid()
        val b = c.body(); val u = c.user; val t = u.task(c.p("id"))
        b.str("title")?.let { t.title = it }
        if (b.bool("clear_day") == true) t.day = null else b.int("day")?.let { t.day = it }
        b.int("min")?.let { t.min = it }
        b.str("tag")?.let { t.tag = it }
        b.str("color")?.let { t.color = it }
        b.str("list_name")?.let { t.listName = it }
        b.int("remind_before")?.let { t.remindBefore = it }
        b.bool("archived")?.let { t.archived = it; t.archivedAt = if (it) now() else null }
        b.bool("deleted")?.let { t.deleted = it; t.deletedAt = if (it) now() else null }
        b.bool("done")?.let { u.setTaskDone(t, it) }
        t.updatedAt = now()
        json(t.json())
    }
    delete("api/tasks/{id}") { c ->
        c.needTrialOrPaid()
        val u = c.user; val t = u.task(c.p("id"))
        val rid = t.recurringId
        if (c.query["scope"] == "series" && rid != null) {
            u.recurring.remove(rid)
            u.dropOccurrences(rid, todayJd())
        }
        u.tasks.remove(t.id); u.dropCharge("task:${t.id}")
        noContent()
    }
    post("api/tasks/{id}/dimension") { c ->
        c.needTrialOrPaid()
        val u = c.user; val t = u.task(c.p("id"))
        t.dimension = c.body().str("dimension")?.ifBlank { null }
        if (t.done) { u.dropCharge("task:${t.id}"); u.addCharge(t.dimension, t.day ?: todayJd(), t.title, 1.0, "task", "task:${t.id}") }
        t.updatedAt = now()
        json(mapOf("dimension" to (t.dimension ?: ""), "charge_weight" to 1.0))
    }
    get("api/tasks/{id}/checklist") { c -> json(c.user.task(c.p("id")).checklist.sortedBy { it.position }.map { it.json() }) }
    patch("api/checklist/{id}") { c ->
        val item = c.user.tasks.values.asSequence().flatMap { it.checklist }.firstOrNull { it.id == c.p("id") } ?: notFound("checklist item")
        val b = c.body()
        b.str("text")?.let { item.text = it }
        b.bool("done")?.let { item.done = it }
        json(item.json())
    }

    // ======== recurring tasks ========
    get("api/recurring-tasks/") { c -> val today = todayJd(); json(c.user.recurring.values.map { recurringJson(it, today) }) }
    post("api/recurring-tasks/") { c ->
        val b = c.body(); b.need("title")
        val r = b.deepCopy()
        val id = newId()
        r.addProperty("id", id); r.addProperty("start_day", todayJd())
        if (r.str("period_type").isNullOrBlank()) r.addProperty("period_type", "daily")
        c.user.recurring[id] = r
        // A task it was made from becomes its first occurrence.
        b.str("source_task_id")?.let { c.user.tasks[it] }?.let { t ->
            t.recurringId = id; t.day?.let { d -> c.user.occurrences += "$id|$d" }
        }
        json(recurringJson(r, todayJd()))
    }
    delete("api/recurring-tasks/{id}") { c ->
        val id = c.p("id")
        c.user.recurring.remove(id) ?: notFound("recurring task")
        c.user.dropOccurrences(id, todayJd())
        noContent()
    }
    patch("api/recurring-tasks/{id}") { c ->
        val u = c.user; val id = c.p("id"); val r = u.recurring[id] ?: notFound("recurring task")
        val b = c.body()
        if (b.has("paused_until")) {
            val until = b.int("paused_until")
            if (until == null) r.remove("paused_until") else { r.addProperty("paused_until", until); u.dropOccurrences(id, todayJd(), until) }
        }
        json(recurringJson(r, todayJd()))
    }

    // ======== habits ========
    get("api/habits") { c ->
        val date = c.query["date"]?.toIntOrNull() ?: todayJd()
        json(c.user.habits.values.map { habitJson(c.user, it, date) })
    }
    post("api/habits") { c ->
        val b = c.body(); b.need("title")
        val h = JsonObject(); val id = newId()
        h.addProperty("id", id); h.addProperty("color", "#42D17C"); h.addProperty("target_count", 1)
        h.addProperty("period_type", "daily"); h.addProperty("habit_kind", "normal"); h.addProperty("icon", ""); h.addProperty("platform", "")
        habitFields(h, b)
        if (h.dbl("charge_weight") == null) h.addProperty("charge_weight", 1.0)
        c.user.habits[id] = h
        json(habitJson(c.user, h, todayJd()))
    }
    patch("api/habits/{id}") { c ->
        val h = c.user.habit(c.p("id")); habitFields(h, c.body())
        if (h.dbl("charge_weight") == null) h.addProperty("charge_weight", 1.0)
        json(habitJson(c.user, h, todayJd()))
    }
    delete("api/habits/{id}") { c ->
        val u = c.user; val id = c.p("id")
        u.habits.remove(id) ?: notFound("habit")
        u.habitStates.values.forEach { it.remove(id) }
        u.charges.removeIf { it.ref.startsWith("habit:$id:") }
        noContent()
    }
    patch("api/habits/{id}/pause") { c ->
        val h = c.user.habit(c.p("id"))
        val until = c.body().int("paused_until")
        if (until == null) h.add("paused_until", com.google.gson.JsonNull.INSTANCE) else h.addProperty("paused_until", until)
        noContent()
    }
    post("api/habits/state") { c ->
        c.needTrialOrPaid()
        val b = c.body(); val u = c.user
        val date = b.int("date") ?: throw HttpError(400, "date is required")
        val id = b.need("habit_id"); val h = u.habit(id)
        val done = b.bool("done") ?: false
        val byDay = u.habitStates.getOrPut(date) { LinkedHashMap() }
        val wasDone = byDay[id]?.done ?: false
        byDay[id] = HabitState(done, b.int("count") ?: if (done) 1 else 0)
        val ref = "habit:$id:$date"
        if (done && !wasDone) u.addCharge(h.str("category"), date, h.str("title"), h.dbl("charge_weight") ?: 1.0, "habit", ref)
        if (!done) u.dropCharge(ref)
        noContent()
    }
    get("api/habits/state") { c ->
        json(c.user.habitStates.entries.filter { it.value.isNotEmpty() }.associate { (d, m) -> d.toString() to m.mapValues { it.value.done } })
    }
    get("api/habits/substitutions") { c ->
        json(c.user.substitutions.entries.associate { (d, m) -> d.toString() to m })
    }
    get("api/habits/usage") { c ->
        json(c.user.habitStates.entries.associate { (d, m) -> d.toString() to m.filterValues { it.count > 0 }.mapValues { it.value.count } }.filterValues { it.isNotEmpty() })
    }
    post("api/habits/suggest") { c ->
        val b = c.body(); val exclude = b.strList("exclude").orEmpty().map { it.lowercase() }.toSet()
        json(mapOf("titles" to ideasFor(c.user, b.str("dimension") ?: "").filter { it.lowercase() !in exclude }))
    }
    post("api/habits/how-to") { c ->
        val b = c.body(); val title = b.need("title"); val en = c.user.en()
        val text = if (en) "How to \"$title\": pick a fixed time for it, start with the smallest version that takes two minutes, " +
            "prepare what it needs the evening before, and tick it off right after doing it."
        else "Как делать «$title»: выберите для этого постоянное время, начните с самого малого шага на две минуты, " +
            "подготовьте всё нужное с вечера и отмечайте сразу после выполнения."
        json(mapOf("text" to text))
    }

    // ======== deeds ========
    post("api/deeds/ideas") { c ->
        val b = c.body(); val dim = b.need("dimension")
        val all = ideasFor(c.user, dim)
        // A page is four ideas; "more" answers the whole list so far with the next page, "end" once all are shown.
        val shown = if (b.bool("more") == true) (c.user.ideasShown[dim] ?: 4) + 4 else 4
        c.user.ideasShown[dim] = shown
        val titles = if (b.bool("refresh") == true) all.shuffled().take(shown) else all.take(shown)
        json(mapOf("ideas" to titles, "items" to titles.map { mapOf("title" to it, "dimension" to dim, "weight" to 1.0) }, "end" to (shown >= all.size)))
    }
    post("api/deeds/preview") { c ->
        val b = c.body(); val dim = b.need("dimension")
        val parts = (b.str("transcript") ?: "").split(Regex("[\\n.;,!?]+|\\s+(?:и|а также|and|then)\\s+"))
            .map { it.trim() }.filter { it.isNotEmpty() }
        json(mapOf("deeds" to parts.map { mapOf("title" to it.replaceFirstChar { ch -> ch.uppercase() }, "dimension" to dim, "weight" to 1.0) }))
    }
    post("api/deeds/commit") { c ->
        val b = c.body(); val u = c.user; val today = todayJd()
        val deeds = b.get("deeds")?.takeIf { it.isJsonArray }?.asJsonArray?.map { it.asJsonObject }.orEmpty()
        for (d in deeds) {
            u.addCharge(d.str("dimension"), today, d.str("title"), d.dbl("weight")?.takeIf { it > 0 } ?: 1.0, "deed", "deed:${newId()}")
            u.deedsCommitted++
        }
        json(mapOf("deeds" to deeds))
    }
    post("api/deeds/quote") { c ->
        val b = c.body()
        val lang = b.str("lang") ?: c.user.lang
        val key = (b.strList("titles").orEmpty().joinToString("|") + (b.str("dimension") ?: "")).hashCode()
        json(quoteJson(c.user, QUOTES[Math.floorMod(key, QUOTES.size)], lang))
    }
    get("api/deeds/favorites") { c -> json(mapOf("items" to c.user.deedFavorites.values.toList())) }
    post("api/deeds/favorites") { c ->
        val b = c.body(); val title = b.need("title"); val dim = b.str("dimension") ?: ""
        val existing = c.user.deedFavorites.values.firstOrNull { it["title"] == title && it["dimension"] == dim }
        val f = existing ?: linkedMapOf<String, Any?>("id" to newId(), "title" to title, "dimension" to dim, "weight" to (b.dbl("weight") ?: 0.0))
            .also { c.user.deedFavorites[it["id"] as String] = it }
        json(f)
    }
    delete("api/deeds/favorites/{id}") { c -> c.user.deedFavorites.remove(c.p("id")) ?: notFound("favorite"); noContent() }

    // ======== dimensions / charge ========
    get("api/dimensions/charge") { c ->
        val date = c.query["date"]?.toIntOrNull() ?: todayJd(); val u = c.user
        json(mapOf("dims" to u.dims().map { dim ->
            val evs = u.charges.filter { it.dimension == dim && it.day <= date }
            val todays = evs.filter { it.day == date }
            linkedMapOf<String, Any?>(
                "dimension" to dim, "charge" to (50 + Math.round(evs.sumOf { it.delta })).toInt().coerceIn(0, 100),
                "gained_today" to todays.filter { it.delta > 0 }.sumOf { it.delta }.coerceAtMost(6.0),
                "decay_per_day" to 0.0, "delta" to todays.sumOf { it.delta }, "day_cap" to 6.0,
            )
        }))
    }
    get("api/dimensions/inflow") { c ->
        val date = c.query["date"]?.toIntOrNull() ?: todayJd(); val u = c.user
        json(mapOf("events" to u.charges.filter { it.day == date }.map { e ->
            e.json() + mapOf("dimension" to e.dimension, "icon" to null, "seen" to (e.key in u.seenInflow))
        }))
    }
    post("api/dimensions/inflow/seen") { c -> c.user.seenInflow += c.body().strList("keys").orEmpty(); noContent() }
    get("api/dimensions/history") { c ->
        val dim = c.query["dimension"] ?: throw HttpError(400, "dimension is required")
        val date = c.query["date"]?.toIntOrNull() ?: todayJd()
        val before = c.query["before"]?.toLongOrNull()
        val all = c.user.charges.filter { it.dimension == dim && it.day <= date && (before == null || it.seq < before) }.sortedByDescending { it.seq }
        val page = all.take(30); val end = all.size <= page.size
        json(mapOf("events" to page.map { it.json() }, "end" to end, "before" to if (end) null else page.last().seq))
    }
    get("api/stats") { c ->
        val u = c.user; val today = todayJd()
        val done = u.tasks.values.count { it.done }
        val checkins = u.habitStates.values.sumOf { m -> m.values.count { it.done } }
        json(mapOf("done_tasks" to done, "habit_checkins" to checkins, "recurring_tasks" to u.recurring.size,
            "active_habits" to u.habits.values.count { (it.int("paused_until") ?: 0) <= today },
            "score" to done + checkins + u.deedsCommitted))
    }

    // ======== announcements ========
    get("api/announcements") { c ->
        val u = c.user
        val items = ANNOUNCEMENTS.map { a -> linkedMapOf<String, Any?>("id" to a.id, "kind" to a.kind,
            "title" to if (u.en()) a.titleEn else a.titleRu, "body" to if (u.en()) a.bodyEn else a.bodyRu,
            "created_at" to a.createdAt, "read" to (a.id in u.readAnnouncements), "personal" to false) }
        json(mapOf("items" to items, "unread" to items.count { it["read"] == false }))
    }
    post("api/announcements/read") { c ->
        val b = c.body()
        if (b.bool("all") == true) c.user.readAnnouncements += ANNOUNCEMENTS.map { it.id }
        else c.user.readAnnouncements += b.strList("ids").orEmpty()
        noContent()
    }

    // ======== user tags ========
    get("api/user-tags/") { c -> json(c.user.tagsJson()) }
    post("api/user-tags/") { c ->
        val b = c.body(); val u = c.user; val name = b.need("name")
        val t = u.tags.firstOrNull { it.name == name }
            ?: UserTag(name, "#7B838F", emptyList(), (u.tags.maxOfOrNull { it.sortOrder } ?: -1) + 1, 0).also { u.tags += it }
        b.str("color")?.let { t.color = it }
        b.strList("keywords")?.let { t.keywords = it }
        b.int("base_score")?.let { t.baseScore = it }
        json(u.tagJson(t))
    }
    post("api/user-tags/reorder") { c ->
        val u = c.user
        c.body().strList("order").orEmpty().forEachIndexed { i, n -> u.tags.firstOrNull { it.name == n }?.sortOrder = i }
        json(u.tagsJson())
    }
    put("api/user-tags/{name}") { c ->
        val u = c.user; val old = c.p("name"); val new = c.body().need("name")
        val t = u.tags.firstOrNull { it.name == old } ?: notFound("tag")
        if (new != old && u.tags.any { it.name == new }) throw HttpError(409, "a tag with this name already exists")
        t.name = new
        u.tasks.values.filter { it.tag == old }.forEach { it.tag = new; it.updatedAt = now() }
        u.recurring.values.filter { it.str("tag") == old }.forEach { it.addProperty("tag", new) }
        Store.pages.values.filter { it.ownerId == u.id && it.tagName == old }.forEach { it.tagName = new }
        u.diaries.values.filter { it.name == old }.forEach { it.name = new }
        json(u.tagsJson())
    }
    delete("api/user-tags/{name}") { c ->
        val u = c.user; val name = c.p("name")
        if (!u.tags.removeIf { it.name == name }) notFound("tag")
        if (c.query["with_tasks"] == "1") u.tasks.values.filter { it.tag == name }.forEach { u.tasks.remove(it.id); u.dropCharge("task:${it.id}") }
        else u.tasks.values.filter { it.tag == name }.forEach { it.tag = INBOX; it.color = "#7B838F"; it.updatedAt = now() }
        Store.pages.values.removeIf { it.ownerId == u.id && it.tagName == name }
        Store.pages.values.filter { it.tagName == name }.forEach { it.members.remove(u.id) }
        noContent()
    }

    post("api/tags/{name}/read") { c ->
        // Unread counts stay at 0 here: nothing posts into a tag from outside, so there is nothing to clear.
        noContent()
    }

    // ======== pages (subtags) and entries ========
    get("api/tags/{name}/subtags") { c ->
        json(Store.pages.values.filter { c.user.id in it.members && it.tagName.equals(c.p("name"), true) }.map { it.json(c.user) })
    }
    post("api/tags/{name}/subtags") { c ->
        val p = Page(newId(), c.user.id, c.p("name"), c.body().need("title"))
        Store.pages[p.id] = p
        json(p.json(c.user))
    }
    post("api/subtags/shared/{token}/accept") { c ->
        val u = c.user
        val p = Store.pageShares[c.p("token")]?.let { Store.pages[it] } ?: notFound("share")
        p.members += u.id
        if (u.tags.none { it.name.equals(p.tagName, true) })
            u.tags += UserTag(p.tagName, "#7B838F", emptyList(), (u.tags.maxOfOrNull { it.sortOrder } ?: -1) + 1, 0)
        p.touchMembers()
        json(p.json(u))
    }
    patch("api/subtags/entries/{id}") { c ->
        val (p, e) = c.user.entry(c.p("id"))
        if (e.authorId != c.user.id) throw HttpError(403, "only the author can edit an entry")
        e.text = c.body().need("text"); e.editedAt = now()
        p.touchMembers()
        json(e.json(c.user))
    }
    delete("api/subtags/entries/{id}") { c ->
        val (p, e) = c.user.entry(c.p("id"))
        if (e.authorId != c.user.id && p.ownerId != c.user.id) throw HttpError(403, "only the author can delete an entry")
        p.entries.remove(e); p.touchMembers()
        noContent()
    }
    patch("api/subtags/{id}") { c ->
        val p = c.user.page(c.p("id")); val b = c.body()
        b.str("title")?.let { p.title = it }
        b.str("status")?.let { p.status = it }
        b.bool("archived")?.let { p.archived = it }
        b.str("content_text")?.let { p.contentText = it }
        p.touchMembers()
        json(p.json(c.user))
    }
    delete("api/subtags/{id}") { c ->
        val p = c.user.page(c.p("id"))
        // The owner deletes the page; anyone else only leaves it.
        if (p.ownerId == c.user.id) { Store.pages.remove(p.id); p.shareToken?.let { Store.pageShares.remove(it) } } else p.members.remove(c.user.id)
        p.touchMembers()
        noContent()
    }
    post("api/subtags/{id}/share") { c ->
        val p = c.user.page(c.p("id"))
        val token = p.shareToken ?: randomToken(9).also { p.shareToken = it; Store.pageShares[it] = p.id }
        json(mapOf("token" to token, "url" to shareUrl(token)))
    }
    get("api/subtags/{id}/entries") { c -> json(c.user.page(c.p("id")).entries.map { it.json(c.user) }) }
    post("api/subtags/{id}/entries") { c ->
        val p = c.user.page(c.p("id"))
        val e = Entry(newId(), c.user.id, c.user.displayName, c.body().need("text"))
        p.entries += e; p.touchMembers()
        json(e.json(c.user))
    }

    // ======== quotes ========
    post("api/quotes/favorites") { c ->
        val b = c.body(); val id = b.str("id")?.ifBlank { null } ?: newId()
        val q = linkedMapOf<String, Any?>("id" to id, "text" to (b.str("text") ?: ""), "author" to (b.str("author") ?: ""), "fav" to true)
        c.user.quoteFavorites[id] = q
        json(q)
    }
    get("api/quotes/favorites") { c -> val f = c.user.quoteFavorites.values.toList()
        json(mapOf("quotes" to f, "seed" to 0, "page" to 0, "total" to f.size, "has_more" to false)) }
    delete("api/quotes/favorites/{id}") { c -> c.user.quoteFavorites.remove(c.p("id")) ?: notFound("favorite"); noContent() }
    post("api/quotes/{id}/share") { c ->
        val id = c.p("id")
        if (QUOTES.none { it.id == id } && !c.user.quoteFavorites.containsKey(id)) notFound("quote")
        val token = randomToken(9); Store.quoteShares[token] = id
        json(mapOf("token" to token, "url" to shareUrl(token)))
    }

    // ======== calendars ========
    get("api/calendar/sources") { c -> json(c.user.calendars.values.map { calJson(c.user, it) }) }
    post("api/calendar/sources") { c ->
        val b = c.body(); val url = b.need("url")
        val src = CalSource(newId(), b.str("name")?.ifBlank { null } ?: url.substringAfterLast('/'), url, b.str("tag_name") ?: "",
            b.str("timezone")?.ifBlank { null } ?: java.time.ZoneId.systemDefault().id, b.str("login") ?: "", b.str("password") ?: "")
        c.user.calendars[src.id] = src
        json(calJson(c.user, src))
    }
    delete("api/calendar/sources/{id}") { c ->
        val src = c.user.calendars.remove(c.p("id")) ?: notFound("calendar source")
        src.taskIds.forEach { c.user.tasks.remove(it) }
        noContent()
    }
    post("api/calendar/sync") { c ->
        val errors = ArrayList<String>(); var total = 0
        for (src in c.user.calendars.values) {
            runCatching { c.user.syncCalendar(src) }
                .onSuccess { total += it; src.lastError = "" }
                .onFailure { src.lastError = it.message ?: it.toString(); errors += "${src.name}: ${src.lastError}" }
            src.lastSyncAt = now()
        }
        json(mapOf("events_count" to total, "errors" to errors))
    }

    // ======== mail ========
    get("api/mail") { c -> json(mapOf("address" to c.user.mailAddress, "senders" to emptyList<Any>())) }
    post("api/mail/rotate") { c ->
        c.user.mailAddress = "u${randomToken(4)}@inbox.planb.local"
        json(mapOf("address" to c.user.mailAddress, "senders" to emptyList<Any>()))
    }

    // ======== telegram ========
    fun tg(u: User) = linkedMapOf<String, Any?>("available" to true, "linked" to u.tgLinked, "connected" to (u.tgLinked && u.tgConsent),
        "paused" to u.tgPaused, "consent" to u.tgConsent, "bot_username" to "planb_bot", "recent" to emptyList<Any>())
    get("api/telegram/business") { c -> json(tg(c.user)) }
    post("api/telegram/business") { c ->
        val b = c.body()
        b.bool("paused")?.let { c.user.tgPaused = it }
        b.bool("consent")?.let { c.user.tgConsent = it }
        json(tg(c.user))
    }
    delete("api/telegram/connect") { c -> c.user.tgLinked = false; c.user.tgCode = ""; noContent() }
    post("api/telegram/generate-code") { c ->
        c.user.tgCode = (100000 + java.security.SecureRandom().nextInt(900000)).toString()
        json(mapOf("code" to c.user.tgCode, "bot_username" to "planb_bot"))
    }

    // ======== holidays ========
    put("api/holidays/country") { c ->
        val b = c.body()
        val code = (b.str("country_code") ?: b.str("country") ?: b.str("code") ?: "").trim().uppercase()
        c.user.country = code
        json(mapOf("country_code" to code, "country" to code))
    }
    get("api/holidays/") { c ->
        val year = c.query["year"]?.toIntOrNull() ?: LocalDate.now().year
        val list = holidaysOf(c.user.country, year)
        json(mapOf("country_code" to c.user.country, "year" to year,
            "holidays" to list.orEmpty().map { mapOf("day" to it.first.toEpochDay().toInt(), "name" to it.second) },
            "ready" to (list != null)))
    }

    // ======== billing: always unpaid ========
    get("api/subscription/") { c -> json(subscriptionJson(c.user)) }
    get("api/subscription/plans") { _ ->
        json(mapOf("plans" to listOf(
            mapOf("id" to "month", "title" to "Month", "cents" to 299, "currency" to "USD", "days" to 30, "lifetime" to false, "note" to ""),
            mapOf("id" to "year", "title" to "Year", "cents" to 1999, "currency" to "USD", "days" to 365, "lifetime" to false, "note" to ""),
            mapOf("id" to "lifetime", "title" to "Lifetime", "cents" to 4999, "currency" to "USD", "days" to 0, "lifetime" to true, "note" to "")),
            "trial_days" to Settings.trialDays))
    }
    post("api/subscription/restore") { c ->
        json(subscriptionJson(c.user, if (c.user.en()) "No purchase found to restore." else "Покупок для восстановления не найдено."))
    }
    post("api/subscription/coupon") { c ->
        val code = c.body().str("code") ?: ""
        json(mapOf("message" to if (c.user.en()) "Coupon \"$code\" is not valid." else "Купон «$code» недействителен."))
    }
    post("api/subscription/checkout") { c ->
        json(subscriptionJson(c.user, if (c.user.en()) "Payment is not available on the local stand-in: the subscription stays unpaid."
            else "Оплата недоступна на локальной заглушке: подписка остаётся неоплаченной."))
    }
    post("api/subscription/apple") { c ->
        json(subscriptionJson(c.user, if (c.user.en()) "The purchase could not be verified: the subscription stays unpaid."
            else "Покупку не удалось подтвердить: подписка остаётся неоплаченной."))
    }

    // ======== voice ========
    post("api/voice/transcribe") { c ->
        val part = c.parts().firstOrNull { it.name == "file" } ?: throw HttpError(400, "file part is required")
        val info = wavInfo(part.bytes); val en = c.user.en()
        val text = when {
            info == null -> if (en) "Audio of ${part.bytes.size} bytes (not a WAV file)" else "Аудио ${part.bytes.size} байт (не WAV)"
            en -> "Recording %.1f s, %d Hz, %d channel(s)".format(java.util.Locale.ROOT, info.first, info.second, info.third)
            else -> "Запись %.1f с, %d Гц, каналов: %d".format(java.util.Locale.ROOT, info.first, info.second, info.third)
        }
        json(mapOf("transcript" to text))
    }

    // ======== diaries ========
    get("api/diaries") { c ->
        // Each user tag has its diary (the tag's chat), made when first listed.
        val u = c.user
        u.tags.filter { t -> u.diaries.values.none { it.name.equals(t.name, true) } }.forEach { t -> Diary(newId(), t.name).let { u.diaries[it.id] = it } }
        json(u.diaries.values.map { diaryJson(it) })
    }
    get("api/diaries/{id}/posts") { c -> json(c.user.diary(c.p("id")).posts.map { it.json() }) }
    post("api/diaries/{id}/posts") { c ->
        val d = c.user.diary(c.p("id")); val parts = c.parts()
        val file = parts.firstOrNull { it.name == "file" } ?: throw HttpError(400, "file part is required")
        val fileId = newId(); val mime = file.contentType ?: "image/jpeg"
        Store.files[fileId] = StoredFile(c.user.id, mime, file.bytes)
        val p = DiaryPost(newId(), parts.firstOrNull { it.name == "content" }?.text ?: "", "user", fileId, mime,
            parts.firstOrNull { it.name == "rotation" }?.text?.trim()?.toIntOrNull() ?: 0)
        d.posts += p
        json(p.json())
    }
    post("api/diaries/{id}/messages") { c ->
        val d = c.user.diary(c.p("id")); val b = c.body()
        val p = DiaryPost(newId(), b.need("content"), b.str("role") ?: "user", null, null, 0)
        d.posts += p
        json(p.json())
    }
    get("api/diaries/{id}/pdf") { c ->
        val d = c.user.diary(c.p("id"))
        fun date(k: String) = c.query[k]?.ifBlank { null }?.let { runCatching { LocalDate.parse(it.take(10)) }.getOrElse { throw HttpError(400, "$k must be a date (YYYY-MM-DD)") } }
        val from = date("from"); val to = date("to")
        val posts = d.posts.filter { p ->
            val day = java.time.Instant.parse(p.createdAt).atZone(java.time.ZoneId.systemDefault()).toLocalDate()
            (from == null || !day.isBefore(from)) && (to == null || !day.isAfter(to))
        }
        Resp(200, diaryPdf(d, posts, from, to), "application/pdf")
    }
    get("api/files/{id}") { c ->
        val f = Store.files[c.p("id")]?.takeIf { it.ownerId == c.user.id } ?: notFound("file")
        Resp(200, f.bytes, f.mime)
    }
}
