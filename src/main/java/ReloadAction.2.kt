import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import planb.DimensionChargeDto
import planb.StatsDto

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
        reload(scope, habitSubs, usageHistory, charges, stats)
    }
}
