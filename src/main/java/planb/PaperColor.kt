/*
 * Keeps the chosen paper colour as Compose state, read from planbPrefs under "paper_color" and
 * falling back to "default" when reading fails or the stored key is not in options. The color and
 * textured getters look the current key up in options, so they change whenever key changes. set
 * ignores unknown keys, loads PaperTexture before switching to a textured option, then saves the
 * key. tone shifts other colours towards the current paper.
 */
package planb

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor

object PaperColor {
    class Option(val key: String, val color: Color, val labelKey: String, val textured: Boolean = false)

    // «paper» — бумага с зернистой текстурой поверх фона.
    val options = listOf(
        Option("default", Color(0xFFEFEEE9), "bumaga_obychnaya"),
        Option("paper", Color(0xFFD6C9B2), "bumaga_kraft", textured = true),
        Option("sepia", Color(0xFFF1E6CD), "bumaga_sepiya"),
    )

    private val prefs = planbPrefs
    var key by mutableStateOf(
        runCatching { prefs.get("paper_color", "default") }.getOrDefault("default")
            .let { if (options.any { o -> o.key == it }) it else "default" }
    )
        private set

    /** Если выбрана текстурированная бумага, текстура загружается сразу при старте. */
    init { if (textured) PaperTexture.load() }

    val color: Color
        get() = (options.firstOrNull { it.key == key } ?: options[0]).color
    val textured: Boolean get() = options.firstOrNull { it.key == key }?.textured ?: false

    /** Сплошная заливка текущим цветом бумаги. */
    val weekBrush: Brush
        get() = SolidColor(color)

    private val DEFAULT = Color(0xFFEFEEE9)

    // Переводит цвет в тон текущей бумаги: каналы умножаются на отношение её цвета к цвету по умолчанию.
    fun tone(c: Color): Color {
        if (key == "default") return c
        val p = color
        // Each channel is scaled by paper/default and clamped to 0..1; for example, a red of 0.5
        // on kraft becomes 0.5 × 0xD6/0xEF ≈ 0.45.
        fun ch(cv: Float, pv: Float, dv: Float) = (cv * pv / dv).coerceIn(0f, 1f)
        return Color(
            ch(c.red, p.red, DEFAULT.red), ch(c.green, p.green, DEFAULT.green),
            ch(c.blue, p.blue, DEFAULT.blue), c.alpha
        )
    }

    fun set(k: String) {
        // An unknown key leaves both the state and the stored preference unchanged.
        if (options.all { it.key != k }) return
        if (options.first { it.key == k }.textured) PaperTexture.load()
        key = k; runCatching { prefs.put("paper_color", k) }
    }
}
