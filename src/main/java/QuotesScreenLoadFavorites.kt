import androidx.compose.runtime.snapshots.SnapshotStateList
import planb.QuoteDto

/**
 * Fills the given list in place, so a composable observing it recomposes.
 */
private suspend fun QuotesScreenLoadFavorites(
    favorites: SnapshotStateList<QuoteDto>,
) {
    loadFavs(favorites)
}
