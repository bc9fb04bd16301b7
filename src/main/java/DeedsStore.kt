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
        private set
    var loadingMore by mutableStateOf<Set<String>>(emptySet())
        internal set
    /** Категории, в которых «ещё варианты» больше ничего нового не приносят. */
    var ended by mutableStateOf<Set<String>>(emptySet())
        internal set

    /** К какому дню относятся текущие идеи; в новый день всё сбрасываем. */
    private var day = todayJd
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
        scope.launch {
            val res = try {
                val items = ApiClient.api.deedIdeas(dim).list(dim)
                // Planned and ended are touched only if the day is unchanged; otherwise freshDay
                // has already reset them.
                if (day == todayJd) {
                    if (refresh) planned = emptySet()
                    ended = ended - dim
                }
                items
            } catch (_: Throwable) { null } ?: return@launch
            // A response that arrives after the day changed is dropped, so yesterday's ideas never
            // land in the map that freshDay just cleared.
            if (day != todayJd) return@launch
            ideas = ideas + (dim to res)
        }
    }

    fun loadMore(dim: String) {
        if (dim in loadingMore || dim in ended) return
        if (ideas[dim].isNullOrEmpty()) return
        loadingMore = loadingMore + dim
        scope.launch {
            try {
                val prev = ideas[dim] ?: emptyList()
                val r = ApiClient.api.moreDeedIdeas(
                    mapOf("dimension" to dim, "existing" to prev.map { it.title }))
                val items = r.list(dim)
                // свежим считаем только то, что ещё не было в ленте и не повторяется
                // внутри этой же пачки; ничего нового — категория исчерпана
                val titles = prev.map { it.title }.toHashSet()
                val fresh = items.filter { titles.add(it.title) }
                // An empty fresh list marks the category as exhausted, so loadMore returns early
                // for it until load succeeds again and removes it from ended.
                if (fresh.isEmpty()) ended = ended + dim
                ideas = ideas + (dim to prev + fresh)
            } catch (_: Throwable) {
            }
            // Runs after success and after failure, so the category cannot stay stuck in
            // loadingMore.
            loadingMore = loadingMore - dim
        }
    }

    /** Разбор текста в список дел для категории. Ошибка — null. */
    suspend fun preview(text: String, dim: String): List<DeedDto>? = try {
        ApiClient.api.deedPreview(DeedPreviewRequest(text, dim)).deeds ?: emptyList()
    } catch (_: Throwable) { null }

    /** Ставит дела в план; идея, из которой они взяты, уходит из ленты. */
    fun commit(deeds: List<DeedDto>, fromIdea: String?,
               onDone: (List<DeedDto>) -> Unit, afterSaved: () -> Unit) {
        scope.launch {
            // Marking and the callbacks run before any network call, so the screen updates even if
            // saving fails later.
            deeds.forEach { markPlanned(it.title) }
            onDone(deeds)
            afterSaved()
            // поставили — идею убираем из ленты: она уже в плане, дублировать ни к чему
            fromIdea?.let { title ->
                ideas = ideas.mapValues { (_, list) -> list.filterNot { it.title == title } }
            }
            try {
                for (deed in deeds) {
                    // The permission step runs before every deed; the first failure stops the
                    // remaining deeds, and the error is ignored.
                    PlanStore.maybeGrantPermission()
                    ApiClient.planDeed(PlanDeedBody(dimension = deed.dimension,
                        activityTitle = deed.title.trim(), jd = todayJd,
                        chunkStart = deed.minuteOfDay))
                    deed.minuteOfDay?.let { PlanReminderStore.scheduleDeed(deed.title, day = todayJd, minute = it) }
                }
            } catch (_: Throwable) {
            }
        }
    }

    /** На неделю: то же дело ставится в несколько дней. [days] — номера дней
     *  (jd). В [done] передаётся, поставлено ли хоть одно напоминание. */
    fun planWeekly(idea: DeedDto, dim: String, days: List<String>, minute: Int?,
                   done: (Boolean) -> Unit, afterSaved: () -> Unit) {
        markPlanned(idea.title)
        scope.launch {
            afterSaved()
            var coveredByClock = false
            try {
                for (d in days) {
                    // Day strings that are not integers are skipped without planning anything.
                    val jd = d.toIntOrNull() ?: continue
                    PlanStore.maybeGrantPermission()
                    ApiClient.planDeed(PlanDeedBody(dimension = dim,
                        activityTitle = idea.title.trim(), jd = jd,
                        chunkStart = minute))
                    // coveredByClock becomes true only if at least one reminder was actually
                    // scheduled.
                    if (minute != null && PlanReminderStore.scheduleDeed(idea.title, day = jd, minute = minute)) coveredByClock = true
                }
                done(coveredByClock)
            } catch (_: Throwable) {
                // Any error reports false, even if some days were already planned.
                done(false)
            }
        }
    }

    /**
     * Titles are compared after trimming on both sides, matching the trimmed titles that are sent.
     */
    private fun toggleFavoriteSame(dimension: String, idea: DeedDto, f: DeedFavoriteDto) =
        f.dimension == dimension && f.title.trim() == idea.title.trim()

    /** Сохранённые идеи; null — ещё не загружены. */
    var favorites by mutableStateOf<List<DeedFavoriteDto>?>(null)
        internal set

    fun markPlanned(title: String) { planned = planned + title }

    fun unmarkPlanned(title: String) { planned = planned - title }

    fun loadFavorites() {
        scope.launch {
            try {
                favorites = ApiClient.api.deedFavorites()
            } catch (_: Throwable) {
            }
        }
    }

    /** Добавляет идею в сохранённые или убирает её. Список меняем сразу,
     *  сервер — в фоне; при ошибке откатываем. Локальная запись (id пуст)
     *  на сервер не уходит. */
    fun toggleFavorite(idea: DeedDto, dimension: String) {
        val cur = favorites ?: emptyList()
        val match = cur.firstOrNull { toggleFavoriteSame(dimension, idea, it) }
        if (match != null) {
            favorites = cur.filterNot { toggleFavoriteSame(dimension, idea, it) }
            // An empty id means the record exists only locally, so there is nothing to delete on
            // the server.
            if (match.id.isEmpty()) return
            scope.launch {
                try { ApiClient.api.deleteDeedFavorite(match.id) } catch (_: Throwable) {
                    // On failure the removed entry goes back to the end of the list, not to its
                    // old position.
                    favorites = (favorites ?: emptyList()) + match
                }
            }
        } else {
            // The optimistic entry is found later by identity (===), not by equality, so an equal
            // record added meanwhile is not replaced or removed.
            val optimistic = DeedFavoriteDto("", idea.title.trim(), dimension, idea.weight)
            favorites = listOf(optimistic) + cur
            scope.launch {
                try {
                    val saved = ApiClient.api.addDeedFavorite(DeedFavoriteDto(
                        "", idea.title.trim(), dimension, idea.weight))
                    favorites = (favorites ?: emptyList()).map { if (it === optimistic) saved else it }
                } catch (_: Throwable) {
                    favorites = (favorites ?: emptyList()).filterNot { it === optimistic }
                }
            }
        }
    }

    fun plan(idea: DeedDto, dim: String, day: Int, minute: Int?, afterSaved: () -> Unit) {
        markPlanned(idea.title)
        scope.launch {
            try {
                PlanStore.maybeGrantPermission()
                ApiClient.planDeed(PlanDeedBody(dimension = dim,
                    activityTitle = idea.title.trim(), jd = day,
                    chunkStart = minute))
                minute?.let { PlanReminderStore.scheduleDeed(idea.title, day = day, minute = it) }
            } catch (_: Throwable) {
            }
            // afterSaved is called whether planning succeeded or failed.
            afterSaved()
        }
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
