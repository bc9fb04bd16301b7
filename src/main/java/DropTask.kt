import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.geometry.Rect
import java.time.LocalDate
import planb.TaskDto
import planb.UserTagDto

/**
 * Ends the current drag at the finger's point: a finished task dropped on a list chip goes to that
 * list ([TagDrop.send]); dropped on the inbox zone it loses its day; dropped on a day card it moves
 * to that day ([dayZones] is keyed by the index into [weekDays]). Anywhere else nothing changes.
 * The drag is cleared in every case.
 */
fun dropTask(
    inboxZone: Array<Rect>,
    dayZones: SnapshotStateMap<Int, Rect>,
    tasks: List<TaskDto>,
    taskDelivery: TaskDelivery,
    userTags: MutableState<List<UserTagDto>>,
    weekDays: List<LocalDate>,
) {
    val t = TaskDrag.task ?: return
    val p = TaskDrag.point
    // The task and point are read first and the drag is cleared before any branch, so every return
    // below leaves no drag behind.
    TaskDrag.clear()
    val list = TagDrop.listAt(p)
    // Only finished, unarchived tasks go to a list; any other task over a chip falls through to
    // the inbox and day checks.
    if (list != null && t.done && !t.archived) {
        TagDrop.send(t, list, userTags.value, tasks, todayJd, taskDelivery, p - TaskDrag.grab)
        return
    }
    if (inboxZone.any { it.contains(p) }) {
        // A task that already has no day sends nothing.
        if (t.day != null) Sync.moveToDay(t, null)
        return
    }
    val idx = dayZones.entries.firstOrNull { it.value.contains(p) }?.key ?: return
    // An index with no week day behind it leaves the task as it is.
    val day = weekDays.getOrNull(idx)?.toEpochDay()?.toInt() ?: return
    // Dropping on the task's own day sends nothing.
    if (t.day != day) Sync.moveToDay(t, day)
}
