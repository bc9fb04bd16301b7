import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.geometry.Rect
import java.time.LocalDate
import planb.TaskDto
import planb.UserTagDto

/** Liefert eine Aktion, die dropTask mit den übergebenen Zonen und Daten aufruft. */
fun dropTaskAction(
    inboxZone: Array<Rect>,
    dayZones: SnapshotStateMap<Int, Rect>,
    tasks: List<TaskDto>,
    taskDelivery: TaskDelivery,
    userTags: MutableState<List<UserTagDto>>,
    weekDays: List<LocalDate>,
): () -> Unit = {
    dropTask(inboxZone, dayZones, tasks, taskDelivery, userTags, weekDays)
}
