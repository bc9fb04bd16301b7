/*
 * Handles Escape key-down by clearing the draft text and leaving adding mode, then returns true to
 * consume the event; any other key or event type returns false.
 */
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

internal class DayCardEscapeKeyHandler(
  private val newText: MutableState<String>,
  private val adding: MutableState<Boolean>,
) : (KeyEvent) -> Boolean {
  override fun invoke(e: KeyEvent): Boolean = if (e.type == KeyEventType.KeyDown && e.key == Key.Escape) {
    newText.value = ""
    adding.value = false
    true
  } else {
    false
  }
}
