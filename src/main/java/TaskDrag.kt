import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import planb.TaskDto

/** App-wide drag session: one task at a time. */
object TaskDrag {
    /**
     * Non-null exactly while a drag is in progress, and clear() resets only this field, so the
     * other values keep their last drag's numbers and must be ignored once it is null.
     */
    var task by mutableStateOf<TaskDto?>(null); private set
    var x by mutableStateOf(0f); private set   // finger position on screen
    var y by mutableStateOf(0f); private set
    var grab by mutableStateOf(Offset.Zero); private set   // finger's spot inside the card, to preserve the grip on screen
    var width by mutableStateOf(0f); private set
    /** Whether a drag handle is currently pressed. */
    var pressed by mutableStateOf(false)
    private var startedAt = 0L

    /** Current absolute point of the drag. */
    val point get() = Offset(x, y)

    fun start(t: TaskDto, local: Offset, rowX: Float, rowY: Float, rowW: Float) {
        task = t
        grab = local
        width = rowW
        // Stored as the finger's absolute point: the row at (100, 40) grabbed at (12, 8) gives
        // (112, 48); subtracting grab recovers the card's top-left.
        x = rowX + local.x
        y = rowY + local.y
        startedAt = System.currentTimeMillis()
    }

    /**
     * Deltas accumulate onto the absolute point, so start() must run before the first move.
     */
    fun move(dx: Float, dy: Float) { x += dx; y += dy }

    fun clear() { task = null }

    /** Safety net: a drag still active more than thirty seconds after it started counts as stale. */
    fun expired() = task != null && System.currentTimeMillis() - startedAt > 30_000
}
