import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import planb.DimensionChargeDto
import planb.StatsDto

/** Liefert eine Aktion, die reload mit den übergebenen Zuständen aufruft. */
fun reloadAction(
    scope: CoroutineScope,
    habitSubs: MutableState<Map<String, Map<String, String>>>,
    usageHistory: MutableState<Map<String, Map<String, Int>>>,
    charges: MutableState<Map<String, DimensionChargeDto>>,
    stats: MutableState<StatsDto?>,
): () -> Unit = {
    PlannerScreenBody.reload(scope, habitSubs, usageHistory, charges, stats)
}

/**
 * Captures the state holders once so a reload can be handed around as a plain no-argument
 * callback.
 */
private class ReloadAction(
    private val scope: CoroutineScope,
    private val habitSubs: MutableState<Map<String, Map<String, String>>>,
    private val usageHistory: MutableState<Map<String, Map<String, Int>>>,
    private val charges: MutableState<Map<String, DimensionChargeDto>>,
    private val stats: MutableState<StatsDto?>,
) : () -> Unit {
    // The returned Job is dropped so the reload fits a plain () -> Unit callback.
    override fun invoke() {
        // Always rebuilds all four states together from a single call.
        PlannerScreenBody.reload(scope, habitSubs, usageHistory, charges, stats)
    }
}
