/*
 * Posts a text entry to a subtag, then reloads that subtag's entries into shared state.
 */
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import planb.ApiClient
import planb.SubtagEntryDto
import planb.SubtagEntryReq

internal suspend fun addSubtagEntryAndReload(
  scope: CoroutineScope,
  id: String,
  text: String,
  pageEntries: MutableState<Map<String, List<SubtagEntryDto>>>,
) {
  // runCatching discards any failure, so the reload below still runs.
  runCatching { ApiClient.api.addSubtagEntry(id, SubtagEntryReq(text)) }
  loadEntries(scope, pageEntries, id)
}
