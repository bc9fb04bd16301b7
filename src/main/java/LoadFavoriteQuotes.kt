import androidx.compose.runtime.snapshots.SnapshotStateList
import planb.ApiClient
import planb.I18n
import planb.Lang
import planb.QuoteDto

/**
 * Fills the given list in place, so a composable observing it recomposes.
 */
internal suspend fun loadFavoriteQuotes(
    favorites: SnapshotStateList<QuoteDto>,
) {
    loadFavs(favorites)
}

/** Replaces the list's contents with the saved quotes in the current language; on failure the list stays. */
private suspend fun loadFavs(favorites: SnapshotStateList<QuoteDto>) {
    // Every language other than English asks for "ru". The list is cleared only in onSuccess, so
    // it never sits empty while loading.
    runCatching { ApiClient.api.favoriteQuotes(if (I18n.lang == Lang.EN) "en" else "ru").quotes }
        .onSuccess { favorites.clear(); favorites.addAll(it) }
}
