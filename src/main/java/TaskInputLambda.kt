/*
 * Renders a single-line task entry field for a day card as a callable Compose object. Pressing
 * Done on non-blank text trims it, clears the field, and saves the task in a coroutine that also
 * receives reload, userTags and jd. Pressing Done on blank text sets adding to false instead.
 * Focus changes are copied into addFocused and FileToTask.typingTask. Preview key events go to
 * DayCardEscapeKeyHandler before the field handles them.
 */
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import planb.UserTagDto

internal class TaskInputLambda(
    private val newText: MutableState<String>,
    private val scope: CoroutineScope,
    private val userTags: List<UserTagDto>,
    private val jd: Int,
    private val reload: () -> Unit,
    private val adding: MutableState<Boolean>,
    private val addFocus: FocusRequester,
    private val addFocused: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        // Done adds the typed task, or closes the input when nothing was typed
        val onDone: (KeyboardActionScope) -> Unit = remember(newText, scope, userTags, jd, reload, adding) {
            { _: KeyboardActionScope ->
                if (newText.value.isNotBlank()) {
                    // The text is trimmed before the field is cleared, because clearing the state
                    // would otherwise lose the text the coroutine needs.
                    val tt = newText.value.trim()
                    newText.value = ""
                    scope.launch { saveDayCardTask(reload, tt, userTags, jd) }
                } else {
                    adding.value = false
                }
            }
        }
        // Remembered so the same lambda instance is reused across recompositions for as long as
        // addFocused stays the same.
        val onFocus = remember(addFocused) {
            { focus: FocusState ->
                val f = focus.isFocused
                addFocused.value = f
                // Shared with FileToTask, so any code that reads typingTask sees whether this
                // field has focus.
                FileToTask.typingTask = f
            }
        }
        // Unlike the remembered callbacks, this is rebuilt on every recomposition.
        val style = TextStyle(color = Ink, fontSize = 14.sp, lineHeight = 22.sp)
        val keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done)

        // singleLine keeps the text on one line, and the Done IME action is routed to onDone.
        BasicTextField(
            value = newText.value,
            onValueChange = { text -> newText.value = text },
            modifier = Modifier
                .fillMaxWidth()
                .focusRequester(addFocus)
                .onFocusChanged(onFocus)
                .onPreviewKeyEvent(DayCardEscapeKeyHandler(newText, adding)),
            textStyle = style,
            keyboardOptions = keyboardOptions,
            keyboardActions = KeyboardActions(onDone = onDone),
            singleLine = true,
        )
    }
}
