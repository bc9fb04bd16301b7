import androidx.compose.runtime.Composable

/** The announcements list and page, opened from the shell's bell; placed by AppShell (being written). */
@Composable
fun AnnouncementsOverlay() {
}
