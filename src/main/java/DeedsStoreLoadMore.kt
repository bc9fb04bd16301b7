import kotlinx.coroutines.CoroutineScope

import planb.ApiClient
import planb.DeedIdeasRequest

/** Догружает следующую страницу идей для вложенности. */
internal suspend fun CoroutineScope.fetchMoreIdeas(dim: String) {
    val result = runCatching {
        ApiClient.api.deedIdeas(DeedIdeasRequest(dimension = dim, more = true))
    }
    result.onSuccess { r ->
        val prev = DeedsStore.ideas[dim] ?: emptyList()
        val list = with(DeedsStore) { r.list(dim) }
        // Конец списка: сервер вернул end: true ИЛИ идей стало не больше, чем уже было.
        if (r.end || list.size <= prev.size) DeedsStore.ended = DeedsStore.ended + dim
        // A shorter list never replaces the current one, so loaded ideas are not lost.
        if (list.size >= prev.size) DeedsStore.ideas = DeedsStore.ideas + (dim to list)
    }
    // Cleared on success and failure alike, so a failed request does not leave the dimension stuck
    // loading.
    DeedsStore.loadingMore = DeedsStore.loadingMore - dim
}
