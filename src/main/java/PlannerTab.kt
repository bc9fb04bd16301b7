import androidx.compose.runtime.Composable

/** The Planner tab of the app shell (being written). */
@Composable
fun PlannerTab() {
}
