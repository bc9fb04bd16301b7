import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshotFlow
import kotlinx.coroutines.flow.distinctUntilChanged

/** Watches the list scroll and reports each change of whether the end zone is reached. */
suspend fun watchListEnd(
    listScroll: ScrollState,
    endZone: Float,
    store: DeedsStore,
    dimension: String,
    favNow: State<Boolean>,
) = snapshotFlow {
    // True only after some scrolling on a scrollable list, within endZone pixels of the bottom;
    // e.g. maxValue 1000, endZone 200 means value 800 or more.
    listScroll.value > 0 && listScroll.maxValue > 0 &&
        listScroll.value >= listScroll.maxValue - endZone
}.distinctUntilChanged().collect(FavoriteStateCollector(store, dimension, favNow))
