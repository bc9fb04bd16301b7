/*
 * Sends a new title for the subtag with the given id, then reloads the pages and entries for tag;
 * tag is used only by the reload.
 */
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import planb.ApiClient
import planb.SubtagDto
import planb.SubtagEntryDto
import planb.SubtagUpdateReq

internal suspend fun updateSubtagAndReload(
  scope: CoroutineScope,
  tag: String,
  id: String,
  title: String?,
  tagPages: MutableState<List<SubtagDto>>,
  pageEntries: MutableState<Map<String, List<SubtagEntryDto>>>,
) {
  // Only title is set in the request, and any failure is discarded so the reload still runs.
  runCatching { ApiClient.api.updateSubtag(id, SubtagUpdateReq(title = title)) }
  loadPages(scope, tagPages, pageEntries, tag)
}
