import java.time.DayOfWeek
import java.time.LocalDate
import planb.HabitDto

/** Weekday keys as the backend writes them in weekly_days (see planb/Schedule.kt). */
private val weekDayKey = mapOf(
    DayOfWeek.MONDAY to "пн", DayOfWeek.TUESDAY to "вт", DayOfWeek.WEDNESDAY to "ср",
    DayOfWeek.THURSDAY to "чт", DayOfWeek.FRIDAY to "пт", DayOfWeek.SATURDAY to "сб",
    DayOfWeek.SUNDAY to "вс",
)

/**
 * Whether the habit is scheduled on [day]. A paused habit is off until its paused_until day;
 * "weekly" habits run on the listed weekdays, "monthly" ones on the listed days of the month, and
 * any other period (daily, custom counts) every day. The habit carries no start day, so a bi-weekly
 * habit counts on its weekdays of every week.
 */
fun isHabitOnDay(h: HabitDto, day: LocalDate): Boolean {
    // Epoch day as an Int, on the same scale as paused_until. Because the test is strict, the
    // habit counts again on the paused_until day itself.
    val jd = day.toEpochDay().toInt()
    val until = h.pausedUntil
    if (until != null && jd < until) return false
    return when (h.periodType) {
        "weekly" -> {
            // Stored weekday keys are lowercased before the lookup, so "Пн" matches too. A weekly
            // habit with no days listed never runs.
            weekDayKey[day.dayOfWeek] in h.weeklyDays.orEmpty().map { it.lowercase() }
        }
        "monthly" -> day.dayOfMonth in h.monthlyDays.orEmpty()
        else -> true
    }
}
