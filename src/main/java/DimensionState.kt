import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import planb.HabitDto

/** App-global state for the full-screen dimension summary, opened via [open]. */
object DimensionState {
    /**
     * Non-null means the dimension page is showing; only open, close, report and closeAll change
     * it.
     */
    var openDim by mutableStateOf<String?>(null)
        private set
    var openJd by mutableStateOf(0)
        private set
    var reportHabit by mutableStateOf<HabitDto?>(null)
        private set
    /** When set, the add-entry dialog opens pre-filled for this dimension. */
    var addInDim by mutableStateOf<String?>(null)
    /** When set, that habit's "Wie dokumentiere ich?" setup is opened. */
    var setupHabit by mutableStateOf<HabitDto?>(null)
    /** Optional pre-fill for the setup title (e.g. "Steuererklärung 2025" from a task). */
    var setupTitle by mutableStateOf<String?>(null)
    /** Bumped after habit/entry mutations so observers re-query. */
    var version by mutableStateOf(0)
        private set

    fun open(dim: String, jd: Int) { openDim = dim; openJd = jd }
    /**
     * Leaves openJd and any open report untouched; closeAll clears both pages.
     */
    fun close() { openDim = null }
    /**
     * Clears the dimension page first so the report replaces it rather than stacking on top of it.
     */
    fun report(h: HabitDto) { openDim = null; reportHabit = h }
    fun closeReport() { reportHabit = null }
    /**
     * Observers key their queries on this counter, so every call forces a re-read even when
     * nothing else changed.
     */
    fun changed() { version++ }
    /** Closes both the dimension page and the report. */
    fun closeAll() { openDim = null; reportHabit = null }
}
