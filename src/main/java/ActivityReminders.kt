import androidx.compose.ui.window.Notification
import androidx.compose.ui.window.TrayState
import planb.HabitDto
import planb.planbDir
import planb.str
import java.io.File
import java.time.LocalDate
import java.time.LocalTime

/**
 * Напоминания о привычках: тикер сравнивает расписание дня со слотами, выполнением и текущим
 * местным временем; при совпадении — уведомление через [tray] + звук. Время слотов берётся из
 * поля reminders карточки. Антидубль — ключи "id:slot:день" с минутой последнего срабатывания,
 * сохраняются в файл reminders (переживают перезапуск). Тихие часы: 22:00–8:00 не напоминаем.
 */
object ActivityReminders {
    var tray: TrayState? = null
    /** The clock the ticker reads the time from; substitutable within the module. */
    internal var clock: java.time.Clock = java.time.Clock.systemDefaultZone()

    private val dir = planbDir
    private val file = File(dir, "reminders")
    private val fired = HashMap<String, Long>()
    private const val NIGHT_FROM = 22; private const val NIGHT_TO = 8   // тихие часы: с NIGHT_FROM до NIGHT_TO не напоминаем
    private const val REPEAT_MIN = 60L   // нагадання повторюються кожні REPEAT_MIN хвилин, поки не відмічено

    init { load() }
    /**
     * A line splits at its last '=', and an unparsable value becomes 0, which makes that key due
     * again.
     */
    private fun load() { if (!file.exists()) return; runCatching { file.readLines().forEach { val i = it.lastIndexOf('='); if (i > 0) fired[it.substring(0, i)] = it.substring(i + 1).toLongOrNull() ?: 0L } } }
    private fun save() { runCatching { file.writeText(fired.entries.joinToString("\n") { "${it.key}=${it.value}" }) } }

    /** [habits] — снимок всех (тикер сам фильтрует по дню и слотам). */
    fun tick(habits: List<HabitDto>, todayJd: Int) {
        val now = java.time.LocalTime.now(clock)
        // Hours 22 through 7 return before any firing or cleanup, so nothing is saved at night.
        if (now.hour >= NIGHT_FROM || now.hour < NIGHT_TO) return
        // Repeat gaps use epoch minutes, while the due check uses local clock minutes of the day.
        val nowMin = clock.millis() / 60_000
        val today = java.time.LocalDate.ofEpochDay(todayJd.toLong())
        var changed = false
        for (h in habits) {
            if (!isHabitOnDay(h, today)) continue
            val target = h.targetCount.coerceAtLeast(1)
            val times = (h.reminders ?: emptyList()).mapNotNull { parseTimeToMin(it) }.sorted()
            times.forEachIndexed { idx, at ->
                if (habitSlotDone(h, idx)) return@forEachIndexed          // этот слот уже отмечен — не напоминать
                if (now.hour * 60 + now.minute < at) return@forEachIndexed
                // The slot index comes from times after sorting, so reordering the reminders field
                // shifts which stored key belongs to which time.
                val key = "${h.id}:$idx:$todayJd"
                val prev = fired[key]
                // With REPEAT_MIN at 60, a slot first fired at minute 600 fires again at 660 or
                // later, until habitSlotDone reports it marked.
                if (prev != null && nowMin - prev < REPEAT_MIN) return@forEachIndexed   // не чаще раза в REPEAT_MIN хв
                fired[key] = nowMin; changed = true
                tray?.sendNotification(Notification("${str("rem_pora")}${h.title}", h.title))
                Chime.play()
            }
        }
        // Keys end in the day number, so anything older than two days before todayJd is dropped; a
        // key whose tail isn't a number counts as today and is kept.
        if (fired.keys.removeAll { (it.substringAfterLast(':').toIntOrNull() ?: todayJd) < todayJd - 2 }) changed = true // чистим старые дни
        if (changed) save()
    }
}
