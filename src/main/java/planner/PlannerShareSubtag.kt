/*
 * Asks the server to share a page, copies the returned url to the clipboard, shows a toast and
 * reloads the tag's pages.
 */
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import planb.ApiClient
import planb.str
import planb.SubtagDto
import planb.SubtagEntryDto

/** Поделиться страницей: скопировать ссылку и перечитать страницы. */
suspend fun plannerShareSubtag(
    id: String,
    tag: String,
    toast: MutableState<String?>,
    scope: CoroutineScope,
    tagPages: MutableState<List<SubtagDto>>,
    pageEntries: MutableState<Map<String, List<SubtagEntryDto>>>,
) {
    // Unlike the delete helpers, every follow-up step sits inside onSuccess: on failure nothing is
    // copied, no toast appears and pages are not reloaded.
    runCatching { ApiClient.api.shareSubtag(id) }.onSuccess { r ->
        copyToClipboard(r.url)
        showToast(toast, str("ssylka_skopirovana"))
        loadPages(scope, tagPages, pageEntries, tag)
    }
}
