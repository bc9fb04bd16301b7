/*
 * Pauses a recurring task by id, passing until through unchanged (it may be null), then reloads
 * the same states as the delete path.
 */
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import planb.DimensionChargeDto
import planb.RecurringTaskDto
import planb.StatsDto
import planb.pauseRecurring

// Пауза регулярной задачи + полная перезагрузка.
suspend fun pauseRecurringAndReload(
    id: String, until: Int?, scope: CoroutineScope,
    recurringTasks: MutableState<List<RecurringTaskDto>>,
    habitSubs: MutableState<Map<String, Map<String, String>>>,
    usageHistory: MutableState<Map<String, Map<String, Int>>>,
    charges: MutableState<Map<String, DimensionChargeDto>>,
    stats: MutableState<StatsDto?>,
) {
    // A failed pause is swallowed, so the reloads below still run.
    runCatching { pauseRecurring(id, until) }
    loadRecurring(scope, recurringTasks)
    PlannerScreenBody.reload(scope, habitSubs, usageHistory, charges, stats)
}
