import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import planb.ApiClient
import planb.SubtagEntryDto

/** Перечитывает записи одной страницы в фоне; при ошибке записи остаются прежними. */
fun loadEntries(
    scope: CoroutineScope,
    pageEntries: MutableState<Map<String, List<SubtagEntryDto>>>,
    pageId: String,
) {
    scope.launch {
        // Only this page's key is replaced; the entries of other pages stay in the map.
        runCatching { ApiClient.api.subtagEntries(pageId) }
            .onSuccess { pageEntries.value = pageEntries.value + (pageId to it) }
    }
}
