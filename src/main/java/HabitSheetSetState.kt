import planb.ApiClient
import planb.HabitDto
import planb.SetHabitStateRequest

/**
 * Sends the new habit state to the server, ignoring any failure, and then
 * signals HabitSheetState.changed() either way.
 */
internal suspend fun setHabitStateAndNotify(jd: Int, habit: HabitDto, done: Boolean, count: Int) {
    // A failed request is swallowed here, so callers get no error and cannot tell whether the
    // server kept the state.
    runCatching {
        ApiClient.api.setHabitState(
            SetHabitStateRequest(jd, habit.id, done, count)
        )
    }
    // Runs after success or failure, so listeners refresh either way.
    HabitSheetState.changed()
}
