import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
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
import androidx.compose.material3.Button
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import java.time.LocalDate
import planb.HabitDto
import planb.I18n
import planb.Units
import planb.everyLabel
import planb.str
import planb.unitLabel
import planb.weekDayLabel

/** The habit's count today as the app shows it: the queued check-in while the server has not confirmed it. */
internal fun habitCountToday(h: HabitDto, day: Int = todayJd): Int =
    PlannerScreenBody.pendingHabit["$day:${h.id}"] ?: h.doneCount

/** Whether the habit has reached its times a day on [day]. */
internal fun habitDoneToday(h: HabitDto, day: Int = todayJd): Boolean {
    // A queued count wins over the server's, even a queued 0.
    val pending = PlannerScreenBody.pendingHabit["$day:${h.id}"]
    // With a queued count only the count is weighed; without one, either the server's flag or its
    // count suffices.
    return if (pending != null) pending >= h.targetCount.coerceAtLeast(1)
    else h.doneToday || h.doneCount >= h.targetCount.coerceAtLeast(1)
}

/**
 * A tap on a habit: one more time today, and after the last one back to none. The count goes into
 * the planner's pending map at once and to the server through the offline queue; plannerSync drops
 * the pending entry once the server reports the same count.
 */
internal fun checkInHabit(h: HabitDto, day: Int = todayJd) {
    val target = h.targetCount.coerceAtLeast(1)
    val cur = habitCountToday(h, day)
    // The count cycles: with a target of 3 the taps go 0, 1, 2, 3, then back to 0.
    val next = if (cur >= target) 0 else cur + 1
    // Set before sending, so the row shows the new count at once.
    PlannerScreenBody.pendingHabit["$day:${h.id}"] = next
    Sync.setHabitState(day, h.id, next >= target, next)
}

/** Whether the habit is paused on [day]. */
internal fun habitPaused(h: HabitDto, day: Int = todayJd): Boolean = (h.pausedUntil ?: Int.MIN_VALUE) > day

/** A day as "5 марта" / "5 March", with the year when it is not this year's. */
internal fun dayText(jd: Int): String {
    val d = LocalDate.ofEpochDay(jd.toLong())
    // The year is compared with the device's current date.
    val year = if (d.year != LocalDate.now().year) " ${d.year}" else ""
    // monthValue is 1..12, and the list is read from index 0.
    return "${d.dayOfMonth} ${I18n.s.monthsGen[d.monthValue - 1]}$year"
}

/** The habit's period in words. */
internal fun habitPeriodText(h: HabitDto): String = when (h.periodType) {
    "weekly" -> h.weeklyDays.orEmpty().joinToString(", ") { weekDayLabel(it) } +
        (if (h.biWeekly) " · " + str("hab_raz_v_dve_nedeli") else "")
    "monthly" -> str("hab_chisla").format(h.monthlyDays.orEmpty().sorted().joinToString(", "))
    "custom" -> everyNText(h.customCount ?: 1, h.customUnit)
    else -> everyLabel(Units.DAY)
}

/** "every unit" for one, "every N × unit" for more. */
internal fun everyNText(n: Int, unit: String?): String =
    if (n <= 1) everyLabel(unit) else str("hab_kazhdye_n").format(n, unitLabel(unit ?: Units.DAY))

/** A colour from "#RRGGBB"; grey when the text is not one. */
internal fun hexColor(hex: String): Color =
    runCatching { Color(0xFF000000 or hex.removePrefix("#").toLong(16)) }.getOrDefault(Color.Gray)

