/*
 * Builds the habit editor and the helpers that turn its text fields into a request. HabitForm
 * seeds every field once from the existing habit, shows period details through PeriodDetails, and
 * on save parses the month days and times, builds the request with habitFormReq and launches a
 * create or update followed by a reload in the given scope. parseMonthDays and parseTimes drop
 * invalid entries and duplicates and sort the rest; for example "15, 1, 40, 1" gives [1, 15].
 * PeriodDetails is stateless: it shows the given values and reports edits through its callbacks,
 * leaving the state to the caller.
 */
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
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
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import planb.HabitCreateReq
import planb.HabitDto
import planb.Units
import planb.str
import planb.unitLabel
import planb.weekDayLabel

/** Colours offered for a habit. */
private val habitColors = listOf("#42D17C", "#4A90E2", "#F5A623", "#E94E77", "#9B59B6", "#7B838F")

/** Days of the month written as "1, 15": the valid ones, each once, in order. */
internal fun parseMonthDays(text: String): List<Int> =
    text.split(Regex("[^0-9]+")).mapNotNull { it.toIntOrNull() }.filter { it in 1..31 }.distinct().sorted()

/** Times written as "9:00, 14:30": the valid ones as "HH:mm", each once, in order. */
internal fun parseTimes(text: String): List<String> =
    text.split(Regex("[,;\\s]+")).mapNotNull { parseTimeToMin(it) }.distinct().sorted()
        .map { "%02d:%02d".format(it / 60, it % 60) }

/**
 * The request the habit form sends. What the form does not edit (kind, app, duration, charge
 * weight, bi-weekly) is kept from [existing].
 */
internal fun habitFormReq(
    title: String, color: String, targetCount: Int, periodType: String,
    weeklyDays: List<String>, monthlyDays: List<Int>, customCount: Int, customUnit: String,
    reminders: List<String>, category: String, tag: String, existing: HabitDto?,
) = HabitCreateReq(
    title = title.trim(), color = color, targetCount = targetCount.coerceAtLeast(1), periodType = periodType,
    monthlyDays = if (periodType == "monthly") monthlyDays else emptyList(),
    weeklyDays = if (periodType == "weekly") weeklyDays else emptyList(),
    biWeekly = periodType == "weekly" && existing?.biWeekly == true,
    customCount = if (periodType == "custom") customCount.coerceAtLeast(1) else null,
    customUnit = if (periodType == "custom") customUnit else null,
    reminders = reminders, category = category, habitKind = existing?.habitKind ?: "normal",
    appPackage = existing?.appPackage, appLabel = existing?.appLabel, durationMin = existing?.durationMin,
    chargeWeight = existing?.chargeWeight, tag = tag,
)

