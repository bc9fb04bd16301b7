import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import kotlin.math.PI
import kotlin.math.sin
import kotlin.random.Random

// Ein sanfter Atem-Rhythmus: ein paar "Lichtzellen" verschiedener Größe, die still
// glimmen, langsam hochwandern, groß und unscharf werden — und wieder weich verlöschen.
internal class Puff(val birth: Float, val driftBack: Float, val rise: Float, val r0: Float, val r1: Float)

/** A new puff born at [birth] ms, with its drift, rise and radii picked at random, in px. */
internal fun newPuff(birth: Float, rnd: Random, density: Float): Puff = Puff(
    birth = birth,
    driftBack = (10f + rnd.nextFloat() * 14f) * density,
    rise = (10f + rnd.nextFloat() * 8f) * density,
    r0 = (2.5f + rnd.nextFloat() * 1.5f) * density,
    r1 = (6f + rnd.nextFloat() * 4f) * density,
)

/**
 * Draws [p] at age [a] (0..1 of its one-second life): it drifts back behind the engine from [baseX],
 * rises from [baseY], grows from r0 to r1 and glows in and softly out again.
 */
internal fun drawPuff(scope: DrawScope, p: Puff, a: Float, baseX: Float, baseY: Float, density: Float) {
    val alpha = 0.45f * sin(PI.toFloat() * a)
    val r = p.r0 + (p.r1 - p.r0) * a
    scope.drawCircle(
        color = Color(0xFF8A8580).copy(alpha = alpha),
        radius = r,
        center = Offset(baseX + p.driftBack * a, baseY - p.rise * a),
    )
}
