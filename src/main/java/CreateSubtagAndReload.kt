/*
 * Creates a subtag with the given title under tag via the API, then reloads that tag's pages and
 * entries.
 */
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import planb.ApiClient
import planb.SubtagCreateReq
import planb.SubtagDto
import planb.SubtagEntryDto

internal suspend fun createSubtagAndReload(
  scope: CoroutineScope,
  tag: String,
  title: String,
  tagPages: MutableState<List<SubtagDto>>,
  pageEntries: MutableState<Map<String, List<SubtagEntryDto>>>,
) {
  // A failed create is swallowed, and the pages reload anyway.
  runCatching { ApiClient.api.createSubtag(tag, SubtagCreateReq(title = title)) }
  loadPages(scope, tagPages, pageEntries, tag)
}
