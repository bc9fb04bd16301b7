import java.time.DayOfWeek
import java.time.LocalDate
import java.time.YearMonth
import java.time.temporal.TemporalAdjusters
import planb.ApiClient
import planb.DeedDto
import planb.RecurringCreateReq

/**
 * Собирает weekly-[RecurringCreateReq], создаёт повтор и проставляет категорию его ближайшей задаче.
 */
internal suspend fun planWeeklyTask(
        idea: DeedDto, days: List<String>, minute: Int?,
        done: (Boolean) -> Unit, afterSaved: () -> Unit, dim: String
) {
    val req = RecurringCreateReq(
                      title = idea.title, periodType = "weekly", weeklyDays = days,
                      firstDays = calcFirstDays("weekly", days, emptyList(), false, 1, "weeks"),
                      remindMin = minute, tag = "\u0412\u0445\u043e\u0434\u044f\u0449\u0438\u0435", color = "#7B838F")
    // If creating the recurrence fails, the idea is unmarked as planned and done(false) is
    // reported, and nothing else runs.
    val created = runCatching { ApiClient.api.createRecurringTask(req) }
                          .getOrElse { DeedsStore.unmarkPlanned(idea.title); done(false); return }
    // ближайшая незавершённая задача повтора, а если её нет — задача с тем же названием не раньше сегодня
    val today = todayJd
    // A failed task fetch counts as an empty list, so no category is set but planning still counts
    // as successful.
    val tasks = runCatching { ApiClient.api.tasks(today) }.getOrElse { emptyList() }
    // Tasks with no day sort last. The fallback matches titles ignoring case and surrounding
    // spaces, and it skips tasks with no day.
    val first = tasks.filter { it.recurringId == created.id && !it.done }
                 .minByOrNull { it.day ?: Int.MAX_VALUE }
                 ?: tasks
                    .filter { it.title.trim().equals(idea.title.trim(), true) && !it.done && (it.day ?: -1) >= today }
                    .minByOrNull { it.day ?: Int.MAX_VALUE }
    if (first != null)
                       // A failure to set the dimension is ignored, and done(true) is still
                       // reported.
                       runCatching { ApiClient.api.setTaskDimension(first.id, mapOf("dimension" to dim)) }
    done(true)
    afterSaved()
}

/** Коды дней недели, как их хранит бэк (`weekly_days`), с понедельника. */
internal val weekDayCodes = listOf("пн", "вт", "ср", "чт", "пт", "сб", "вс")

/**
 * First days (jd) of a new recurrence, from today on: for weekly, the nearest date of each given
 * weekday; for monthly, the nearest date of each day of the month (capped at the month's length);
 * otherwise today. Bi-weekly and custom periods start on the same first days; the server repeats
 * them by [biWeekly], [customCount] and [customUnit].
 */
internal fun calcFirstDays(
    periodType: String, weeklyDays: List<String>, monthlyDays: List<Int>,
    biWeekly: Boolean, customCount: Int, customUnit: String,
): List<Int> {
    val today = LocalDate.ofEpochDay(todayJd.toLong())
    return when (periodType) {
        "weekly" -> weeklyDays.mapNotNull { weekDayCodes.indexOf(it.lowercase()).takeIf { i -> i >= 0 } }
            .map { today.with(TemporalAdjusters.nextOrSame(DayOfWeek.of(it + 1))).toEpochDay().toInt() }
        "monthly" -> monthlyDays.map { d ->
            val month = YearMonth.from(today).let { if (d < today.dayOfMonth) it.plusMonths(1) else it }
            month.atDay(d.coerceIn(1, month.lengthOfMonth())).toEpochDay().toInt()
        }
        else -> listOf(today.toEpochDay().toInt())
    }.distinct().sorted()
}
