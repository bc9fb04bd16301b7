import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/** Click handler that delegates to [deedSheetOnMic]. */
internal fun micAction(
    scope: CoroutineScope,
    phase: MutableState<DeedPhase>,
    store: DeedsStore,
    dimension: String,
): () -> Unit = { deedSheetOnMic(scope, phase, store, dimension) }
