import androidx.compose.runtime.MutableState
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector
import planb.DimensionChargeDto
import planb.RecurringTaskDto
import planb.StatsDto
import planb.UserTagDto

/**
 * Edge detector on a Boolean flow: refreshes only on a false-to-true change, using was as the
 * previous value.
 */
class PlannerReturnCollector(
    private val was: Ref.BooleanRef,
    private val lastReturnReloadDelegate: MutableState<Long>,
    private val inflowTickDelegate: MutableState<Int>,
    private val scope: CoroutineScope,
    private val habitSubsDelegate: MutableState<Map<String, Map<String, String>>>,
    private val usageHistoryDelegate: MutableState<Map<String, Map<String, Int>>>,
    private val chargesDelegate: MutableState<Map<String, DimensionChargeDto>>,
    private val statsDelegate: MutableState<StatsDto?>,
    private val userTagsDelegate: MutableState<List<UserTagDto>>,
    private val recurringTasksDelegate: MutableState<List<RecurringTaskDto>>,
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        // Repeated true values do nothing; only the first true after false (or at start, if was
        // begins false) triggers the refresh.
        if (value && !was.element) refreshOnReturn(
            lastReturnReloadDelegate,
            inflowTickDelegate,
            scope,
            habitSubsDelegate,
            usageHistoryDelegate,
            chargesDelegate,
            statsDelegate,
            userTagsDelegate,
            recurringTasksDelegate,
        )
        // Updated after the check, so the comparison above always sees the previous emission.
        was.element = value
    }
}
