import androidx.compose.ui.graphics.Color

/** Ink colour of text written on the paper, the same ink DimensionArt tints with by default. */
val Ink = Color(0xFF1C1B1A)
