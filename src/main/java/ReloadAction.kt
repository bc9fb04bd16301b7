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
    stats: MutableState<StatsDto>,
): () -> Unit = {
    reload(scope, habitSubs, usageHistory, charges, stats)
}
