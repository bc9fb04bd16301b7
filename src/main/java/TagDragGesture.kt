/*
 * Lets the user drag one tag chip onto another to reorder the tags. The drag state lives in shared
 * MutableStates: the dragged name, the finger position and the visual offset. When the drag ends,
 * the finger is tested against tagChipRects, and tagOrderAfterDrop computes the new name order. A
 * new order is saved in scope via reorderPlannerUserTags.
 */
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import planb.UserTagDto

suspend fun PointerInputScope.tagDragGesture(
    tag: UserTagDto,
    tagChipRects: HashMap<String, Rect>,
    draggingTag: MutableState<String?>,
    tagDragFinger: MutableState<Offset>,
    tagDragOffset: MutableState<Offset>,
    activeTags: List<Pair<UserTagDto, Double>>,
    scope: CoroutineScope,
    userTags: MutableState<List<UserTagDto>>,
) {
    // The finger starts at the chip's top-left plus the local touch point, or at Offset.Zero if
    // the chip has no recorded rect.
    detectDragGestures(
        onDragStart = { local ->
            draggingTag.value = tag.name
            val origRect = tagChipRects[tag.name]
            tagDragFinger.value = (origRect?.topLeft ?: Offset.Zero) + local
            tagDragOffset.value = Offset.Zero
        },
        onDrag = { change, drag ->
            change.consume()
            tagDragOffset.value = tagDragOffset.value + drag
            tagDragFinger.value = tagDragFinger.value + drag
        },
        onDragEnd = {
            val dtag = draggingTag.value
            val target = tagChipRects.entries
                .firstOrNull { (name, rect) -> name != dtag && rect.contains(tagDragFinger.value) }?.key
            if (dtag != null && target != null) {
                // Only active tag names are reordered, so a target outside activeTags yields null
                // and nothing is saved.
                tagOrderAfterDrop(activeTags.map { it.first.name }, dtag, target)
                    ?.let { names -> scope.launch { reorderPlannerUserTags(names, userTags) } }
            }
            draggingTag.value = null
            tagDragOffset.value = Offset.Zero
        },
        onDragCancel = {
            draggingTag.value = null
            tagDragOffset.value = Offset.Zero
        },
    )
}

/** The tag names in their order after [dtag] is dropped on [target]; null when the order stays. */
internal fun tagOrderAfterDrop(active: List<String>, dtag: String, target: String): List<String>? {
    val names = active.toMutableList()
    val fromIdx = names.indexOf(dtag)
    val toIdx = names.indexOf(target)
    // indexOf uses the first match, so duplicate names resolve to their earliest position.
    if (fromIdx < 0 || toIdx < 0 || fromIdx == toIdx) return null
    // For [a,b,c,d] with a dropped on c, the list becomes [b,c,a,d]. With d dropped on b, it
    // becomes [a,d,b,c].
    names.removeAt(fromIdx); names.add(toIdx, dtag)
    return names
}
