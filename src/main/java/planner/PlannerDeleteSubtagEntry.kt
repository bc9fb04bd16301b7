/*
 * Deletes one page entry, then reloads that page's entries into pageEntries.
 */
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import planb.ApiClient
import planb.SubtagEntryDto

/** Удалить запись страницы и перечитать записи. */
suspend fun plannerDeleteSubtagEntry(
    pageId: String,
    entryId: String,
    scope: CoroutineScope,
    pageEntries: MutableState<Map<String, List<SubtagEntryDto>>>,
) {
    // Only entryId is sent to the server; pageId serves just to pick which list loadEntries
    // refreshes.
    runCatching { ApiClient.api.deleteSubtagEntry(entryId) }
    loadEntries(scope, pageEntries, pageId)
}
