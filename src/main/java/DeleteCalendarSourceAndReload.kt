/*
 * Deletes a calendar source, then reloads the calendar settings state.
 */
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import planb.ApiClient
import planb.CalendarSourceDto

internal suspend fun deleteCalendarSourceAndReload(
    src: CalendarSourceDto,
    scope: CoroutineScope,
    sources: MutableState<List<CalendarSourceDto>>,
    error: MutableState<String>,
    loading: MutableState<Boolean>,
) {
    // runCatching discards any delete failure, so the reload below still runs when the delete
    // fails.
    runCatching { ApiClient.api.deleteCalendarSource(src.id) }
    reloadCalendarSettings(scope, sources, error, loading)
}
