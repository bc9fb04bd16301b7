/*
 * Creates a yearly recurring birthday task on the server, then refreshes the recurring-task list
 * and the planner state held in the passed MutableState holders.
 */
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import planb.ApiClient
import planb.DimensionChargeDto
import planb.RecurringCreateReq
import planb.RecurringTaskDto
import planb.StatsDto
import planb.Units

/** День рождения (`kind:"birthday"`): повтор раз в год с ближайшей даты. */
suspend fun createBirthdayRecurring(
    name: String,
    day: Int,
    month: Int,
    scope: CoroutineScope,
    recurringTasks: MutableState<List<RecurringTaskDto>>,
    habitSubs: MutableState<Map<String, Map<String, String>>>,
    usageHistory: MutableState<Map<String, Map<String, Int>>>,
    charges: MutableState<Map<String, DimensionChargeDto>>,
    stats: MutableState<StatsDto?>
) {
    // runCatching swallows any failure of the create call, so the refresh below still runs. The
    // period is a custom count of one YEAR, and the first occurrence comes from nextBirthdayJd.
    runCatching { ApiClient.api.createRecurringTask(RecurringCreateReq(title = name, periodType = "custom", customCount = 1, customUnit = Units.YEAR, firstDays = listOf(nextBirthdayJd(day, month)), kind = "birthday")) }
    // The refresh runs whether or not creation succeeded, so the shown state follows whatever the
    // server now holds.
    loadRecurring(scope, recurringTasks); PlannerScreenBody.reload(scope, habitSubs, usageHistory, charges, stats)
}
