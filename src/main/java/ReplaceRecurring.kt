/*
 * Replaces a recurring task by deleting the old one by id and then creating a new one from req. It
 * then reloads the recurring list and planner state.
 */
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import planb.ApiClient
import planb.DimensionChargeDto
import planb.RecurringCreateReq
import planb.RecurringTaskDto
import planb.StatsDto

suspend fun replaceRecurring(
    id: String,
    req: RecurringCreateReq,
    scope: CoroutineScope,
    recurringTasks: MutableState<List<RecurringTaskDto>>,
    habitSubs: MutableState<Map<String, Map<String, String>>>,
    usageHistory: MutableState<Map<String, Map<String, Int>>>,
    charges: MutableState<Map<String, DimensionChargeDto>>,
    stats: MutableState<StatsDto?>
) {
    // Delete and create are wrapped separately, so a failed delete does not prevent the create
    // from being attempted.
    runCatching { ApiClient.api.deleteRecurringTask(id) }
    runCatching { ApiClient.api.createRecurringTask(req) }
    // The reload runs regardless of either call's outcome.
    loadRecurring(scope, recurringTasks); PlannerScreenBody.reload(scope, habitSubs, usageHistory, charges, stats)
}
