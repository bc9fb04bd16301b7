/*
 * Holds one row's display values; pills default to an empty list.
 */
import androidx.compose.ui.graphics.vector.ImageVector

internal class HistoryRow(
    val key: String,
    val title: String,
    val sub: String,
    val delta: Float,
    val icon: ImageVector,
    val muted: Boolean,
    val pills: List<MetricPill> = emptyList(),
)
