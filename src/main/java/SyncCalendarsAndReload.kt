/*
 * Asks the API to sync calendars, clears the busy flag, then reloads the calendar settings.
 */
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import planb.ApiClient
import planb.CalendarSourceDto

internal suspend fun syncCalendarsAndReload(
    busy: MutableState<Boolean>,
    scope: CoroutineScope,
    sources: MutableState<List<CalendarSourceDto>>,
    error: MutableState<String>,
    loading: MutableState<Boolean>,
) {
    // Sync failures are discarded, so busy is still cleared and settings are still reloaded.
    runCatching { ApiClient.api.syncCalendars() }
    setCalendarSettingsBusy(busy, false)
    reloadCalendarSettings(scope, sources, error, loading)
}
