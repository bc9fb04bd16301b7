/*
 * Shows today's outstanding habit reminders in a dialog while NotifyBoard.open is set. It keeps
 * the habits that isHabitOnDay accepts for today, turns each habit's openReminderIdx indexes into
 * its reminder strings, and sorts those by minute of day. Habits with nothing open are dropped.
 * Tapping a row opens that habit's sheet and closes the board; dismissing the dialog or pressing
 * close only clears the flag.
 */
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.time.LocalDate
import planb.str

/** The notifications board while NotifyBoard.open: today's habits whose reminder times are still open; a row opens its habit. */
@Composable
fun NotifyBoardOverlay() {
    // When the flag is off nothing is composed at all, so the dialog has no state to reset between
    // openings.
    if (!NotifyBoard.open) return
    val today = LocalDate.ofEpochDay(todayJd.toLong())
    // Each habit of the day with its still-open times, earliest first.
    val rows = PlannerStore.habits.filter { isHabitOnDay(it, today) }.mapNotNull { h ->
        val times = openReminderIdx(h).map { h.reminders.orEmpty()[it] }.sortedBy { parseTimeToMin(it) }
        // A habit whose open list is empty gives null, and mapNotNull removes it, so "no
        // reminders" appears only when no habit has an open time.
        if (times.isEmpty()) null else h to times
    }
    // The same lambda serves dismissal and the close button, so both only clear the flag.
    val close = { NotifyBoard.open = false }
    AlertDialog(
        onDismissRequest = close,
        confirmButton = { TextButton(onClick = close) { Text(str("zakryt")) } },
        title = { Text(str("napominaniya_segodnya")) },
        text = {
            if (rows.isEmpty()) Text(str("napominaniy_net"))
            else LazyColumn(Modifier.heightIn(max = 420.dp)) {
                // Rows are keyed by habit id, which must be unique among today's habits because
                // LazyColumn rejects duplicate keys.
                items(rows, key = { it.first.id }) { (h, times) ->
                    Column(
                        Modifier.fillMaxWidth()
                            .clickable { HabitSheetState.open(h); NotifyBoard.open = false }
                            .padding(vertical = 8.dp)
                    ) {
                        Text(h.title, style = MaterialTheme.typography.bodyLarge)
                        // The times are listed on one line, separated by two spaces.
                        Text(times.joinToString("  "), style = MaterialTheme.typography.labelMedium)
                    }
                }
            }
        },
    )
}
