import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.withFrameMillis
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import kotlin.math.roundToInt
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeoutOrNull
import planb.ApiClient
import planb.ChargeEventDto
import planb.ChargeInflowDto
import planb.str

/**
 * Bumped when the user comes back to the app (refreshOnReturn), so the charge gained meanwhile is
 * fetched and flown in.
 */
val inflowTick = mutableStateOf(0)

/** The app's record of the charge events already shown. */
internal val inflowSeen = ChargeInflowSeen()

/**
 * Today's charge events not shown yet fly into their batteries: they are marked seen here and on
 * the server, then one flight a dimension carries their sum. With [bigFirst] the first flight is
 * the big card, with a quote for what it brought.
 */
internal suspend fun showChargeInflow(inflow: ChargeInflow = chargeInflowMain, bigFirst: Boolean = true) {
    val today = todayJd
    // On a failed fetch nothing is shown; the next tick tries again.
    val events = runCatching { ApiClient.api.chargeInflow(today).events }.getOrNull() ?: return
    val fresh = inflowSeen.fresh(events, today)
    if (fresh.isEmpty()) return
    // Events are marked before any flight, so a later call during the flights does not show them
    // twice.
    inflowSeen.mark(fresh, today)
    InflowSeenSync(fresh, inflowSeen)()
    // Only gains fly; zero and negative events are marked seen but never shown. Dimensions keep
    // their first order: +2 and +3 energy, then +1 focus, make two flights, energy 5 and focus 1.
    val flights = fresh.filter { it.delta > 0f }.groupBy { it.dimension }.map { (dim, list) -> inflowFlight(dim, list) }
    // Only the first flight can be the big card.
    flights.forEachIndexed { i, f ->
        if (i == 0 && bigFirst) inflow.send(f.copy(big = true, quote = DeedQuoteLookup(f)()))
        else inflow.send(f)
    }
}

/** One dimension's new events as one flight: their sum, their titles, the first one's figures. */
private fun inflowFlight(dim: String, list: List<ChargeInflowDto>): InflowFlight {
    // groupBy never makes an empty list, so there is always a first event.
    val first = list.first()
    // The figures come from the first event that has a measure or stats, which need not be the
    // first event.
    val measured = list.firstOrNull { it.measure != null || it.stats != null }
    return InflowFlight(
        dim, first.kind, list.fold(0f) { s, e -> s + e.delta }, list.mapNotNull { it.title },
        label = first.title, icon = first.icon,
        measures = measured?.let { ChargeEventDto(it.day, null, it.title, it.delta, it.kind, it.measure, it.value, it.stats) },
    )
}

/**
 * Charge pills flying into their batteries, over everything: serves [chargeInflowMain] for the
 * app's life and fetches new charge events at start and on each [inflowTick]. A small flight is a
 * pill; a big one a card that holds (a click moves it on) and then shrinks into the battery; with
 * the batteries hidden or not on screen, a ghost battery takes them.
 */
@Composable
fun InflowOverlay() {
    val inflow = chargeInflowMain
    // Serves the queue for as long as the overlay is composed.
    LaunchedEffect(Unit) { inflow.serve({ UiPrefs.batteriesEnabled }, { true }) }
    val tick by inflowTick
    // A new tick cancels a fetch still running and starts over.
    LaunchedEffect(tick) {
        // The flights fly into the batteries, which stand once the planner has its charges.
        withTimeoutOrNull(10_000) { snapshotFlow { PlannerScreenBody.charges.value }.first { it.isNotEmpty() } }
        // Two frames pass, so batteries that appear with the charges are laid out before the
        // flights aim at them.
        repeat(2) { withFrameMillis { } }
        showChargeInflow()
    }
    // With no flight under way nothing is drawn.
    val f = inflow.current ?: return
    val density = LocalDensity.current.density
    // 96 dp in pixels, e.g. 264 px at density 2.75.
    val anchorY = 96f * density
    var origin by remember { mutableStateOf<Offset?>(null) }
    var size by remember { mutableStateOf(IntSize.Zero) }
    // Reset for each flight, so nothing is drawn before that flight has its home.
    var homeSet by remember(f) { mutableStateOf(false) }
    // The pill's home is set once a flight's overlay has been placed; the pill is drawn from then on.
    LaunchedEffect(f) {
        // Waits for the overlay's first placement.
        val o = snapshotFlow { origin }.filterNotNull().first()
        // The height is read through a lambda, so a later size is used.
        inflow.resolveHome(o.y + anchorY, { size.height * 0.35f }, density, o.x)
        homeSet = true
    }
    Box(Modifier.fillMaxSize().onGloballyPositioned {
        origin = it.positionInRoot(); size = it.size; inflow.noteScreenWidth(it.size.width.toFloat())
    }) {
        val o = origin ?: return@Box
        if (!homeSet) return@Box
        val screenW = size.width.toFloat()
        if (inflow.ghost) {
            Box(
                Modifier.offset { inflow.ghostOffset(Offset(o.x, o.y + anchorY), 30.dp.roundToPx(), density) + IntOffset(0, anchorY.roundToInt()) }
                    .onSizeChanged { inflow.noteGhostHeight(it.height.toFloat()) }
                    .graphicsLayer { alpha = inflow.ghostAlpha() },
                contentAlignment = Alignment.Center,
            ) { BatteryShape(0.5f, 0f, inflow.sheen(f.dimension), dimensionInk(f.dimension), Modifier.size(30.dp, 48.dp)) }
        }
        if (f.big) BigInflowCard(f, inflow, density)
        else InflowPill(f, inflow, o, screenW, density)
    }
}

