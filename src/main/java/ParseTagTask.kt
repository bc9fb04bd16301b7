/**
 * Sends raw task text plus the user's tag names and colours to a parse endpoint, falls back to
 * creating a plain task if that fails, then always reloads the planner.
 */
internal suspend fun parseTagTask(
    scope: kotlinx.coroutines.CoroutineScope,
    tt: String,
    userTags: androidx.compose.runtime.MutableState<List<planb.UserTagDto>>,
    habitSubs: androidx.compose.runtime.MutableState<Map<String, Map<String, String>>>,
    usageHistory: androidx.compose.runtime.MutableState<Map<String, Map<String, Int>>>,
    charges: androidx.compose.runtime.MutableState<Map<String, planb.DimensionChargeDto>>,
    stats: androidx.compose.runtime.MutableState<planb.StatsDto?>,
) {
    val parsed = runCatching {
        planb.ApiClient.api.parseTask(
            req = planb.ParseTaskReq(
                raw = tt,
                userTags = userTags.value.map {
                    // Each user tag is reduced to its name and colour, and with no tags an empty
                    // list is sent.
                    planb.ParseTaskTag(name = it.name, color = it.color)
                },
            ),
        )
    }
    // Parsing failed: fall back to a plain task titled with the raw text.
    if (parsed.isFailure) {
        // This fallback is also wrapped, so its own failure is dropped and the reload below still
        // runs.
        runCatching {
            planb.ApiClient.api.createTask(
                req = planb.CreateTaskRequest(
                    title = tt,
                ),
            )
        }
    }
    PlannerScreenBody.reload(
        scope = scope,
        habitSubs = habitSubs,
        usageHistory = usageHistory,
        charges = charges,
        stats = stats,
    )
}
