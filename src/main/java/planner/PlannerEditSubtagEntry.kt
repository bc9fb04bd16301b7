/*
 * Saves new text for a page entry, then reloads that page's entries so pageEntries shows the
 * stored version.
 */
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import planb.ApiClient
import planb.SubtagEntryDto
import planb.SubtagEntryReq

/** Изменить текст записи страницы и перечитать записи. */
suspend fun plannerEditSubtagEntry(
    pageId: String,
    entryId: String,
    text: String,
    scope: CoroutineScope,
    pageEntries: MutableState<Map<String, List<SubtagEntryDto>>>,
) {
    // Errors are caught and dropped, so the reload happens even when the edit failed.
    runCatching { ApiClient.api.editSubtagEntry(entryId, SubtagEntryReq(text)) }
    loadEntries(scope, pageEntries, pageId)
}
