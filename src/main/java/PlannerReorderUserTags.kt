import androidx.compose.runtime.MutableState

import planb.ApiClient
import planb.ReorderTagsReq
import planb.UserTagDto

/** Отправляет новый порядок пользовательских тегов и сохраняет список из ответа сервера. */
internal suspend fun reorderPlannerUserTags(cur: List<String>, userTags: MutableState<List<UserTagDto>>) {
  // On failure the current tag list stays unchanged.
  runCatching { ApiClient.api.reorderUserTags(ReorderTagsReq(cur)) }.onSuccess { userTags.value = it }
}
