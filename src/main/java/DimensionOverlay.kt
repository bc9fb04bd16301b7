import androidx.compose.runtime.Composable

/** The dimension page, a habit's report and the deed sheet over the shell, while DimensionState has one open; placed by AppShell (being written). */
@Composable
fun DimensionOverlay() {
}
