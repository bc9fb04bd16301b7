/*
 * Creates a task in "Входящие" from an idea, then tags it with the dimension; if creation fails,
 * the idea's planned mark is removed.
 */
import kotlinx.coroutines.CoroutineScope

import planb.ApiClient
import planb.CreateTaskRequest
import planb.DeedDto

internal suspend fun CoroutineScope.planTask(
    afterSaved: () -> Unit,
    idea: DeedDto,
    minute: Int?,
    day: Int,
    dim: String,
) {
    val result = runCatching {
        // A null minute is sent as NO_TIME.
        ApiClient.api.createTask(CreateTaskRequest(
            title = idea.title,
            tag = "Входящие",
            color = "#7B838F",
            day = day,
            min = minute ?: NO_TIME,
        ))
    }
    result.onSuccess { task ->
        // Проставляем задаче вложенность; ошибку этого запроса игнорируем.
        runCatching {
            // Runs only after the task is created, since it needs task.id.
            ApiClient.api.setTaskDimension(task.id, mapOf("dimension" to dim))
        }
    }
    // Задачу создать не удалось — снимаем пометку «запланировано».
    result.onFailure { DeedsStore.unmarkPlanned(idea.title) }
    // Runs whether or not the task was created.
    afterSaved()
}
