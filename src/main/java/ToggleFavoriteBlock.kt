import planb.ApiClient
import planb.DeedDto
import planb.DeedFavoriteDto

/** Переключение «избранного» на сервере. Вызывается в корутине. */
internal suspend fun toggleFavoriteBlock(draft: DeedFavoriteDto, dimension: String, idea: DeedDto) {
    // сохраняем блок на сервере
    val result = runCatching { ApiClient.api.addDeedFavorite(draft) }
    if (result.isSuccess) {
        val saved = result.getOrThrow()
        // Пока сервер отвечал, блок могли убрать из избранного повторным нажатием:
        // тогда удаляем только что созданную на сервере запись.
        val now = DeedsStore.favorites.orEmpty()
        // The list is read again after the suspend call. If no matching entry remains, the block
        // was un-favorited in the meantime, so the record just created on the server is deleted
        // and the state is left as it is.
        if (now.none { DeedsStore.matchesFavorite(dimension, idea, it) }) {
            runCatching { ApiClient.api.deleteDeedFavorite(saved.id) }
            return
        }
        // The optimistic entry is replaced with the server copy, keeping the caller's dimension.
        // Other entries keep their values and order.
        DeedsStore.favorites = now.map { if (DeedsStore.matchesFavorite(dimension, idea, it)) saved.copy(dimension = dimension) else it }
        return
    }
    // Ошибка: убираем блок из избранного в стейте.
    if (result.isFailure) {
        // On failure the optimistic entry is dropped, which rolls the toggle back in state.
        DeedsStore.favorites = DeedsStore.favorites.orEmpty()
            .filterNot { DeedsStore.matchesFavorite(dimension, idea, it) }
    }
}
