import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import planb.ApiClient
import planb.SubtagDto
import planb.SubtagEntryDto

/**
 * Reads the tag's pages in the background, then the entries of each page. The entries map then
 * holds just these pages; a page whose entries fail to load keeps the entries it had.
 */
fun loadPages(
    scope: CoroutineScope,
    tagPages: MutableState<List<SubtagDto>>,
    pageEntries: MutableState<Map<String, List<SubtagEntryDto>>>,
    tag: String,
) {
    scope.launch {
        // A failed page list leaves pages and entries as they were.
        val pages = runCatching { ApiClient.api.subtags(tag) }.getOrNull() ?: return@launch
        tagPages.value = pages
        // The new map holds only the listed pages, so entries of pages that are gone drop out. The
        // fallback reads the old map, which is replaced only after every page has been read.
        pageEntries.value = pages.associate { p ->
            p.id to (runCatching { ApiClient.api.subtagEntries(p.id) }.getOrNull() ?: pageEntries.value[p.id].orEmpty())
        }
    }
}
