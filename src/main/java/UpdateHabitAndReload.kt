/**
 * Updates an existing habit, chosen by id, with the values of a create-style request, then reloads
 * the planner with the given scope and state holders.
 */
internal suspend fun updateHabitAndReload(
    id: String,
    req: planb.HabitCreateReq,
    scope: kotlinx.coroutines.CoroutineScope,
    habitSubs: androidx.compose.runtime.MutableState<Map<String, Map<String, String>>>,
    usageHistory: androidx.compose.runtime.MutableState<Map<String, Map<String, Int>>>,
    charges: androidx.compose.runtime.MutableState<Map<String, planb.DimensionChargeDto>>,
    stats: androidx.compose.runtime.MutableState<planb.StatsDto?>,
) {
    // Errors are dropped by runCatching, so the reload below runs whether or not the update
    // succeeded.
    runCatching {
        // Each field of the create request is copied by name into an update request, so a field
        // added to one type but not mapped here is not sent.
        planb.ApiClient.api.updateHabit(
            id = id,
            req = planb.HabitUpdateReq(
                title = req.title,
                color = req.color,
                targetCount = req.targetCount,
                periodType = req.periodType,
                monthlyDays = req.monthlyDays,
                weeklyDays = req.weeklyDays,
                biWeekly = req.biWeekly,
                customCount = req.customCount,
                customUnit = req.customUnit,
                category = req.category,
                habitKind = req.habitKind,
                appPackage = req.appPackage,
                appLabel = req.appLabel,
                durationMin = req.durationMin,
                reminders = req.reminders,
                tag = req.tag,
            ),
        )
    }
    PlannerScreenBody.reload(
        scope = scope,
        habitSubs = habitSubs,
        usageHistory = usageHistory,
        charges = charges,
        stats = stats,
    )
}
