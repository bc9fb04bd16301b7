import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.io.File
import planb.planbDir

/**
 * Global UI text scale (user-pref), persisted to a file.
 */
object FontScale {
    private val file = File(planbDir, "font_scale")
    /**
     * A missing, unreadable or out-of-range file falls back to 1, then is clamped into MIN..MAX.
     */
    var value by mutableStateOf(
        runCatching { file.readText().trim().toFloat() }.getOrDefault(1f).coerceIn(MIN, MAX))
        private set

    const val MIN = 0.8f
    const val MAX = 1.6f
    private const val STEP = 0.1f

    fun larger() = set(value + STEP)
    fun smaller() = set(value - STEP)
    /** Set from a 0f..1f slider position → maps linearly onto MIN..MAX. */
    fun setFrac(f: Float) = set(MIN + f.coerceIn(0f, 1f) * (MAX - MIN))
    fun set(v: Float) {
        // Rounds to one decimal so repeated 0.1 steps do not accumulate float error; e.g. 1.2999
        // becomes 1.3.
        val next = ((v * 10).let { kotlin.math.round(it) } / 10f).coerceIn(MIN, MAX)
        if (next == value) return
        value = next
        // Write failures are ignored; the new scale still applies for this session.
        runCatching { file.writeText(next.toString()) }
    }
}
