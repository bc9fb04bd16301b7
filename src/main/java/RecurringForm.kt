/*
 * Builds and sends recurring tasks and birthdays. recurringFormReq turns the form values into a
 * RecurringCreateReq. It drops fields that do not belong to the chosen period and gets the first
 * occurrence days from calcFirstDays. RecurringForm keeps each field's text in remembered state,
 * seeded from an existing task or the preview, and enables saving only when the fields are valid.
 * On save, it launches either a create or replaceRecurring. BirthdayForm does the same through
 * createBirthdayRecurring and nextBirthdayJd. Both forms call onDone with a Saved phase right
 * away, without waiting for the server. The request's completion then reloads the shared
 * PlannerScreenBody state.
 */
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import planb.ApiClient
import planb.DimensionChargeDto
import planb.I18n
import planb.RecurringCreateReq
import planb.RecurringTaskDto
import planb.StatsDto
import planb.Units
import planb.str
import planb.unitLabel
import planb.weekDayLabel

/** The inbox: the tag of tasks in no list, and where a recurring task's occurrences go when no list is chosen. */
internal const val INBOX_TAG = "Входящие"

/** The request the recurring form sends, with the first days its period starts on from today. */
internal fun recurringFormReq(
    title: String, periodType: String, weeklyDays: List<String>, monthlyDays: List<Int>,
    customCount: Int, customUnit: String, startMin: Int?, tag: String, color: String, biWeekly: Boolean = false,
): RecurringCreateReq {
    // Only the chosen period's days are sent: a "monthly" request gets an empty weekday list even
    // if weekdays were ticked, and the reverse also holds.
    val weekly = if (periodType == "weekly") weeklyDays else emptyList()
    val monthly = if (periodType == "monthly") monthlyDays else emptyList()
    // A count of 0 or -3 becomes 1, and that same count feeds calcFirstDays. It is sent only for
    // "custom"; both custom fields are null for other periods.
    val count = customCount.coerceAtLeast(1)
    // biWeekly is kept only for weekly tasks, so a monthly request never carries it as true.
    return RecurringCreateReq(
        title = title.trim(), periodType = periodType, monthlyDays = monthly, weeklyDays = weekly,
        biWeekly = periodType == "weekly" && biWeekly,
        customCount = if (periodType == "custom") count else null,
        customUnit = if (periodType == "custom") customUnit else null,
        firstDays = calcFirstDays(periodType, weekly, monthly, biWeekly, count, customUnit),
        remindMin = startMin, tag = tag, color = color,
    )
}

/** Creates a recurring task, ignoring a failure, then reloads the list and the planner. */
internal suspend fun createRecurringAndReload(
    req: RecurringCreateReq,
    scope: CoroutineScope,
    recurringTasks: MutableState<List<RecurringTaskDto>>,
    habitSubs: MutableState<Map<String, Map<String, String>>>,
    usageHistory: MutableState<Map<String, Map<String, Int>>>,
    charges: MutableState<Map<String, DimensionChargeDto>>,
    stats: MutableState<StatsDto?>,
) {
    // A failed create is swallowed here; the reloads still run, so the list shows whatever the
    // server has.
    runCatching { ApiClient.api.createRecurringTask(req) }
    // The recurring list is reloaded first, then the planner through PlannerScreenBody.reload in
    // the same scope.
    loadRecurring(scope, recurringTasks); PlannerScreenBody.reload(scope, habitSubs, usageHistory, charges, stats)
}

