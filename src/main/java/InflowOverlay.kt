import androidx.compose.runtime.Composable

/** Charge pills flying into their batteries; placed by AppShell over everything (being written). */
@Composable
fun InflowOverlay() {
}
