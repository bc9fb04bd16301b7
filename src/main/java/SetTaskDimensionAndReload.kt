/*
 * Saves the task's dimension, sending null as an empty string, then reloads even when the call
 * failed.
 */
import planb.ApiClient
import planb.TaskDto

private suspend fun setTaskDimensionAndReload(reload: () -> Unit, task: TaskDto, value: String?) {
    runCatching { ApiClient.api.setTaskDimension(task.id, mapOf("dimension" to value.orEmpty())) }
    reload()
}