/** Create or edit a habit; for an existing one also pause/resume and delete. */
@Composable
internal fun HabitForm(existing: HabitDto?, scope: CoroutineScope, onClose: () -> Unit) {
    // The planner's state lists held here are passed to every create, update, delete and reload.
    val b = PlannerScreenBody
    // Remembered without a key, so each field is seeded only when the form first enters
    // composition.
    var title by remember { mutableStateOf(existing?.title ?: "") }
    var color by remember { mutableStateOf(existing?.color ?: habitColors[0]) }
    // Kept at 1 or more, as habitFormReq also coerces it.
    var target by remember { mutableStateOf(existing?.targetCount?.coerceAtLeast(1) ?: 1) }
    var period by remember { mutableStateOf(existing?.periodType ?: "daily") }
    // Lowercased, because on save only the entries of weekDayCodes found in this set are sent, in
    // weekDayCodes' order.
    var weekDays by remember { mutableStateOf(existing?.weeklyDays.orEmpty().map { it.lowercase() }.toSet()) }
    // Kept as the text the user edits, e.g. "1, 15"; it is parsed only on save.
    var monthDays by remember { mutableStateOf(existing?.monthlyDays.orEmpty().joinToString(", ")) }
    // Text too; an empty field becomes 1 on save through toIntOrNull.
    var customCount by remember { mutableStateOf((existing?.customCount ?: 1).toString()) }
    var customUnit by remember { mutableStateOf(existing?.customUnit ?: Units.DAY) }
    // Reminders start on when the existing habit has at least one.
    var remind by remember { mutableStateOf(!existing?.reminders.isNullOrEmpty()) }
    // With no saved reminders the field offers "09:00" to start from.
    var times by remember { mutableStateOf(existing?.reminders.orEmpty().joinToString(", ").ifEmpty { "09:00" }) }
    var category by remember { mutableStateOf(existing?.category ?: "") }
    var tag by remember { mutableStateOf(existing?.tag ?: "") }
    val today = todayJd
    // Reminders ring on the habit's own days: every day for a daily habit, else on its schedule.
    val remindMode = when {
        !remind -> RemindMode.NONE
        // A custom period is labelled like a daily one; for example weekly with reminders on gives
        // SCHEDULE.
        period == "daily" || period == "custom" -> RemindMode.DAILY
        else -> RemindMode.SCHEDULE
    }
    // Reloads the habit subscriptions, usage history, charges and stats together.
    fun reload() = b.reload(scope, b.habitSubs, b.usageHistory, b.charges, b.stats)
    // Runs once per form to fill b.userTags, which feeds the tag choices below.
    LaunchedEffect(Unit) { loadTags(scope, b.userTags) }

    Column(Modifier.fillMaxSize().padding(16.dp).verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(str(if (existing == null) "hab_novaya" else "hab_izmenit"))
        OutlinedTextField(title, { title = it }, label = { Text(str("hab_nazvanie")) }, singleLine = true)
        Text(str("hab_cvet"))
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            for (c in habitColors) {
                // The selected colour is compared ignoring case, so a stored "#42d17c" still gets
                // its black border.
                Box(Modifier.size(24.dp).background(hexColor(c))
                    .border(2.dp, if (c.equals(color, true)) Color.Black else Color.Transparent)
                    .clickable { color = c })
            }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(str("hab_raz_v_den"))
            // The count never drops below 1 from here; plus has no upper bound.
            TextButton(onClick = { if (target > 1) target-- }) { Text("−") }
            Text("$target")
            TextButton(onClick = { target++ }) { Text("+") }
        }
        Text(str("hab_period"))
        Row(verticalAlignment = Alignment.CenterVertically) {
            for ((p, key) in listOf("daily" to "hab_ezhednevno", "weekly" to "hab_po_dnyam_nedeli",
                "monthly" to "hab_po_chislam", "custom" to "hab_kazhdye_n_edinic")) {
                RadioButton(selected = period == p, onClick = { period = p })
                Text(str(key))
            }
        }
        // A daily period has no details to show.
        if (period in listOf("weekly", "monthly", "custom")) PeriodDetails(period, weekDays, { weekDays = it }, monthDays, { monthDays = it },
            customCount, { customCount = it }, customUnit, { customUnit = it })
        Row(verticalAlignment = Alignment.CenterVertically) {
            Checkbox(remind, { remind = it })
            Text(str(when (remindMode) {
                RemindMode.NONE -> "hab_bez_napominaniy"
                RemindMode.DAILY -> "hab_napominat_kazhdyy_den"
                RemindMode.SCHEDULE -> "hab_napominat_v_dni"
            }))
        }
        // Unticking only hides the field; the typed times survive, though save then sends no
        // reminders.
        if (remind) OutlinedTextField(times, { times = it }, label = { Text(str("hab_vremya_napominaniy")) }, singleLine = true)
        Text(str("hab_kategoriya"))
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The empty choice means no category; the others are the lowercased names of the
            // DimensionKind entries.
            for (c in listOf("") + DimensionKind.entries.map { it.name.lowercase() }) {
                RadioButton(selected = category == c, onClick = { category = c })
                Text(if (c.isEmpty()) str("hab_net") else batteryLabel(c))
            }
        }
        Text(str("hab_teg"))
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Before loadTags finishes, only the "none" choice is offered.
            for (t in listOf("") + b.userTags.value.map { it.name }) {
                RadioButton(selected = tag == t, onClick = { tag = t })
                Text(t.ifEmpty { str("hab_net") })
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The request is built from the current fields before launching, and the form closes
            // at once without waiting for the server.
            Button(enabled = title.isNotBlank(), onClick = {
                val req = habitFormReq(title, color, target, period, weekDayCodes.filter { it in weekDays },
                    parseMonthDays(monthDays), customCount.toIntOrNull() ?: 1, customUnit,
                    if (remind) parseTimes(times) else emptyList(), category, tag, existing)
                scope.launch {
                    if (existing == null) createHabitAndReload(req, scope, b.habitSubs, b.usageHistory, b.charges, b.stats)
                    else updateHabitAndReload(existing.id, req, scope, b.habitSubs, b.usageHistory, b.charges, b.stats)
                }
                onClose()
            }) { Text(str("hab_sohranit")) }
            TextButton(onClick = onClose) { Text(str("hab_otmena")) }
            if (existing != null) {
                // Computed for today, so the button resumes a paused habit and otherwise pauses it
                // for a week.
                val paused = habitPaused(existing, today)
                // pauseHabit is given a callback that closes the form and reloads the planner.
                TextButton(onClick = {
                    scope.launch { pauseHabit({ onClose(); reload() }, existing, paused, today) }
                }) { Text(str(if (paused) "hab_vozobnovit" else "hab_pauza_nedelya")) }
                // The delete is launched and the form closed straight away, as with save.
                TextButton(onClick = {
                    scope.launch { plannerDeleteHabit(existing.id, scope, b.habitSubs, b.usageHistory, b.charges, b.stats) }
                    onClose()
                }) { Text(str("hab_udalit")) }
            }
        }
    }
}

