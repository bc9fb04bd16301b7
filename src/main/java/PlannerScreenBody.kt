import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import planb.ApiClient
import planb.DimensionChargeDto
import planb.RecurringTaskDto
import planb.StatsDto
import planb.SubtagDto
import planb.SubtagEntryDto
import planb.UserTagDto

/** Shared state of the planner screen, read by its loads and handlers. */
object PlannerScreenBody {
    /** Id of the item being edited; while it is non-null the loads leave the planner data alone. */
    val editingId: MutableState<String?> = mutableStateOf(null)

    // The states that the planner's loads and handlers are handed; the tabs and the shell's
    // background work share them.
    val habitSubs = mutableStateOf<Map<String, Map<String, String>>>(emptyMap())
    /**
     * Each state starts empty or null until the first successful load, so readers must handle that
     * case.
     */
    val usageHistory = mutableStateOf<Map<String, Map<String, Int>>>(emptyMap())
    val charges = mutableStateOf<Map<String, DimensionChargeDto>>(emptyMap())
    val stats = mutableStateOf<StatsDto?>(null)
    val userTags = mutableStateOf<List<UserTagDto>>(emptyList())
    val recurringTasks = mutableStateOf<List<RecurringTaskDto>>(emptyList())
    val lastVersion = mutableStateOf<String?>(null)
    /** Habit check-ins sent but not yet confirmed by the server, by "day:habitId". */
    val pendingHabit = mutableStateMapOf<String, Int>()
    val chatTag = mutableStateOf<String?>(null)
    val tagPages = mutableStateOf<List<SubtagDto>>(emptyList())
    val pageEntries = mutableStateOf<Map<String, List<SubtagEntryDto>>>(emptyMap())
    val toast = mutableStateOf<String?>(null)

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
        // Finishes before the substitutions are fetched. editingId always comes from this object,
        // the other states from the caller.
        loadPlannerScreen(editingId, usageHistory, charges, stats)
        // A failed request leaves the substitutions as they were.
        runCatching { ApiClient.api.habitSubstitutions() }.onSuccess { habitSubs.value = it }
    }
}
