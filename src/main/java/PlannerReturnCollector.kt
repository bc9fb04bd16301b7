/*
 * Collects a Boolean flow and runs refreshOnReturn only when the value turns from false to true.
 * The previous value lives in a caller-supplied BooleanRef, so its starting value decides whether
 * a first true refreshes.
 */
import androidx.compose.runtime.MutableState
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector
import planb.DimensionChargeDto
import planb.RecurringTaskDto
import planb.StatsDto
import planb.UserTagDto

class PlannerReturnCollector(
    private val was: Ref.BooleanRef,
    private val lastReturnReload: MutableState<Long>,
    private val inflowTick: MutableState<Int>,
    private val scope: CoroutineScope,
    private val habitSubs: MutableState<Map<String, Map<String, String>>>,
    private val usageHistory: MutableState<Map<String, Map<String, Int>>>,
    private val charges: MutableState<Map<String, DimensionChargeDto>>,
    private val stats: MutableState<StatsDto?>,
    private val userTags: MutableState<List<UserTagDto>>,
    private val recurringTasks: MutableState<List<RecurringTaskDto>>,
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        // With was initially false, emissions true, true, false, true refresh twice.
        if (value && !was.element) refreshOnReturn(
            lastReturnReload,
            inflowTick,
            scope,
            habitSubs,
            usageHistory,
            charges,
            stats,
            userTags,
            recurringTasks,
        )
        // Saved on every emission, false included, so a later true counts as a new return.
        was.element = value
    }
}
