import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import planb.ApiClient
import planb.DimensionChargeDto
import planb.StatsDto

/** Shared state of the planner screen, read by its loads and handlers. */
object PlannerScreenBody {
    /** Id of the item being edited; while it is non-null the loads leave the planner data alone. */
    val editingId: MutableState<String?> = mutableStateOf(null)

    /**
     * Reloads the planner's data in [scope]: tasks, habits, usage, charges and stats through
     * [loadPlannerScreen], then the habit substitutions. The returned Job may be ignored.
     */
    fun reload(
        scope: CoroutineScope,
        habitSubs: MutableState<Map<String, Map<String, String>>>,
        usageHistory: MutableState<Map<String, Map<String, Int>>>,
        charges: MutableState<Map<String, DimensionChargeDto>>,
        stats: MutableState<StatsDto?>,
    ): Job = scope.launch {
        loadPlannerScreen(editingId, usageHistory, charges, stats)
        // A failed request leaves the substitutions as they were.
        runCatching { ApiClient.api.habitSubstitutions() }.onSuccess { habitSubs.value = it }
    }
}
