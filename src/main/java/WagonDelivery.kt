import androidx.compose.ui.geometry.Offset

/**
 * A completed task being delivered to a list. [startAt] is the position
 * the delivery starts from; null when no start position is given.
 */
class WagonDelivery(
    val taskTitle: String,
    val listName: String,
    val mood: Int? = null,
    val startAt: Offset? = null,
)
