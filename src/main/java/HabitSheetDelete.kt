import planb.ApiClient
import planb.HabitDto

/**
 * Deletes the habit server-side, ignoring any failure, and then signals
 * HabitSheetState.changed() either way.
 */
internal suspend fun deleteHabitAndNotify(habit: HabitDto) {
    // Any exception, including a missing habit, is discarded.
    runCatching { ApiClient.api.deleteHabit(habit.id) }
    // Notifies even when the delete failed.
    HabitSheetState.changed()
}
