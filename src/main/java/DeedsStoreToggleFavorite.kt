import planb.ApiClient
import planb.DeedDto
import planb.DeedFavoriteDto

// удаление избранного на сервере; при сбое запись возвращается в начало списка
internal suspend fun toggleFavoriteRemove(existing: DeedFavoriteDto, dimension: String, idea: DeedDto) {
    // On failure, any entry matching this dimension and idea is dropped before the restore, so it
    // is never duplicated. A null list is treated as empty.
    runCatching { ApiClient.api.deleteDeedFavorite(existing.id) }
            .onFailure { DeedsStore.favorites = listOf(existing) + (DeedsStore.favorites ?: emptyList()).filterNot {
        DeedsStore.matchesFavorite(dimension, idea, it) } }
}
