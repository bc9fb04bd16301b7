/*
 * DeedSheet draws whatever DeedPhaseContent returns for the current phase, built from the
 * dimension, its charge, DeedsStore and this dimension's favourites. AnimatedContent animates each
 * phase change. DeedPlanDialog writes the same phase state: Saving as soon as it is confirmed,
 * then Planned or Failed from the DeedsStore callbacks. Weekday picks take priority over a single
 * day.
 */
import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import java.time.LocalDate
import kotlinx.coroutines.CoroutineScope
import planb.DeedDto
import planb.DimensionChargeDto
import planb.I18n
import planb.MicStopper
import planb.str
import planb.weekDayLabel

/**
 * The deed sheet at the bottom of the dimension page: the phase's content (say or type, preview,
 * done, planned). Leaving it cancels a recording.
 */
@Composable
internal fun DeedSheet(
    dim: String, charge: DimensionChargeDto, phase: MutableState<DeedPhase>, planFor: MutableState<DeedDto?>,
    scope: CoroutineScope, onChanged: () -> Unit, modifier: Modifier, onClose: () -> Unit,
) {
    // MicStopper() is this effect's dispose result; its dispose runs when the sheet leaves
    // composition.
    DisposableEffect(Unit) { MicStopper() }
    // Null favourites count as none; only those of this dimension are passed on.
    val myFavorites = DeedsStore.favorites.orEmpty().filter { it.dimension == dim }
    val content = DeedPhaseContent(dim, charge, phase, DeedsStore, charge.charge, scope, onChanged, 0f, planFor, myFavorites)
    Column(modifier.fillMaxWidth().background(Color.White).border(1.dp, dimensionInk(dim)).padding(8.dp)) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text(batteryLabel(canonicalDimension(dim)), Modifier.weight(1f), color = dimensionInk(dim))
            TextButton(onClick = onClose) { Text(str("deed_zakryt")) }
        }
        // The lambda gets AnimatedContent's scope and the target phase p, so an outgoing phase
        // keeps drawing its own content while it animates away.
        AnimatedContent(phase.value) { p -> content(this, p) }
    }
}

/** Monday first, as the server keeps weekly days. */
private val planWeekDays = listOf("пн", "вт", "ср", "чт", "пт", "сб", "вс")

/**
 * Planning an idea: a day (today by default) and an optional time, or weekdays to repeat it on.
 * The sheet then shows it planned, or the connection message when planning failed.
 */
@Composable
internal fun DeedPlanDialog(
    idea: DeedDto, dim: String, phase: MutableState<DeedPhase>, onChanged: () -> Unit,
    onDismiss: () -> Unit, onPlanned: () -> Unit,
) {
    // Turns todayJd back into a LocalDate, since it is an epoch day.
    val today = LocalDate.ofEpochDay(todayJd.toLong())
    var dayText by remember { mutableStateOf(today.toString()) }
    var timeText by remember { mutableStateOf("") }
    var days by remember { mutableStateOf(emptyList<String>()) }
    // Any text LocalDate.parse rejects after trimming gives null.
    val day = runCatching { LocalDate.parse(dayText.trim()).toEpochDay().toInt() }.getOrNull()
    val minute = parseTimeToMin(timeText)
    // Confirm needs weekdays or a valid day, and a time that is blank or parses. Weekdays picked
    // with a bad day text still allow confirm; no weekdays and a bad day text do not.
    val ok = (days.isNotEmpty() || day != null) && (timeText.isBlank() || minute != null)
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(str("deed_v_plan") + ": " + idea.title) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // Both buttons write the ISO form that the day field parses back.
                    OutlinedButton(onClick = { dayText = today.toString() }) { Text(I18n.s.today) }
                    OutlinedButton(onClick = { dayText = today.plusDays(1).toString() }) { Text(str("deed_zavtra")) }
                }
                // The day field shows an error only when there is neither a valid day nor any
                // weekday.
                OutlinedTextField(dayText, { dayText = it }, label = { Text(str("deed_plan_den")) }, isError = day == null && days.isEmpty())
                // A blank time means no minute (null); only non-blank text that fails to parse is
                // an error.
                OutlinedTextField(timeText, { timeText = it }, label = { Text(str("deed_plan_vremya")) }, isError = timeText.isNotBlank() && minute == null)
                Text(str("deed_plan_po_dnyam"))
                Row {
                    for (code in planWeekDays) {
                        Column(horizontalAlignment = Alignment.CenterHorizontally) {
                            // days keeps click order; picked, below, is reordered by planWeekDays,
                            // Monday first.
                            Checkbox(code in days, { on -> days = if (on) days + code else days - code })
                            Text(weekDayLabel(code))
                        }
                    }
                }
            }
        },
        confirmButton = {
            Button(enabled = ok, onClick = {
                val picked = planWeekDays.filter { it in days }
                phase.value = DeedPhase.Saving
                if (picked.isNotEmpty()) {
                    // Weekly planning reports success through its callback and receives onChanged
                    // itself. On both paths, onPlanned is called right after the store call is
                    // made, not from its callback.
                    DeedsStore.planWeekly(idea, dim, picked, minute, { saved ->
                        phase.value = if (saved) DeedPhase.Planned(idea, todayJd, picked, minute)
                        else DeedPhase.Failed(str("deed_net_svyazi"))
                    }, onChanged)
                } else if (day != null) {
                    // The single-day path is used only when no weekday is picked; its callback
                    // reads success from DeedsStore.planned rather than from a result.
                    DeedsStore.plan(idea, dim, day, minute) {
                        // plan unmarks the idea when the task could not be created.
                        val saved = idea.title in DeedsStore.planned
                        // A single plan records its own day. A weekly plan records todayJd along
                        // with the picked days.
                        phase.value = if (saved) DeedPhase.Planned(idea, day, minute = minute)
                        else DeedPhase.Failed(str("deed_net_svyazi"))
                        // onChanged here runs only on success.
                        if (saved) onChanged()
                    }
                }
                onPlanned()
            }) { Text(str("deed_v_plan")) }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(str("deed_otmena")) } },
    )
}
