import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import planb.TaskDto
import planb.UserTagDto

object TagDrop {
    // Имя списка → прямоугольник его чипа.
    val chipRects = HashMap<String, Rect>()
    /**
     * With overlapping chips, the first entry in hash order wins.
     */
    fun listAt(p: Offset): String? = chipRects.entries.firstOrNull { it.value.contains(p) }?.key
    fun hovered(name: String): Boolean =
        TaskDrag.task?.let { it.done && !it.archived && chipRects[name]?.contains(TaskDrag.point) == true } == true
    // Дроп на чип: ставим тег (если он другой), уносим в архив и отправляем доставку вагона.
    internal fun send(t: TaskDto, list: String, userTags: List<UserTagDto>, tasks: List<TaskDto>, todayJd: Int, delivery: TaskDelivery, at: Offset? = null) {
        // List names match tags case-insensitively; with no matching tag the list name itself is
        // delivered, without a mood index.
        val tag = userTags.firstOrNull { it.name.equals(list, ignoreCase = true) }
        // The tag is rewritten only when it differs, so dropping on the current list archives
        // without a tag change.
        if (tag != null && !t.tag.equals(tag.name, ignoreCase = true)) Sync.setTag(t, tag.name, tag.color)
        Sync.setArchived(t, true)
        delivery.send(WagonDelivery(t.title, tag?.name ?: list, tag?.let { tagMoodIndex(it, tasks, userTags, todayJd) }, at))
    }
}
