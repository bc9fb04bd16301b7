import androidx.compose.runtime.Composable

/** The Recurring tab of the app shell (being written). */
@Composable
fun RecurringTab() {
}
