import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

/**
 * The inbox parade: one run plays at a time, [running] while it plays; [abort] cuts it short so
 * whoever waits for its end (a wagon delivery's turn) can go on.
 */
@Stable
class InboxParade {
    var running by mutableStateOf(false)
        private set
    private var job: Job? = null

    /** Plays [parade] as the running parade until it ends or is aborted; a run still playing is aborted first. */
    suspend fun play(parade: suspend () -> Unit) {
        abort()
        coroutineScope {
            val run = launch { parade() }
            job = run
            running = true
            try {
                run.join()
            } finally {
                if (job === run) { job = null; running = false }
            }
        }
    }

    fun abort() { job?.cancel() }
}
