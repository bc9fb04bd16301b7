/*
 * Flips one checklist item's done flag on the server, then refetches the whole checklist into
 * state; a failed fetch leaves state unchanged.
 */
import androidx.compose.runtime.MutableState
import planb.ApiClient
import planb.ChecklistItemDto
import planb.ChecklistUpdateReq
import planb.TaskDto

suspend fun toggleChecklistItem(item: ChecklistItemDto, task: TaskDto, checklistItems: MutableState<List<ChecklistItemDto>>) {
    runCatching { ApiClient.api.updateChecklistItem(item.id, ChecklistUpdateReq(done = !item.done)) }
    runCatching { ApiClient.api.checklist(task.id) }.onSuccess { checklistItems.value = it }
}
