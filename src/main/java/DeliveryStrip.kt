import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.roundToInt
import planb.I18n

private val EngineInk = Color(0xFF37474F)
private val WagonBody = Color(0xFF8D6E63)
private val PillGround = Color(0xFFFFE08A)

/** Wagon colours by the list's mood, gloomiest first. */
private val MoodColours = listOf(Color(0xFF78909C), Color(0xFF90A4AE), Color(0xFF8D6E63), Color(0xFF66BB6A), Color(0xFF43A047))

/**
 * The delivery strip while a wagon delivery runs: the engine with its smoke, the title
 * "Plan B ▸ list", and the wagon the pill lands in, all placed by [delivery]'s clock.
 */
@Composable
internal fun DeliveryStrip(delivery: TaskDelivery, modifier: Modifier) {
    // Nothing is drawn while no delivery runs.
    val d = delivery.current ?: return
    val density = LocalDensity.current
    // The smoke rises from the engine's chimney, 10dp into the train.
    SideEffect { delivery.noteFirstLetter(with(density) { 10.dp.toPx() }) }
    // The strip's root position and size are reported to the delivery so the pill's flight can aim
    // at it.
    Box(
        modifier.fillMaxWidth().height(48.dp)
            .onGloballyPositioned {
                val p = it.positionInRoot()
                delivery.noteWidth(it.size.width.toFloat())
                delivery.noteStrip(p.x, p.y, it.size.height.toFloat())
            }
            .graphicsLayer { alpha = delivery.stripAlpha() }
            .background(Color(0xFFF1EEE6))
            .drawBehind { delivery.drawSmoke(this, 0f) }
    ) {
        // The whole train moves by trainX. Its width is reported so the delivery can place the
        // train.
        Row(
            Modifier.align(Alignment.CenterStart)
                .offset { IntOffset(delivery.trainX(), 0) }
                .onSizeChanged { delivery.noteTrain(it.width.toFloat()) },
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Row(
                Modifier.offset { IntOffset(0, delivery.titleBob().roundToInt()) }
                    .onSizeChanged { delivery.noteTitle(it.width.toFloat()) },
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Canvas(Modifier.size(40.dp, 28.dp)) { drawEngine() }
                // The inbox list is shown by its localized name rather than its tag.
                Text(" ${I18n.s.appName} ▸ ${if (d.listName == INBOX_TAG) I18n.s.inbox else d.listName}", fontWeight = FontWeight.Bold, color = Ink)
            }
            Spacer(Modifier.width(12.dp))
            // A null or out-of-range mood falls back to the plain wagon colour. For example, mood
            // 7 gives WagonBody.
            Canvas(
                Modifier.size(56.dp, 30.dp)
                    .onSizeChanged { delivery.noteWagon(it.width.toFloat()) }
                    .graphicsLayer {
                        translationX = delivery.wagonShake()
                        // Both axes take the same bump, so the wagon grows evenly.
                        scaleX = delivery.wagonBump(); scaleY = delivery.wagonBump()
                    }
            ) { drawWagon(MoodColours.getOrNull(d.mood ?: -1) ?: WagonBody, delivery.smile()) }
        }
    }
}

/** Engine: boiler, cab, chimney and two wheels. */
private fun androidx.compose.ui.graphics.drawscope.DrawScope.drawEngine() {
    // Drawn on a 40-unit grid scaled to the canvas width. On the 40×28dp canvas the wheels,
    // centred at 24 with radius 4, reach exactly the bottom edge.
    val u = size.width / 40f
    drawRect(EngineInk, Offset(6 * u, 0f), Size(8 * u, 10 * u))            // chimney
    drawRect(EngineInk, Offset(0f, 10 * u), Size(26 * u, 10 * u))          // boiler
    drawRect(EngineInk, Offset(26 * u, 2 * u), Size(14 * u, 18 * u))       // cab
    drawCircle(Color.Black, 4 * u, Offset(8 * u, 24 * u))
    drawCircle(Color.Black, 4 * u, Offset(30 * u, 24 * u))
}

/** Wagon: body in the list's mood colour, a face whose mouth curves up as [smile] goes 0 to 1, wheels. */
private fun androidx.compose.ui.graphics.drawscope.DrawScope.drawWagon(body: Color, smile: Float) {
    // Drawn on a 56-unit grid. The wheels, centred at 26 with radius 4, end at 30, the canvas
    // height.
    val u = size.width / 56f
    drawRect(body, Offset(0f, 0f), Size(56 * u, 22 * u))
    drawCircle(Color.White, 2.5f * u, Offset(20 * u, 8 * u))
    drawCircle(Color.White, 2.5f * u, Offset(36 * u, 8 * u))
    // The arc's height runs from 1u at smile 0 to 8u at smile 1; smile 0.5 gives 4.5u. The oval's
    // centre stays at 14u, so only the curve deepens.
    val h = (1f + 7f * smile) * u
    drawArc(Color.White, 20f, 140f, false, Offset(18 * u, 14 * u - h), Size(20 * u, 2 * h), style = Stroke(2 * u))
    drawCircle(Color.Black, 4 * u, Offset(12 * u, 26 * u))
    drawCircle(Color.Black, 4 * u, Offset(44 * u, 26 * u))
}

/** The task's pill on its flight from where it was finished into the wagon; [origin] is the planner's root offset. */
@Composable
internal fun DeliveryPill(delivery: TaskDelivery, origin: Offset) {
    val d = delivery.current ?: return
    // The pill is drawn only for a delivery that records where it started.
    val home = d.startAt ?: return
    // The clock is read before the centre, which is null until the strip is measured, so the
    // pill recomposes every frame from the start.
    val a = delivery.pillAlpha()
    val sc = delivery.pillScale()
    val c = delivery.pillCenter(home) ?: return
    // The centre is in root coordinates. Subtracting origin places it within the planner.
    Box(
        Modifier.offset { IntOffset((c.x - origin.x).roundToInt(), (c.y - origin.y).roundToInt()) }
            .graphicsLayer {
                alpha = a; scaleX = sc; scaleY = sc
                // Shifting by half its own size centres the pill on c instead of on its top-left
                // corner.
                translationX = -size.width / 2f; translationY = -size.height / 2f
            }
            .background(PillGround, RoundedCornerShape(50))
            .border(1.dp, EngineInk, RoundedCornerShape(50))
            .padding(horizontal = 10.dp, vertical = 4.dp)
    ) { Text(d.taskTitle, maxLines = 1, fontSize = 13.sp, color = Ink) }
}

/** The dragged task's card under the finger, keeping the grip it was taken by. */
@Composable
internal fun DragGhost(origin: Offset) {
    val t = TaskDrag.task ?: return
    val density = LocalDensity.current
    Box(
        Modifier.offset {
            // Subtracting grab keeps the finger on the same spot of the card. Subtracting origin
            // turns root coordinates into the planner's.
            IntOffset((TaskDrag.x - TaskDrag.grab.x - origin.x).roundToInt(), (TaskDrag.y - TaskDrag.grab.y - origin.y).roundToInt())
        }
            .width(with(density) { TaskDrag.width.toDp() })
            .background(Color(0xFFFFF8E1))
            .border(1.dp, Color.Gray)
            .padding(8.dp)
    ) { Text(t.title, color = Ink) }
}
