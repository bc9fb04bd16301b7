import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import planb.DimensionChargeDto
import planb.RecurringTaskDto
import planb.StatsDto
import planb.UserTagDto

/** Returns closer together than this reuse the previous reload. */
private const val RETURN_RELOAD_GAP_MS = 15_000L

/**
 * The user came back to the planner: reloads its data, tags and recurring tasks, and bumps
 * [inflowTick] so charge inflows gained meanwhile are fetched and shown. A return within
 * [RETURN_RELOAD_GAP_MS] of the last one changes nothing.
 */
fun refreshOnReturn(
    lastReturnReload: MutableState<Long>,
    inflowTick: MutableState<Int>,
    scope: CoroutineScope,
    habitSubs: MutableState<Map<String, Map<String, String>>>,
    usageHistory: MutableState<Map<String, Map<String, Int>>>,
    charges: MutableState<Map<String, DimensionChargeDto>>,
    stats: MutableState<StatsDto?>,
    userTags: MutableState<List<UserTagDto>>,
    recurringTasks: MutableState<List<RecurringTaskDto>>,
) {
    val now = System.currentTimeMillis()
    if (now - lastReturnReload.value < RETURN_RELOAD_GAP_MS) return
    lastReturnReload.value = now
    PlannerScreenBody.reload(scope, habitSubs, usageHistory, charges, stats)
    loadTags(scope, userTags)
    loadRecurring(scope, recurringTasks)
    inflowTick.value++
}
