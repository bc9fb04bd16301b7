/*
 * Creates a task through Sync, then reloads the planner's habit, usage, charge and stats state.
 */
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import planb.DimensionChargeDto
import planb.StatsDto

fun createTaskAndReload(
    title: String,
    tag: String?,
    scope: CoroutineScope,
    habitSubs: MutableState<Map<String, Map<String, String>>>,
    usageHistory: MutableState<Map<String, Map<String, Int>>>,
    charges: MutableState<Map<String, DimensionChargeDto>>,
    stats: MutableState<StatsDto?>,
) {
    // A null tag falls back to a fixed default tag name, so the task always gets a tag.
    Sync.createTask(title, tag ?: "Входящие")
    // The reload runs right after the create call.
    PlannerScreenBody.reload(scope, habitSubs, usageHistory, charges, stats)
}
