import java.time.OffsetDateTime
import java.time.ZoneId
import planb.TaskDto
import planb.str

/** "✓ who · DD.MM.YYYY", "✓ who" or "✓ DD.MM.YYYY" for a done or archived task, depending on what
 *  is recorded; the current user is shown as str("ya"). The date is taken from archivedAt, falling
 *  back to updatedAt, in the local time zone. Returns null when the task is neither done nor
 *  archived, or when neither a name nor a readable date is known. */
fun completedHint(task: TaskDto): String? {
    if (!task.done && !task.archived) return null
    val who = task.completedBy?.takeIf { it.isNotBlank() }
        ?.let { if (Me.name.isNotBlank() && it.equals(Me.name, ignoreCase = true)) str("ya") else it }
    // Blank strings count as missing, so a blank archivedAt falls back to updatedAt.
    val at = task.archivedAt?.takeIf { it.isNotBlank() } ?: task.updatedAt.takeIf { it.isNotBlank() }
    val day = at?.let {
        // An unparsable timestamp yields no date rather than throwing, leaving just the name, or
        // null.
        runCatching {
            val d = OffsetDateTime.parse(it).atZoneSameInstant(ZoneId.systemDefault())
            "%02d.%02d.%04d".format(d.dayOfMonth, d.monthValue, d.year)
        }.getOrNull()
    }
    return when {
        who != null && day != null -> "✓ $who · $day"
        who != null -> "✓ $who"
        day != null -> "✓ $day"
        else -> null
    }
}
