import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/** Click handler that delegates to [onMic]. */
fun micAction(
    scope: CoroutineScope,
    phase: MutableState<DeedPhase>,
    store: DeedsStore,
    dimension: String,
): () -> Unit = { onMic(scope, phase, store, dimension) }
