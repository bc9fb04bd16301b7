import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import planb.planbPrefs

/** Laufendes Gewohnheiten-Zitat + tägliche Auslosung, „nur einmal/Tag gratulieren“. */
object HabitsCongrats {
    private val prefs = planbPrefs

    /** Aktuell gezeigtes Zitat (null = keines). */
    var quote by mutableStateOf<HabitQuote?>(null)

    /** Lost max. einmal pro Tag [jd] ein Zitat aus. */
    fun celebrate(jd: Int) {
        // Stores the day before drawing, so a second call with the same jd keeps the current quote
        // and never redraws.
        if (prefs.getInt("habits_congrats_jd", -1) == jd) return
        prefs.putInt("habits_congrats_jd", jd)
        quote = randomHabitQuote()
    }
}
