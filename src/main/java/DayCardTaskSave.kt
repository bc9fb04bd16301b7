import planb.ApiClient
import planb.CreateTaskRequest
import planb.ParseTaskReq
import planb.ParseTaskTag
import planb.UpdateTaskRequest
import planb.UserTagDto

// Parses the text into a task planned for the day; if parsing fails, a plain task is created instead
internal suspend fun saveDayCardTask(reload: () -> Unit, tt: String, userTags: List<UserTagDto>, jd: Int,) {
  // Existing user tags are sent with the text so parsing can match them by name and color.
  val parsed = runCatching { ApiClient.api.parseTask(ParseTaskReq(tt, userTags.map { ParseTaskTag(it.name, it.color) })) }
  parsed.mapCatching { t ->
    runCatching {
      ApiClient.api.updateTask(t.id, UpdateTaskRequest(day = jd))
    }
  }.getOrElse {
    runCatching { ApiClient.api.createTask(CreateTaskRequest(title = tt, day = jd)) }
  }
  // Reload runs even if every request failed.
  reload()
}
