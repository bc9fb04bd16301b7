/*
 * Double-tapping switches the tag into rename mode and fills the draft with its current name.
 */
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope

suspend fun PointerInputScope.detectTapToRename(
    tagName: String,
    renamingTag: MutableState<Boolean>,
    tagDraft: MutableState<String>
) {
    // Single taps and long presses are ignored.
    detectTapGestures(onDoubleTap = {
        renamingTag.value = true
        tagDraft.value = tagName
    })
}
