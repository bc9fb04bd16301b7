import androidx.compose.runtime.State
import kotlinx.coroutines.flow.FlowCollector

/**
 * Collects whether the deed list's end zone is reached: on reaching it, more ideas are loaded for
 * the dimension, unless the saved ideas ([favNow]) are shown, which have no further pages.
 */
class FavoriteStateCollector(
    private val store: DeedsStore,
    private val dimension: String,
    private val favNow: State<Boolean>,
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        // Only a true value loads more. A false value, or the favourites view, does nothing, so
        // scrolling among saved ideas never asks for another page.
        if (value && !favNow.value) store.loadMore(dimension)
    }
}
