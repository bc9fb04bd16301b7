import androidx.compose.runtime.Composable

/** The notifications board while NotifyBoard.open; placed by AppShell (being written). */
@Composable
fun NotifyBoardOverlay() {
}
