/*
 * Deletes a habit on the server, then refreshes habit subtags, usage history, charges and stats
 * through PlannerScreenBody.reload into the caller's Compose states.
 */
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import planb.ApiClient
import planb.DimensionChargeDto
import planb.StatsDto

/** Удалить привычку и перечитать все данные. */
suspend fun plannerDeleteHabit(
    id: String,
    scope: CoroutineScope,
    habitSubs: MutableState<Map<String, Map<String, String>>>,
    usageHistory: MutableState<Map<String, Map<String, Int>>>,
    charges: MutableState<Map<String, DimensionChargeDto>>,
    stats: MutableState<StatsDto?>,
) {
    // runCatching drops any failure, so the reload below still runs whether or not the delete
    // succeeded.
    runCatching { ApiClient.api.deleteHabit(id) }
    PlannerScreenBody.reload(scope, habitSubs, usageHistory, charges, stats)
}
