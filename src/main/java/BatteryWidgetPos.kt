/*
 * Holds an optional widget offset in Compose state, persisted in preferences as "x;y" text. The
 * state loads once from storage; save updates the state first, then writes or removes the key,
 * dropping any storage error.
 */
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset

import planb.planbPrefs

/**
 * Сохраняемая позиция виджета батареи, хранится как "x;y".
 * null = ещё не задано.
 */
object BatteryWidgetPos {
    private val prefs = planbPrefs
    private const val KEY = "battery_widget_pos"

    /**
     * Declared after prefs, which read() needs during initialization.
     */
    var pos by mutableStateOf(read())
        private set

    /**
     * A value with no ";" or a non-numeric part throws inside runCatching and becomes null.
     */
    private fun read(): Offset? = runCatching {
        val v = prefs.get(KEY, "")
        if (v.isBlank()) null
        else {
            val parts = v.split(";")
            Offset(parts[0].toFloat(), parts[1].toFloat())
        }
    }.getOrNull()

    fun save(p: Offset?) {
        pos = p
        runCatching {
            if (p == null) prefs.remove(KEY)
            else prefs.put(KEY, "${p.x};${p.y}")
        }
    }
}
