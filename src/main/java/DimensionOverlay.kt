import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import java.time.LocalDate
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import planb.HabitDto
import planb.str

/** The dimension page, a habit's report and the deed sheet over the shell, while DimensionState has one open; placed by AppShell. */
@Composable
fun DimensionOverlay() {
    // Outlives the page, so a save's reload and inflow finish after the page is closed.
    val scope = rememberCoroutineScope()
    val dim = DimensionState.openDim
    val habit = DimensionState.reportHabit
    // The page wins when both a dimension and a report are set.
    if (dim != null) DimensionPage(dim, scope) { deedsChanged(scope) }
    else if (habit != null) HabitReport(habit)
}

/**
 * After deeds were saved or planned: their charge flies into the battery, then the planner's data
 * (tasks, charges) is read again.
 */
internal fun deedsChanged(scope: CoroutineScope) {
    scope.launch {
        // The reload starts only after the inflow call returns.
        showChargeInflow(bigFirst = false)
        val b = PlannerScreenBody
        // The planner reloads into its own state holders, launched on this outliving scope.
        b.reload(scope, b.habitSubs, b.usageHistory, b.charges, b.stats)
    }
}

/** A habit's report: how often it was done, and the last two weeks day by day. */
@Composable
private fun HabitReport(h: HabitDto) {
    val usage by PlannerScreenBody.usageHistory
    val today = todayJd
    Surface(Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text(h.title, Modifier.weight(1f))
                OutlinedButton(onClick = { DimensionState.closeReport() }) { Text(str("deed_zakryt")) }
            }
            Text(str("deed_otchet_raz").format(h.doneCount))
            Text(str("deed_otchet_dni"))
            Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                // Fourteen days, today included, for example days 100 to 113 when today is 113.
                for (d in today - 13..today) {
                    // A day counts as done by any of three sources: the stored habit state, a
                    // usage count above zero, or for today only the doneToday flag. Days are keyed
                    // by their number as a string.
                    val done = PlannerStore.habitStates[d.toString()]?.get(h.id) == true ||
                        (usage[d.toString()]?.get(h.id) ?: 0) > 0 || (d == today && h.doneToday)
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        Box(
                            Modifier.size(20.dp).background(if (done) Color(0xFF42A5F5) else Color.White)
                                .border(1.dp, Color.Gray),
                        )
                        // Days are read as epoch days, and only the day of the month is shown.
                        Text(LocalDate.ofEpochDay(d.toLong()).dayOfMonth.toString())
                    }
                }
            }
        }
    }
}

