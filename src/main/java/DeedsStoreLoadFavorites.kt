/*
 * Loads favorites into DeedsStore.favorites; a failed request leaves the old list.
 */
import kotlinx.coroutines.CoroutineScope

import planb.ApiClient

/** Подгружает избранное с сервера. */
internal suspend fun CoroutineScope.fetchFavorites() {
    val result = runCatching { ApiClient.api.deedFavorites().items ?: emptyList() }
    result.onSuccess { DeedsStore.favorites = it }
}
