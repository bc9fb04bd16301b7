/*
 * Builds a key-event callback that passes every event to FileToTask.onKey.
 */
import androidx.compose.ui.input.key.KeyEvent

fun desktopAppKeyHandler(): (KeyEvent) -> Boolean {
    return { FileToTask.onKey(it) }
}