/**
 * The details of a period, shared by the habit and recurring forms: the weekdays, the days of the
 * month, or every N units ("custom", and any other period).
 */
@Composable
internal fun PeriodDetails(
    period: String,
    weekDays: Set<String>, onWeekDays: (Set<String>) -> Unit,
    monthDays: String, onMonthDays: (String) -> Unit,
    customCount: String, onCustomCount: (String) -> Unit,
    customUnit: String, onCustomUnit: (String) -> Unit,
) {
    // Any period other than weekly or monthly falls to the every-N branch.
    when (period) {
        "weekly" -> Row(verticalAlignment = Alignment.CenterVertically) {
            for (d in weekDayCodes) {
                // Ticking adds the code to the set and unticking removes it; the caller stores the
                // new set.
                Checkbox(d in weekDays, { on -> onWeekDays(if (on) weekDays + d else weekDays - d) })
                Text(weekDayLabel(d))
            }
        }
        "monthly" -> OutlinedTextField(monthDays, onMonthDays, label = { Text(str("hab_chisla_mesyaca")) }, singleLine = true)
        else -> Row(verticalAlignment = Alignment.CenterVertically) {
            // Non-digits are stripped as typed, so "1a2" becomes "12".
            OutlinedTextField(customCount, { onCustomCount(it.filter(Char::isDigit)) }, label = { Text("N") },
                singleLine = true, modifier = Modifier.size(width = 90.dp, height = 64.dp))
            for (u in Units.choices) {
                RadioButton(selected = customUnit == u, onClick = { onCustomUnit(u) })
                Text(unitLabel(u))
            }
            // An empty or unreadable count is described as every 1 unit.
            Text(everyNText(customCount.toIntOrNull() ?: 1, customUnit), Modifier.padding(start = 16.dp))
        }
    }
}
