import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import planb.planbPrefs

/** Global, persisted sort order for entry clusters (newest or oldest first). */
object EntryOrder {
    private val prefs = planbPrefs
    /**
     * Defaults to oldest first when the preference has never been written.
     */
    var newestFirst by mutableStateOf(prefs.getBoolean("entries_newest_first", false))
        private set

    /**
     * Flips the order and persists it immediately, so the choice survives restarts.
     */
    fun toggle() {
        newestFirst = !newestFirst
        prefs.putBoolean("entries_newest_first", newestFirst)
    }
}
