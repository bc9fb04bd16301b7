/*
 * Keeps the open habit and a change counter as observable Compose state.
 */
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import planb.HabitDto

/** Global geöffnete Gewohnheit. */
object HabitSheetState {
    var habit by mutableStateOf<HabitDto?>(null); private set
    var version by mutableStateOf(0); private set
    fun open(h: HabitDto) { habit = h }
    fun close() { habit = null }
    /**
     * Readers watch this counter change, not its value.
     */
    fun changed() { version++ }
}
