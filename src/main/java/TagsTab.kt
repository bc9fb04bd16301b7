import androidx.compose.runtime.Composable

/** The Tags tab of the app shell (being written). */
@Composable
fun TagsTab() {
}
