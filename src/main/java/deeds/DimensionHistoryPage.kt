/*
 * Shows one dimension's charge history as a scrolling list fed by a HistoryPager kept per
 * dimension. The first page loads when the dimension is first shown; later pages load only from
 * the footer button. On each recomposition the pager's events, in server order, are regrouped into
 * day sections whose rows come from historyRow. HistoryRowLine draws each row with one of three
 * small vector glyphs. The header shows the current charge, today's gain against the cap and, when
 * it is non-zero, the daily decay.
 */
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.path
import androidx.compose.ui.unit.dp
import java.time.LocalDate
import kotlinx.coroutines.launch
import planb.ChargeEventDto
import planb.ChargeHistoryResponse
import planb.DimensionChargeDto
import planb.I18n
import planb.str

/**
 * The dimension's charge history: the charge and today's gain against the day's cap, then the
 * events grouped by day (newest pages first as the server sends them), each day with its net
 * change; further pages load by the [ChargeHistoryResponse.before] cursor until `end`.
 */
@Composable
fun DimensionHistoryPage(
    dimension: String,
    charge: DimensionChargeDto,
    loadPage: suspend (Int?) -> ChargeHistoryResponse?,
    onClose: () -> Unit,
) {
    // Keyed on dimension, so switching dimensions starts a fresh pager with no events; the pager
    // keeps the loadPage passed on the first composition for that dimension.
    val pager = remember(dimension) { HistoryPager(loadPage) }
    // Reading this snapshot list during composition makes each page's added events recompose the
    // list.
    val events = pager.events
    val scope = rememberCoroutineScope()
    // Loads the page before the cursor; a failed page keeps what is shown and can be retried.
    val loadNext: () -> Unit = { scope.launch { pager.next() } }
    // Runs once per dimension to fetch the first page, and is cancelled with the composition when
    // the page leaves.
    LaunchedEffect(dimension) { pager.next() }
    // withIndex keeps each event's position in the whole list for the row keys, and groupBy keeps
    // days in first-seen order. Events on days 3, 2, 2 give a day 3 section, then a day 2 section
    // with two rows; a day split over two pages joins the section where it first appeared.
    val sections = events.withIndex().groupBy { it.value.day }.map { (day, list) ->
        val rows = list.map { (i, e) -> historyRow(i, e) }
        // The day's net is the sum of its row deltas, so +1 and -1 give 0; the section key is the
        // bare epoch day.
        HistorySection(day.toString(), historyDayTitle(day), rows.fold(0f) { s, r -> s + r.delta }, rows)
    }
    Column(Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            // The title template gets the dimension's label first, then the current charge.
            Text(str("deed_istoriya").format(batteryLabel(canonicalDimension(dimension)), charge.charge), Modifier.weight(1f))
            OutlinedButton(onClick = onClose) { Text(str("deed_zakryt")) }
        }
        Text(str("deed_segodnya_nabrano").format(deedAmount(charge.gainedToday), deedAmount(charge.cap)))
        // The decay line is left out only when decay is exactly zero.
        if (charge.decayPerDay != 0f) Text(str("deed_ubyl_v_den").format(deedAmount(charge.decayPerDay)))
        // weight(1f) gives the list the height left under the header lines, so only the list
        // scrolls.
        LazyColumn(Modifier.weight(1f).fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            for (section in sections) {
                // The "day:" prefix keeps header keys apart from row keys of the form day:index,
                // because LazyColumn needs every key to be unique.
                item(key = "day:" + section.key) {
                    Row(Modifier.fillMaxWidth().padding(top = 8.dp)) {
                        Text(section.title, Modifier.weight(1f))
                        // The net is drawn unmuted, so a negative day total gets the loss colour
                        // even though loss rows are grey.
                        section.net?.let { Text(historyDelta(it), color = historyColor(it, false)) }
                    }
                }
                items(section.rows, key = { it.key }) { row -> HistoryRowLine(row) }
            }
            // The footer checks in this order: a page in flight, a failed page with a retry
            // button, more pages to ask for, and then, at the end with no events, the empty text.
            // At the end with events it shows nothing.
            item {
                when {
                    pager.loading -> Text(str("deed_zagruzka"))
                    pager.failed -> Column {
                        Text(str("deed_net_svyazi"))
                        Button(onClick = loadNext) { Text(str("deed_pokazat_eshche")) }
                    }
                    !pager.end -> Button(onClick = loadNext) { Text(str("deed_pokazat_eshche")) }
                    events.isEmpty() -> Text(str("deed_istoriya_pusta"))
                }
            }
        }
    }
}

