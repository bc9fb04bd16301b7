/*
 * Holds one app-wide grid-paper level as Compose state, seeded from preferences and saved back
 * after each clamped set.
 */
package planb

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import planb.planbPrefs

/** Global, persisted rasterpapier level. */
object GridPaper {
    private val prefs = planbPrefs
    var level by mutableStateOf(prefs.getFloat("grid_level", 1f))
        private set

    fun set(v: Float) {
        // Clamps to 0..2 before saving, so set(2.5f) stores and shows 2f.
        level = v.coerceIn(0f, 2f)
        prefs.putFloat("grid_level", level)
    }
}
