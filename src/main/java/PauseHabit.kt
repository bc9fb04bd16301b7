import planb.ApiClient
import planb.HabitDto
import planb.PauseHabitRequest

// Pause / resume a habit. Pausing sends a date seven days after today; resuming sends
// null. The form closes afterwards whether or not the request succeeded.
internal suspend fun pauseHabit(
    onBack: () -> Unit,
    existing: HabitDto,
    paused: Boolean,
    today: Int,
) {
    // Any exception from the request is swallowed here, so a failed call never stops the form from
    // closing below.
    runCatching {
        ApiClient.api.pauseHabit(
            existing.id,
            PauseHabitRequest(if (paused) null else today + 7)
        )
    }
    onBack()
}
