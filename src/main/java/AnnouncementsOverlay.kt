import androidx.compose.animation.AnimatedVisibility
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
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import planb.str

/** The announcements list and page, opened from the shell's bell; placed by AppShell. */
@Composable
fun AnnouncementsOverlay() {
    // The shell loads them at start; opening the list loads them again, so later ones show (and pop up) too.
    LaunchedEffect(AnnouncementsPanel.open) { if (AnnouncementsPanel.open) AnnouncementsStore.load() }
    // Closing only clears the flag. The list then leaves composition and its openId is dropped, so
    // the next opening starts on the list, not a page.
    if (AnnouncementsPanel.open) AnnouncementsList { AnnouncementsPanel.open = false }
}

/** The list; a tapped announcement opens in its page (marked read there), and going back returns here. */
@Composable
private fun AnnouncementsList(close: () -> Unit) {
    // null while the list shows; otherwise the id of the announcement open in its page.
    val openId = remember { mutableStateOf<String?>(null) }
    val items = AnnouncementsStore.items
    // Resolved against the current items on each recomposition, so a reload that changes the
    // opened announcement shows the new copy.
    val open = items.firstOrNull { it.id == openId.value }
    AlertDialog(
        onDismissRequest = close,
        confirmButton = { TextButton(onClick = close) { Text(str("zakryt")) } },
        // The bell also leads to today's reminders (the notifications board).
        dismissButton = { TextButton(onClick = { close(); NotifyBoard.open = true }) { Text(str("napominaniya_segodnya")) } },
        title = {
            val unread = AnnouncementsStore.unread
            Text(if (unread > 0) str("obyavleniya_neprochitannyh").format(unread) else str("obyavleniya"))
        },
        text = {
            Column {
                // The page slides in and out as an announcement is opened or closed.
                AnimatedVisibility(visible = open != null) { AnnouncementsSheetBody(open, openId) }
                // The list hides whenever an id is set. This is keyed on openId, not on whether
                // that id was found.
                if (openId.value == null) {
                    if (items.isEmpty()) Text(str("obyavleniy_net"))
                    // The height cap keeps a long list inside the dialog, scrolling on its own.
                    LazyColumn(Modifier.heightIn(max = 420.dp)) {
                        // Rows keep their state per announcement across reloads. Ids must be
                        // unique, since a repeated key in a LazyColumn throws.
                        items(items, key = { it.id }) { a ->
                            Column(Modifier.fillMaxWidth().clickable { openId.value = a.id }.padding(vertical = 8.dp)) {
                                Text(
                                    if (a.read) a.title else "● ${a.title}",
                                    style = MaterialTheme.typography.bodyLarge,
                                    fontWeight = if (a.read) FontWeight.Normal else FontWeight.Bold,
                                )
                                // Only the first line of the body, cut to one line. An empty body
                                // gives an empty line.
                                Text(a.body.lineSequence().firstOrNull().orEmpty(), maxLines = 1, style = MaterialTheme.typography.labelMedium)
                            }
                        }
                    }
                }
            }
        },
    )
}
