/*
 * Holds the scope, delivery, charges, tags and task list so callers pass only the task and offset
 * to celebrateDone.
 */
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import kotlinx.coroutines.CoroutineScope
import planb.DimensionChargeDto
import planb.TaskDto
import planb.UserTagDto

class CelebrateDoneRef(
    private val scope: CoroutineScope,
    private val taskDelivery: TaskDelivery,
    private val charges: MutableState<Map<String, DimensionChargeDto>>,
    private val userTags: MutableState<List<UserTagDto>>,
    private val tasks: List<TaskDto>,
) {
    /**
     * Forwards every stored value unchanged, in constructor order, along with the task and offset.
     */
    operator fun invoke(task: TaskDto, offset: Offset) {
        celebrateDone(
            scope, taskDelivery, charges, userTags, tasks, task,
            offset,
        )
    }
}