/** Create a recurring task or change [existing] (delete, then create); [onDone] gets the next phase. */
@Composable
internal fun RecurringForm(preview: RecurPhase.Preview, existing: RecurringTaskDto?, scope: CoroutineScope, onDone: (RecurPhase) -> Unit) {
    val b = PlannerScreenBody
    var title by remember { mutableStateOf(preview.title) }
    // The period comes from the existing task when it is one of the three known types. Otherwise a
    // monthly preview chooses "monthly". Failing that, an existing task of any other type opens as
    // "custom" and a new task as "weekly".
    var period by remember {
        mutableStateOf(existing?.periodType?.takeIf { it in listOf("weekly", "monthly", "custom") }
            ?: if (preview.monthly) "monthly" else if (existing != null) "custom" else "weekly")
    }
    // Weekday codes are lowercased so they can match weekDayCodes below.
    var weekDays by remember { mutableStateOf(existing?.weeklyDays.orEmpty().map { it.lowercase() }.toSet()) }
    // Month days are edited as comma-separated text and read back by parseMonthDays.
    var monthDays by remember { mutableStateOf(existing?.monthlyDays.orEmpty().joinToString(", ")) }
    // The count is kept as text; text that is not a number falls back to 1 at save.
    var customCount by remember { mutableStateOf((existing?.customCount ?: 1).toString()) }
    // A unit outside Units.choices falls back to Units.DAY.
    var customUnit by remember { mutableStateOf(existing?.customUnit?.takeIf { it in Units.choices } ?: Units.DAY) }
    // A stored minute of 545 fills in "09:05"; no reminder leaves the field empty, meaning no
    // start time.
    var start by remember { mutableStateOf(existing?.remindMin?.let { "%02d:%02d".format(it / 60, it % 60) } ?: "") }
    // A blank or missing tag puts the task in the inbox.
    var tag by remember { mutableStateOf(existing?.tag?.ifBlank { null } ?: INBOX_TAG) }
    LaunchedEffect(Unit) { loadTags(scope, b.userTags) }
    // Blank text means no start time, while bad text also yields null; ready tells the two apart
    // by checking whether the text is blank.
    val startMin = if (start.isBlank()) null else parseTimeToMin(start)
    // Filtering weekDayCodes keeps the calendar order of the codes, whatever order they were
    // ticked in.
    val weekly = weekDayCodes.filter { it in weekDays }
    val monthly = parseMonthDays(monthDays)
    // Saving needs a title, a start time that is blank or valid, and at least one day for weekly
    // or monthly; custom needs nothing more.
    val ready = title.isNotBlank() && (start.isBlank() || startMin != null) && when (period) {
        "weekly" -> weekly.isNotEmpty(); "monthly" -> monthly.isNotEmpty(); else -> true
    }

    Column(Modifier.fillMaxSize().padding(16.dp).verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(str(if (existing == null) "rec_novaya" else "hab_izmenit"))
        OutlinedTextField(title, { title = it }, label = { Text(str("hab_nazvanie")) }, singleLine = true)
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Each pair links a period value to the string key of its radio label.
            for ((p, key) in listOf("weekly" to "hab_po_dnyam_nedeli", "monthly" to "hab_po_chislam", "custom" to "hab_kazhdye_n_edinic")) {
                RadioButton(selected = period == p, onClick = { period = p })
                Text(str(key))
            }
        }
        PeriodDetails(period, weekDays, { weekDays = it }, monthDays, { monthDays = it },
            customCount, { customCount = it }, customUnit, { customUnit = it })
        OutlinedTextField(start, { start = it }, label = { Text(str("rec_vremya_nachala")) }, singleLine = true,
            isError = start.isNotBlank() && startMin == null)
        Text(str("rec_spisok"))
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The inbox always comes first, and a user list with the same name is dropped so it is
            // not offered twice.
            for (t in listOf(INBOX_TAG) + b.userTags.value.map { it.name }.filter { it != INBOX_TAG }) {
                RadioButton(selected = tag == t, onClick = { tag = t })
                // The inbox is shown under its localized name, while the stored tag stays
                // INBOX_TAG.
                Text(if (t == INBOX_TAG) I18n.s.inbox else t)
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The color is taken from the chosen list, with a fixed fallback when no list matches.
            // biWeekly is carried over from the existing task, since the form has no control for
            // it.
            Button(enabled = ready, onClick = {
                val color = b.userTags.value.firstOrNull { it.name == tag }?.color ?: "#7B838F"
                val req = recurringFormReq(title, period, weekly, monthly, customCount.toIntOrNull() ?: 1, customUnit,
                    startMin, tag, color, existing?.biWeekly == true)
                scope.launch {
                    // The request runs in the background; onDone below fires at once, so the Saved
                    // phase appears even if the create or replace then fails.
                    if (existing == null) createRecurringAndReload(req, scope, b.recurringTasks, b.habitSubs, b.usageHistory, b.charges, b.stats)
                    else replaceRecurring(existing.id, req, scope, b.recurringTasks, b.habitSubs, b.usageHistory, b.charges, b.stats)
                }
                val days = when (period) {
                    "weekly" -> weekly.joinToString(", ") { weekDayLabel(it) }
                    "monthly" -> str("hab_chisla").format(monthly.joinToString(", "))
                    else -> everyNText(req.customCount ?: 1, customUnit)
                }
                onDone(RecurPhase.Saved(req.title, days, startMin))
            }) { Text(str("hab_sohranit")) }
            // Cancel goes back to Idle without sending anything.
            TextButton(onClick = { onDone(RecurPhase.Idle) }) { Text(str("hab_otmena")) }
        }
    }
}

/** A birthday: name, day and month; it repeats every year from its next date. */
@Composable
internal fun BirthdayForm(scope: CoroutineScope, onDone: (RecurPhase) -> Unit) {
    val b = PlannerScreenBody
    var name by remember { mutableStateOf("") }
    var day by remember { mutableStateOf("") }
    var month by remember { mutableStateOf("") }
    // Day and month are only range-checked on their own, so 31 with month 4 passes; nextBirthdayJd
    // then moves it to 30 April.
    val d = day.toIntOrNull()?.takeIf { it in 1..31 }
    val m = month.toIntOrNull()?.takeIf { it in 1..12 }
    Column(Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(str("rec_den_rozhdeniya"))
        OutlinedTextField(name, { name = it }, label = { Text(str("rec_imya")) }, singleLine = true)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Only digits are kept, at most two, so typing "1a23" leaves "12".
            OutlinedTextField(day, { day = it.filter(Char::isDigit).take(2) }, label = { Text(str("rec_den")) },
                singleLine = true, isError = day.isNotEmpty() && d == null, modifier = Modifier.size(width = 110.dp, height = 64.dp))
            OutlinedTextField(month, { month = it.filter(Char::isDigit).take(2) }, label = { Text(str("rec_mesyac")) },
                singleLine = true, isError = month.isNotEmpty() && m == null, modifier = Modifier.size(width = 110.dp, height = 64.dp))
        }
        // Once both numbers are valid, the next date is shown before saving.
        if (d != null && m != null) Text(str("rec_blizhayshiy").format(dayText(nextBirthdayJd(d, m))))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The button is enabled only when d and m are non-null, and the !! inside depend on
            // that.
            Button(enabled = name.isNotBlank() && d != null && m != null, onClick = {
                val title = name.trim()
                scope.launch { createBirthdayRecurring(title, d!!, m!!, scope, b.recurringTasks, b.habitSubs, b.usageHistory, b.charges, b.stats) }
                onDone(RecurPhase.Saved(title, dayText(nextBirthdayJd(d!!, m!!)), null))
            }) { Text(str("hab_sohranit")) }
            // Cancel returns to Idle without creating anything.
            TextButton(onClick = { onDone(RecurPhase.Idle) }) { Text(str("hab_otmena")) }
        }
    }
}