/** The Habits tab of the app shell: today's habits with check-ins, all habits, and the form. */
@Composable
fun HabitsTab() {
    val scope = rememberCoroutineScope()
    val b = PlannerScreenBody
    var nav by remember { mutableStateOf(CatNav.MAIN) }
    var editing by remember { mutableStateOf<HabitDto?>(null) }
    val today = todayJd
    // Observers of the open habit reload when it has been changed (state, pause, delete).
    LaunchedEffect(HabitSheetState.version) {
        b.reload(scope, b.habitSubs, b.usageHistory, b.charges, b.stats)
    }
    val habits = PlannerStore.habits
    val todays = habits.filter { isHabitOnDay(it, LocalDate.ofEpochDay(today.toLong())) }
    // No habits today means no celebration.
    val allDone = todays.isNotEmpty() && todays.all { habitDoneToday(it, today) }
    // Fires when everything becomes done, or when the day changes while everything is done.
    LaunchedEffect(allDone, today) { if (allDone) HabitsCongrats.celebrate(today) }

    // The form takes the whole tab; the open sheet is not drawn meanwhile.
    if (nav == CatNav.SETUP) {
        HabitForm(editing, scope, onClose = { nav = CatNav.MAIN; editing = null })
        return
    }
    Column(Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            TextButton(onClick = { nav = CatNav.MAIN }) { Text(str("hab_segodnya")) }
            TextButton(onClick = { nav = CatNav.LIST }) { Text(str("hab_vse")) }
            Button(onClick = { editing = null; nav = CatNav.SETUP }) { Text(str("hab_novaya")) }
        }
        HabitsCongrats.quote?.let { q ->
            Column(Modifier.fillMaxWidth().background(Color(0xFFEFF7EF)).padding(12.dp)) {
                Text(str("hab_vse_vypolneny"))
                Text("«${q.shownText}»")
                if (q.shownAuthor.isNotBlank()) Text("— ${q.shownAuthor}")
                TextButton(onClick = { HabitsCongrats.quote = null }) { Text(str("hab_zakryt")) }
            }
        }
        // Today's list keeps the habits paused today, marked, beside the ones that are on.
        val shown = if (nav == CatNav.MAIN) habits.filter { it in todays || habitPaused(it, today) } else habits
        if (shown.isEmpty()) Text(str(if (nav == CatNav.MAIN) "hab_net_na_segodnya" else "hab_net_privychek"))
        LazyColumn(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            // Keyed by id, so rows keep their state when the list changes order.
            items(shown, key = { it.id }) { h ->
                HabitRow(h, today, onEdit = { editing = h; nav = CatNav.SETUP })
            }
        }
    }
    HabitSheetState.habit?.let { open ->
        // The sheet shows the habit as last loaded, so a reload after a change is seen there too.
        val h = habits.firstOrNull { it.id == open.id } ?: open
        // The sheet closes before the form opens, so the two are never shown together.
        HabitSheet(h, today, scope, onEdit = { HabitSheetState.close(); editing = h; nav = CatNav.SETUP })
    }
}

@Composable
private fun HabitRow(h: HabitDto, today: Int, onEdit: () -> Unit) {
    val onToday = isHabitOnDay(h, LocalDate.ofEpochDay(today.toLong()))
    val count = habitCountToday(h, today)
    val target = h.targetCount.coerceAtLeast(1)
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Box(Modifier.size(14.dp).background(hexColor(h.color)))
        Column(Modifier.weight(1f).clickable { HabitSheetState.open(h) }) {
            Text(h.title)
            val marks = buildList {
                add(habitPeriodText(h))
                h.category?.takeIf { it.isNotBlank() }?.let { add(batteryLabel(it)) }
                h.tag?.takeIf { it.isNotBlank() }?.let { add(it) }
                // habitPaused is true only with pausedUntil set.
                if (habitPaused(h, today)) add(str("hab_na_pauze_do").format(dayText(h.pausedUntil!!)))
                else if (!onToday) add(str("hab_ne_segodnya"))
                if (!h.reminders.isNullOrEmpty()) add(str("hab_napominaniya").format(h.reminders.joinToString(", ")))
            }
            Text(marks.joinToString(" · "))
            // The last seven days' states, today last: filled when done.
            Row(horizontalArrangement = Arrangement.spacedBy(3.dp)) {
                // Seven days, inclusive: today 100 shows 94 to 100.
                for (d in today - 6..today) {
                    // Today uses the queued count; past days come from habitStates, keyed by the
                    // day as text, and a missing entry counts as not done.
                    val done = if (d == today) habitDoneToday(h, today) else PlannerStore.habitStates[d.toString()]?.get(h.id) == true
                    Box(Modifier.size(10.dp).background(if (done) hexColor(h.color) else Color(0xFFDDDDDD)))
                }
            }
        }
        // Check-ins are offered only on days the habit is scheduled.
        if (onToday) {
            Button(onClick = { checkInHabit(h, today) }) {
                Text((if (habitDoneToday(h, today)) "✓ " else "") + "$count/$target")
            }
        }
        TextButton(onClick = onEdit) { Text(str("hab_izmenit")) }
    }
}
