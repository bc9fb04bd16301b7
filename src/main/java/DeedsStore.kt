import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import planb.ApiClient
import planb.DeedDto
import planb.DeedFavoriteDto
import planb.DeedIdeasResponse
import planb.DeedPreviewRequest
import planb.I18n
import planb.Lang
import planb.QuoteDto

/** Общее состояние идей дел, планов и сохранённого. */
object DeedsStore {
    /**
     * SupervisorJob keeps one failed launch from cancelling the others; all state changes happen
     * on the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    var ideas by mutableStateOf<Map<String, List<DeedDto>>>(emptyMap())
        internal set
    var done by mutableStateOf<Set<String>>(emptySet())
        internal set
    var planned by mutableStateOf<Set<String>>(emptySet())
        internal set
    var loadingMore by mutableStateOf<Set<String>>(emptySet())
        internal set
    /** Категории, в которых «ещё варианты» больше ничего нового не приносят. */
    var ended by mutableStateOf<Set<String>>(emptySet())
        internal set

    /** К какому дню относятся текущие идеи; в новый день всё сбрасываем. */
    internal var day = todayJd
        private set
    /**
     * Compares the stored day with todayJd; on a new day, ideas, done, planned and ended are
     * cleared before any use.
     */
    private fun freshDay() {
        if (day == todayJd) return
        day = todayJd
        ideas = emptyMap()
        done = emptySet()
        planned = emptySet()
        ended = emptySet()
    }

    /** Готовые дела из ответа; если их нет — строим из голых названий идей. */
    internal fun DeedIdeasResponse.list(dim: String): List<DeedDto> =
        items?.filter { it.title.isNotBlank() } ?: (ideas ?: emptyList()).map { DeedDto(it, dim, 0f) }

    /** refresh=true — перезапросить, даже если идеи для категории уже есть. */
    fun load(dim: String, refresh: Boolean = false) {
        freshDay()
        if (!refresh) {
            val cached = ideas[dim]
            // A cached empty list does not count, so an empty category is requested again.
            if (cached != null && cached.isNotEmpty()) return
        }
        // The request and its answer are handled by fetchIdeas in DeedsStoreLoad.kt.
        scope.launch { fetchIdeas(dim, refresh) }
    }

    fun loadMore(dim: String) {
        if (dim in loadingMore || dim in ended) return
        if (ideas[dim].isNullOrEmpty()) return
        loadingMore = loadingMore + dim
        // fetchMoreIdeas in DeedsStoreLoadMore.kt marks the category ended and clears loadingMore,
        // after success and after failure alike.
        scope.launch { fetchMoreIdeas(dim) }
    }

    /** Разбор текста в список дел для категории. Ошибка — null. */
    suspend fun preview(text: String, dim: String): List<DeedDto>? = try {
        ApiClient.api.deedPreview(DeedPreviewRequest(text, dim)).deeds ?: emptyList()
    } catch (_: Throwable) { null }

    /** Ставит дела в план; идея, из которой они взяты, уходит из ленты. */
    fun commit(deeds: List<DeedDto>, fromIdea: String?,
               onDone: (List<DeedDto>?) -> Unit, afterSaved: () -> Unit) {
        scope.launch {
            // Marking runs before the network call; onDone gets the saved deeds, or null when
            // saving failed, and afterSaved runs only on success (commitDeeds in DeedsStoreCommit.kt).
            deeds.forEach { markPlanned(it.title) }
            // поставили — идею убираем из ленты: она уже в плане, дублировать ни к чему
            fromIdea?.let { title ->
                ideas = ideas.mapValues { (_, list) -> list.filterNot { it.title == title } }
            }
            commitDeeds(fromIdea, onDone, afterSaved, deeds)
        }
    }

    /** На неделю: то же дело ставится повтором по дням недели. [days] — дни
     *  недели («пн»…«вс»). В [done] передаётся, удалось ли поставить повтор. */
    fun planWeekly(idea: DeedDto, dim: String, days: List<String>, minute: Int?,
                   done: (Boolean) -> Unit, afterSaved: () -> Unit) {
        markPlanned(idea.title)
        scope.launch { planWeeklyTask(idea, days, minute, done, afterSaved, dim) }
    }

    /**
     * Titles are compared after trimming on both sides, matching the trimmed titles that are sent.
     */
    internal fun matchesFavorite(dimension: String, idea: DeedDto, f: DeedFavoriteDto) =
        f.dimension == dimension && f.title.trim() == idea.title.trim()

    /** Сохранённые идеи; null — ещё не загружены. */
    var favorites by mutableStateOf<List<DeedFavoriteDto>?>(null)
        internal set

    fun markPlanned(title: String) { planned = planned + title }

    fun unmarkPlanned(title: String) { planned = planned - title }

    fun loadFavorites() {
        scope.launch { fetchFavorites() }
    }

    /** Добавляет идею в сохранённые или убирает её. Список меняем сразу,
     *  сервер — в фоне; при ошибке откатываем. Локальная запись (id пуст)
     *  на сервер не уходит. */
    fun toggleFavorite(idea: DeedDto, dimension: String) {
        val cur = favorites ?: emptyList()
        val match = cur.firstOrNull { matchesFavorite(dimension, idea, it) }
        if (match != null) {
            favorites = cur.filterNot { matchesFavorite(dimension, idea, it) }
            // An empty id means the record exists only locally, so there is nothing to delete on
            // the server.
            if (match.id.isEmpty()) return
            // On failure toggleFavoriteRemove puts the entry back at the start of the list.
            scope.launch { toggleFavoriteRemove(match, dimension, idea) }
        } else {
            // toggleFavoriteBlock swaps the optimistic entry for the saved one, drops it on
            // failure, and deletes the saved record if the idea was un-favorited meanwhile.
            val optimistic = DeedFavoriteDto("", idea.title.trim(), dimension, idea.weight)
            favorites = listOf(optimistic) + cur
            scope.launch { toggleFavoriteBlock(optimistic, dimension, idea) }
        }
    }

    fun plan(idea: DeedDto, dim: String, day: Int, minute: Int?, afterSaved: () -> Unit) {
        markPlanned(idea.title)
        // planTask in DeedsStorePlan.kt unmarks on failure; afterSaved is called whether planning
        // succeeded or failed.
        scope.launch { planTask(afterSaved, idea, minute, day, dim) }
    }

    /** Цитата под выбранные дела. Ошибка или пустой текст — null. */
    suspend fun quote(deeds: List<DeedDto>, dim: String): QuoteDto? =
        (try {
            ApiClient.api.deedQuote(mapOf(
                "titles" to deeds.map { it.title },
                "dimension" to dim,
                "lang" to if (I18n.lang == Lang.EN) "en" else "ru"))
        } catch (_: Throwable) { null })
            ?.takeIf { it.text.isNotBlank() }

    /** Добавляет цитату в избранное или убирает её; ошибки не пробрасываются. */
    suspend fun setQuoteFavorite(q: QuoteDto, fav: Boolean) {
        try {
            if (fav) ApiClient.api.addFavoriteQuote(q)
            else ApiClient.api.deleteFavoriteQuote(q.id)
        } catch (_: Throwable) {
        }
    }
}
