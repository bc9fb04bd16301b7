/*
 * Shows one announcement as a scrolling column with a back button, the title, its creation day in
 * the device's zone and the body. The day line appears only if createdAt parses.
 */
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.time.OffsetDateTime
import java.time.ZoneId
import planb.AnnouncementDto
import planb.str

/** One announcement in full, with a way back to the list; opening it marks it read. */
@Composable
fun AnnouncementPage(announcement: AnnouncementDto, goBack: () -> Unit) {
    // Keyed on the id, so the read call runs when the page first shows and again only if it
    // switches to another announcement. Recomposition alone does not repeat it.
    LaunchedEffect(announcement.id) { AnnouncementsStore.read(announcement.id) }
    // An unparsable createdAt shows no date.
    val day = runCatching {
        // The instant is moved to the system default zone before the day is taken, so the shown
        // day is the local one. It is formatted as zero-padded day.month.year; for example, day 3
        // of month 7 gives 03.07.
        val d = OffsetDateTime.parse(announcement.createdAt).atZoneSameInstant(ZoneId.systemDefault())
        "%02d.%02d.%04d".format(d.dayOfMonth, d.monthValue, d.year)
    }.getOrNull()
    // Scroll comes before padding in the chain, so the 16 dp padding scrolls along with the
    // content.
    Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(16.dp)) {
        TextButton(onClick = goBack) { Text(str("nazad")) }
        Text(announcement.title, style = MaterialTheme.typography.titleMedium)
        if (day != null) Text(day, style = MaterialTheme.typography.labelSmall)
        Spacer(Modifier.height(8.dp))
        Text(announcement.body, style = MaterialTheme.typography.bodyMedium)
    }
}
