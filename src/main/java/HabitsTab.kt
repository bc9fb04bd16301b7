import androidx.compose.runtime.Composable

/** The Habits tab of the app shell (being written). */
@Composable
fun HabitsTab() {
}