/** The pill: "+gain" and what brought it, in the dimension's colour, on its path to the battery. */
@Composable
private fun InflowPill(f: InflowFlight, inflow: ChargeInflow, origin: Offset, screenW: Float, density: Float) {
    // Zero until the first measure, so the first offset sees no size.
    var pill by remember { mutableStateOf(IntSize.Zero) }
    Text(
        str("inflow_v_batareyu").format(f.label ?: batteryLabel(canonicalDimension(f.dimension)), deedAmount(f.delta)),
        Modifier.offset { inflow.pillOffset(origin, pill, screenW, density) }
            .onSizeChanged { pill = it }
            .graphicsLayer { alpha = inflow.pillLayerAlpha(); val s = inflow.pillLayerScale(); scaleX = s; scaleY = s }
            .background(dimensionInk(f.dimension), RoundedCornerShape(50)).padding(horizontal = 12.dp, vertical = 6.dp),
        color = Color.White,
    )
}

/**
 * The big card over a dimmed screen: the dimension, the gain, what brought it, its measures and
 * its quote; after its hold it shrinks and moves into the battery.
 */
@Composable
private fun BigInflowCard(f: InflowFlight, inflow: ChargeInflow, density: Float) {
    // Zero until the card is placed; bigShift reads the real centre from then on.
    var center by remember { mutableStateOf(Offset.Zero) }
    Box(
        Modifier.fillMaxSize().graphicsLayer { alpha = inflow.bigBackAlpha() }.background(Color.Black.copy(alpha = 0.4f))
            .clickable { inflow.skipHold() },
    )
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Column(
            Modifier.onGloballyPositioned { center = it.boundsInRoot().center }
                .graphicsLayer {
                    // Position, scale and alpha are read inside graphicsLayer, so the animation
                    // needs no recomposition per frame.
                    val shift = inflow.bigShift(center, density)
                    translationX = shift.x; translationY = shift.y
                    val s = inflow.bigScale(); scaleX = s; scaleY = s
                    alpha = inflow.bigContentAlpha()
                }
                .widthIn(max = 420.dp).background(Color.White, RoundedCornerShape(12.dp))
                .border(2.dp, dimensionInk(f.dimension), RoundedCornerShape(12.dp)).padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            dimensionKindOf(f.dimension)?.let { DimensionArt(it, Modifier.size(40.dp), dimensionInk(f.dimension)) }
            Text(str("inflow_v_batareyu").format(batteryLabel(canonicalDimension(f.dimension)), deedAmount(f.delta)), color = dimensionInk(f.dimension))
            for (t in f.titles) Text(t)
            f.measures?.let { m ->
                m.measure?.let { Text("$it ${deedAmount(m.value.toFloat())}", color = Color.DarkGray) }
                m.stats?.forEach { (k, v) -> Text("$k ${deedAmount(v.toFloat())}", color = Color.DarkGray) }
            }
            // A blank quote shows nothing.
            f.quote?.takeIf { it.text.isNotBlank() }?.let { q ->
                Text("«${q.text}»")
                if (q.author.isNotBlank()) Text("— ${q.author}", color = Color.DarkGray)
            }
            TextButton(onClick = { inflow.skipHold() }) { Text(str("inflow_dalshe")) }
        }
    }
}