@Composable
private fun HistoryRowLine(row: HistoryRow) {
    // Muted rows fade the title and subtitle to 55% alpha; their icon and amount turn grey through
    // historyColor instead.
    val alpha = if (row.muted) 0.55f else 1f
    Column(Modifier.fillMaxWidth()) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Icon(row.icon, null, Modifier.size(16.dp), historyColor(row.delta, row.muted))
            Column(Modifier.weight(1f).padding(start = 8.dp)) {
                Text(row.title, color = Color.Black.copy(alpha = alpha))
                if (row.sub.isNotBlank()) Text(row.sub, color = Color.DarkGray.copy(alpha = alpha))
            }
            Text(historyDelta(row.delta), color = historyColor(row.delta, row.muted))
        }
        // The 24dp indent is the 16dp icon plus the 8dp gap, so the pills line up under the title.
        if (row.pills.isNotEmpty()) {
            Row(Modifier.padding(start = 24.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                for (p in row.pills) Text("${p.label} ${p.value}", color = Color.DarkGray)
            }
        }
    }
}

/** One event as a history line; losses are muted, the time of day is the subtitle. */
private fun historyRow(index: Int, e: ChargeEventDto): HistoryRow {
    // The measured value comes first, then each stats entry in the map's iteration order; both
    // kinds of value go through historyNumber.
    val pills = buildList {
        if (e.measure != null) add(MetricPill(e.measure, historyNumber(e.value)))
        e.stats?.forEach { (k, v) -> add(MetricPill(k, historyNumber(v))) }
    }
    // The index is the event's position in the whole list, so two events on the same day still get
    // distinct keys. The subtitle is the five characters after the first 'T', so "…T09:30:15"
    // gives "09:30". With no 'T' it is the first five characters of at, and with no at it is
    // blank, which HistoryRowLine skips.
    return HistoryRow(
        key = "${e.day}:$index",
        title = e.title ?: e.kind,
        sub = e.at?.substringAfter('T')?.take(5) ?: "",
        delta = e.delta,
        icon = when {
            // A zero delta gets the dot and, not being negative, stays unmuted.
            e.delta > 0f -> PlusIcon
            e.delta < 0f -> MinusIcon
            else -> DotIcon
        },
        muted = e.delta < 0f,
        pills = pills,
    )
}

/**
 * todayJd is read on each call. Epoch day 31 falls on the 1st of the second month and reads "1 "
 * plus monthsGen[1]; monthValue runs from 1 to 12, hence the minus one.
 */
private fun historyDayTitle(day: Int): String {
    if (day == todayJd) return I18n.s.today
    val d = LocalDate.ofEpochDay(day.toLong())
    return "${d.dayOfMonth} ${I18n.s.monthsGen[d.monthValue - 1]}"
}

/**
 * Only positive values get a "+" here; zero and negative values get no prefix added.
 */
private fun historyDelta(v: Float): String = (if (v > 0f) "+" else "") + deedAmount(v)

/**
 * Stats and measure values arrive as Double and are narrowed to Float so they share deedAmount's
 * formatting.
 */
private fun historyNumber(v: Double): String = deedAmount(v.toFloat())

/**
 * muted is checked first, so it wins over the sign of delta.
 */
private fun historyColor(delta: Float, muted: Boolean): Color = when {
    muted -> Color.Gray
    delta > 0f -> Color(0xFF2E7D32)
    delta < 0f -> Color(0xFFC62828)
    else -> Color.DarkGray
}

/**
 * Builds a 16dp glyph on a 16 by 16 viewport filled black; Icon paints it in the tint it is given,
 * so the black fill itself is not seen.
 */
private fun glyph(name: String, draw: androidx.compose.ui.graphics.vector.PathBuilder.() -> Unit): ImageVector =
    ImageVector.Builder(name, 16.dp, 16.dp, 16f, 16f)
        .apply { path(fill = SolidColor(Color.Black), pathBuilder = draw) }
        .build()

/** A plus: gain. */
private val PlusIcon = glyph("plus") {
    // Twelve corners trace a cross whose arms are 2 units thick (7 to 9) and span 2 to 14, centred
    // on (8, 8).
    moveTo(7f, 2f); lineTo(9f, 2f); lineTo(9f, 7f); lineTo(14f, 7f); lineTo(14f, 9f); lineTo(9f, 9f)
    lineTo(9f, 14f); lineTo(7f, 14f); lineTo(7f, 9f); lineTo(2f, 9f); lineTo(2f, 7f); lineTo(7f, 7f); close()
}

/** A bar: loss. */
private val MinusIcon = glyph("minus") {
    // A 12 by 2 bar across the same centre.
    moveTo(2f, 7f); lineTo(14f, 7f); lineTo(14f, 9f); lineTo(2f, 9f); close()
}

/** A square dot: no change. */
private val DotIcon = glyph("dot") {
    // A 4 by 4 square centred on (8, 8).
    moveTo(6f, 6f); lineTo(10f, 6f); lineTo(10f, 10f); lineTo(6f, 10f); close()
}
