/*
 * Draws each of the user's tags as a bordered chip in a flow row and keeps TagDrop.chipRects
 * updated with each chip's bounds under the tag's name. A chip fills with its own colour while
 * TagDrop.hovered reports that name.
 */
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.unit.dp
import planb.I18n
import planb.UserTagDto

/** The user's lists as chips on the planner; a done task dropped on one goes to that list. */
@Composable
internal fun ListChips(tags: List<UserTagDto>) {
    // With no tags, nothing is drawn, not even the title.
    if (tags.isEmpty()) return
    FlowRow(Modifier.padding(vertical = 4.dp)) {
        Text("${I18n.s.tagsTitle}:", Modifier.align(Alignment.CenterVertically).padding(end = 6.dp))
        tags.forEach { ListChip(it) }
    }
}

@Composable
private fun ListChip(tag: UserTagDto) {
    val shape = RoundedCornerShape(12.dp)
    // A one-element array holds the chip's last bounds without being state, so writing it on each
    // layout causes no recomposition; onDispose compares against it.
    val mine = remember(tag.name) { arrayOf(Rect.Zero) }
    // The rect leaves TagDrop with the chip, unless another view has put its own since.
    DisposableEffect(tag.name) {
        onDispose { if (TagDrop.chipRects[tag.name] == mine[0]) TagDrop.chipRects.remove(tag.name) }
    }
    // A malformed colour string gives grey, for both border and hover fill.
    val colour = hexColor(tag.color)
    // The rect is taken after the outer 3dp padding, so it covers the bordered chip and not its
    // margin.
    Box(
        Modifier.padding(3.dp)
            .onGloballyPositioned { mine[0] = it.boundsInRoot(); TagDrop.chipRects[tag.name] = mine[0] }
            .background(if (TagDrop.hovered(tag.name)) colour.copy(alpha = 0.35f) else Color.Transparent, shape)
            .border(1.dp, colour, shape)
            .padding(horizontal = 10.dp, vertical = 4.dp)
    ) { Text(tag.name) }
}
