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
                      title = idea.title, period = "weekly", weekdays = days,
                      firstDays = calcFirstDays("weekly", days, emptyList(), false, 1, "weeks"),
                      startHm = minute, listName = "\u0412\u0445\u043e\u0434\u044f\u0449\u0438\u0435", color = "#7B838F")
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
