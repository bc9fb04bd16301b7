import androidx.compose.runtime.Composable

/** The Quotes tab of the app shell (being written). */
@Composable
fun QuotesTab() {
}
