import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import planb.ApiClient
import planb.DimensionChargeDto
import planb.StatsDto
import planb.UserTagDto

internal suspend fun deleteUserTagAndReload(
  scope: CoroutineScope,
  name: String,
  chatTag: MutableState<String?>,
  userTags: MutableState<List<UserTagDto>>,
  habitSubs: MutableState<Map<String, Map<String, String>>>,
  usageHistory: MutableState<Map<String, Map<String, Int>>>,
  charges: MutableState<Map<String, DimensionChargeDto>>,
  stats: MutableState<StatsDto?>,
  withTasks: Int? = 1,
) {
  // Cascade is requested unless withTasks is null (the tasks then stay, without the tag); dependent
  // data is reloaded afterwards even if deletion failed.
  runCatching { ApiClient.api.deleteUserTag(name, withTasks = withTasks) }
  // Match ignores case, so a chat tag differing only in case is cleared too.
  if (chatTag.value.equals(name, true)) chatTag.value = null
  loadTags(scope, userTags)
  PlannerScreenBody.reload(scope, habitSubs, usageHistory, charges, stats)
}
