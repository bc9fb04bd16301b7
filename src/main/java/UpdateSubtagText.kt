/*
 * Sends new content text for a subtag, ignoring any failure.
 */
import planb.ApiClient
import planb.SubtagUpdateReq

internal suspend fun updateSubtagText(id: String, text: String) {
  runCatching { ApiClient.api.updateSubtag(id, SubtagUpdateReq(contentText = text)) }
}
