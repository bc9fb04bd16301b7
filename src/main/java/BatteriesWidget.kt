import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.roundToInt
import planb.DimensionChargeDto

/**
 * The dimension batteries shown on the planner, in the saved dimension order, hidden when the
 * batteries are switched off. The widget is dragged to where it stays ([BatteryWidgetPos]); a
 * battery opens its dimension's page.
 */
@Composable
fun BatteriesWidget() {
    if (!UiPrefs.batteriesEnabled) return
    val charges by PlannerScreenBody.charges
    val order = batteryOrder(charges.keys, UiPrefs.dimensionOrder)
    // With no charges there is no widget at all, not an empty frame.
    if (order.isEmpty()) return
    // Read from the saved position only on first composition. Later saves do not move it. With
    // nothing saved, it starts at the slot's top-left.
    var pos by remember { mutableStateOf(BatteryWidgetPos.pos ?: Offset.Zero) }
    Row(
        Modifier.offset { IntOffset(pos.x.roundToInt(), pos.y.roundToInt()) }
            .pointerInput(Unit) {
                // The position is saved once per drag, when it ends, not on every move.
                detectDragGestures(onDragEnd = { BatteryWidgetPos.save(pos) }) { change, amount ->
                    change.consume()
                    pos += amount
                }
            }
            .background(Color.White).border(1.dp, Color.LightGray).padding(6.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // getValue cannot miss here: order is built only from the keys of charges.
        for (dim in order) Battery(dim, charges.getValue(dim)) { DimensionState.open(dim, todayJd) }
    }
}

/** The dimensions that have a charge: first in the saved order, the rest in [DimensionKind] order. */
internal fun batteryOrder(dims: Set<String>, saved: List<String>): List<String> =
    saved.filter { it in dims } + dims.filter { it !in saved }
        .sortedBy { d -> DimensionKind.entries.indexOfFirst { it.name.lowercase() == canonicalDimension(d) }.let { if (it < 0) 99 else it } }

/** Each dimension's own colour; an unknown one is grey. */
internal fun dimensionInk(dimension: String): Color = when (canonicalDimension(dimension)) {
    "physical" -> Color(0xFFD84315)
    "mental" -> Color(0xFF1565C0)
    "spirit" -> Color(0xFF6A1B9A)
    "social" -> Color(0xFF2E7D32)
    else -> Color(0xFF616161)
}

/**
 * null when no DimensionKind matches. The battery then shows no icon.
 */
internal fun dimensionKindOf(dimension: String): DimensionKind? =
    DimensionKind.entries.firstOrNull { it.name.lowercase() == canonicalDimension(dimension) }

/**
 * One battery: the dimension's icon, its charge as the fill, today's gain (less what is still
 * flying in) and its caption. It tells the inflow where it stands, and shakes, swells and flashes
 * as a flight lands in it.
 */
@Composable
private fun Battery(dim: String, c: DimensionChargeDto, onClick: () -> Unit) {
    val inflow = chargeInflowMain
    val ink = dimensionInk(dim)
    // The gain shown grows only as flights land. For example, gainedToday 12 with 5 still flying
    // shows 7. It never goes below 0.
    val gained = (c.gainedToday - inflow.heldBack(dim)).coerceAtLeast(0f)
    var bounds by remember { mutableStateOf<Rect?>(null) }
    // The inflow keeps a battery's place only between flights, so it is told again after each one.
    val idle = inflow.current == null
    // Keyed on idle as well, so the battery's place is reported again each time a flight ends.
    LaunchedEffect(bounds, idle) { bounds?.let { inflow.noteBattery(dim, it) } }
    Column(
        Modifier.onGloballyPositioned { bounds = it.boundsInRoot() }
            .offset { IntOffset(inflow.shake(dim).roundToInt(), 0) }
            .graphicsLayer { val s = inflow.bump(dim); scaleX = s; scaleY = s }
            .clickable(onClick = onClick).padding(4.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        dimensionKindOf(dim)?.let { DimensionArt(it, Modifier.size(18.dp), ink) }
        // The charge is out of 100. The day's bar is the gain over the cap, e.g. 3 of a cap of 10
        // fills 30%.
        BatteryShape(c.charge / 100f, gained / c.cap, inflow.sheen(dim), ink, Modifier.size(26.dp, 42.dp))
        Text(batteryLabel(canonicalDimension(dim)), fontSize = 11.sp)
        Text("${c.charge} +${deedAmount(gained)}", fontSize = 11.sp, color = ink)
    }
}

/**
 * A battery in plain shapes: the outline with its cap, the charge [level] filled from the bottom,
 * today's share of the day's cap as a bar on the right, and a white flash while [sheen] runs 0..1.
 */
@Composable
internal fun BatteryShape(level: Float, today: Float, sheen: Float, ink: Color, modifier: Modifier) {
    Canvas(modifier) {
        // The cap takes the top 8% of the height, e.g. about 3.4 dp of 42, and the body the rest.
        val cap = size.height * 0.08f
        val body = Size(size.width, size.height - cap)
        drawRect(ink, Offset(size.width * 0.3f, 0f), Size(size.width * 0.4f, cap))
        drawRect(Color.White, Offset(0f, cap), body)
        // Clamped, so a charge above 100 or below 0 still draws inside the body. The fill rises
        // from the bottom edge.
        val h = body.height * level.coerceIn(0f, 1f)
        drawRect(ink.copy(alpha = 0.55f), Offset(0f, size.height - h), Size(body.width, h))
        val t = body.height * today.coerceIn(0f, 1f)
        // The day's gain is the amber bar in the right fifth of the body.
        drawRect(Color(0xFFFFC107), Offset(body.width * 0.8f, size.height - t), Size(body.width * 0.2f, t))
        // A negative sheen means no flash. At 0 it is 0.7 opaque, fading to nothing at 1.
        if (sheen >= 0f) drawRect(Color.White.copy(alpha = 0.7f * (1f - sheen)), Offset(0f, cap), body)
        // The outline is drawn last, so the fills never cover it.
        drawRect(ink, Offset(0f, cap), body, style = Stroke(2f))
    }
}
