/*
 * Accepts a shared subtag by its token. On success it refreshes the user's tags and points the
 * chat at the accepted page's tag. It then loads that tag's pages and the page's entries.
 */
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import planb.ApiClient
import planb.SubtagDto
import planb.SubtagEntryDto
import planb.UserTagDto

suspend fun acceptSharedTag(
    token: String,
    scope: CoroutineScope,
    userTags: MutableState<List<UserTagDto>>,
    chatTag: MutableState<String?>,
    tagPages: MutableState<List<SubtagDto>>,
    pageEntries: MutableState<Map<String, List<SubtagEntryDto>>>,
) {
    // If the API call throws, runCatching drops the failure and no state is changed.
    runCatching { ApiClient.api.acceptSubtagShare(token) }
        .onSuccess { pg ->
            loadTags(scope, userTags)
            // The chat tag is set before the loads begin, so it already shows the accepted tag.
            chatTag.value = pg.tagName
            loadPages(scope, tagPages, pageEntries, pg.tagName)
            // Entries are loaded by the page's id, but pages are loaded by tag name.
            loadEntries(scope, pageEntries, pg.id)
        }
}
