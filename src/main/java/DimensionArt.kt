import androidx.compose.foundation.Canvas
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.res.painterResource

/** Иконка измерения — картинка из ресурсов, тонированная цветом ink. */
@Composable
fun DimensionArt(kind: DimensionKind, modifier: Modifier, ink: Color = Ink) {
    val art = when (kind) {
        DimensionKind.PHYSICAL -> "vitruvian.png"
        DimensionKind.MENTAL -> "mind_head.png"
        DimensionKind.SPIRIT -> "stones.png"
        DimensionKind.SOCIAL -> "heart_sign.png"
    }
    // No content description. The resource is tinted with ink, so its own colours are replaced.
    Icon(painterResource(art), null, modifier, ink)
}

/** Иконка ИИ: три четырёхлучевые звёздочки-блики. */
@Composable
fun AiStarsIcon(modifier: Modifier = Modifier, color: Color = Ink) {
    Canvas(modifier) {
        // Centres and radii are fractions of the canvas size, so the icon scales with the
        // modifier.
        val w = size.width
        val h = size.height
        // Большая «звезда» — сердце иконки: 4-лепестковый бличок по центру-вправо.
        sparkle(color, w * 0.64f, h * 0.56f, w * 0.30f)
        // Малая звездочка сверху-слева — искорка-спутник.
        sparkle(color, w * 0.30f, h * 0.30f, w * 0.19f)
        // Точка-блик снизу-слева — для воздуха.
        sparkle(color, w * 0.24f, h * 0.75f, w * 0.12f)
    }
}

/** 4-лепестковый бличок вокруг (cx, cy). */
private fun DrawScope.sparkle(
    color: Color, cx: Float, cy: Float, r: Float,
) {
    // Перетяжки по диагоналям, чтобы лепестки были острыми.
    val k = r * 0.16f
    // Each curve runs from one tip to the next. Its control point lies near the centre, so the
    // sides bow inward and the tips stay sharp. With r=10, the control points sit only 1.6 from
    // the centre on each axis.
    val p = Path().apply {
        moveTo(cx, cy - r)            // верх
        quadraticBezierTo(cx + k, cy - k, cx + r, cy) // верх→право
        quadraticBezierTo(cx + k, cy + k, cx, cy + r) // право→низ
        quadraticBezierTo(cx - k, cy + k, cx - r, cy) // низ→лево
        quadraticBezierTo(cx - k, cy - k, cx, cy - r) // лево→верх
        close()
    }
    drawPath(p, color)
}
