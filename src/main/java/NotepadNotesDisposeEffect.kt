import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import planb.SubtagDto

// Saves the page text on dispose if it changed since it was last seen.
class NotepadNotesDisposeEffect(
    private val onSave: (String, String) -> Unit,
    private val page: SubtagDto,
    private val textState: MutableState<String>,
    private val lastSeenState: MutableState<String>
): DisposableEffectResult {
    /**
     * Reads both states at dispose time, so the latest edit is compared, not values captured at
     * construction.
     */
    override fun dispose() {
        // Unchanged text skips the save, so leaving an untouched page writes nothing.
        if (textState.value != lastSeenState.value) {
            onSave(page.id, textState.value)
        }
    }
}
