/*
 * Lays out one dimension's page: a header with its battery and buttons, the habits of that
 * dimension, and a scrolling column of idea rows read from DeedsStore. All per-page state is
 * remembered keyed by the dimension, so opening another dimension starts with a closed sheet, no
 * dialog, the full idea list and an empty "how to" map. Idea rows and the plan dialog hand work to
 * the deed sheet by setting the shared phase and sheetOpen states, and the sheet's close callback
 * resets both. A launched effect loads ideas and favourites for the dimension and then hands the
 * list's scroll state to watchListEnd.
 */
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import planb.DeedDto
import planb.DimensionChargeDto
import planb.str

/**
 * A dimension's page: its charge, its habits (each opens its report), the deed sheet, and the
 * day's ideas (more as the list's end is reached, or only the saved ones), each to be done, planned,
 * saved or explained; the history page above it all on demand.
 */
@Composable
internal fun DimensionPage(dim: String, scope: CoroutineScope, onChanged: () -> Unit) {
    val charges by PlannerScreenBody.charges
    // Until charges hold this dimension, a DimensionChargeDto with only the dimension set stands
    // in, so the header still draws.
    val charge = charges[dim] ?: DimensionChargeDto(dimension = dim)
    // Keyed by dim: a new dimension gets a fresh Idle phase instead of inheriting the last page's
    // preview.
    val phase = remember(dim) { mutableStateOf<DeedPhase>(DeedPhase.Idle) }
    val sheetOpen = remember(dim) { mutableStateOf(false) }
    val planFor = remember(dim) { mutableStateOf<DeedDto?>(null) }
    val showHistory = remember(dim) { mutableStateOf(false) }
    val favNow = remember(dim) { mutableStateOf(false) }
    // A plain ScrollState held here, because the same instance must reach watchListEnd and
    // scrollListToTop as well as the column.
    val listScroll = remember(dim) { ScrollState(0) }
    // Idea title to its loaded "how to" text; a key being present is what marks the text as shown.
    val howTo = remember(dim) { mutableStateMapOf<String, String>() }
    // Restarts when dim changes and is cancelled when the page leaves, so watchListEnd, running in
    // the same coroutine after both loads, never watches a stale list.
    LaunchedEffect(dim) {
        DeedsStore.load(dim)
        DeedsStore.loadFavorites()
        watchListEnd(listScroll, 200f, DeedsStore, dim, favNow)
    }
    Surface(Modifier.fillMaxSize()) {
        Box(Modifier.fillMaxSize()) {
            Column(Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    dimensionKindOf(dim)?.let { DimensionArt(it, Modifier.size(32.dp), dimensionInk(dim)) }
                    Text(batteryLabel(canonicalDimension(dim)), color = dimensionInk(dim))
                    // The charge is scaled to a fraction, e.g. 40 gives 0.4; today's gain is taken
                    // as a share of the cap.
                    BatteryShape(charge.charge / 100f, charge.gainedToday / charge.cap, -1f, dimensionInk(dim), Modifier.size(18.dp, 30.dp))
                    Text(str("deed_zaryad").format(charge.charge), Modifier.weight(1f))
                    OutlinedButton(onClick = { showHistory.value = true }) { Text(str("deed_istoriya_knopka")) }
                    OutlinedButton(onClick = { DimensionState.close() }) { Text(str("deed_zakryt")) }
                }
                Text(str("deed_segodnya_nabrano").format(deedAmount(charge.gainedToday), deedAmount(charge.cap)))
                DimensionHabits(dim)
                // The phase is reset before opening, so a preview left from an earlier "did it"
                // does not reappear.
                Button(onClick = { phase.value = DeedPhase.Idle; sheetOpen.value = true }) { Text(str("deed_rasskazat")) }
                HorizontalDivider()
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(str("deed_idei"), Modifier.weight(1f))
                    TextButton(onClick = { favNow.value = !favNow.value }) {
                        Text(str(if (favNow.value) "deed_vse_idei" else "deed_tolko_izbrannoe"))
                    }
                    // Fetching other ideas first leaves the favourites view; the scroll runs in
                    // the coroutine scope since scrolling suspends.
                    TextButton(onClick = {
                        favNow.value = false
                        DeedsStore.load(dim, refresh = true)
                        scope.launch { scrollListToTop(listScroll) }
                    }) { Text(str("deed_drugie_idei")) }
                }
                Column(Modifier.weight(1f).fillMaxWidth().verticalScroll(listScroll), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    // Favourites are narrowed to this dimension and rebuilt as DeedDto with title,
                    // dimension and weight, so IdeaRow takes both lists alike.
                    val list = if (favNow.value) DeedsStore.favorites.orEmpty().filter { it.dimension == dim }
                        .map { DeedDto(it.title, it.dimension, it.weight) }
                    else DeedsStore.ideas[dim].orEmpty()
                    // "Did it" opens the sheet on a Preview of this one idea; "plan" only sets
                    // planFor, which brings up the dialog below.
                    for (idea in list) IdeaRow(idea, dim, howTo, scope,
                        onDid = { phase.value = DeedPhase.Preview(listOf(idea), idea.title); sheetOpen.value = true },
                        onPlan = { planFor.value = idea })
                    // The order matters: the favourites view shows only its empty note; otherwise
                    // loading wins over "no more" while more is being fetched or the dimension has
                    // no ideas yet, and only then is the "show more" button offered.
                    when {
                        favNow.value -> if (list.isEmpty()) Text(str("deed_izbrannoe_pusto"), color = Color.Gray)
                        dim in DeedsStore.loadingMore || dim !in DeedsStore.ideas -> Text(str("deed_zagruzka"), color = Color.Gray)
                        dim in DeedsStore.ended -> Text(str("deed_bolshe_net"), color = Color.Gray)
                        else -> TextButton(onClick = { DeedsStore.loadMore(dim) }) { Text(str("deed_pokazat_eshche")) }
                    }
                }
            }
            // Drawn after the column in the same Box, so the sheet lies over the list at the
            // bottom.
            if (sheetOpen.value) {
                DeedSheet(dim, charge, phase, planFor, scope, onChanged, Modifier.align(Alignment.BottomCenter)) {
                    sheetOpen.value = false
                    phase.value = DeedPhase.Idle
                }
            }
            // The dialog shows while planFor holds an idea; dismissing clears it, and the trailing
            // callback clears it and opens the sheet on the phase state the dialog was given.
            planFor.value?.let { idea ->
                DeedPlanDialog(idea, dim, phase, onChanged, onDismiss = { planFor.value = null }) {
                    planFor.value = null
                    sheetOpen.value = true
                }
            }
            // Last in the Box, so when shown the history covers the whole page; it is handed
            // showHistory itself to close it.
            AnimatedVisibility(showHistory.value) {
                Surface(Modifier.fillMaxSize()) { DeedHistoryContent(dim, charge, showHistory) }
            }
        }
    }
}

