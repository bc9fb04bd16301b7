/*
 * Deletes a page by id, then reloads that tag's pages and their entries through loadPages.
 */
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import planb.ApiClient
import planb.SubtagDto
import planb.SubtagEntryDto

/** Удалить страницу. */
suspend fun plannerDeleteSubtag(
    tag: String,
    id: String,
    scope: CoroutineScope,
    tagPages: MutableState<List<SubtagDto>>,
    pageEntries: MutableState<Map<String, List<SubtagEntryDto>>>,
) {
    // A failed delete is ignored, and the reload runs regardless.
    runCatching { ApiClient.api.deleteSubtag(id) }
    loadPages(scope, tagPages, pageEntries, tag)
}
