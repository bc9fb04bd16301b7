import androidx.compose.ui.geometry.Offset
import planb.TaskDto

/** Global hook for "a task just finished", given the task and an offset. */
object TaskDone {
  /**
   * Null means no listener; a later assignment replaces any earlier one.
   */
  var hook: ((TaskDto, Offset) -> Unit)? = null
}
