import androidx.compose.runtime.Composable

/** The dimension batteries shown on the planner; placed by PlannerTab (being written). */
@Composable
fun BatteriesWidget() {
}
