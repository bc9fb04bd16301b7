import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.launch
import planb.I18n
import planb.RecurringTaskDto
import planb.Units
import planb.everyLabel
import planb.str
import planb.weekDayLabel

/** The recurring task's period in words, with its start time. */
internal fun recurringPeriodText(r: RecurringTaskDto): String {
    val period = when {
        r.kind == "birthday" -> str("rec_den_rozhdeniya") + " · " + everyLabel(r.customUnit)
        r.periodType == "weekly" -> r.weeklyDays.orEmpty().joinToString(", ") { weekDayLabel(it) } +
            (if (r.biWeekly) " · " + str("hab_raz_v_dve_nedeli") else "")
        r.periodType == "monthly" -> str("hab_chisla").format(r.monthlyDays.orEmpty().sorted().joinToString(", "))
        r.periodType == "custom" -> everyNText(r.customCount ?: 1, r.customUnit)
        else -> everyLabel(Units.DAY)
    }
    return period + (r.remindMin?.let { " · %02d:%02d".format(it / 60, it % 60) } ?: "")
}

/** Whether the recurring task is paused on [day]. */
internal fun recurringPaused(r: RecurringTaskDto, day: Int = todayJd): Boolean = (r.pausedUntil ?: Int.MIN_VALUE) > day

private val pauseDateFormat = DateTimeFormatter.ofPattern("d.M.yyyy")

/** The Recurring tab of the app shell: the list, the form, the birthday form and the pause dialog. */
@Composable
fun RecurringTab() {
    val scope = rememberCoroutineScope()
    val b = PlannerScreenBody
    var phase by remember { mutableStateOf<RecurPhase>(RecurPhase.Idle) }
    var pausing by remember { mutableStateOf<RecurringTaskDto?>(null) }
    LaunchedEffect(Unit) { loadRecurring(scope, b.recurringTasks) }
    val today = todayJd

    val p = phase
    if (p is RecurPhase.Preview) {
        val existing = b.recurringTasks.value.firstOrNull { it.id == p.dtoId }
        if (p.birthday) BirthdayForm(scope, onDone = { phase = it })
        else RecurringForm(p, existing, scope, onDone = { phase = it })
        return
    }
    Column(Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Button(onClick = { phase = RecurPhase.Preview("") }) { Text(str("rec_novaya")) }
            Button(onClick = { phase = RecurPhase.Preview("", birthday = true) }) { Text(str("rec_den_rozhdeniya")) }
        }
        if (p is RecurPhase.Saved) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(str("rec_sohraneno").format(p.title, p.days) +
                    (p.minute?.let { ", %02d:%02d".format(it / 60, it % 60) } ?: ""))
                TextButton(onClick = { phase = RecurPhase.Idle }) { Text(str("hab_zakryt")) }
            }
        }
        val list = b.recurringTasks.value
        if (list.isEmpty()) Text(str("rec_net"))
        LazyColumn(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            items(list, key = { it.id }) { r ->
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Box(Modifier.size(14.dp).background(hexColor(r.color)))
                    Column(Modifier.weight(1f)) {
                        Text(r.title)
                        val marks = listOfNotNull(recurringPeriodText(r), if (r.tag == INBOX_TAG) I18n.s.inbox else r.tag.ifBlank { null },
                            if (recurringPaused(r, today)) str("hab_na_pauze_do").format(dayText(r.pausedUntil!!)) else null)
                        Text(marks.joinToString(" · "))
                    }
                    if (r.kind != "birthday") TextButton(onClick = {
                        phase = RecurPhase.Preview(r.title, r.id, monthly = r.periodType == "monthly")
                    }) { Text(str("hab_izmenit")) }
                    if (recurringPaused(r, today)) TextButton(onClick = {
                        scope.launch { pauseRecurringAndReload(r.id, null, scope, b.recurringTasks, b.habitSubs, b.usageHistory, b.charges, b.stats) }
                    }) { Text(str("hab_vozobnovit")) }
                    else TextButton(onClick = { pausing = r }) { Text(str("rec_pauza")) }
                    TextButton(onClick = {
                        scope.launch { deleteRecurringAndReload(r.id, scope, b.recurringTasks, b.habitSubs, b.usageHistory, b.charges, b.stats) }
                    }) { Text(str("hab_udalit")) }
                }
            }
        }
    }
    pausing?.let { r ->
        var text by remember(r.id) { mutableStateOf(LocalDate.ofEpochDay(today + 7L).format(pauseDateFormat)) }
        val until = runCatching { LocalDate.parse(text.trim(), pauseDateFormat).toEpochDay().toInt() }.getOrNull()
        AlertDialog(
            onDismissRequest = { pausing = null },
            title = { Text(r.title) },
            text = {
                OutlinedTextField(text, { text = it }, label = { Text(str("rec_pauza_do")) }, singleLine = true,
                    isError = until == null || until <= today)
            },
            confirmButton = {
                Button(enabled = until != null && until > today, onClick = {
                    pausing = null
                    scope.launch { pauseRecurringAndReload(r.id, until, scope, b.recurringTasks, b.habitSubs, b.usageHistory, b.charges, b.stats) }
                }) { Text(str("rec_pauza")) }
            },
            dismissButton = { TextButton(onClick = { pausing = null }) { Text(str("hab_otmena")) } },
        )
    }
}
