import kotlinx.coroutines.CoroutineScope

import planb.ApiClient
import planb.DeedIdeasRequest

/** Загружает пачку идей для вложенности. */
internal suspend fun CoroutineScope.fetchIdeas(dim: String, refresh: Boolean) {
    val result = runCatching {
        ApiClient.api.deedIdeas(
            DeedIdeasRequest(dimension = dim, refresh = refresh)
        )
    }
    result.onSuccess { r ->
        // An answer that arrives after the day changed is dropped, so yesterday's ideas never land
        // in the map that freshDay just cleared; otherwise a refresh clears planned, and the
        // dimension is no longer ended unless the server says so again.
        if (DeedsStore.day != todayJd) return@onSuccess
        if (refresh) DeedsStore.planned = emptySet()
        DeedsStore.ended = DeedsStore.ended - dim
        DeedsStore.ideas = DeedsStore.ideas + (dim to with(DeedsStore) { r.list(dim) })
        // The dimension is marked ended when the server sets end.
        if (r.end) DeedsStore.ended = DeedsStore.ended + dim
    }
    result.onFailure {
        // On failure keep any ideas already loaded; only a dimension with none gets an empty list.
        if (!DeedsStore.ideas.containsKey(dim)) DeedsStore.ideas = DeedsStore.ideas + (dim to emptyList())
    }
}
