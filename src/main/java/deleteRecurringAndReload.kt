/*
 * Deletes a recurring task by id, then reloads the recurring-task list and the planner's habit,
 * usage, charge and stats states through the caller's scope and state holders.
 */
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import planb.ApiClient
import planb.DimensionChargeDto
import planb.RecurringTaskDto
import planb.StatsDto

// Удаление регулярной задачи; ошибка запроса игнорируется, после чего всё перезагружается.
suspend fun deleteRecurringAndReload(
    id: String,
    scope: CoroutineScope,
    recurringTasks: MutableState<List<RecurringTaskDto>>,
    habitSubs: MutableState<Map<String, Map<String, String>>>,
    usageHistory: MutableState<Map<String, Map<String, Int>>>,
    charges: MutableState<Map<String, DimensionChargeDto>>,
    stats: MutableState<StatsDto?>,
) {
    // Any failure is swallowed, so the reloads below run even when the delete fails.
    runCatching { ApiClient.api.deleteRecurringTask(id) }
    loadRecurring(scope, recurringTasks)
    PlannerScreenBody.reload(scope, habitSubs, usageHistory, charges, stats)
}
