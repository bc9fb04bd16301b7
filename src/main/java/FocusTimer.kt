import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import planb.TaskDto

/** Global Fokus-Timer — one timer at a time, shared by every screen. */
object FocusTimer {
    var taskId by mutableStateOf<String?>(null)
    var taskTitle by mutableStateOf("")
    var remainingSec by mutableStateOf(0)
    var paused by mutableStateOf(false)
    /** Task awaiting the done/mehr decision once the time is up. */
    var pending by mutableStateOf<TaskDto?>(null)
    /** Index of the current focus quote. */
    var quoteIdx by mutableStateOf(0)
    private var endMs = 0L
    private var pausedRemainMs = 0L

    val active: Boolean get() = taskId != null

    fun start(id: String, title: String, minutes: Int) {
        taskId = id; taskTitle = title; paused = false; pending = null
        endMs = System.currentTimeMillis() + minutes * 60_000L
        // seed synchronously so the row shows the real time on the first frame
        // instead of flashing "00:00" until the first tick
        remainingSec = minutes * 60
    }

    fun tick() {
        if (taskId == null || paused) return
        // Derived from the wall clock, not from counting ticks, so missed or late ticks never
        // drift; e.g. 90,500 ms left shows 90 s.
        val r = ((endMs - System.currentTimeMillis()) / 1000L).toInt()
        remainingSec = if (r < 0) 0 else r
    }

    fun pauseToggle() {
        if (taskId == null) return
        // Resuming rebuilds the end time from the saved remainder, so time spent paused never
        // counts down.
        if (paused) { endMs = System.currentTimeMillis() + pausedRemainMs; paused = false }
        else { pausedRemainMs = endMs - System.currentTimeMillis(); paused = true }
    }

    /**
     * Leaves pending and quoteIdx untouched, so a done/mehr decision survives stopping.
     */
    fun stop() { taskId = null; taskTitle = ""; remainingSec = 0; paused = false }

    fun mmss(): String = fmtTime(remainingSec)
}

/** Seconds as "mm:ss"; minutes are not wrapped into hours, so 90 minutes reads "90:00". */
fun fmtTime(sec: Int): String = "%02d:%02d".format(sec / 60, sec % 60)
