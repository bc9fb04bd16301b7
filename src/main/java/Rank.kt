/*
 * Pairs a rank name with its threshold and colour.
 */
import androidx.compose.ui.graphics.Color

data class Rank(val name: String, val threshold: Int, val color: Color)
