import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * The inbox parade: [running] while it plays; [abort] cuts it short so whoever waits for its end (a
 * wagon delivery's turn) can go on.
 */
@Stable
class InboxParade {
    /**
     * Compose state, so whoever waits on it sees an abort at once.
     */
    var running by mutableStateOf(false)

    fun abort() { running = false }
}