/** The dimension's habits, by their category; each opens its report. */
@Composable
private fun DimensionHabits(dim: String) {
    // Both sides go through canonicalDimension, with a missing category read as an empty string.
    val habits = PlannerStore.habits.filter { canonicalDimension(it.category ?: "") == canonicalDimension(dim) }
    // With no matching habits the row and its label are left out entirely.
    if (habits.isEmpty()) return
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(str("deed_privychki") + ":")
        for (h in habits) TextButton(onClick = { DimensionState.report(h) }) { Text(h.title) }
    }
}

/**
 * One idea: its title and weight, marked when planned or done; done now, planned, saved or
 * unsaved, and its "how to" text on demand.
 */
@Composable
private fun IdeaRow(
    idea: DeedDto, dim: String, howTo: MutableMap<String, String>, scope: CoroutineScope,
    onDid: () -> Unit, onPlan: () -> Unit,
) {
    // orEmpty lets the mark read "save" while favourites are still unloaded.
    val fav = DeedsStore.favorites.orEmpty().any { DeedsStore.matchesFavorite(dim, idea, it) }
    Column(Modifier.fillMaxWidth()) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            Text(idea.title, Modifier.weight(1f))
            // Planned and done marks match ideas by title alone.
            if (idea.title in DeedsStore.planned) Text(str("deed_v_plane"), color = Color(0xFF1565C0))
            if (idea.title in DeedsStore.done) Text(str("deed_sdelano"), color = Color(0xFF2E7D32))
            Text("+" + deedAmount(idea.weight), color = dimensionInk(dim))
        }
        Row(horizontalArrangement = Arrangement.spacedBy(2.dp)) {
            TextButton(onClick = onDid) { Text(str("deed_sdelal")) }
            TextButton(onClick = onPlan) { Text(str("deed_v_plan")) }
            TextButton(onClick = { DeedsStore.toggleFavorite(idea, dim) }) {
                Text(str(if (fav) "deed_iz_izbrannogo" else "deed_v_izbrannoe"))
            }
            // A tap on a shown text removes it and hides it; otherwise the text is loaded and
            // stored under the idea's title, which shows it.
            TextButton(onClick = {
                if (howTo.remove(idea.title) == null) scope.launch { howTo[idea.title] = loadHowTo(idea.title, dim) }
            }) { Text(str("deed_kak_delat")) }
        }
        // A blank text draws nothing, yet its key stays, so the next tap hides rather than
        // reloads.
        howTo[idea.title]?.takeIf { it.isNotBlank() }?.let { Text(it, color = Color.DarkGray) }
    }
}
