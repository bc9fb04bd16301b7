import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import planb.HabitDto
import planb.str

/**
 * The open habit ([HabitSheetState.habit]): its state today set straight on the server, pause for
 * a week or resume, edit and delete, run in the tab's [scope] so closing the sheet does not stop them. Every change bumps [HabitSheetState.version], and the tab reloads.
 */
@Composable
internal fun HabitSheet(h: HabitDto, today: Int, scope: CoroutineScope, onEdit: () -> Unit) {
    // With the target at least 1, "done" always sets a count of one or more.
    val target = h.targetCount.coerceAtLeast(1)
    // A paused habit offers no done or not-done buttons for today.
    val paused = habitPaused(h, today)
    // A state set here replaces a check-in still waiting in the queue's pending map.
    fun setState(done: Boolean, count: Int) = scope.launch {
        // The key has the "day:id" form that habitCountToday and checkInHabit use.
        PlannerScreenBody.pendingHabit.remove("$today:${h.id}")
        setHabitStateAndNotify(today, h, done, count)
    }
    AlertDialog(
        onDismissRequest = { HabitSheetState.close() },
        title = { Text(h.title) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(habitPeriodText(h))
                Text(str("hab_segodnya_sdelano").format(habitCountToday(h, today), target))
                // habitPaused is true only when pausedUntil is set, so it is never null here.
                if (paused) Text(str("hab_na_pauze_do").format(dayText(h.pausedUntil!!)))
                if (!paused) Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Button(onClick = { setState(true, target) }) { Text(str("hab_sdelano")) }
                    Button(onClick = { setState(false, 0) }) { Text(str("hab_ne_sdelano")) }
                }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    TextButton(onClick = onEdit) { Text(str("hab_izmenit")) }
                    // Pause reports through HabitSheetState.changed and leaves the sheet open.
                    TextButton(onClick = {
                        scope.launch { pauseHabit({ HabitSheetState.changed() }, h, paused, today) }
                    }) { Text(str(if (paused) "hab_vozobnovit" else "hab_pauza_nedelya")) }
                    // The sheet closes before the delete starts, so it never shows a habit being
                    // removed.
                    TextButton(onClick = {
                        HabitSheetState.close()
                        scope.launch { deleteHabitAndNotify(h) }
                    }) { Text(str("hab_udalit")) }
                }
            }
        },
        confirmButton = { TextButton(onClick = { HabitSheetState.close() }) { Text(str("hab_zakryt")) } },
    )
}
