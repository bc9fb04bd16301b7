/*
 * Shows a tray notification with a chime when a task's reminder time arrives or a fresh unread
 * announcement appears. Keys of what was already shown are loaded from a file at startup, kept in
 * memory and rewritten after any new notification, so nothing repeats across runs. Both methods do
 * nothing until tray is set.
 */
import androidx.compose.ui.window.Notification
import androidx.compose.ui.window.TrayState
import java.io.File
import java.time.LocalTime
import java.time.OffsetDateTime
import planb.AnnouncementDto
import planb.TaskDto
import planb.planbDir
import planb.str

/** Всплывающие напоминания на десктопе: нативное уведомление в трее +
 *  системный «ding» при наступлении времени задачи (с учётом «заранее»)
 *  и при новом объявлении. */
object DesktopPopups {
    var tray: TrayState? = null

    private val file = File(planbDir, "popups")
    private val shown = LinkedHashSet<String>()
    private const val LATE_MIN = 15

    init {
        if (file.exists()) {
            runCatching { shown.addAll(file.readLines().filter { it.isNotBlank() }) }
        }
    }

    private fun save() {
        // LinkedHashSet keeps insertion order, so first() is the oldest key; trimming it caps the
        // stored history at 500 entries.
        while (shown.size > 500) shown.remove(shown.first())
        runCatching { file.writeText(shown.joinToString("\n")) }
    }

    private fun hhmm(min: Int) = "%02d:%02d".format(min / 60, min % 60)

    /** «Сейчас» в минутах — для срабатывания напоминаний на наступившее
     *  время задач (+ «заранее» со своим подтекстом). */
    fun tickTasks(tasks: List<TaskDto>, todayJd: Int) {
        val t = tray ?: return
        // Minutes since midnight, e.g. 14:05 gives 845, matching task.min.
        val now = LocalTime.now().let { it.hour * 60 + it.minute }
        var changed = false
        for (task in tasks) {
            if (task.done || task.archived || task.deleted) continue
            if (task.day != todayJd) continue
            if (task.min == NO_TIME) continue
            val moments = mutableListOf<Pair<Int, String>>()
            moments += task.min to str("rem_zadacha_v").format(hhmm(task.min))
            if (task.remindBefore > 0) {
                // A task at 09:00 (540) with remindBefore 10 adds a moment at 530; a result below
                // zero is skipped further down.
                moments += (task.min - task.remindBefore) to
                    str("rem_zadacha_cherez").format(task.remindBefore)
            }
            for ((at, text) in moments) {
                if (at < 0 || now < at) continue
                // With the moment at 540 and now at 556, the gap is 16, over 15, so the reminder
                // is dropped instead of shown late.
                if (now - at > LATE_MIN) continue // только свежее наступившее
                // Task id, day and moment together make the key, so each reminder fires once; add
                // returns false for a repeat.
                val key = "t:${task.id}:$todayJd:$at"
                if (shown.add(key)) {
                    changed = true
                    t.sendNotification(Notification(task.title, text, Notification.Type.Info))
                    Chime.play()
                }
            }
        }
        if (changed) save()
    }

    /** Объявления: показываем непрочитанные, созданные за последние сутки. */
    fun announce(items: List<AnnouncementDto>) {
        val t = tray ?: return
        val dayAgo = OffsetDateTime.now().minusDays(1)
        var changed = false
        items.filter { !it.read }.forEach { a ->
            val fresh = runCatching {
                // An unparseable createdAt counts as not fresh.
                OffsetDateTime.parse(a.createdAt).isAfter(dayAgo)
            }.getOrDefault(false)
            if (fresh && shown.add("a:${a.id}")) {
                changed = true
                t.sendNotification(
                    Notification(
                        a.title.ifBlank { "Plan B" },
                        a.body.take(240),
                        Notification.Type.Info,
                    )
                )
                Chime.play()
            }
        }
        if (changed) save()
    }
}
