/**
 * Sends a habit-creation request, then asks the planner screen to reload with the given coroutine
 * scope and state holders.
 */
internal suspend fun createHabitAndReload(
    req: planb.HabitCreateReq,
    scope: kotlinx.coroutines.CoroutineScope,
    habitSubs: androidx.compose.runtime.MutableState<Map<String, Map<String, String>>>,
    usageHistory: androidx.compose.runtime.MutableState<Map<String, Map<String, Int>>>,
    charges: androidx.compose.runtime.MutableState<Map<String, planb.DimensionChargeDto>>,
    stats: androidx.compose.runtime.MutableState<planb.StatsDto?>,
) {
    // runCatching drops any error, so a failed create still reaches the reload below.
    runCatching { planb.ApiClient.api.createHabit(req) }
    PlannerScreenBody.reload(
        scope = scope,
        habitSubs = habitSubs,
        usageHistory = usageHistory,
        charges = charges,
        stats = stats,
    )
}
